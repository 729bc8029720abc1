package com.briletro.ambientfog.screen;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.BiomeFogSettings;
import com.briletro.ambientfog.config.FogConfig;
import com.briletro.ambientfog.config.FogConfigManager;

import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class NightFogScreen extends Screen {
    private static final int PANEL_WIDTH = 330;
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_GAP = 4;
    private static final int FIELD_WIDTH = 56;

    private final Screen parent;
    private final String biomeId;
    private final FogConfig config;

    private Component status = Component.empty();
    private boolean hideUiWhileSliderDrag;
    private AbstractSliderButton activeDraggedSlider;
    private boolean dirty;

    private int left;
    private int top;
    private Component colorLabel;
    private IntSupplier colorGetter;
    private int colorX;
    private int colorY;

    public NightFogScreen(Screen parent, String biomeId) {
        super(Component.translatable("screen.ambientfog.night_fog.title", biomeId));
        this.parent = parent;
        this.biomeId = biomeId;
        this.config = AmbientFogClient.getConfig();
    }

    @Override
    protected void init() {
        clearWidgets();
        FogConfigManager.ensureBiome(config, biomeId);
        BiomeFogSettings biome = biome();

        left = (width - PANEL_WIDTH) / 2;
        top = Math.max(24, (height - 120) / 2);
        int y = colorField(left, top, "screen.ambientfog.night_fog.color", () -> biome().nightFogColor, c -> biome().nightFogColor = c);
        y = slider(left, y, -100.0D, 1000.0D, biome.nightStartDistance, "screen.ambientfog.night_fog.start", v -> biome().nightStartDistance = (float) v);
        y = slider(left, y, 1.0D, 1000.0D, biome.nightEndDistance, "screen.ambientfog.night_fog.end", v -> biome().nightEndDistance = (float) v);
        y = slider(left, y, 0.2D, 5.0D, biome.nightFogDensity, "screen.ambientfog.night_fog.density", v -> biome().nightFogDensity = (float) v);

        int half = (PANEL_WIDTH - 6) / 2;
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .pos(left, y).size(half, ROW_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), button ->
                        Minecraft.getInstance().setScreen(parent))
                .pos(left + half + 6, y).size(half, ROW_HEIGHT).build());
    }

    private BiomeFogSettings biome() {
        return config.biomes.get(biomeId);
    }

    private int slider(int x, int y, double min, double max, double current, String key, DoubleConsumer setter) {
        EditBox field = addRenderableWidget(new EditBox(font, x, y, FIELD_WIDTH, ROW_HEIGHT, Component.empty()));
        addRenderableWidget(new ConfigSlider(x + FIELD_WIDTH + 6, y, PANEL_WIDTH - FIELD_WIDTH - 6, ROW_HEIGHT, field,
                min, max, current, key, (value, persist) -> {
                    setter.accept(value);
                    apply(persist);
                }));
        return y + ROW_HEIGHT + ROW_GAP;
    }

    private int colorField(int x, int y, String key, IntSupplier getter, IntConsumer setter) {
        EditBox field = addRenderableWidget(new EditBox(font, x, y, FIELD_WIDTH, ROW_HEIGHT, Component.empty()));
        field.setMaxLength(7);
        field.setValue(String.format("%06X", getter.getAsInt()));
        field.setResponder(text -> {
            String hex = text.startsWith("#") ? text.substring(1) : text;
            if (!hex.matches("[0-9a-fA-F]{6}")) {
                return;
            }
            setter.accept(Integer.parseInt(hex, 16));
            apply(true);
        });
        colorLabel = Component.translatable(key);
        colorGetter = getter;
        colorX = x + FIELD_WIDTH + 6;
        colorY = y;
        return y + ROW_HEIGHT + ROW_GAP;
    }

    private void apply(boolean persist) {
        biome().sanitize();
        markDirty();
        if (persist) {
            flushDirty();
        }
        AmbientFogClient.markInstantApply(biomeId);
        status = Component.translatable("screen.ambientfog.status.applied", biomeId);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        updateWidgetVisibilityForSliderDrag();
        super.extractRenderState(context, mouseX, mouseY, delta);
        if (hideUiWhileSliderDrag) {
            return;
        }

        context.centeredText(font, title, width / 2, top - 16, 0xFFFFFFFF);
        context.fill(colorX, colorY, colorX + ROW_HEIGHT, colorY + ROW_HEIGHT, 0xFF000000 | colorGetter.getAsInt());
        context.text(font, colorLabel, colorX + ROW_HEIGHT + 6, colorY + 6, 0xFFFFFFFF);

        if (!status.getString().isEmpty()) {
            int statusY = height - 16;
            context.fill(left, statusY - 2, left + PANEL_WIDTH, statusY + 10, 0xAA000000);
            context.centeredText(font, status, left + PANEL_WIDTH / 2, statusY, 0xFFFFFFFF);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        AbstractSliderButton clickedSlider = findSliderAt(click.x(), click.y());
        if (click.button() == 0 && clickedSlider != null) {
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = clickedSlider;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (click.button() == 0) {
            hideUiWhileSliderDrag = false;
            activeDraggedSlider = null;
            flushDirty();
        }
        return super.mouseReleased(click);
    }

    private AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractSliderButton slider && slider.visible && slider.isMouseOver(mouseX, mouseY)) {
                return slider;
            }
        }
        return null;
    }

    private void updateWidgetVisibilityForSliderDrag() {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                widget.visible = !hideUiWhileSliderDrag || widget == activeDraggedSlider;
            }
        }
    }

    @Override
    public void onClose() {
        flushDirty();
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void markDirty() {
        dirty = true;
    }

    private void flushDirty() {
        if (!dirty) {
            return;
        }
        AmbientFogClient.saveConfig();
        dirty = false;
    }
}
