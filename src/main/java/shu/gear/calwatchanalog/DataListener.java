/*
 * Receives one raw incoming message as bytes, such as a refresh command.
 */
package shu.gear.calwatchanalog;

public interface DataListener {
    void onDataReceived(byte[] data);
}
