/*
 * Connects incoming commands to calendar queries and sends the results back. A '1' message cancels
 * any running query and starts a new EventsQueryTask, and the list it delivers through
 * onEventsLoaded is stored and encoded into three messages for ServiceConnection.Instance.
 * Separately, the constructor may open billing on a worker thread, and onBillingReady marks the
 * order check done and releases both helpers.
 */
package shu.gear.calwatchanalog;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.analytics.Logger;
import app.analytics.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import shu.gear.billing.BillingUtils;

public class EventsLoader implements EventsListener, DataListener, BillingUtils.DataUpdater {

    private Context context;
    private SessionManager sessionManager;
    private BillingUtils billingHelper;

    private List<CalendarEvent> events;
    private AsyncTask<Void, Void, List<CalendarEvent>> loadTask;

    public EventsLoader(Context context) {
        Logger.log("EventsLoader(...)");
        this.context = context;
        sessionManager = SessionManager.getInstance(context);
        // The billing connection is opened on a worker thread only when a check is due. Otherwise
        // the session manager is released at once and stays null.
        if (sessionManager.isOrderCheckDue()) {
            new Thread(this::connect).start();
        } else {
            sessionManager.dispose();
            sessionManager = null;
        }
    }

    /**
     * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old task releases
     * its wake lock and never delivers stale events.
     */
    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * The preference is stored as a string, and 180 is used when it is unset. A non-numeric value
     * throws NumberFormatException.
     */
    private int getSyncPeriod() {
        String period = PreferenceManager.getDefaultSharedPreferences(context).getString("syncPeriod", null);
        return period == null ? 180 : Integer.parseInt(period);
    }

    private void connect() {
        billingHelper = BillingUtils.getInstance(this);
    }

    /**
     * Builds the '2' message: one record per timed event, fields split by '^^' and records ended
     * by '%%'. Angles use a 12-hour dial at 30 degrees per hour.
     */
    private void sendEventsToWatch() {
        StringBuilder message = new StringBuilder("2");
        if (events != null && !events.isEmpty()) {
            boolean showOngoing = SettingsActivity.isOngoingEventShown(context);
            GregorianCalendar cal = new GregorianCalendar();
            for (CalendarEvent e : events) {
                if (e.allDay == 1) {
                    continue;
                }
                cal.setTimeInMillis(e.startTime);
                float hoursInDay = (cal.get(Calendar.HOUR_OF_DAY) + ((float) cal.get(Calendar.MINUTE) / 60));
                float start = 30 * hoursInDay - 90;  //00:00 is represented by -90
                // Java's % keeps the sign, so starts before 03:00 stay negative (00:00 gives -90,
                // radians '-1.57'), and 15:00 gives 360, which becomes 0.
                start %= 360;
                long durationInMins = (e.getEndTime() - e.startTime) / 60000;
                // Only the span within 24 hours counts. For example, 90 minutes gives 30*(0.5+1) =
                // 45 degrees, while 1500 minutes gives (25 % 24) hours = 30 degrees.
                float sweep = 30 * (((float) (durationInMins % 60) / 60) + (durationInMins / 60) % 24);
                String color = CalendarEvent.formatColor(e.color);
                String rad_start = String.valueOf(Math.toRadians(start));
                String rad_end = String.valueOf(Math.toRadians(start + sweep));
                // Radians are cut to 5 characters. Example: a 14:30 start gives 345 degrees =
                // 6.0213... and is sent as '6.021', and with a 45-degree sweep the end is 390
                // degrees, sent as '6.806'.
                message
                        .append(e.startTime)
                        .append("^^")
                        .append(rad_start.substring(0, Math.min(rad_start.length(), 5)))
                        .append("^^")
                        .append(rad_end.substring(0, Math.min(rad_end.length(), 5)))
                        .append("^^")
                        .append(color)
                        .append("^^")
                        .append(showOngoing ? e.getEndTime() : e.startTime)
                        .append("^^")
                        .append(e.title)
                        .append("%%");
            }
        }
        // Without a connection instance, the built message is dropped.
        if (ServiceConnection.Instance != null) {
            // "4": premium flag, "3": sync period, "2": events
            List<String> messages = new ArrayList<>(3);
            messages.add("4" + BillingUtils.isPremium(context));
            messages.add("3" + getSyncPeriod());
            messages.add(message.toString());
            ServiceConnection.Instance.sendMessages(messages);
        }
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Uses the platform default charset. Only the exact text '1' triggers a reload, and any
        // other message is ignored.
        String message = new String(data);
        if (message.equals("1")) {
            Logger.log("Loader.processData: REFRESH_DATA_ID");
            cancelLoad();
            loadTask = new EventsQueryTask(context, this);
            loadTask.execute();
        }
    }

    @Override
    public void onEventsLoaded(List<CalendarEvent> events) {
        // A null list, which comes from a query without calendar permission, keeps the previous
        // events and sends nothing.
        if (events != null) {
            this.events = events;
            this.sendEventsToWatch();
        }
    }

    /**
     * Both releases are null-guarded, so a second call does nothing.
     */
    @Override
    public void onBillingReady() {
        Logger.log("Loader.updateData()");
        if (sessionManager != null) {
            sessionManager.markOrderChecked();
            sessionManager.dispose();
            sessionManager = null;
        }
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    public Context getContext() {
        Logger.log("Loader.getContext()");
        return context;
    }
}
