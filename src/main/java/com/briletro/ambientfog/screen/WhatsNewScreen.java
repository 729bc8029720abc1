/*
 * Shows a scrollable changelog panel built from translated entries, with one button that closes
 * the screen and returns to the parent. When asked, closing also records that the changelog was
 * seen. init sizes the panel and derives maxScroll from computeContentHeight, and
 * extractRenderState lays out the same sections with the same spacing. The wheel, click and drag
 * handlers move scrollOffset within 0..maxScroll. Panel geometry is recomputed in several methods
 * rather than stored, so a layout change must be made in each one to keep the scroll bar, hit test
 * and drawn text aligned.
 */
package com.briletro.ambientfog.screen;

import com.briletro.ambientfog.AmbientFogClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class WhatsNewScreen extends Screen {
    /**
     * Colors are ARGB ints passed straight to context.text and context.fill.
     */
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int VERSION_COLOR = 0xFFFFA43A;
    private static final int TEXT_COLOR = 0xFFD8D8D8;
    private static final int BULLET_COLOR = 0xFFFFA43A;
    private static final int SHADOW_COLOR = 0xCC080808;

    /**
     * Sections render top to bottom in this order, and the number is how many translated items
     * each version has. Only the last section gets a 6 pixel tail instead of a separator.
     */
    private static final List<ChangelogSection> SECTIONS = List.of(
            new ChangelogSection("2.5", 9),
            new ChangelogSection("2.3", 6),
            new ChangelogSection("2.2", 6),
            new ChangelogSection("2.0", 8),
            new ChangelogSection("1.1", 1)
    );

    private final Screen parent;
    /**
     * When true, the button reads continue and closing calls AmbientFogClient.markWhatsNewSeen.
     * Otherwise it reads back and closing only restores parent.
     */
    private final boolean markSeenOnClose;

    /**
     * Pixels the content is shifted up, kept within 0..maxScroll. maxScroll is content height
     * minus visible height; 0 means everything fits, which hides the bar and leaves wheel and
     * clicks to the superclass.
     */
    private int scrollOffset;
    private int maxScroll;
    private boolean draggingScrollBar;

    public WhatsNewScreen(Screen parent, boolean markSeenOnClose) {
        super(Component.translatable("screen.ambientfog.whats_new.title"));
        this.parent = parent;
        this.markSeenOnClose = markSeenOnClose;
    }

    protected void init() {
        int panelW = Math.min(430, this.width - 32);
        // The button is at most 180 wide and 20 narrower than the panel, centred 38 pixels above
        // the screen bottom.
        int buttonW = Math.min(180, panelW - 20);
        int x = (this.width - buttonW) / 2;
        int y = this.height - 38;

        this.addRenderableWidget(Button.builder(
                Component.translatable(this.markSeenOnClose
                        ? "screen.ambientfog.whats_new.continue"
                        : "gui.back"),
                b -> this.onClose()
        ).pos(x, y).size(buttonW, 20).build());

        // At 854x480 panelH is 300, so 236 pixels are visible, and content of 472 gives maxScroll
        // 236. If init runs again with new dimensions, the clamp below pulls an old offset back
        // into range.
        this.maxScroll = Math.max(0, this.computeContentHeight(panelW) - this.availableContentHeight());
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        }
    }

    @Override
    public void onClose() {
        if (this.markSeenOnClose) {
            AmbientFogClient.markWhatsNewSeen();
        }
        // The parent is restored whether or not the seen flag is recorded.
        Minecraft.getInstance().setScreen(this.parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.fill(0, 0, this.width, this.height, 0xD0101010);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        super.extractBackground(context, mouseX, mouseY, delta);

        int panelW = Math.min(430, this.width - 32);
        int panelH = Math.min(this.height - 52, 300);
        int panelX = (this.width - panelW) / 2;
        // At 854x480 this gives panelW 430, panelH 300, panelX 212 and panelY max(18, 84) = 84, so
        // contentTop is 126 and textBottom is 366.
        int panelY = Math.max(18, (this.height - panelH) / 2 - 6);
        int panelBottom = panelY + panelH;

        int contentTop = panelY + 42;

        context.fill(panelX - 2, panelY - 2, panelX + panelW + 2, panelBottom + 2, 0xCC2A2A2A);
        context.fill(panelX, panelY, panelX + panelW, panelBottom, 0xDD161616);

        this.drawCenteredShadowedText(context, this.title, this.width / 2, panelY + 10, TITLE_COLOR);
        this.drawCenteredShadowedText(
                context,
                Component.translatable("screen.ambientfog.whats_new.changelog"),
                this.width / 2,
                panelY + 26,
                VERSION_COLOR
        );

        int textX = panelX + 14;
        // Text starts 4 pixels below contentTop and rises by the scroll offset. Each row is drawn
        // whole or skipped depending on whether its top lies between contentTop and textBottom.
        int textY = panelY + 46 - this.scrollOffset;
        int textBottom = panelBottom - 18;
        int maxWidth = panelW - 28;

        for (int sectionIndex = 0; sectionIndex < SECTIONS.size(); sectionIndex++) {
            ChangelogSection section = SECTIONS.get(sectionIndex);

            if (textY >= contentTop && textY <= textBottom) {
                this.drawShadowedText(context, Component.literal(section.version()), textX, textY, VERSION_COLOR);

                // The current-version tag sits 20 pixels right of the version label on the same
                // row.
                if (section.version().equals(AmbientFogClient.getCurrentModVersion())) {
                    this.drawShadowedText(
                            context,
                            Component.translatable("screen.ambientfog.whats_new.new"),
                            textX + 20,
                            textY,
                            TITLE_COLOR
                    );
                }
            }

            textY += 14;

            // Subtracting 10 leaves room for the bullet column, since item text is drawn 9 pixels
            // in.
            List<Component> lines = this.wrapSectionItems(section.items(), maxWidth - 10);
            for (Component line : lines) {
                if (textY >= contentTop && textY <= textBottom) {
                    // A null marks the start of an item: the bullet drawn here sits 1 pixel lower
                    // than the text and advances nothing.
                    if (line == null) {
                        this.drawShadowedText(context, Component.literal("•"), textX, textY + 1, BULLET_COLOR);
                    } else {
                        this.drawShadowedText(context, line, textX + 9, textY, TEXT_COLOR);
                    }
                }
                // The bullet stands beside its item's first line
                textY += line == null ? 0 : 12;
            }

            // The separator is a 1 pixel rule just below the section's last row. These advances
            // must match computeContentHeight or maxScroll will not reach the end.
            if (sectionIndex < SECTIONS.size() - 1) {
                int separatorY = textY + 1;
                if (separatorY >= contentTop && separatorY <= textBottom) {
                    context.fill(panelX + 14, separatorY, panelX + panelW - 14, separatorY + 1, 0x88585858);
                }
                textY += 10;
            } else {
                textY += 6;
            }
        }

        this.drawScrollBar(context, panelX + panelW - 7, contentTop, textBottom);
        // Called after the panel, so whatever the superclass draws lands on top of it.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    /**
     * Mirrors the render loop's advances: 14 per header, 12 per wrapped line, then 10 between
     * sections or 6 after the last. The wrapped list holds one null marker per item, so
     * subtracting the item count leaves only text lines. For example, 9 items wrapping to 12 lines
     * give a list of 21 and 12 * 12 = 144 pixels.
     */
    private int computeContentHeight(int panelW) {
        int contentHeight = 0;
        int maxWidth = panelW - 28;

        for (int i = 0; i < SECTIONS.size(); i++) {
            contentHeight += 14;
            contentHeight += (this.wrapSectionItems(SECTIONS.get(i).items(), maxWidth - 10).size() - SECTIONS.get(i).items().size()) * 12;
            contentHeight += i < SECTIONS.size() - 1 ? 10 : 6;
        }

        return contentHeight;
    }

    /**
     * Equals textBottom minus the first text row: (panelY + panelH - 18) - (panelY + 46) = panelH
     * - 64.
     */
    private int availableContentHeight() {
        int panelH = Math.min(this.height - 52, 300);
        return panelH - 64;
    }

    private List<Component> wrapSectionItems(List<String> items, int maxWidth) {
        List<Component> lines = new ArrayList<>();
        for (String item : items) {
            // A null entry marks where a bullet is drawn
            lines.add(null);
            lines.addAll(this.wrapLine(item, maxWidth));
        }
        return lines;
    }

    /**
     * Returns at least one line: blank text becomes one empty line, text that fits stays whole,
     * and longer text is wrapped greedily at single spaces. A word wider than maxWidth keeps a
     * line to itself and overflows rather than being split.
     */
    private List<Component> wrapLine(String text, int maxWidth) {
        List<Component> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            lines.add(Component.empty());
            return lines;
        }

        if (this.font.width(text) <= maxWidth) {
            lines.add(Component.literal(text));
            return lines;
        }

        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();

        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (this.font.width(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }

            // The word did not fit, so the filled line is flushed and the word starts the next
            // one.
            if (!line.isEmpty()) {
                lines.add(Component.literal(line.toString()));
            }
            line.setLength(0);
            line.append(word);
        }

        if (!line.isEmpty()) {
            lines.add(Component.literal(line.toString()));
        }

        if (lines.isEmpty()) {
            lines.add(Component.literal(text));
        }

        return lines;
    }

    private void drawScrollBar(GuiGraphicsExtractor context, int x, int top, int bottom) {
        if (this.maxScroll <= 0) {
            return;
        }

        context.fill(x, top, x + 3, bottom, 0x66181818);

        int thumbHeight = this.scrollThumbHeight(top, bottom);
        int thumbOffset = this.scrollThumbOffset(top, bottom);
        context.fill(x, top + thumbOffset, x + 3, top + thumbOffset + thumbHeight, 0xCCB0B0B0);
    }

    /**
     * Thumb length is the track scaled by the visible share of the content, with a minimum of 18
     * pixels. A 240 pixel track with 236 of 472 pixels visible gives 120.
     */
    private int scrollThumbHeight(int top, int bottom) {
        int trackHeight = Math.max(8, bottom - top);
        return Math.max(18, trackHeight * this.availableContentHeight()
                / Math.max(1, this.computeContentHeight(Math.min(430, this.width - 32))));
    }

    private int scrollThumbOffset(int top, int bottom) {
        int trackHeight = Math.max(8, bottom - top);
        int thumbHeight = this.scrollThumbHeight(top, bottom);
        int maxThumbOffset = Math.max(0, trackHeight - thumbHeight);
        // Maps scrollOffset linearly onto the thumb's travel. With a 120 pixel thumb on a 240
        // track, travel is 120, so offset 118 of 236 puts the thumb 60 pixels down.
        return this.maxScroll == 0 ? 0 : (int) ((float) this.scrollOffset / this.maxScroll * maxThumbOffset);
    }

    /**
     * Inverse of scrollThumbOffset, with the thumb centred on the cursor. A cursor 120 below
     * contentTop, minus half of a 120 thumb, gives 60, which maps to 60/120 * 236 = 118. It
     * returns true so the click or drag is consumed.
     */
    private boolean updateScrollFromMouse(double mouseY) {
        int panelH = Math.min(this.height - 52, 300);
        int panelY = Math.max(18, (this.height - panelH) / 2 - 6);
        int contentTop = panelY + 42;
        int textBottom = panelY + panelH - 18;
        int trackHeight = Math.max(8, textBottom - contentTop);
        int thumbHeight = this.scrollThumbHeight(contentTop, textBottom);
        int maxThumbOffset = Math.max(0, trackHeight - thumbHeight);
        // When the thumb fills the track there is no travel to divide by, so the offset resets to
        // the top.
        if (maxThumbOffset <= 0) {
            this.scrollOffset = 0;
            return true;
        }

        double relative = mouseY - contentTop - thumbHeight / 2.0;
        double clamped = Math.max(0.0, Math.min(maxThumbOffset, relative));
        this.scrollOffset = Math.round((float) (clamped / maxThumbOffset * this.maxScroll));
        return true;
    }

    private void drawShadowedText(GuiGraphicsExtractor context, Component text, int x, int y, int color) {
        // The shadow is drawn first, one pixel down and right, so the colored text covers it.
        context.text(this.font, text, x + 1, y + 1, SHADOW_COLOR, false);
        context.text(this.font, text, x, y, color, false);
    }

    private void drawCenteredShadowedText(GuiGraphicsExtractor context, Component text, int centerX, int y, int color) {
        int x = centerX - this.font.width(text) / 2;
        this.drawShadowedText(context, text, x, y, color);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.maxScroll <= 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        // A negative vertical amount scrolls down, moving content 18 pixels per notch, clamped at
        // both ends.
        if (verticalAmount < 0.0) {
            this.scrollOffset = Math.min(this.maxScroll, this.scrollOffset + 18);
            return true;
        }
        if (verticalAmount > 0.0) {
            this.scrollOffset = Math.max(0, this.scrollOffset - 18);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean keyboardModifier) {
        if (click.button() == 0 && this.maxScroll > 0) {
            int panelW = Math.min(430, this.width - 32);
            int panelH = Math.min(this.height - 52, 300);
            int panelX = (this.width - panelW) / 2;
            int panelY = Math.max(18, (this.height - panelH) / 2 - 6);
            int scrollX = panelX + panelW - 7;
            int contentTop = panelY + 42;
            int textBottom = panelY + panelH - 18;

            // The hit area is the 3 pixel track widened by 2 pixels each side over its full
            // height. A hit jumps the thumb under the cursor and starts a drag.
            if (click.x() >= scrollX - 2 && click.x() <= scrollX + 5
                    && click.y() >= contentTop && click.y() <= textBottom) {
                this.draggingScrollBar = true;
                return this.updateScrollFromMouse(click.y());
            }
        }

        return super.mouseClicked(click, keyboardModifier);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        // Only a drag that began on the track moves the offset; other drags go to the superclass.
        if (this.draggingScrollBar && click.button() == 0) {
            return this.updateScrollFromMouse(click.y());
        }

        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Any left release ends a drag wherever the pointer is, and the event still reaches the
        // superclass.
        if (click.button() == 0) {
            this.draggingScrollBar = false;
        }

        return super.mouseReleased(click);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    /**
     * Items are not stored. Each call builds keys screen.ambientfog.whats_new.<version>.<i> for i
     * from 1 to itemCount and resolves them, so section 2.5 reads keys ending 2.5.1 through 2.5.9.
     * Rendering and height computation both call this, so the text follows the active language.
     */
    private record ChangelogSection(String version, int itemCount) {
        private List<String> items() {
            List<String> items = new ArrayList<>(this.itemCount);
            for (int i = 1; i <= this.itemCount; i++) {
                items.add(Component.translatable("screen.ambientfog.whats_new." + this.version + "." + i).getString());
            }
            return items;
        }
    }
}
