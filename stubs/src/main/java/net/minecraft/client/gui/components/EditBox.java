// Stand-in for Minecraft's EditBox: a one-line text field. Clicking it selects its text; typed text (and
// insertText, one edit like a paste) replaces the selection or appends; BACKSPACE deletes the selection or the last character.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * This box keeps no cursor, so text is only appended or wholly replaced, and BACKSPACE is its only
 * key. Minecraft's EditBox instead edits at a movable cursor and handles arrows, DELETE,
 * select-all and typed characters.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private boolean allSelected;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.value = this.value.substring(0, maxLength);
            changed();
        }
    }

    public void setValue(String text) {
        this.allSelected = false;
        this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        changed();
    }

    public String getValue() {
        return this.value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void insertText(String text) {
        String base = this.allSelected ? "" : this.value;
        this.allSelected = false;
        this.value = (base + text).length() > this.maxLength ? (base + text).substring(0, this.maxLength) : base + text;
        changed();
    }

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubled) {
        // A click selects the whole text here, unlike Minecraft, where a click places the cursor
        // at the clicked position.
        this.allSelected = true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!this.visible || !isFocused() || event.key() != InputConstants.KEY_BACKSPACE) {
            return false;
        }
        if (this.allSelected) {
            this.allSelected = false;
            this.value = "";
            changed();
        } else if (!this.value.isEmpty()) {
            this.value = this.value.substring(0, this.value.offsetByCodePoints(this.value.length(), -1));
            changed();
        }
        return true;
    }

    private void changed() {
        if (this.responder != null) {
            this.responder.accept(this.value);
        }
    }

    // Black box with a light border (white while focused), the end of the text that fits, and a caret while focused.
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + getWidth(), y + getHeight(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + getWidth() - 1, y + getHeight() - 1, 0xFF000000);
        String shown = this.value;
        while (!shown.isEmpty() && this.font.width(shown) > getWidth() - 8) {
            shown = shown.substring(shown.offsetByCodePoints(0, 1));
        }
        int textY = y + (getHeight() - 8) / 2;
        graphics.text(this.font, Component.literal(shown), x + 4, textY, 0xFFE0E0E0);
        if (isFocused()) {
            int caretX = x + 4 + this.font.width(shown);
            graphics.fill(caretX, textY - 1, caretX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
