package com.dorvilix.miner;

/**
 * Lets the Java side notify the native side through a call to
 * nativeCallback.
 *
 */
public class IMinerExeImpl {
    /**
     * Implemented on the native side.
     */
    public native void nativeCallback();
    
    /**
     * Calls the native callback.
     */
    public void callback() {
        // Needs the native library that provides nativeCallback to be loaded, or an
        // UnsatisfiedLinkError is thrown.
        nativeCallback();
    }
}
