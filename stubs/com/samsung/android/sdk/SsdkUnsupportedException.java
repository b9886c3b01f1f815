// Stand-in for Samsung's SDK exception, thrown when the accessory framework is missing or outdated;
// the type tells which (0..4).
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
