/*
 * Immutable holder of a long use time and a float target percent, fixed in the constructor and
 * read through two getters.
 */
package cn.lorlemex.powerstrip.ui.widget;

public class TimerTask {
    private long useTime;
    private float toPercent;

    public TimerTask(long useTime, float toPercent) {
        this.useTime = useTime;
        this.toPercent = toPercent;
    }

    public long getUseTime() {
        return this.useTime;
    }

    public float getToPercent() {
        return this.toPercent;
    }
}
