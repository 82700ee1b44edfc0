/*
 * Keeps one process-wide millisecond offset between a reference time and the device clock, so
 * later reads return device time shifted by that offset. Before adjust runs, the offset is zero.
 */
package com.lanvitix.bgppdv.classes;

import java.util.Calendar;

public class MyClock {
    private static long DeltaMs;

    public static void adjust(Calendar currentCal) {
        Calendar now = Calendar.getInstance();

        // The offset is positive when the given time is ahead of the device clock, for example
        // 5000 when it runs five seconds ahead.
        MyClock.DeltaMs = currentCal.getTimeInMillis() - now.getTimeInMillis();
    }

    public static Calendar getInstance() {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(cal.getTimeInMillis() + MyClock.DeltaMs);

        return cal;
    }
    /**
     * Computes exactly the same shifted time as getInstance.
     */
    public static Calendar getInstanceLocal(){
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(cal.getTimeInMillis() + MyClock.DeltaMs);

        return cal;
    }
}
