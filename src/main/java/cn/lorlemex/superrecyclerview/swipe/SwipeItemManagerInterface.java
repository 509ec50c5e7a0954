/*
 * Declares how swipe rows are tracked: opening and closing by position, closing all but one
 * layout, querying open positions and layouts, and a Single or Multiple mode that the
 * implementation applies.
 */
package cn.lorlemex.superrecyclerview.swipe;

import java.util.List;

public interface SwipeItemManagerInterface {

    public enum Mode {
        Single, Multiple
    }
    public void openItem(int position);

    public void closeItem(int position);

    public void closeAllExcept(SwipeLayout layout);

    public List<Integer> getOpenItems();

    public List<SwipeLayout> getOpenLayouts();

    public void removeShownLayouts(SwipeLayout layout);

    public boolean isOpen(int position);

    public Mode getMode();

    public void setMode(Mode mode);

}
