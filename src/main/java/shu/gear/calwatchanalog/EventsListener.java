/*
 * Receives the result of a calendar query. The list may be null.
 */
package shu.gear.calwatchanalog;

import java.util.List;

public interface EventsListener {
    void onEventsLoaded(List<CalendarEvent> events);
}
