// Stand-in for Minecraft's Language: the loaded translation strings, replaced by the host after it reads the lang files.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> strings;

    private Language(Map<String, String> strings) {
        this.strings = strings;
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Map<String, String> strings) {
        instance = new Language(new HashMap<>(strings));
    }

    public String getOrDefault(String key) {
        return this.strings.getOrDefault(key, key);
    }
}
