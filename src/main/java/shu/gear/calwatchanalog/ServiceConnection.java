/*
 * Wraps one accessory socket connection; the static Instance holds the connection that
 * ProviderService most recently installed. Received bytes go to the receive listener and set the
 * channel that later sends use. A lost connection calls the disconnect listener and clears
 * Instance if it is still this connection.
 */
package shu.gear.calwatchanalog;

import com.samsung.android.sdk.accessory.SASocket;

import app.analytics.Logger;

import java.io.IOException;
import java.util.List;

public class ServiceConnection extends SASocket {

    /**
     * Package-private and shared with ProviderService, which assigns and replaces it; dispose
     * clears it.
     */
    static ServiceConnection Instance;

    /**
     * Channel of the last received data, 0 until anything arrives; both send methods write to it.
     */
    private int mChannelId;

    private OnDisconnectListener mOnDisconnectListener = null;
    private OnReceiveDataListener mOnReceiveDataListener = null;

    public ServiceConnection() {
        super(ServiceConnection.class.getName());
        Logger.log("ServiceConnection()");
    }

    private void dispose() {
        Logger.log("Connection.dispose()");

        if (mOnDisconnectListener != null) {
            mOnDisconnectListener.onDisconnect();
        }

        // Instance is closed and cleared only when it is this connection; a newer live one stays,
        // and this one was closed when it was replaced.
        if (Instance == this) {
            Instance.close();
            Instance = null;
        }
    }

    @Override
    public void onError(int channelId, String errorMessage, int error) {
        Logger.logError("Connection.onError: channel = " + channelId + ", error = " + Logger.errorCodeName(error) + ", message = '" + errorMessage + "'");
    }

    @Override
    public void onReceive(int channelId, byte[] data) {
        Logger.log("Connection.onReceive: channel = " + channelId);

        // Data is dropped while no connection is installed, even if this socket itself is open.
        if (Instance == null) {
            return;
        }

        if (mOnReceiveDataListener != null) {
            mChannelId = channelId;
            mOnReceiveDataListener.onReceiveData(channelId, data);
        }
    }

    @Override
    protected void onServiceConnectionLost(int error) {
        Logger.log("Connection.onServiceConnectionLost: " + Logger.errorCodeName(error));
        dispose();
    }

    void sendMessage(String message) {
        Logger.log("Connection.sendMessage: " + message);

        try {
            // getBytes uses the platform default charset; when the socket is not connected the
            // message is silently discarded.
            byte[] dataArray = message.getBytes();
            if (isConnected()) {
                send(mChannelId, dataArray);
            }
        } catch (IOException e) {
            Logger.logExceptionWithMessage("Instance.send(...) Exception", e);
            e.printStackTrace();
        }
    }

    void sendMessages(List<String> messages) {
        Logger.log("Connection.sendMessages(...)");

        // The try spans the whole loop, so the first IOException drops the rest of the list.
        try {
            for (String message : messages) {
                byte[] dataArray = message.getBytes();
                if (isConnected()) {
                    send(mChannelId, dataArray);
                }
            }
        } catch (IOException e) {
            Logger.logExceptionWithMessage("Instance.send(...) Exception", e);
            e.printStackTrace();
        }
    }

    void setOnDisconnectListener(OnDisconnectListener listener) {
        mOnDisconnectListener = listener;
    }

    void setOnReceiveDataListener(OnReceiveDataListener listener) {
        mOnReceiveDataListener = listener;
    }

    public interface OnDisconnectListener {
        void onDisconnect();
    }

    public interface OnReceiveDataListener {
        void onReceiveData(int channelId, byte[] data);
    }
}
