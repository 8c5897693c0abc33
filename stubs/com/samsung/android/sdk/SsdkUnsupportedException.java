package com.samsung.android.sdk;

/** Stand-in for the Group Play SDK's unsupported-device exception: in-process replacement used by this app's build and tests. */
public class SsdkUnsupportedException extends Exception {
}
