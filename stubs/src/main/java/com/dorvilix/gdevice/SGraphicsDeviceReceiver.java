/*
 * Stand-in for the statistics engine's graphics device receiver
 * (com.dorvilix.gdevice.SGraphicsDeviceReceiver): gives the graphics device factory.
 */
package com.dorvilix.gdevice;

public class SGraphicsDeviceReceiver {
    private static final SGraphicsDeviceFactory s_factory = new SGraphicsDeviceFactory();

    private SGraphicsDeviceReceiver() {
    }

    public static SGraphicsDeviceFactory getSGraphicsDeviceFactory() {
        return s_factory;
    }
}
