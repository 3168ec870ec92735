package com.dorvilix.miner;

import java.lang.reflect.Field;

/**
 * Loads what MinerApp.init loads first, the text bundle and the resource manager, for tests that
 * build explorer trees or worksheet nodes without starting the whole application.
 */
public final class StartResources {

    public static void load() throws Exception {
        set("g_textBundles", MinerApp.getBundle("textBundles"));
        set("g_resourceManager", new ResourceManager(new String[0]));
    }

    private static void set(String field, Object value) throws Exception {
        Field f = MinerApp.class.getDeclaredField(field);
        f.setAccessible(true);
        if (f.get(null) == null)
            f.set(null, value);
    }
}
