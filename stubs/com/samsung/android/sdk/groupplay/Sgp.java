package com.samsung.android.sdk.groupplay;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/** Stand-in for the Group Play SDK's entry class: in-process replacement used by this app's build and tests. Reports the SDK as available. */
public class Sgp {
    public Sgp() {
    }

    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
