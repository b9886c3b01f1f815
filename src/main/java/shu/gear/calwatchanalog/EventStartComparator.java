/*
 * Orders events by start time ascending. At equal starts, an all-day event (allDay == 1) sorts
 * before a timed one, and otherwise the two compare equal.
 */
package shu.gear.calwatchanalog;

import java.util.Comparator;

class EventStartComparator implements Comparator<CalendarEvent> {

    @Override
    public int compare(CalendarEvent event1, CalendarEvent event2) {
        long startTime1 = event1.startTime;
        long startTime2 = event2.startTime;
        if (startTime1 > startTime2) {
            return 1;
        } else if (startTime1 < startTime2) {
            return -1;
        }
        if (event1.allDay == 1 && event2.allDay != 1) {
            return -1;
        } else if (event2.allDay == 1 && event1.allDay != 1) {
            return 1;
        }
        return 0;
    }
}
