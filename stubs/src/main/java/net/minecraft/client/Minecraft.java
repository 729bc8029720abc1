// Stand-in for Minecraft's client: options, font, resources, the stand-in world (joined from the
// console), ticks that end with Fabric's END_CLIENT_TICK, screens and frames.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;

    private final Path gameDir;
    private final TextureManager textureManager = new TextureManager();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private MultiPackResourceManager resourceManager;
    private IntegratedServer server;

    public Minecraft(Path gameDir) {
        instance = this;
        this.gameDir = gameDir;
        reloadResourcePacks();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            int scale = options.guiScale().get();
            screen.init(GameRenderer.WIDTH / scale, GameRenderer.HEIGHT / scale);
        }
    }

    public void reloadResourcePacks() {
        try {
            resourceManager = new MultiPackResourceManager(gameDir);
            Language.inject(resourceManager.loadLanguage());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public IntegratedServer getSingleplayerServer() {
        return server;
    }

    /** Joins a new stand-in world; the player stands at x=32 y=80 z=0 in the first biome's dimension. */
    public void joinWorld(List<String> biomeIds) {
        server = new IntegratedServer(biomeIds);
        level = new ClientLevel(server, server.firstDimension());
        player = new LocalPlayer(new ClientPacketListener(server), 32.0D, 80.0D, 0.0D);
    }

    public void leaveWorld() {
        server = null;
        level = null;
        player = null;
    }

    public void teleport(ResourceKey<Level> dimension, double x, double y, double z) {
        if (!dimension.equals(level.dimension())) {
            level = new ClientLevel(server, dimension);
        }
        player.setPos(x, y, z);
    }

    public void tick() {
        if (server != null) {
            server.gameTime++;
            server.dayTime++;
        }
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(this));
    }
}
