// Stand-in for Samsung's accessory SDK entry point: the framework is always present here, so
// initialize succeeds.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {

    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
