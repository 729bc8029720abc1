// Stand-in for Minecraft's AbstractSliderButton: a bar whose value (0..1) follows the pointer on click and drag, or LEFT/RIGHT while focused.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public abstract class AbstractSliderButton extends AbstractWidget {
    private static final int HANDLE_WIDTH = 8;

    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubled) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        setValueFromMouse(event.x());
    }

    // LEFT and RIGHT move the value by one GUI unit of the bar.
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != InputConstants.KEY_LEFT && event.key() != InputConstants.KEY_RIGHT) {
            return false;
        }
        double step = 1.0 / Math.max(1, getWidth() - HANDLE_WIDTH);
        setValue(this.value + (event.key() == InputConstants.KEY_LEFT ? -step : step));
        return true;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + HANDLE_WIDTH / 2.0)) / Math.max(1, getWidth() - HANDLE_WIDTH));
    }

    private void setValue(double newValue) {
        double previous = this.value;
        this.value = Mth.clamp(newValue, 0.0, 1.0);
        if (previous != this.value) {
            applyValue();
            updateMessage();
        }
    }

    // Dark bar, a light handle at the value, the message centred.
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + getWidth(), y + getHeight(), 0xFF000000);
        graphics.fill(x + 1, y + 1, x + getWidth() - 1, y + getHeight() - 1, 0xFF3C3C3C);
        int handleX = x + (int) Math.round(this.value * (getWidth() - HANDLE_WIDTH));
        int handleColor = isMouseOver(mouseX, mouseY) || isFocused() ? 0xFFE0E0E0 : 0xFFB0B0B0;
        graphics.fill(handleX, y, handleX + HANDLE_WIDTH, y + getHeight(), 0xFF000000);
        graphics.fill(handleX + 1, y + 1, handleX + HANDLE_WIDTH - 1, y + getHeight() - 1, handleColor);
        drawCenteredMessage(graphics, this.active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
