// Stand-in for Minecraft's Registry: the entries of one registry by id, in insertion order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<Identifier, Holder.Reference<T>> entries = new LinkedHashMap<>();

    public void register(Identifier id, Holder.Reference<T> entry) {
        // Duplicates overwrite here; Minecraft throws.
        entries.put(id, entry);
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(entries.get(id));
    }

    public Set<Identifier> keySet() {
        return entries.keySet();
    }
}
