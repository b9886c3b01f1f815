/*
 * Sends app log messages to Android logcat and to the Crashlytics breadcrumb log, records
 * exceptions as non-fatal Crashlytics reports, and turns integer status codes into readable names.
 * One Crashlytics instance is fetched when the class loads and is shared by every static method.
 * The debug and info variants have empty bodies, so their messages go nowhere. The error variants
 * write to both logcat and Crashlytics.
 */
package app.analytics;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class Logger {
    private static String APP_TAG = "gearCalAnalog";
    // Set once in the static initializer below. Because of this, Firebase must already be
    // initialized the first time any Logger method runs.
    private static FirebaseCrashlytics crashlytics;

    static {
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    // Writes only to Crashlytics, not to logcat. These lines appear only alongside a later crash
    // or non-fatal report.
    public static void log(String msg) {
        crashlytics.log(msg);
    }

    public static void logDebug(String msg) {
    }

    public static void logDebugWithTag(String tag, String msg) {
    }

    public static void logError(String msg) {
        Log.e(APP_TAG, msg);
        log(msg);
    }

    public static void logErrorWithTag(String tag, String msg) {
        Log.e(tag, msg);
        // The tag goes only to logcat. The Crashlytics line carries just the message.
        log(msg);
    }

    public static void logExceptionWithMessage(String msg, Throwable t) {
        Log.e(APP_TAG, msg, t);
        // The message reaches logcat only. Crashlytics receives the throwable without it.
        crashlytics.recordException(t);
    }

    public static void logException(Throwable t) {
        // APP_TAG serves as both the logcat tag and the message text.
        Log.e(APP_TAG, APP_TAG, t);
        crashlytics.recordException(t);
    }

    public static void logInfoWithTag(String tag, String msg) {
    }

    // Returns the constant name for a status code, used when building log text. For example, 1030
    // gives "CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE".
    public static String errorCodeName(int code) {
        switch (code) {
            case 0:
                return "SUCCESS";
            case 1:
                return "PEER_AGENT_AVAILABLE";
            case 2:
                return "PEER_AGENT_UNAVAILABLE";
            case 512:
                return "CONNECTION_LOST_UNKNOWN_REASON";
            case 513:
                return "CONNECTION_LOST_PEER_DISCONNECTED";
            case 521:
                return "CONNECTION_LOST_DEVICE_DETACHED";
            case 522:
                return "CONNECTION_LOST_RETRANSMISSION_FAILED";
            case 523:
                return "CONNECTION_LOST_RECEIVE_LIMIT_VIOLATED";
            case 1025:
                return "ERROR_CONNECTION_INVALID_PARAM";
            case 1028:
                return "CONNECTION_FAILURE_DEVICE_UNREACHABLE";
            case 1029:
                return "CONNECTION_ALREADY_EXIST";
            case 1030:
                return "CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE";
            case 1031:
                return "CONNECTION_FAILURE_PEERAGENT_REJECTED";
            case 1033:
                return "CONNECTION_FAILURE_INVALID_PEERAGENT";
            case 1037:
                return "CONNECTION_FAILURE_SERVICE_LIMIT_REACHED";
            case 1040:
                return "CONNECTION_DUPLICATE_REQUEST";
            case 1280:
                return "CONNECTION_FAILURE_NETWORK";
            case 1545:
                return "AUTHENTICATION_FAILURE_TOKEN_NOT_GENERATED";
            case 1546:
                return "AUTHENTICATION_FAILURE_PEER_AGENT_NOT_SUPPORTED";
            case 1547:
                return "AUTHENTICATION_TYPE_NONE";
            case 1548:
                return "AUTHENTICATION_TYPE_CERTIFICATE_X509";
            case 1793:
                return "FINDPEER_DEVICE_NOT_CONNECTED";
            case 1794:
                return "FINDPEER_SERVICE_NOT_FOUND";
            case 2048:
                return "ERROR_FATAL";
            case 2049:
                return "ERROR_SDK_NOT_INITIALIZED";
            case 2304:
                return "ERROR_PERMISSION_DENIED";
            case 2305:
                return "ERROR_PERMISSION_FAILED";
            case 3085:
                return "FINDPEER_DUPLICATE_REQUEST";
            // Any code not listed above, including negatives, falls through to this fixed name.
            default:
                return "SHU_UNKNOWN_CODE";
        }
    }
}
