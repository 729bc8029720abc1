/*
 * Mixin accessor interface for ClientLevel. The invoker runs the level's
 * addEnvironmentAttributeLayers on a supplied builder, and the accessor pair reads and replaces
 * its environmentAttributes field, so callers can build a new attribute system and swap it in.
 */
package com.briletro.ambientfog.mixin.accessor;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ClientLevel.class)
public interface ClientWorldAccessor {

	@Invoker("addEnvironmentAttributeLayers")
	EnvironmentAttributeSystem.Builder ambientfog$callAddEnvironmentAttributeLayers(EnvironmentAttributeSystem.Builder builder);

	@Accessor("environmentAttributes")
	EnvironmentAttributeSystem ambientfog$getEnvironmentAttributes();

	@Mutable
	@Accessor("environmentAttributes")
	void ambientfog$setEnvironmentAttributes(EnvironmentAttributeSystem environmentAttributes);
}
