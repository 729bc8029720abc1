// Stand-in for Minecraft's GameRenderer: renders a frame with Java2D (upper half the sky colour, lower
// half the fog colour, then the HUD and the open screen) and keeps the lines the renderers were handed
// (the HUD's and the screen's texts as `hud` and `gui` lines).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.MeshData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class GameRenderer {
    public static final int WIDTH = 1920;
    public static final int HEIGHT = 1080;
    private static final List<String> FRAME = new ArrayList<>();
    private static final List<MeshData> MESHES = new ArrayList<>();

    private final Camera mainCamera = new Camera();
    private final LevelRenderer levelRenderer = new LevelRenderer();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public static void log(String line) {
        FRAME.add(line);
    }

    public static void drawn(MeshData mesh) {
        MESHES.add(mesh);
    }

    static int meshCount() {
        return MESHES.size();
    }

    static void logMeshesSince(int start, String label) {
        if (MESHES.size() == start) {
            log(label + " none");
        }
        for (MeshData mesh : MESHES.subList(start, MESHES.size())) {
            log(label + " " + mesh.describe());
        }
    }

    /** Renders one frame into the main render target; returns what the renderers were handed. */
    public List<String> render(Minecraft minecraft, int mouseX, int mouseY) {
        FRAME.clear();
        MESHES.clear();
        BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        int scale = minecraft.options.guiScale().get();
        if (minecraft.level != null && minecraft.player != null) {
            mainCamera.setup(minecraft.player);
            // The partial tick is fixed at 1.0 here; Minecraft passes the frame's tick progress.
            int[] colors = levelRenderer.renderLevel(minecraft.level, mainCamera, 1.0F);
            g.setColor(new Color(colors[0] & 0xFFFFFF));
            g.fillRect(0, 0, WIDTH, HEIGHT / 2);
            g.setColor(new Color(colors[1] & 0xFFFFFF));
            g.fillRect(0, HEIGHT / 2, WIDTH, HEIGHT / 2);
            if (!minecraft.options.hideGui) {
                GuiGraphicsExtractor hud = new GuiGraphicsExtractor(g, scale);
                HudElementRegistry.extractAll(hud);
                hud.texts.forEach(text -> log("hud " + text));
            }
        }
        if (minecraft.screen != null) {
            GuiGraphicsExtractor gui = new GuiGraphicsExtractor(g, scale);
            minecraft.screen.extractBackground(gui, mouseX, mouseY, 1.0F);
            minecraft.screen.extractRenderState(gui, mouseX, mouseY, 1.0F);
            gui.texts.forEach(text -> log("gui " + text));
        }
        g.dispose();
        minecraft.getMainRenderTarget().frame = frame;
        return List.copyOf(FRAME);
    }
}
