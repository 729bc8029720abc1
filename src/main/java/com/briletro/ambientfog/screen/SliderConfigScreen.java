/*
 * Subclasses build their rows from init with toggle, slider and colorField, each returning the y
 * of the next row. Every change goes through apply, which sanitizes the selected biome, marks the
 * config dirty, saves at once when asked, and marks the biome for instant apply. A slider drag
 * only marks dirty; the save happens on left mouse release or when the screen closes. A left click
 * on a visible slider sets a drag flag, and each frame then hides every widget but that slider
 * until the button is released.
 */
package com.briletro.ambientfog.screen;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.BiomeFogSettings;
import com.briletro.ambientfog.config.FogConfig;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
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

// The parts FogConfigScreen, SkyConfigScreen and NightFogScreen share, in the style of StarsConfigScreen and
// WeatherConfigScreen: switches, sliders with value fields, a hex colour field, the status line, Done and Exit,
// the widgets hidden while a slider is dragged and the save on mouse release.
abstract class SliderConfigScreen extends Screen {
    /**
     * Row height and gap give one row step of 24 pixels.
     */
    protected static final int ROW_HEIGHT = 20;
    protected static final int ROW_GAP = 4;
    /**
     * Number fields and colour fields are 56 pixels wide, with the slider or colour preview 6
     * pixels to the right.
     */
    private static final int FIELD_WIDTH = 56;

    protected final Screen parent;
    protected final FogConfig config;
    protected String biomeId;
    protected Component status = Component.empty();
    /**
     * Set by a left click on a visible slider and cleared on any left release; while true only the
     * dragged slider and no text is drawn.
     */
    private boolean hideUiWhileSliderDrag;
    private AbstractSliderButton activeDraggedSlider;
    /**
     * True while a change has not been written; flushDirty saves and clears it.
     */
    private boolean dirty;

    protected int left;
    protected int contentWidth;
    protected int titleY = 12;
    /**
     * One colour preview per screen; the last colorField call in init sets these, and each frame
     * reads them, so every subclass must build a colour field in init.
     */
    private Component colorLabel;
    private IntSupplier colorGetter;
    private int colorX;
    private int colorY;

    protected SliderConfigScreen(Component title, Screen parent, String biomeId) {
        super(title);
        this.parent = parent;
        this.config = AmbientFogClient.getConfig();
        this.biomeId = biomeId;
    }

    /**
     * Gives null unless the biome has an entry, which is why each init calls ensureBiome before
     * building widgets.
     */
    protected BiomeFogSettings biome() {
        return config.biomes.get(biomeId);
    }

    // A change was made: sanitize the biome (global values go through the save's normalize), save it (a slider
    // drag only marks dirty) and mark instant apply for the biome.
    protected void apply(boolean persist) {
        biome().sanitize();
        markDirty();
        if (persist) {
            flushDirty();
        }
        AmbientFogClient.markInstantApply(biomeId);
        status = Component.translatable("screen.ambientfog.status.applied", biomeId);
    }

    protected Component switchLabel(String key, boolean enabled) {
        // The label uses the key with ".on" in green or ".off" in red.
        return Component.translatable(enabled ? key + ".on" : key + ".off")
                .withStyle(style -> style.withColor(enabled ? 0x55FF55 : 0xFF5555));
    }

    protected int toggle(int x, int y, int w, String key, BooleanSupplier getter, Consumer<Boolean> setter) {
        addRenderableWidget(Button.builder(switchLabel(key, getter.getAsBoolean()), button -> {
            // The new value is the opposite of the current getter value rather than of a stored
            // copy, so changes made by sanitize or a reload are kept.
            setter.accept(!getter.getAsBoolean());
            button.setMessage(switchLabel(key, getter.getAsBoolean()));
            // A switch saves at once.
            apply(true);
        }).pos(x, y).size(w, ROW_HEIGHT).build());
        return y + ROW_HEIGHT + ROW_GAP;
    }

    /**
     * The value field takes the first 56 pixels and the slider the rest after a 6 pixel gap; for a
     * width of 300 the slider is 238 wide.
     */
    protected int slider(int x, int y, int w, double min, double max, DoubleSupplier getter, String key, DoubleConsumer setter) {
        EditBox field = addRenderableWidget(new EditBox(font, x, y, FIELD_WIDTH, ROW_HEIGHT, Component.empty()));
        addRenderableWidget(new ConfigSlider(x + FIELD_WIDTH + 6, y, w - FIELD_WIDTH - 6, ROW_HEIGHT, field,
                min, max, getter, key, (value, persist) -> {
                    setter.accept(value);
                    apply(persist);
                    // The sanitize may have moved this value or a linked one (end after start, haze Y order).
                    for (GuiEventListener child : children()) {
                        // Every ConfigSlider on the screen re-reads its getter, including the one
                        // that just changed.
                        if (child instanceof ConfigSlider slider) {
                            slider.sync();
                        }
                    }
                }));
        return y + ROW_HEIGHT + ROW_GAP;
    }

    // A 6-digit hex field (an optional leading #); any other text changes nothing.
    protected int colorField(int x, int y, String key, IntSupplier getter, IntConsumer setter) {
        EditBox field = addRenderableWidget(new EditBox(font, x, y, FIELD_WIDTH, ROW_HEIGHT, Component.empty()));
        field.setMaxLength(7);
        // The field shows six uppercase hex digits without '#', for example 0x1A2B3C as "1A2B3C";
        // its value is set before the responder exists, so filling it saves nothing.
        field.setValue(String.format("%06X", getter.getAsInt()));
        field.setResponder(text -> {
            // For example "#ff8800" drops the '#' and parses to 0xFF8800, which is set and saved
            // at once.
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

    /**
     * Done and Exit both close the screen, which saves any pending change first.
     */
    protected void doneAndExit(int x, int y, int buttonWidth, int gap) {
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .pos(x, y).size(buttonWidth, ROW_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), button -> onClose())
                .pos(x + buttonWidth + gap, y).size(buttonWidth, ROW_HEIGHT).build());
    }

    protected boolean isSliderDragged() {
        return hideUiWhileSliderDrag;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Visibility is reset every frame before the widgets are drawn, so the hidden widgets
        // return as soon as the drag flag clears.
        updateWidgetVisibilityForSliderDrag();
        super.extractRenderState(context, mouseX, mouseY, delta);
        if (hideUiWhileSliderDrag) {
            return;
        }

        context.centeredText(font, title, width / 2, titleY, 0xFFFFFFFF);
        // The preview square is filled with the stored RGB made fully opaque by setting the top
        // alpha byte.
        context.fill(colorX, colorY, colorX + ROW_HEIGHT, colorY + ROW_HEIGHT, 0xFF000000 | colorGetter.getAsInt());
        context.text(font, colorLabel, colorX + ROW_HEIGHT + 6, colorY + 6, 0xFFFFFFFF);

        // The status bar is drawn only when there is a status, as a translucent strip 16 pixels
        // above the bottom.
        if (!status.getString().isEmpty()) {
            int statusY = height - 16;
            context.fill(left, statusY - 2, left + contentWidth, statusY + 10, 0xAA000000);
            context.centeredText(font, status, left + contentWidth / 2, statusY, 0xFFFFFFFF);
        }
    }

    /**
     * No background is drawn, so the world behind the screen stays visible while settings change.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // The slider is found before the click is passed on, and only visible sliders count, so
        // the drag flag is already set when the slider starts moving.
        AbstractSliderButton clickedSlider = findSliderAt(click.x(), click.y());
        if (click.button() == 0 && clickedSlider != null) {
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = clickedSlider;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Any left release ends the drag and writes a pending slider change; if nothing is dirty
        // the flush does nothing.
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
        // Pending changes are saved before returning to the parent screen.
        flushDirty();
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the screen, so changes can be seen as they are made.
        return false;
    }

    protected void markDirty() {
        dirty = true;
    }

    /**
     * Saves only when something changed since the last save, so repeated releases and closes do
     * not write again.
     */
    protected void flushDirty() {
        if (!dirty) {
            return;
        }
        AmbientFogClient.saveConfig();
        dirty = false;
    }
}
