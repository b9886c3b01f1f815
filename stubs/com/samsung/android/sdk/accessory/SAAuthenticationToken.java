// Stand-in for Samsung's accessory SDK authentication token: only passed to
// onAuthenticationResponse.
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
}
