// Stand-in for Samsung's accessory SDK socket: one link to a watch; what it sends is kept on the
// watch's side.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    SAPeerAgent peer;
    boolean connected;

    protected SASocket(String name) {
    }

    public void send(int channelId, byte[] data) throws IOException {
        peer.received.add(new String(data));
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        connected = false;
    }

    public abstract void onError(int channelId, String errorMessage, int error);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int error);
}
