/*
 * Edits the rain and thunder darkening profiles held in the shared fog config. Two mode buttons
 * choose which profile the five text-field and slider rows edit, and every switch saves the
 * outgoing values first. Slider changes are written into the profile at once through save(true,
 * false), which sanitizes the settings, marks them dirty and triggers a live refresh. Writing to
 * disk waits until a left-button release, a reset, Done or closing, through flushDirty. The text
 * fields and sliders mirror each other, and updatingSliderFields stops them feeding back, while
 * dragging a slider hides every other widget.
 */
package com.briletro.ambientfog.screen;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.FogConfig;
import com.briletro.ambientfog.config.WeatherDarkeningProfile;
import com.briletro.ambientfog.config.WeatherSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class WeatherConfigScreen extends Screen {
    /**
     * Selects which of the two weather profiles currentProfile returns, so every read and write
     * follows this choice.
     */
    private enum Mode {
        RAIN,
        THUNDER
    }

    private final Screen parent;
    private final FogConfig config;

    /**
     * A new screen starts on rain, but init does not reset this field, so a resize keeps the mode
     * that was picked.
     */
    private Mode mode = Mode.RAIN;
    private AbstractSliderButton fogSlider;
    private AbstractSliderButton skySlider;
    private AbstractSliderButton cloudsSlider;
    private AbstractSliderButton fogStartSlider;
    private AbstractSliderButton fogEndSlider;
    private EditBox fogField;
    private EditBox skyField;
    private EditBox cloudsField;
    private EditBox fogStartField;
    private EditBox fogEndField;
    private Button rainButton;
    private Button thunderButton;
    private Component status = Component.empty();
    /**
     * Together with activeDraggedSlider this decides which widgets stay visible during a
     * left-button slider drag.
     */
    private boolean hideUiWhileSliderDrag;
    private AbstractSliderButton activeDraggedSlider;
    /**
     * Set when the profile has been changed in memory but not yet written by saveConfig.
     */
    private boolean dirty;
    /**
     * Re-entry guard: while true, field responders ignore text changes and setSliderFieldText
     * writes nothing.
     */
    private boolean updatingSliderFields;

    private int left;
    private int contentWidth;

    public WeatherConfigScreen(Screen parent) {
        super(Component.translatable("screen.ambientfog.weather.title"));
        this.parent = parent;
        this.config = AmbientFogClient.getConfig();
    }

    @Override
    protected void init() {
        // init runs again when the window is resized, so the old widgets are removed before new
        // ones are built.
        clearWidgets();

        contentWidth = 330;
        left = (width - contentWidth) / 2;

        fogField = null;
        skyField = null;
        cloudsField = null;
        fogStartField = null;
        fogEndField = null;

        // Roughly centres a 210-pixel block but keeps it at least 20 from the top; a height of 480
        // gives y = 135.
        int y = Math.max(20, (height - 210) / 2);

        // Two buttons with a 6-pixel gap share the width; 330 gives two buttons of 162.
        int half = (contentWidth - 6) / 2;
        rainButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            // Writes and persists the current slider values into the outgoing profile before the
            // mode changes and the rows reload.
            save(false, true);
            mode = Mode.RAIN;
            fillFields();
        }).pos(left, y).size(half, 20).build());

        thunderButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            save(false, true);
            mode = Mode.THUNDER;
            fillFields();
        }).pos(left + half + 6, y).size(half, 20).build());

        y += 28;
        // One sixth of the width, clamped to 48..64; 330 gives 55, so the slider starts 61 pixels
        // in and is 269 wide.
        int sliderFieldW = Math.max(48, Math.min(64, contentWidth / 6));
        int sliderGap = 6;
        int sliderX = left + sliderFieldW + sliderGap;
        int sliderW = contentWidth - sliderFieldW - sliderGap;

        fogField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
        fogField.setMaxLength(7);
        // Fog, sky and clouds sliders cover 0..1, and all five sliders are built as fractional.
        fogSlider = addRenderableWidget(new WeatherSlider(sliderX, y, sliderW, 20, 0.0D, 1.0D, currentProfile().fog, "screen.ambientfog.weather.fog", true));
        ((WeatherSlider) fogSlider).setValueField(fogField);
        // Typed text is parsed into the slider unless the text was set by code, which would
        // otherwise loop back.
        fogField.setResponder(text -> {
            if (updatingSliderFields) {
                return;
            }
            ((WeatherSlider) fogSlider).applyFromField(text);
        });
        y += 24;

        skyField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
        skyField.setMaxLength(7);
        skySlider = addRenderableWidget(new WeatherSlider(sliderX, y, sliderW, 20, 0.0D, 1.0D, currentProfile().sky, "screen.ambientfog.weather.sky", true));
        ((WeatherSlider) skySlider).setValueField(skyField);
        skyField.setResponder(text -> {
            if (updatingSliderFields) {
                return;
            }
            ((WeatherSlider) skySlider).applyFromField(text);
        });
        y += 24;

        cloudsField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
        cloudsField.setMaxLength(7);
        cloudsSlider = addRenderableWidget(new WeatherSlider(sliderX, y, sliderW, 20, 0.0D, 1.0D, currentProfile().clouds, "screen.ambientfog.weather.clouds", true));
        ((WeatherSlider) cloudsSlider).setValueField(cloudsField);
        cloudsField.setResponder(text -> {
            if (updatingSliderFields) {
                return;
            }
            ((WeatherSlider) cloudsSlider).applyFromField(text);
        });
        y += 24;

        fogStartField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
        fogStartField.setMaxLength(7);
        // The fog start and end sliders cover 0..1000 instead of 0..1.
        fogStartSlider = addRenderableWidget(new WeatherSlider(sliderX, y, sliderW, 20, 0.0D, 1000.0D, currentProfile().fogStart, "screen.ambientfog.weather.fog_start", true));
        ((WeatherSlider) fogStartSlider).setValueField(fogStartField);
        fogStartField.setResponder(text -> {
            if (updatingSliderFields) {
                return;
            }
            ((WeatherSlider) fogStartSlider).applyFromField(text);
        });
        y += 24;

        fogEndField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
        fogEndField.setMaxLength(7);
        fogEndSlider = addRenderableWidget(new WeatherSlider(sliderX, y, sliderW, 20, 0.0D, 1000.0D, currentProfile().fogEnd, "screen.ambientfog.weather.fog_end", true));
        ((WeatherSlider) fogEndSlider).setValueField(fogEndField);
        fogEndField.setResponder(text -> {
            if (updatingSliderFields) {
                return;
            }
            ((WeatherSlider) fogEndSlider).applyFromField(text);
        });
        y += 28;

        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.reset.short"), button -> {
            // Copies the defaults into the live profile, reloads the rows without triggering
            // applyValue, then clears the dirty flag and writes the config.
            resetCurrentMode();
            fillFields();
            flushDirty();
            AmbientFogClient.saveConfig();
            markInstantApply();
            status = Component.translatable("screen.ambientfog.status.reset_global");
        }).pos(left + half + 6, y).size(half, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> {
            // Persists and live-applies the current rows before returning to the parent screen.
            save(true, true);
            Minecraft.getInstance().setScreen(parent);
        }).pos(left, y).size(half, 20).build());
        y += 24;

        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), button -> {
            // onClose only flushes pending changes; slider values are already in the profile, so
            // nothing is lost.
            onClose();
        }).pos(left, y).size(contentWidth, 20).build());

        // Runs only after all widgets exist, because refreshModeButtons dereferences both mode
        // buttons.
        fillFields();
    }

    /**
     * setCurrentValue moves each slider and its field but never calls applyValue, so reloading
     * causes no save; the instanceof checks skip sliders not yet built.
     */
    private void fillFields() {
        refreshModeButtons();
        WeatherDarkeningProfile profile = currentProfile();
        if (fogSlider instanceof WeatherSlider fogWeatherSlider) {
            fogWeatherSlider.setCurrentValue(profile.fog);
        }
        if (skySlider instanceof WeatherSlider skyWeatherSlider) {
            skyWeatherSlider.setCurrentValue(profile.sky);
        }
        if (cloudsSlider instanceof WeatherSlider cloudsWeatherSlider) {
            cloudsWeatherSlider.setCurrentValue(profile.clouds);
        }
        if (fogStartSlider instanceof WeatherSlider fogStartWeatherSlider) {
            fogStartWeatherSlider.setCurrentValue(profile.fogStart);
        }
        if (fogEndSlider instanceof WeatherSlider fogEndWeatherSlider) {
            fogEndWeatherSlider.setCurrentValue(profile.fogEnd);
        }
    }

    private void refreshModeButtons() {
        rainButton.setMessage(Component.translatable("screen.ambientfog.weather.rain"));
        // The button for the mode already shown is disabled, leaving only the other mode
        // clickable.
        rainButton.active = mode != Mode.RAIN;
        thunderButton.setMessage(Component.translatable("screen.ambientfog.weather.thunder"));
        thunderButton.active = mode != Mode.THUNDER;
    }

    private void resetCurrentMode() {
        // A freshly built WeatherSettings is the source of the defaults; its five values are
        // copied into the existing profile object rather than replacing it.
        WeatherSettings defaults = new WeatherSettings();
        WeatherDarkeningProfile target = currentProfile();
        WeatherDarkeningProfile source = mode == Mode.RAIN ? defaults.rain : defaults.thunder;
        target.fog = source.fog;
        target.sky = source.sky;
        target.clouds = source.clouds;
        target.fogStart = source.fogStart;
        target.fogEnd = source.fogEnd;
        weather().sanitize();
    }

    private void save(boolean liveApply) {
        save(liveApply, true);
    }

    /**
     * Reads each slider through getCurrentValue, already clamped to its range, stores it as float,
     * then sanitizes; persist chooses between an immediate write and only marking dirty.
     */
    private void save(boolean liveApply, boolean persist) {
        WeatherDarkeningProfile profile = currentProfile();
        profile.fog = (float) ((WeatherSlider) fogSlider).getCurrentValue();
        profile.sky = (float) ((WeatherSlider) skySlider).getCurrentValue();
        profile.clouds = (float) ((WeatherSlider) cloudsSlider).getCurrentValue();
        profile.fogStart = (float) ((WeatherSlider) fogStartSlider).getCurrentValue();
        profile.fogEnd = (float) ((WeatherSlider) fogEndSlider).getCurrentValue();
        // Sanitizing may change the stored values, but the sliders are not reloaded from the
        // result here.
        weather().sanitize();
        if (persist) {
            flushDirty();
            AmbientFogClient.saveConfig();
        } else {
            markDirty();
        }
        if (liveApply) {
            markInstantApply();
        }
        status = liveApply
                ? Component.translatable("screen.ambientfog.status.applied", modeLabel())
                : Component.translatable("screen.ambientfog.status.saved", modeLabel());
    }

    private String modeLabel() {
        return mode == Mode.RAIN ? "rain" : "thunder";
    }

    /**
     * Creates the settings on first use and sanitizes on every call, so each currentProfile lookup
     * also sanitizes.
     */
    private WeatherSettings weather() {
        if (config.weather == null) {
            config.weather = new WeatherSettings();
        }
        config.weather.sanitize();
        return config.weather;
    }

    private WeatherDarkeningProfile currentProfile() {
        WeatherSettings weather = weather();
        return mode == Mode.RAIN ? weather.rain : weather.thunder;
    }

    /**
     * Flags the weather, sky and clouds keys for immediate refresh, and also the biome at the
     * player's position when a world and player exist.
     */
    private void markInstantApply() {
        AmbientFogClient.markInstantApply("weather");
        AmbientFogClient.markInstantApply("sky");
        AmbientFogClient.markInstantApply("clouds");

        Minecraft client = Minecraft.getInstance();
        if (client != null && client.level != null && client.player != null) {
            String biomeId = client.level
                    .getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ()))
                    .unwrapKey()
                    .map(key -> key.identifier().toString())
                    .orElse("minecraft:plains");
            AmbientFogClient.markInstantApply(biomeId);
        }
    }

    /**
     * Blank or unparsable text keeps the fallback, which is the slider's current value. A comma
     * counts as a decimal point, so "0,35" gives 0.35, and "2" on a 0..1 slider clamps to 1.0;
     * non-fractional values are rounded first.
     */
    private double parseSliderField(String text, double fallback, double min, double max, boolean fractional) {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            String cleaned = text.trim().replace(',', '.');
            double value = Double.parseDouble(cleaned);
            if (!fractional) {
                value = Math.round(value);
            }
            return Mth.clamp(value, min, max);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    // The flag keeps the field's responder from feeding the text back into the slider.
    private void setSliderFieldText(EditBox field, String text) {
        // A nested call made while a sync is already running leaves the field untouched.
        if (field == null || updatingSliderFields) {
            return;
        }
        updatingSliderFields = true;
        field.setValue(text);
        updatingSliderFields = false;
    }

    private static float clamp01(float value) {
        return Mth.clamp(value, 0.0F, 1.0F);
    }

    private static float clampDistance(float value) {
        // Limits a distance to 0..100.
        return Mth.clamp(value, 0.0F, 100.0F);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Visibility must be set before super draws the widgets, or hidden widgets would still be
        // drawn for one frame.
        updateWidgetVisibilityForSliderDrag();
        super.extractRenderState(context, mouseX, mouseY, delta);
        // While dragging, only the dragged slider is drawn; the note and status bar are skipped.
        if (hideUiWhileSliderDrag) {
            return;
        }

        // The note sits 12 pixels above the widget block, but never closer than 6 to the top.
        context.centeredText(font, Component.translatable("screen.ambientfog.weather.global_note"), width / 2, Math.max(6, (height - 210) / 2 - 12), 0xFFE0E0E0);

        // The status bar appears only after some action has set a non-empty message.
        if (!status.getString().isEmpty()) {
            int statusY = height - 16;
            context.fill(left, statusY - 2, left + contentWidth, statusY + 10, 0xAA000000);
            context.centeredText(font, status, left + contentWidth / 2, statusY, 0xFFFFFFFF);
        }
    }

    /**
     * Draws no background at all, so whatever lies behind the screen stays visible while values
     * change.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // The slider is located before super handles the click, so drag mode starts on the same
        // press; only the left button (0) starts it.
        AbstractSliderButton clickedSlider = findSliderAt(click.x(), click.y());
        if (click.button() == 0 && clickedSlider != null) {
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = clickedSlider;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Any left-button release ends drag mode and writes the changes deferred during the drag,
        // even if the release is off the slider.
        if (click.button() == 0) {
            hideUiWhileSliderDrag = false;
            activeDraggedSlider = null;
            flushDirty();
        }
        return super.mouseReleased(click);
    }

    /**
     * Returns the first visible slider under the pointer, in children order, or null.
     */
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
                // When no drag is active every widget is shown; during a drag only
                // activeDraggedSlider stays visible.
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
        // The game keeps running behind the screen, so live-applied changes can be seen.
        return false;
    }

    /**
     * Keeps the normalized slider position 0..1 and maps it to min..max; as an inner class it
     * calls the screen's save and shares its update guard.
     */
    private final class WeatherSlider extends AbstractSliderButton {
        private final double min;
        private final double max;
        private final String key;
        private final boolean fractional;
        private EditBox valueField;

        private WeatherSlider(int x, int y, int width, int height, double min, double max, double current, String key, boolean fractional) {
            // The start value is normalized, so a fog start of 250 on 0..1000 begins at 0.25.
            super(x, y, width, height, Component.empty(), sliderValue(min, max, current));
            this.min = min;
            this.max = max;
            this.key = key;
            this.fractional = fractional;
            // valueField is still null here, so setSliderFieldText returns without writing.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // String.format uses the default locale and may write a comma decimal, which
            // parseSliderField accepts back.
            String valueText = fractional
                    ? String.format("%.2f", getCurrentValue())
                    : Integer.toString((int) Math.round(getCurrentValue()));
            // The label key is the slider's key with ".slider" appended, taking the formatted
            // value as its argument.
            setMessage(Component.translatable(key + ".slider", valueText));
            setSliderFieldText(valueField, valueText);
        }

        @Override
        protected void applyValue() {
            // Runs when the user moves the slider; the change goes live and is marked dirty but is
            // not written to disk yet.
            save(true, false);
            updateMessage();
        }

        private void setValueField(EditBox field) {
            this.valueField = field;
            updateMessage();
        }

        /**
         * The guard is held for the whole update, so updateMessage does not overwrite the text
         * being typed; typing "0.5" is not replaced by "0.50" mid-edit.
         */
        private void applyFromField(String text) {
            double next = parseSliderField(text, getCurrentValue(), min, max, fractional);
            updatingSliderFields = true;
            setCurrentValue(next);
            save(true, false);
            updateMessage();
            updatingSliderFields = false;
        }

        private double getCurrentValue() {
            // Maps the position back to the range, so 0.25 on 0..1000 gives 250.
            return Mth.clamp(min + value * (max - min), min, max);
        }

        private void setCurrentValue(double current) {
            // Changing value directly skips applyValue, so this never saves by itself.
            value = sliderValue(min, max, current);
            updateMessage();
        }
    }

    private static double sliderValue(double min, double max, double current) {
        // An empty or inverted range pins the slider to its start.
        if (max <= min) {
            return 0.0D;
        }
        return Mth.clamp((current - min) / (max - min), 0.0D, 1.0D);
    }

    private void markDirty() {
        dirty = true;
    }

    /**
     * Writes only when something is pending, then clears the flag, so repeated releases cause no
     * extra writes.
     */
    private void flushDirty() {
        if (!dirty) {
            return;
        }
        AmbientFogClient.saveConfig();
        dirty = false;
    }
}
