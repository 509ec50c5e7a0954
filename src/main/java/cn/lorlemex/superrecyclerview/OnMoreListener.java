/*
 * Callback given an item count, a count before more, and a current position.
 */
package cn.lorlemex.superrecyclerview;

public interface OnMoreListener {
    public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos);
}
