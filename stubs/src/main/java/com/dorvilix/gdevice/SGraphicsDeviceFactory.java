/*
 * Stand-in for the statistics engine's graphics device factory, the type returned by
 * com.dorvilix.gdevice.SGraphicsDeviceReceiver.getSGraphicsDeviceFactory().
 */
package com.dorvilix.gdevice;

import java.awt.Dimension;

public class SGraphicsDeviceFactory {
    SGraphicsDeviceFactory() {
    }

    /**
     * A new graphics device with the given page size. Its canvases are shown by the program's
     * own windows, so the flag asking for a window of the device's own is not used.
     */
    public SGraphicsDevice createGraphicsDevice(Dimension size, boolean showWindow) {
        return new SGraphicsDevice(size);
    }
}
