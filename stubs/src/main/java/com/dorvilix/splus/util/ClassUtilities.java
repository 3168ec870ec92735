/*
 * Stand-in for the statistics engine client's class utility
 * (com.dorvilix.splus.util.ClassUtilities). Plain code, for real.
 */
package com.dorvilix.splus.util;

public class ClassUtilities {
    private ClassUtilities() {
    }

    /**
     * A new instance of the named class by its no-argument constructor. Throws when the class is
     * missing or cannot be built; callers rely on that to leave optional parts out.
     */
    public static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
