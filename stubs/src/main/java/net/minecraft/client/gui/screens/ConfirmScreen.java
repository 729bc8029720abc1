// Stand-in for Minecraft's ConfirmScreen: a centred title and message with Yes and No buttons that answer the callback; ESCAPE answers No.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private static final int TITLE_Y = 70;
    private static final int MESSAGE_Y = 90;

    private final Consumer<Boolean> callback;
    private final Component message;
    private List<Component> messageLines = List.of();

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        this.messageLines = wrapMessage(this.width - 50);
        int buttonY = Math.min(MESSAGE_Y + this.messageLines.size() * this.font.lineHeight + 20, this.height - 24);
        addRenderableWidget(Button.builder(Component.translatable("gui.yes"), button -> this.callback.accept(true))
                .pos(this.width / 2 - 155, buttonY).size(150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.no"), button -> this.callback.accept(false))
                .pos(this.width / 2 + 5, buttonY).size(150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(this.font, this.title, this.width / 2, TITLE_Y, 0xFFFFFFFF);
        int y = MESSAGE_Y;
        for (Component line : this.messageLines) {
            graphics.centeredText(this.font, line, this.width / 2, y, 0xFFFFFFFF);
            y += this.font.lineHeight;
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == InputConstants.KEY_ESCAPE) {
            this.callback.accept(false);
            return true;
        }
        return super.keyPressed(event);
    }

    // Splits the message at spaces into lines no wider than maxWidth (a longer word keeps a line to itself).
    private List<Component> wrapMessage(int maxWidth) {
        List<Component> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Lines break only at spaces and each line takes the message's outer style, unlike
        // Minecraft, which also breaks at line feeds and keeps the styles of the message's parts.
        for (String word : this.message.getString().split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && this.font.width(candidate) > maxWidth) {
                lines.add(styledLine(line.toString()));
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (!line.isEmpty()) {
            lines.add(styledLine(line.toString()));
        }
        return lines;
    }

    private Component styledLine(String text) {
        return Component.literal(text).withStyle(style -> this.message.getStyle());
    }
}
