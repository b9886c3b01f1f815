// Stand-in for Samsung's accessory SDK peer agent: plays the watch, which asks for a connection,
// sends bytes to the phone's socket and keeps what the phone sends back.
package com.samsung.android.sdk.accessory;

import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {
    private final SAPeerAccessory accessory;
    private final String profileVersion;
    final List<String> received = new ArrayList<>();
    SASocket socket;

    /**
     * A watch with the given product id and profile version.
     */
    public SAPeerAgent(String productId, String profileVersion) {
        this.accessory = new SAPeerAccessory(productId);
        this.profileVersion = profileVersion;
    }

    public SAPeerAccessory getAccessory() {
        return accessory;
    }

    public String getProfileVersion() {
        return profileVersion;
    }

    /**
     * The watch asks the agent for a connection, as the framework reports it.
     */
    public void requestConnection(SAAgentV2 agent) {
        agent.onServiceConnectionRequested(this);
    }

    /**
     * Delivers bytes from the watch to the linked socket.
     */
    public void send(int channelId, byte[] data) {
        socket.onReceive(channelId, data);
    }

    /**
     * What the phone's socket sent, each message decoded as it was encoded.
     */
    public List<String> getReceived() {
        return received;
    }

    /**
     * The watch leaves: the socket is no longer connected and hears the lost link.
     */
    public void disconnect() {
        socket.connected = false;
        socket.onServiceConnectionLost(513);
    }
}
