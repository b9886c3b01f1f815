// Stand-in for Samsung's accessory SDK agent: plays the framework, creating the named socket class
// for a watch and reporting the connection result at once, on the caller's thread.
package com.samsung.android.sdk.accessory;

import android.content.Context;

public abstract class SAAgentV2 {
    private final Class<? extends SASocket> socketClass;

    protected SAAgentV2(String name, Context context, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int error) {
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
    }

    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    protected void requestServiceConnection(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    /**
     * Makes a socket of the named class, links it to the watch and reports success (0).
     */
    private void connect(SAPeerAgent peerAgent) {
        SASocket socket;
        try {
            socket = socketClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        socket.peer = peerAgent;
        socket.connected = true;
        peerAgent.socket = socket;
        onServiceConnectionResponse(peerAgent, socket, 0);
    }
}
