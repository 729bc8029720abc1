// Stand-in for Minecraft's Screen: holds the widgets, draws them and hands mouse, key and typed input to them as Minecraft does.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected int width;
    protected int height;
    protected Font font;

    private final List<AbstractWidget> widgets = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    // Called when the screen is opened or the window is resized: sizes the screen and builds its widgets again.
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = Minecraft.getInstance().font;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        this.widgets.add(widget);
        return widget;
    }

    // Removes every widget; focus and any drag go with them.
    protected void clearWidgets() {
        this.widgets.clear();
        setFocused(null);
        this.dragging = false;
    }

    public List<? extends GuiEventListener> children() {
        return this.widgets;
    }

    /**
     * Minecraft blurs the world or draws the panorama here, while this stub only fills a
     * translucent tint.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : List.copyOf(this.widgets)) {
            widget.extractRenderState(graphics, mouseX, mouseY, delta);
        }
    }

    // The first child (in order) that takes the click gets the focus; a left click starts a drag. A click nobody takes clears the focus.
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        for (GuiEventListener child : List.copyOf(this.widgets)) {
            if (child.mouseClicked(event, doubled)) {
                // The child's action may have rebuilt the widgets or opened another screen.
                setFocused(this.widgets.contains(child) ? child : null);
                this.dragging = this.focused != null && event.button() == 0;
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) {
            this.dragging = false;
        }
        return this.focused != null && this.focused.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return this.dragging && this.focused != null && event.button() == 0
                && this.focused.mouseDragged(event, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (GuiEventListener child : List.copyOf(this.widgets)) {
            if (child.isMouseOver(mouseX, mouseY)) {
                return child.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
            }
        }
        return false;
    }

    /**
     * Tab and the arrow keys move no focus here, unlike in Minecraft.
     */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        return this.focused != null && this.focused.keyPressed(event);
    }

    public void onClose() {
        Minecraft.getInstance().setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public GuiEventListener getFocused() {
        return this.focused;
    }

    private void setFocused(GuiEventListener child) {
        if (this.focused != null && this.focused != child) {
            this.focused.setFocused(false);
        }
        this.focused = child;
        if (child != null) {
            child.setFocused(true);
        }
    }
}
