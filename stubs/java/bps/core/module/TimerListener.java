// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.module;

/**
 * Work run by the platform timer (bps.core.component.BPS) on every tick where isTime is true.
 */
public interface TimerListener {
    boolean isTime(long currentTime);

    void onTimer(long currentTime);

    boolean isInterruptable();

    String getListenerName();
}
