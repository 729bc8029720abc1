// Stand-in for Minecraft's Util: the platform opens nothing, it prints the link it was handed.
package net.minecraft.util;

import java.net.URI;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static final class OS {
        public void openUri(URI uri) {
            System.out.println("open " + uri);
        }
    }
}
