/*
 * Provides shared behaviour for the app's preference activities: it holds a SessionManager across
 * the lifecycle, checks runtime permissions, tests whether packages are installed, opens URIs, and
 * runs two dialog flows. The battery flow starts a worker thread from startBatteryCheck. That
 * thread asks the system to exempt the first listed package that qualifies, or shows a fallback
 * dialog on a looper prepared on that same thread when no power service exists or the request
 * can't be sent. In the feedback flow, OK builds a mail subject from tier, app version, device, OS
 * release and user id, then opens it through openUri.
 */
package shu.gear.calwatchanalog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceActivity;

import app.analytics.DeviceNames;
import app.analytics.Logger;
import app.analytics.SessionManager;

import java.util.ArrayList;
import java.util.List;

import shu.gear.billing.BillingUtils;

/**
 * Shared base for preference screens. It holds a session manager from onCreate until onDestroy.
 */
public abstract class BaseActivity extends PreferenceActivity {

    /**
     * Created in onCreate and cleared in onDestroy, so it is null outside that window for any
     * dialog callback or subclass code that reads it.
     */
    public SessionManager sessionManager;

    /**
     * message and uri_id are string resource ids. The caller must have run Looper.prepare on the
     * current thread, because the dismiss listener quits that thread's looper; that is what lets
     * the caller's Looper.loop return.
     */
    private void showBatteryDialog(int message, final int uri_id) {

        String uri = getString(uri_id);
        Logger.log("AlertDialogUri: " + uri);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.later, (dialog, which) -> Logger.log("Later"));
        builder.setPositiveButton(R.string.open, (dialog, which) -> onBatteryDialogPositive(uri_id, dialog, which));
        // The dialog's callbacks run on the worker thread's looper; its dismissal ends that loop.
        builder.setOnDismissListener(dialog -> Looper.myLooper().quitSafely());
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void onBatteryDialogPositive(int uri_id, DialogInterface dialog, int which) {
        openUriResource(uri_id);
    }

    /**
     * Runs on the worker thread from startBatteryCheck. Packages are tried in array order, and the
     * first one that is installed, holds the exemption permission and is not yet exempt gets the
     * system request, then the method returns. If no package qualifies, nothing is shown.
     */
    private void requestBatteryOptimization() {

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager == null) {
            Looper.prepare();
            showBatteryDialog(R.string.stop_optimizing_battery_usage, R.string.stop_optimizing_uri);
            // Looper.loop blocks this worker thread until the dialog is dismissed.
            Looper.loop();
        } else {
            PackageManager pkgManager = getPackageManager();
            // this app and the Samsung companion apps
            String[] packages = new String[6];
            packages[0] = this.getPackageName();
            packages[1] = "com.samsung.android.app.watchmanager";
            packages[2] = "com.samsung.accessory";
            packages[3] = "com.samsung.android.geargplugin";
            packages[4] = "com.samsung.android.gearpplugin";
            packages[5] = "com.samsung.android.gearrplugin";
            for (String pkgName : packages) {
                if (isPackageInstalled(pkgName)) {
                    int perm = pkgManager.checkPermission("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", pkgName);
                    if (perm == PackageManager.PERMISSION_GRANTED) {
                        if (!powerManager.isIgnoringBatteryOptimizations(pkgName)) {
                            try {
                                Intent request = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                                request.setData(Uri.parse("package:" + pkgName));
                                startActivity(request);
                                return;
                            } catch (ActivityNotFoundException | NullPointerException e) {
                                // The fallback dialog replaces the failed request, and the return
                                // that follows means later packages in the list are not tried.
                                Logger.logExceptionWithMessage("gearCalAnalog", e);
                                Looper.prepare();
                                showBatteryDialog(R.string.stop_optimizing_battery_usage, R.string.stop_optimizing_uri);
                                Looper.loop();
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    private void sendFeedbackMail(DialogInterface inDialog, int inId) {

        // App name and version
        String packageVersion;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            packageVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unknown own package leaves the version empty instead of failing, so the subject
            // still gets built.
            packageVersion = "";
        }

        // Device make and model
        String product = sessionManager.getString("productId");
        String device = DeviceNames.getNameFromProductId(product, true);
        String info = DeviceNames.getUrlEncodedName(false) + " (" + Build.MODEL + ")";

        // Checks run from the highest tier down: '•• ' for a premium subscription, '• ' for other
        // premium, '- ' for a valid trial, else no prefix. A subscriber therefore never gets the
        // trial marker.
        String text = BillingUtils.isPremiumSub(this) ? "•• " : BillingUtils.isPremium(this) ? "• " : BillingUtils.isTrialValid(this, null) ? "- " : "";
        String appName = getResources().getString(R.string.app_name);
        String subject = text + appName + " • " + packageVersion;

        // Subject of mail
        subject += " • " + info;
        subject += " • " + Build.VERSION.RELEASE;
        subject += " • " + device;
        // Strips the stored id's markers, e.g. 'GPA.1234.SUB' becomes '1234'.
        subject += " • " + sessionManager.getString("userId").replace("GPA.", "").replace(".SUB", "");

        openUri("mailto:" + "support@mail.example" + "?subject=" + subject);
    }

    void startBatteryCheck() {

        // Keeps the package checks off the UI thread, so any fallback dialog runs on this new
        // thread's own looper.
        new Thread(this::requestBatteryOptimization).start();
    }

    /**
     * Returns true only when every listed permission is already granted, and also with no
     * arguments. Otherwise it requests just the missing ones under request code 4201 and returns
     * false, so the caller learns the outcome only from the permission result callback.
     */
    boolean checkPermissions(String... permissions) {

        List<String> requiredPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(permission);
            }
        }
        if (!requiredPermissions.isEmpty()) {
            requestPermissions(requiredPermissions.toArray(new String[0]), 4201);
            return false;
        }
        return true;
    }

    boolean isPackageInstalledById(int resource) {
        String name = getString(resource);
        return isPackageInstalled(name);
    }

    /**
     * Any package the PackageManager can describe counts as installed. Only NameNotFoundException
     * means absent.
     */
    boolean isPackageInstalled(String name) {
        try {
            getPackageManager().getPackageInfo(name, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = SessionManager.getInstance(this);
        // Assigned before any subclass code runs after super.onCreate, so later calls can rely on
        // sessionManager.
        sessionManager.setUserId();
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy. Set to null so sendFeedbackMail cannot use a disposed
        // sessionManager.
        if (sessionManager != null) {
            sessionManager.dispose();
            sessionManager = null;
        }
        super.onDestroy();
    }

    private void onMailDialogCancelled(DialogInterface dialog, int which) {
        // Nothing to do here
    }

    boolean openUriResource(int resource) {

        String uri = getString(resource);
        return openUri(uri);
    }

    /**
     * Fires a view intent for the URI. It returns false instead of throwing when no activity
     * handles it or a NullPointerException occurs, and it logs the exception.
     */
    boolean openUri(String uri) {

        Logger.log("openUri(" + uri + ")");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | NullPointerException e) {
            Logger.logExceptionWithMessage("gearCalAnalog", e);
            return false;
        }
    }

    boolean showMailReportDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(BaseActivity.this);
        dialog.setMessage(R.string.checkMailReportMessage);
        dialog.setPositiveButton("OK", (dialog1, which) -> sendFeedbackMail(dialog1, which));
        dialog.setNegativeButton("Cancel", this::onMailDialogCancelled);
        dialog.show();
        return true;
    }
}
