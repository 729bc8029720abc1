/*
 * Provides a settings screen for star amount, brightness and twinkle, with separate Day and Night
 * value sets. Values are copied once from the config into the screen's fields, edited through
 * slider and text-box pairs, and written back to the config on every change. Slider drags and
 * typing only mark the config as dirty, and the disk save happens on mouse release or close. The
 * Day Stars toggle saves to disk at once. Switching tabs rebuilds every widget against the
 * selected mode's fields.
 */
package com.briletro.ambientfog.screen;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.FogConfig;
import com.briletro.ambientfog.config.StarsSettings;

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
import net.minecraft.util.Mth;

public final class StarsConfigScreen extends Screen {
    private static final int PANEL_WIDTH = 330;
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_GAP = 4;

    private final Screen parent;
    private final FogConfig config;

    // State
    private float amount;
    private float brightness;
    private float twinkle;
    private float dayAmount;
    /**
     * Day counterparts plus the day-stars toggle, edited when mode is DAY.
     */
    private float dayBrightness;
    private float dayTwinkle;
    private boolean dayStars;
    /**
     * Set after the first load so that init, which runs again on every tab switch and resize, does
     * not overwrite unsaved edits with config values.
     */
    private boolean stateLoaded;

    private enum Mode {
        DAY, NIGHT
    }

    private Mode mode = Mode.NIGHT;
    private Component status = Component.empty();
    /**
     * While true, every widget except activeDraggedSlider is hidden and the status line is not
     * drawn.
     */
    private boolean hideUiWhileSliderDrag;
    private AbstractSliderButton activeDraggedSlider;
    /**
     * True when the config was changed in memory but not yet written to disk.
     */
    private boolean dirty;
    /**
     * Guard flag that stops the text-box responders from feeding programmatic text changes back
     * into the sliders.
     */
    private boolean updatingSliderFields;

    private AbstractSliderButton amountSlider;
    private AbstractSliderButton brightnessSlider;
    private AbstractSliderButton twinkleSlider;
    private EditBox amountField;
    private EditBox brightnessField;
    private EditBox twinkleField;

    public StarsConfigScreen(Screen parent) {
        super(Component.translatable("screen.ambientfog.stars.title"));
        this.parent = parent;
        this.config = AmbientFogClient.getConfig();
    }

    @Override
    protected void init() {
        // Widgets are rebuilt from scratch, so the slider and field references are reset before
        // new ones are created.
        clearWidgets();
        loadStateIfNeeded();
        amountSlider = null;
        brightnessSlider = null;
        twinkleSlider = null;
        amountField = null;
        brightnessField = null;
        twinkleField = null;

        int left = (this.width - PANEL_WIDTH) / 2;
        // Keeps the block roughly centred but at least 12 pixels from the top; for example, a
        // height of 240 gives (240 - 184) / 2 = 28.
        int y = Math.max(12, (this.height - 184) / 2);

        // Two side-by-side buttons with a 6-pixel gap: (330 - 6) / 2 = 162 pixels each.
        int half = (PANEL_WIDTH - 6) / 2;

        Button dayTab = this.addRenderableWidget(Button.builder(tabLabel(Mode.DAY), b -> {
            // Re-running init rebuilds the sliders with the day values, because the current*
            // getters read the mode.
            this.mode = Mode.DAY; this.init();
        }).pos(left, y).size(half, ROW_HEIGHT).build());
        // The tab for the mode already shown is disabled, so it reads as selected.
        dayTab.active = this.mode != Mode.DAY;

        Button nightTab = this.addRenderableWidget(Button.builder(tabLabel(Mode.NIGHT), b -> {
            this.mode = Mode.NIGHT; this.init();
        }).pos(left + half + 6, y).size(half, ROW_HEIGHT).build());
        nightTab.active = this.mode != Mode.NIGHT;
        y += ROW_HEIGHT + ROW_GAP;

        // Amount
        int sliderFieldW = Math.max(24, Math.min(36, PANEL_WIDTH / 10));
        int sliderGap = 6;
        int sliderX = left + sliderFieldW + sliderGap;
        int sliderW = PANEL_WIDTH - sliderFieldW - sliderGap;

        amountField = this.addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, ROW_HEIGHT, Component.empty()));
        amountField.setMaxLength(7);
        amountSlider = this.addRenderableWidget(new StarsSlider(
                sliderX, y, sliderW, ROW_HEIGHT, 0.0, 1000.0, currentAmount(),
                "screen.ambientfog.stars.amount") {
            @Override protected void onValueChanged(double value) { setCurrentAmount((float) value); }
        });
        ((StarsSlider) amountSlider).setValueField(amountField);
        amountField.setResponder(v -> {
            // Skips changes made by updateMessage itself, so the slider and field do not update
            // each other in a loop.
            if (updatingSliderFields) return;
            ((StarsSlider) amountSlider).applyFromField(v);
        });
        y += ROW_HEIGHT + ROW_GAP;

        // Brightness
        brightnessField = this.addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, ROW_HEIGHT, Component.empty()));
        brightnessField.setMaxLength(7);
        brightnessSlider = this.addRenderableWidget(new StarsSlider(
                sliderX, y, sliderW, ROW_HEIGHT, 0.0, 2.0, currentBrightness(),
                "screen.ambientfog.stars.brightness") {
            @Override protected void onValueChanged(double value) { setCurrentBrightness((float) value); }
        });
        ((StarsSlider) brightnessSlider).setValueField(brightnessField);
        brightnessField.setResponder(v -> {
            if (updatingSliderFields) return;
            ((StarsSlider) brightnessSlider).applyFromField(v);
        });
        y += ROW_HEIGHT + ROW_GAP;

        // Twinkle
        twinkleField = this.addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, ROW_HEIGHT, Component.empty()));
        twinkleField.setMaxLength(7);
        twinkleSlider = this.addRenderableWidget(new StarsSlider(
                sliderX, y, sliderW, ROW_HEIGHT, 0.0, 1.0, currentTwinkle(),
                "screen.ambientfog.stars.twinkle") {
            @Override protected void onValueChanged(double value) { setCurrentTwinkle((float) value); }
        });
        ((StarsSlider) twinkleSlider).setValueField(twinkleField);
        twinkleField.setResponder(v -> {
            if (updatingSliderFields) return;
            ((StarsSlider) twinkleSlider).applyFromField(v);
        });
        y += ROW_HEIGHT + ROW_GAP;

        if (this.mode == Mode.DAY) {
            // Shown only on the Day tab; each click flips the flag, relabels the button and writes
            // the config to disk immediately.
            this.addRenderableWidget(Button.builder(dayStarsLabel(dayStars), b -> {
                dayStars = !dayStars;
                b.setMessage(dayStarsLabel(dayStars));
                saveLive(true);
            }).pos(left, y).size(PANEL_WIDTH, ROW_HEIGHT).build());
            y += ROW_HEIGHT + ROW_GAP;
        }

        // Done and Exit both go through onClose, which flushes pending changes before returning to
        // the parent.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b ->
                        this.onClose())
                .pos(left, y)
                .size(half, ROW_HEIGHT)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b ->
                        this.onClose())
                .pos(left + half + 6, y)
                .size(half, ROW_HEIGHT)
                .build());
    }

    /**
     * Replaces a missing stars section with a new StarsSettings and sanitizes it on every access,
     * so callers always get a non-null settings object.
     */
    private StarsSettings stars() {
        if (config.stars == null) config.stars = new StarsSettings();
        config.stars.sanitize();
        return config.stars;
    }

    /**
     * Copies all seven values at once, so switching tabs keeps edits from both modes.
     */
    private void loadStateIfNeeded() {
        if (stateLoaded) return;
        StarsSettings s = stars();
        amount = s.amount; brightness = s.brightness; twinkle = s.twinkle;
        dayAmount = s.dayAmount; dayBrightness = s.dayBrightness; dayTwinkle = s.dayTwinkle;
        dayStars = s.dayStars;
        stateLoaded = true;
    }

    private Component dayStarsLabel(boolean enabled) {
        return Component.translatable(enabled
                        ? "screen.ambientfog.stars.day.on"
                        : "screen.ambientfog.stars.day.off")
                .withStyle(style -> style.withColor(enabled ? 0x55FF55 : 0xFF5555));
    }

    private Component tabLabel(Mode tabMode) {
        return Component.translatable(tabMode == Mode.DAY
                ? "screen.ambientfog.mode.day"
                : "screen.ambientfog.mode.night");
    }

    /**
     * Each getter and setter picks the day or night field by the mode at call time, so the slider
     * callbacks need no mode of their own.
     */
    private float currentAmount() { return mode == Mode.DAY ? dayAmount : amount; }
    private void setCurrentAmount(float v) { if (mode == Mode.DAY) dayAmount = v; else amount = v; }
    private float currentBrightness() { return mode == Mode.DAY ? dayBrightness : brightness; }
    private void setCurrentBrightness(float v) { if (mode == Mode.DAY) dayBrightness = v; else brightness = v; }
    private float currentTwinkle() { return mode == Mode.DAY ? dayTwinkle : twinkle; }
    private void setCurrentTwinkle(float v) { if (mode == Mode.DAY) dayTwinkle = v; else twinkle = v; }

    private void saveLive() {
        saveLive(true);
    }

    /**
     * Copies both modes' values into the settings and sanitizes them. With persist, it saves to
     * disk now; otherwise it only marks dirty, leaving the write to mouse release or close. Either
     * way it flags the stars settings for instant apply and shows an applied status.
     */
    private void saveLive(boolean persist) {
        StarsSettings s = stars();
        s.amount = amount; s.brightness = brightness; s.twinkle = twinkle;
        s.dayAmount = dayAmount; s.dayBrightness = dayBrightness; s.dayTwinkle = dayTwinkle;
        s.dayStars = dayStars;
        s.sanitize();
        if (persist) {
            flushDirty();
            AmbientFogClient.saveConfig();
        } else {
            markDirty();
        }
        AmbientFogClient.markInstantApply("stars");
        this.status = Component.translatable("screen.ambientfog.status.applied", "stars");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Visibility must be set before super draws the widgets, or a drag start would show one
        // frame of the full UI.
        updateWidgetVisibilityForSliderDrag();
        super.extractRenderState(context, mouseX, mouseY, delta);
        if (hideUiWhileSliderDrag) return;
        if (!this.status.getString().isEmpty()) {
            int left = (this.width - PANEL_WIDTH) / 2;
            // Status strip near the bottom edge: a translucent box from 2 pixels above the text to
            // 10 below it, with centred white text.
            int statusY = this.height - 16;
            context.fill(left, statusY - 2, left + PANEL_WIDTH, statusY + 10, 0xAA000000);
            context.centeredText(this.font, this.status, left + PANEL_WIDTH / 2, statusY, 0xFFFFFFFF);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean keyboardModifier) {
        // Done before super handles the click, so the drag-hide state is already set when the
        // slider starts tracking.
        AbstractSliderButton clickedSlider = findSliderAt(click.x(), click.y());
        if (click.button() == 0 && clickedSlider != null) {
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = clickedSlider;
        }
        return super.mouseClicked(click, keyboardModifier);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Any left-button release ends the drag mode and writes the deferred slider changes to
        // disk in one save.
        if (click.button() == 0) {
            hideUiWhileSliderDrag = false;
            activeDraggedSlider = null;
            flushDirty();
        }
        return super.mouseReleased(click);
    }

    /**
     * Returns the first visible slider under the cursor in child order, or null.
     */
    private AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
        for (GuiEventListener child : this.children()) {
            if (!(child instanceof AbstractSliderButton slider)) continue;
            if (slider.visible && slider.isMouseOver(mouseX, mouseY)) {
                return slider;
            }
        }
        return null;
    }

    private void updateWidgetVisibilityForSliderDrag() {
        for (GuiEventListener child : this.children()) {
            if (!(child instanceof AbstractWidget widget)) continue;
            // Applies to every widget, including buttons and text boxes. Outside drag mode all are
            // visible; during a drag only the dragged slider stays.
            widget.visible = !hideUiWhileSliderDrag || widget == activeDraggedSlider;
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // Saves pending slider or text edits that were only marked dirty.
        flushDirty();
        Minecraft.getInstance().setScreen(this.parent);
    }

    private void markDirty() {
        dirty = true;
    }

    private void flushDirty() {
        if (!dirty) return;
        AmbientFogClient.saveConfig();
        dirty = false;
    }

    /**
     * Accepts a comma as the decimal mark, since String.format in updateMessage follows the
     * default locale. For example, "1,5" gives 1.5. With fractional false, "12.6" becomes 13;
     * "1500" with max 1000 clamps to 1000. Blank or unparseable text returns the fallback.
     */
    private double parseSliderField(String text, double fallback, double min, double max, boolean fractional) {
        if (text == null || text.isBlank()) return fallback;
        try {
            String cleaned = text.trim().replace(',', '.');
            double value = Double.parseDouble(cleaned);
            if (!fractional) value = Math.round(value);
            return Mth.clamp(value, min, max);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private void setSliderFieldText(EditBox field, String text) {
        if (field == null) return;
        // When a write is already in progress, for example during applyFromField, the field keeps
        // the user's typed text instead of being replaced by the formatted value.
        if (updatingSliderFields) return;
        updatingSliderFields = true;
        field.setValue(text);
        updatingSliderFields = false;
    }

    /**
     * Maps the base slider's 0..1 position onto min..max, labels itself with the translation key
     * and the value, and mirrors that value into a linked text box.
     */
    private abstract class StarsSlider extends AbstractSliderButton {
        private final double min;
        private final double max;
        private final String key;
        private EditBox valueField;

        protected StarsSlider(int x, int y, int width, int height, double min, double max, double current, String key) {
            super(x, y, width, height, Component.empty(), valueFromCurrent(min, max, current));
            this.min = min;
            this.max = max;
            this.key = key;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            double current = getCurrentValue();
            // The amount is shown as a whole number; the other values use two decimals.
            String valueText = isIntegerValue()
                    ? Integer.toString((int) Math.round(current))
                    : String.format("%.2f", current);
            this.setMessage(Component.translatable(key, valueText));
            setSliderFieldText(valueField, valueText);
        }

        @Override
        protected void applyValue() {
            // Called by the base slider when the position changes; stores the value for the
            // current mode and defers the disk write.
            this.onValueChanged(getCurrentValue());
            saveLive(false);
            this.updateMessage();
        }

        private void setValueField(EditBox field) {
            this.valueField = field;
            updateMessage();
        }

        private void applyFromField(String text) {
            boolean fractional = !isIntegerValue();
            // The current value is the fallback, so invalid text leaves the slider where it was.
            double next = parseSliderField(text, getCurrentValue(), min, max, fractional);
            // Held across the whole update so that neither the responder nor updateMessage
            // rewrites the field the user is typing in.
            updatingSliderFields = true;
            this.setCurrentValue(next);
            this.onValueChanged(this.getCurrentValue());
            saveLive(false);
            this.updateMessage();
            updatingSliderFields = false;
        }

        private boolean isIntegerValue() {
            // Only the amount slider is treated as integer-valued; it is told apart by its
            // translation key.
            return "screen.ambientfog.stars.amount".equals(key);
        }

        private double getCurrentValue() {
            // Example: brightness with min 0, max 2 and position 0.25 gives 0.5.
            return Mth.clamp(min + this.value * (max - min), min, max);
        }

        private void setCurrentValue(double current) {
            this.value = valueFromCurrent(min, max, current);
            this.updateMessage();
        }

        private static double valueFromCurrent(double min, double max, double current) {
            // A zero or inverted range maps to position 0 to avoid dividing by zero; otherwise,
            // for example, an amount of 250 in 0..1000 gives 0.25, clamped to 0..1.
            if (max <= min) return 0.0;
            return Mth.clamp((current - min) / (max - min), 0.0, 1.0);
        }

        /**
         * Each anonymous subclass in init routes this to the mode-aware setter for its value.
         */
        protected abstract void onValueChanged(double value);
    }
}
