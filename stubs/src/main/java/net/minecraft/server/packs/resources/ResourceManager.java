// Stand-in for Minecraft's ResourceManager: finds a resource in the highest pack that has it.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);
}
