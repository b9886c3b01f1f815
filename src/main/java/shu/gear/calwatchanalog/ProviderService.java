/*
 * Acts as the phone-side agent of an accessory service connection and hands data received from the
 * watch to an EventsLoader. The constructor records session keys, creates the loader as the
 * DataListener and initializes the accessory framework, which then calls back here. Incoming
 * connection requests are accepted and logged with the watch's profile version and product id.
 * Each successful connection response installs the socket as ServiceConnection.Instance, with
 * listeners that route received bytes to the loader.
 */
package shu.gear.calwatchanalog;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import app.analytics.Logger;
import app.analytics.SessionManager;

public class ProviderService extends SAAgentV2 {
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;
    private Context context;
    /**
     * Receives every payload that arrives on the current connection; the channel id is not passed
     * on to it.
     */
    private DataListener mDataProcessor;
    /**
     * Created on the constructing thread, so posted toasts run on that thread's looper.
     */
    private Handler mHandler = new Handler();
    private SessionManager sessionManager;

    public ProviderService(Context context) {
        super("gearCalAnalog", context, SASOCKET_CLASS);
        Logger.log("ProviderService()");
        this.context = context;

        sessionManager = SessionManager.getInstance(context);
        sessionManager.setUserId();
        sessionManager.setCrashlyticsKeys();

        mDataProcessor = new EventsLoader(context);

        initAccessory();
    }

    /**
     * Failures are logged and swallowed, so construction continues; the boolean from
     * processUnsupportedException is not used here.
     */
    private void initAccessory() {
        Logger.log("Provider.initAccessory()");

        SA accessory = new SA();

        try {
            accessory.initialize(context);
        } catch (SsdkUnsupportedException e) {
            Logger.log("Provider.initAccessory() ERROR: " + e.getMessage());
            Logger.logException(e);
            processUnsupportedException(e);
        } catch (Exception e1) {
            Logger.log("Provider.initAccessory() ERROR1: " + e1.getMessage());
            Logger.logException(e1);
        }
    }

    private void makeToast(CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false only for type 4, the case whose log text merely recommends an update; every
     * other type, including unknown ones, returns true.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException exception) {
        Logger.logError("Provider.processUnsupportedException(...)");

        switch (exception.getType()) {
            case 0:
            case 1:
                return true;
            case 2:
                Logger.logError("You need to install Samsung Accessory SDK to use this application.");
                return true;
            case 3:
                Logger.logError("You need to update Samsung Accessory SDK to use this application.");
                return true;
            case 4:
                Logger.logError("We recommend that you update your Samsung Accessory SDK before using this application.");
                return false;
            default:
                return true;
        }
    }

    private void makeToastFromResource(int resourceId) {
        Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
    }

    private void showToast(CharSequence message) {
        mHandler.post(() -> makeToast(message));
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
        Logger.log("Provider.onAuthenticationResponse: error = " + Logger.errorCodeName(error));
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int error) {
        Logger.logError("Provider.onError: error = " + Logger.errorCodeName(error) + ", message = '" + errorMessage + "'");

        super.onError(peerAgent, errorMessage, error);

        // Error 2049 alone re-runs initAccessory after the base handling; other errors are only
        // logged.
        if (error == 2049) {
            initAccessory();
        }
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        Logger.log("Provider.onFindPeerAgentsResponse: result = " + Logger.errorCodeName(result));

        // Only a zero result with a non-null array leads to connection requests, one per peer.
        if (result == 0 && peerAgents != null) {
            for (SAPeerAgent peerAgent : peerAgents) {
                requestServiceConnection(peerAgent);
            }
        }
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        Logger.log("Provider.onServiceConnectionRequested: PeerAgent - " + (peerAgent == null ? "null" : "connection accepted"));

        if (peerAgent != null) {
            acceptServiceConnectionRequest(peerAgent);

            // The session manager is released after every accepted request, so it is fetched again
            // here; the constructor's instance serves only the first request.
            if (sessionManager == null) {
                sessionManager = SessionManager.getInstance(context);
            }
            sessionManager.setWatchData(peerAgent.getProfileVersion(), peerAgent.getAccessory().getProductId());
            sessionManager.logConnectionEvent();
            sessionManager.dispose();
            sessionManager = null;
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        Logger.log("Provider.onServiceConnectionResponse: result = " + Logger.errorCodeName(result));

        switch (result) {
            case 0:
                if (socket != null) {
                    // The static Instance is replaced by each successful connection; an earlier
                    // socket is closed first.
                    if (ServiceConnection.Instance != null) {
                        ServiceConnection.Instance.close();
                    }
                    ServiceConnection.Instance = (ServiceConnection) socket;
                    ServiceConnection.Instance.setOnReceiveDataListener(onReceiveDataListener);
                    ServiceConnection.Instance.setOnDisconnectListener(onDisconnectListener);
                }
                break;
            case 1280:
                // wait a second before the next request
                try {
                    synchronized (this) {
                        // Waits on this object's monitor for up to a second, blocking the
                        // callback's thread; a repeated 1280 result retries again, with no limit
                        // on attempts.
                        wait(1000L);
                    }
                } catch (InterruptedException e) {
                    Logger.logException(e);
                    e.printStackTrace();
                }

                requestServiceConnection(peerAgent);
                break;
            default:
                break;
        }
    }

    private void showToast(int resourceId) {
        mHandler.post(() -> makeToastFromResource(resourceId));
    }

    /**
     * Field initializers run before the constructor body, so these listeners exist by the time any
     * connection response installs them.
     */
    private ServiceConnection.OnReceiveDataListener onReceiveDataListener = (channelId, data) -> processReceivedData(channelId, data);

    private void processReceivedData(int channelId, byte[] data) {
        mDataProcessor.onDataReceived(data);
    }

    private ServiceConnection.OnDisconnectListener onDisconnectListener = () -> Logger.log("Connection.onDisconnect()");
}
