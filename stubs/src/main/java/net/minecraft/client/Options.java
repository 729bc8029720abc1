// Stand-in for Minecraft's Options: GUI scale, hidden HUD and the key mappings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(2);
    public boolean hideGui;
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }
}
