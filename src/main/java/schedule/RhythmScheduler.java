/*
 * Gives the receivers and the refresh loop one static call that rearms the plan; reschedule only
 * forwards.
 */
package schedule;

import android.content.Context;

import app.rhythm.util.AppUtils;

public final class RhythmScheduler {
    private RhythmScheduler() {
    }

    /**
     * Arms the alarm for the next event, or cancels it when there is none. The logic lives in
     * AppUtils.scheduleNextAlarm.
     */
    public static void reschedule(Context context) {
        AppUtils.scheduleNextAlarm(context);
    }
}
