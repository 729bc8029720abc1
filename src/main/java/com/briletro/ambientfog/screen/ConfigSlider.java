package com.briletro.ambientfog.screen;

import java.util.function.DoubleSupplier;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

// The slider of FogConfigScreen, SkyConfigScreen and NightFogScreen, with its value field on the left.
final class ConfigSlider extends AbstractSliderButton {
    /**
     * persist is false while the slider is dragged and true when a value is typed into the field.
     */
    interface Listener {
        void onChange(double value, boolean persist);
    }

    private final double min;
    private final double max;
    private final String key;
    private final DoubleSupplier getter;
    private final EditBox valueField;
    private final Listener listener;
    private boolean updatingSliderFields;

    ConfigSlider(int x, int y, int width, int height, EditBox valueField, double min, double max, DoubleSupplier getter, String key, Listener listener) {
        super(x, y, width, height, Component.empty(), sliderValue(min, max, getter.getAsDouble()));
        this.min = min;
        this.max = max;
        this.key = key;
        this.getter = getter;
        this.valueField = valueField;
        this.listener = listener;
        // Seven characters fit the widest two-decimal values of these ranges, such as "1000.00" or
        // "-100.00".
        valueField.setMaxLength(7);
        valueField.setResponder(text -> {
            // Set while this class writes the field itself, so its own text is not applied a
            // second time.
            if (updatingSliderFields) {
                return;
            }
            applyFromField(text);
        });
        updateMessage();
    }

    @Override
    protected void updateMessage() {
        String valueText = String.format("%.2f", getCurrentValue());
        setMessage(Component.translatable(key + ".slider", valueText));
        setSliderFieldText(valueText);
    }

    // A drag only marks the screen dirty; the screen saves on mouse release.
    @Override
    protected void applyValue() {
        listener.onChange(getCurrentValue(), false);
        updateMessage();
    }

    // Typed text moves the slider and saves; the field keeps the text being typed.
    private void applyFromField(String text) {
        // value is the slider position from 0 to 1, not the config value.
        value = sliderValue(min, max, parseSliderField(text, getCurrentValue()));
        updatingSliderFields = true;
        listener.onChange(getCurrentValue(), true);
        updateMessage();
        updatingSliderFields = false;
    }

    // Shows the value the sanitize kept (it may move this slider when another one changed).
    void sync() {
        value = sliderValue(min, max, getter.getAsDouble());
        updateMessage();
    }

    private double parseSliderField(String text, double fallback) {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            // A comma counts as a decimal point, so "2,5" reads as 2.5. Out-of-range numbers are
            // clamped, while NaN or unparsable text keeps the current value.
            double parsed = Double.parseDouble(text.trim().replace(',', '.'));
            return Double.isNaN(parsed) ? fallback : Mth.clamp(parsed, min, max);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    // The flag keeps the field's responder from feeding the text back into the slider.
    private void setSliderFieldText(String text) {
        if (valueField == null || updatingSliderFields) {
            return;
        }
        updatingSliderFields = true;
        valueField.setValue(text);
        updatingSliderFields = false;
    }

    private double getCurrentValue() {
        // Maps the position back to the range. For example, min -100, max 1000 and value 0.5 give
        // 450.
        return Mth.clamp(min + value * (max - min), min, max);
    }

    private static double sliderValue(double min, double max, double current) {
        // An empty or inverted range would divide by zero or below, so the slider rests at its
        // left end.
        if (max <= min) {
            return 0.0D;
        }
        return Mth.clamp((current - min) / (max - min), 0.0D, 1.0D);
    }
}
