/*
 * Shows a browser of the fog preset library and lets the player apply a preset to the parent
 * config screen, save the current config as a local preset, or rename and delete local presets.
 * Every change to the selection, the scroll position or the library ends in a call to init, which
 * reloads the list and rebuilds all widgets from presets, selectedIndex and scrollOffset. init
 * also stores the panel bounds and the row count that the render methods read each frame. The list
 * rows and the type badges drawn beside them must therefore use the same geometry. The preview
 * panel loads a local preset's image into one shared dynamic texture, and onClose releases it.
 */
package com.briletro.ambientfog.screen;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.FogConfigManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public final class PresetLibraryScreen extends Screen {
    /**
     * Layout sizes in GUI pixels. A list row is a type badge, a gap, the name button and an
     * optional link button. With no link the name button is 360 - 90 - 6 = 264 wide, and with a
     * link it is 264 - 38 - 4 = 222.
     */
    private static final int PREVIEW_PANEL_WIDTH = 240;
    private static final int PANEL_GAP = 16;
    private static final int LIST_WIDTH = 360;
    private static final int ENTRY_HEIGHT = 20;
    private static final int ENTRY_GAP = 3;
    private static final int TYPE_WIDTH = 90;
    private static final int TYPE_GAP = 6;
    private static final int LINK_WIDTH = 38;
    private static final int LINK_GAP = 4;
    /**
     * Preview images for the bundled presets, chosen by preset id in previewTexture.
     */
    private static final Identifier SOURCE_PREVIEW = Identifier.parse("atmospherics:textures/gui/presets/source_preview.png");
    private static final Identifier ATMOSPHERIC_SKIES_PREVIEW = Identifier.parse("atmospherics:textures/gui/presets/atmospheric_skies_and_fog_preview.png");
    private static final Identifier AGENT_PREVIEW = Identifier.parse("atmospherics:textures/gui/presets/ambient_fog_by_agent_preview.png");
    private static final Identifier BARE_BONES_PREVIEW = Identifier.parse("atmospherics:textures/gui/presets/bare_bones_preview.png");
    /**
     * Pixel sizes of the bundled preview images. blit uses them as both the region size and the
     * texture size, so they must match the files for the whole image to be drawn, and they also
     * set the aspect ratio.
     */
    private static final int SOURCE_PREVIEW_WIDTH = 2559;
    private static final int SOURCE_PREVIEW_HEIGHT = 1439;
    private static final int ATMOSPHERIC_SKIES_PREVIEW_WIDTH = 2559;
    private static final int ATMOSPHERIC_SKIES_PREVIEW_HEIGHT = 1439;
    private static final int AGENT_PREVIEW_WIDTH = 2559;
    private static final int AGENT_PREVIEW_HEIGHT = 1363;
    private static final int BARE_BONES_PREVIEW_WIDTH = 2559;
    private static final int BARE_BONES_PREVIEW_HEIGHT = 1365;

    /**
     * Receives the applied preset and is shown again when this screen closes.
     */
    private final FogConfigScreen parent;

    /**
     * Replaced by a fresh library listing on every refresh, save and rename.
     */
    private List<FogConfigManager.PresetEntry> presets = List.of();
    /**
     * Index of the first preset shown in the list.
     */
    private int scrollOffset;
    /**
     * Recomputed in init from the screen height, and never less than 4 once init has run.
     */
    private int visibleRows;
    /**
     * -1 means no selection, and selectedPreset then returns null.
     */
    private int selectedIndex = -1;

    /**
     * Rebuilt on each init. The typed text is carried over to the new box.
     */
    private EditBox nameField;
    /**
     * Drawn every frame above the name field, and hidden while blank.
     */
    private Component status = Component.empty();

    /**
     * Panel bounds set by init and read by the draw methods.
     */
    private int previewLeft;
    private int previewTop;
    private int previewBottom;
    private int listLeft;
    private int listTop;
    private int listBottom;
    /**
     * Texture registered for the current local preset's preview and the file it came from. The
     * width and height are 0 while nothing is loaded.
     */
    private Identifier dynamicPreviewTexture;
    private Path dynamicPreviewPath;
    private int dynamicPreviewWidth;
    private int dynamicPreviewHeight;

    public PresetLibraryScreen(FogConfigScreen parent) {
        super(Component.translatable("screen.ambientfog.preset.library"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        refreshPresets();
        clearWidgets();

        // The preview panel sits on the left and the list on the right, with the pair centred. For
        // example, width 640 with a 240 panel gives a total of 616, baseLeft 12 and a list left
        // edge of 268.
        boolean largeGuiLayout = useLargeGuiPresetLayout();
        int previewPanelWidth = previewPanelWidth();
        int totalWidth = previewPanelWidth + PANEL_GAP + LIST_WIDTH;
        int baseLeft = (this.width - totalWidth) / 2;
        int left = baseLeft + previewPanelWidth + PANEL_GAP;
        int top = 36;
        int fieldY = this.height - 110;
        int footY = this.height - 58;
        // Example at height 360: panels end at 36 + max(110, 178) = 214, the name field is at 250
        // and the footer at 302. visibleRows = max(4, 178 / 23) = 7, and the large layout
        // stretches the preview panel to 294.
        int defaultPanelBottom = top + Math.max(110, this.height - 182);
        int previewPanelBottom = largeGuiLayout ? footY - 8 : defaultPanelBottom;
        int listPanelBottom = defaultPanelBottom;
        int listHeight = Math.max(110, listPanelBottom - top);

        this.previewLeft = baseLeft;
        this.previewTop = top;
        this.previewBottom = previewPanelBottom;
        this.listLeft = left;
        this.listTop = top;
        this.listBottom = listPanelBottom;
        this.visibleRows = Math.max(4, listHeight / (ENTRY_HEIGHT + ENTRY_GAP));
        // Clamped here because a resize can change visibleRows and the list may have shrunk since
        // the last build.
        clampScroll(false);

        int start = scrollOffset;
        int end = Math.min(presets.size(), start + visibleRows);
        int y = top;
        // Only the visible slice gets buttons. Rows below the window stay unbuilt until scrolling
        // moves scrollOffset.
        for (int i = start; i < end; i++) {
            FogConfigManager.PresetEntry preset = presets.get(i);
            // Copied into a final local so the click handler keeps this row's index.
            final int presetIndex = i;
            int buttonX = left + TYPE_WIDTH + TYPE_GAP;
            String externalUrl = externalPresetUrl(preset);
            int buttonWidth = LIST_WIDTH - TYPE_WIDTH - TYPE_GAP - (externalUrl == null ? 0 : LINK_WIDTH + LINK_GAP);
            // Clicking selects the row and rebuilds, which moves the "> " marker to the new label.
            this.addRenderableWidget(Button.builder(entryLabel(preset, presetIndex == selectedIndex), button -> {
                selectedIndex = presetIndex;
                // Bundled presets leave the typed name alone, because they cannot be renamed.
                if (nameField != null && !preset.isBundled()) {
                    nameField.setValue(preset.displayName());
                }
                init();
            }).pos(buttonX, y).size(buttonWidth, ENTRY_HEIGHT).build());
            if (externalUrl != null) {
                this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.open_link"),
                        button -> confirmOpenPresetLink(externalUrl))
                    .pos(buttonX + buttonWidth + LINK_GAP, y)
                    .size(LINK_WIDTH, ENTRY_HEIGHT)
                    .build());
            }
            y += ENTRY_HEIGHT + ENTRY_GAP;
        }

        // Keeps what the player typed across rebuilds. The name is only prefilled from a local
        // selection when no field existed yet, as on first open or after a delete.
        String typedName = this.nameField == null ? null : this.nameField.getValue();
        this.nameField = new EditBox(this.font, left, fieldY, LIST_WIDTH, 20, Component.translatable("screen.ambientfog.preset.name"));
        this.nameField.setMaxLength(64);
        if (typedName != null) {
            this.nameField.setValue(typedName);
        } else if (selectedPreset() != null && !selectedPreset().isBundled()) {
            this.nameField.setValue(selectedPreset().displayName());
        }
        this.addRenderableWidget(this.nameField);

        // Example: half = (360 - 6) / 2 = 177, so the two buttons and their 6-pixel gap fill the
        // 360-wide list.
        int half = (LIST_WIDTH - 6) / 2;
        int actionY = fieldY + 26;
        this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.apply"),
                button -> applySelectedPreset()).pos(left, actionY).size(half, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.save_current"),
                button -> saveCurrentPreset()).pos(left + half + 6, actionY).size(half, 20).build());

        // Example: thirdFoot = (360 - 12) / 3 = 116, so three buttons with two 6-pixel gaps fill
        // 360.
        int thirdFoot = (LIST_WIDTH - 12) / 3;
        var renameButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.rename"),
                button -> renameSelectedPreset()).pos(left, footY).size(thirdFoot, 20).build());
        // Rename and delete are disabled for bundled presets and when nothing is selected. The
        // action methods check the same conditions again.
        renameButton.active = selectedPreset() != null && !selectedPreset().isBundled();

        var deleteButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.delete"),
                button -> confirmDeleteSelected()).pos(left + thirdFoot + 6, footY).size(thirdFoot, 20).build());
        deleteButton.active = selectedPreset() != null && !selectedPreset().isBundled();

        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
            .pos(left + (thirdFoot + 6) * 2, footY)
            .size(thirdFoot, 20)
            .build());
    }

    /**
     * Reloads the library. An empty list clears the selection, and an out-of-range index, such as
     * the initial -1, falls back to the first preset. The clamp here uses the previous
     * visibleRows, and init clamps again once rows are known.
     */
    private void refreshPresets() {
        this.presets = FogConfigManager.listLibraryPresets();
        if (this.presets.isEmpty()) {
            this.selectedIndex = -1;
            return;
        }
        if (this.selectedIndex < 0 || this.selectedIndex >= this.presets.size()) {
            this.selectedIndex = 0;
        }
        clampScroll(false);
    }

    /**
     * The "> " prefix is the only mark of the selected row on its button.
     */
    private Component entryLabel(FogConfigManager.PresetEntry preset, boolean selected) {
        String label = selected ? "> " + preset.displayName() : preset.displayName();
        return Component.literal(label);
    }

    private Component typeLabel(FogConfigManager.PresetEntry preset) {
        return preset.isBundled()
            ? Component.translatable("screen.ambientfog.preset.type.default")
            : Component.translatable("screen.ambientfog.preset.type.local");
    }

    /**
     * Returns null for -1 or for an index past the end of the list, such as after presets were
     * removed.
     */
    private FogConfigManager.PresetEntry selectedPreset() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.presets.size()) {
            return null;
        }
        return this.presets.get(this.selectedIndex);
    }

    // Keeps the offset inside the list; followSelection also brings the selected entry into view (after a save or
    // rename), while a rebuild leaves the offset where the wheel put it.
    private void clampScroll(boolean followSelection) {
        // Example: 10 presets and 7 rows give maxOffset 3. With followSelection and index 9
        // selected at offset 0, 9 >= 0 + 7, so the offset becomes 9 - 7 + 1 = 3. The max(1, ...)
        // keeps the math sound before the first init, while visibleRows is still 0.
        int maxOffset = Math.max(0, this.presets.size() - Math.max(1, this.visibleRows));
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        if (this.scrollOffset > maxOffset) {
            this.scrollOffset = maxOffset;
        }
        if (followSelection && this.selectedIndex >= 0) {
            if (this.selectedIndex < this.scrollOffset) {
                this.scrollOffset = this.selectedIndex;
            }
            if (this.selectedIndex >= this.scrollOffset + Math.max(1, this.visibleRows)) {
                this.scrollOffset = Math.max(0, this.selectedIndex - Math.max(1, this.visibleRows) + 1);
            }
        }
    }

    /**
     * The author is the player's name when a player exists and null otherwise. A null result from
     * saveAsLocalPreset is reported as an invalid name. The status is drawn each frame, so no
     * rebuild is needed for it to show.
     */
    private void saveCurrentPreset() {
        String name = this.nameField == null ? "" : this.nameField.getValue();
        try {
            Minecraft client = Minecraft.getInstance();
            String author = client != null && client.player != null ? client.player.getName().getString() : null;
            Path saved = FogConfigManager.saveAsLocalPreset(AmbientFogClient.getConfig(), name, author);
            if (saved == null) {
                this.status = Component.translatable("screen.ambientfog.preset.name_invalid");
                return;
            }
            this.status = Component.translatable("screen.ambientfog.preset.saved_local", saved.getFileName().toString());
            this.presets = FogConfigManager.listLibraryPresets();
            // The new file is found by its path. If it cannot be matched, the last entry is
            // selected instead.
            this.selectedIndex = findPresetIndex(saved);
            if (this.selectedIndex < 0 && !this.presets.isEmpty()) {
                this.selectedIndex = this.presets.size() - 1;
            }
            clampScroll(true);
            // When the capture call reports true, this method returns without rebuilding.
            // Otherwise it rebuilds at once so the new entry appears.
            if (AmbientFogClient.scheduleLocalPresetPreviewCapture(saved, this)) {
                return;
            }
            init();
        } catch (Exception ignored) {
            this.status = Component.translatable("screen.ambientfog.preset.export_failed");
        }
    }

    /**
     * Compares absolute, normalised paths so that a relative and an absolute form of the same file
     * match. Entries whose path is null are skipped, and -1 means no match.
     */
    private int findPresetIndex(Path path) {
        if (path == null) {
            return -1;
        }
        Path normalized = path.toAbsolutePath().normalize();
        for (int i = 0; i < this.presets.size(); i++) {
            Path candidate = this.presets.get(i).path();
            if (candidate != null && candidate.toAbsolutePath().normalize().equals(normalized)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Hands the preset to the parent and closes, which also releases any loaded preview texture.
     */
    private void applySelectedPreset() {
        FogConfigManager.PresetEntry preset = selectedPreset();
        if (preset == null) {
            this.status = Component.translatable("screen.ambientfog.preset.select");
            init();
            return;
        }
        this.parent.applyPresetEntry(preset);
        onClose();
    }

    /**
     * An unmatched renamed path leaves selectedIndex at -1. In that case clampScroll does not
     * follow it, and the refresh inside init selects the first preset.
     */
    private void renameSelectedPreset() {
        FogConfigManager.PresetEntry preset = selectedPreset();
        if (preset == null || preset.isBundled()) {
            this.status = Component.translatable("screen.ambientfog.preset.select");
            init();
            return;
        }
        String name = this.nameField == null ? "" : this.nameField.getValue();
        try {
            Path renamed = FogConfigManager.renameLocalPreset(preset.path(), name);
            if (renamed == null) {
                this.status = Component.translatable("screen.ambientfog.preset.name_invalid");
                return;
            }
            this.status = Component.translatable("screen.ambientfog.preset.renamed", renamed.getFileName().toString());
            this.presets = FogConfigManager.listLibraryPresets();
            this.selectedIndex = findPresetIndex(renamed);
            clampScroll(true);
            init();
        } catch (Exception ignored) {
            this.status = Component.translatable("screen.ambientfog.preset.rename_failed");
        }
    }

    /**
     * The dialog's callback first puts this screen back, then deletes only if the player
     * confirmed. It always reloads the list afterwards. The preset it deletes is the one selected
     * when the dialog opened.
     */
    private void confirmDeleteSelected() {
        FogConfigManager.PresetEntry preset = selectedPreset();
        if (preset == null || preset.isBundled()) {
            this.status = Component.translatable("screen.ambientfog.preset.select");
            init();
            return;
        }

        Minecraft client = Minecraft.getInstance();
        client.setScreen(new ConfirmScreen(confirmed -> {
            client.setScreen(this);
            if (!confirmed) {
                return;
            }
            if (FogConfigManager.deleteLocalPreset(preset.path())) {
                this.status = Component.translatable("screen.ambientfog.preset.deleted", preset.displayName());
            } else {
                this.status = Component.translatable("screen.ambientfog.preset.delete_failed");
            }
            refreshPresets();
            this.nameField = null; // built anew: the deleted preset's name goes with it
            init();
        }, Component.translatable("screen.ambientfog.preset.delete_confirm.title"),
            Component.translatable("screen.ambientfog.preset.delete_confirm.message", preset.displayName())));
    }

    /**
     * Only two bundled ids have an external page, and local presets never do. A non-null result
     * adds a link button and narrows the name button.
     */
    private String externalPresetUrl(FogConfigManager.PresetEntry preset) {
        if (preset == null || !preset.isBundled()) {
            return null;
        }
        return switch (preset.id()) {
            case "atmospheric_skies_and_fog" -> "https://modrinth.com/resourcepack/atmospheric-skies-fog";
            case "ambient_fog_by_agent" -> "https://modrinth.com/resourcepack/ambient-fog";
            default -> null;
        };
    }

    /**
     * Local presets show their stored author, or "-" when it is missing or blank. Bundled presets
     * take a translated author by id, and unknown ids get "-".
     */
    private String presetAuthor(FogConfigManager.PresetEntry preset) {
        if (preset == null) {
            return "-";
        }
        if (!preset.isBundled()) {
            return preset.author() == null || preset.author().isBlank() ? "-" : preset.author();
        }
        return switch (preset.id()) {
            case "source" -> Component.translatable("screen.ambientfog.preset.info.author.source").getString();
            case "atmospheric_skies_and_fog" -> Component.translatable("screen.ambientfog.preset.info.author.atmospheric_skies").getString();
            case "ambient_fog_by_agent" -> Component.translatable("screen.ambientfog.preset.info.author.agent").getString();
            case "bare_bones" -> Component.translatable("screen.ambientfog.preset.info.author.bare_bones").getString();
            default -> "-";
        };
    }

    /**
     * Called every frame from drawPreviewPanel. A local preview is decoded only when its path
     * differs from the cached one, and switching to a bundled preset or to none releases the
     * cached texture. All local previews share one identifier, so the old texture is cleared
     * before the next is registered.
     */
    private Identifier previewTexture(FogConfigManager.PresetEntry preset) {
        if (preset == null) {
            clearDynamicPreviewTexture();
            return null;
        }
        if (preset.isBundled()) {
            clearDynamicPreviewTexture();
            return switch (preset.id()) {
                case "source" -> SOURCE_PREVIEW;
                case "atmospheric_skies_and_fog" -> ATMOSPHERIC_SKIES_PREVIEW;
                case "ambient_fog_by_agent" -> AGENT_PREVIEW;
                case "bare_bones" -> BARE_BONES_PREVIEW;
                default -> null;
            };
        }

        Path previewPath = FogConfigManager.getLocalPresetPreviewPath(preset.path());
        if (previewPath == null || !Files.isRegularFile(previewPath)) {
            clearDynamicPreviewTexture();
            return null;
        }
        if (previewPath.equals(this.dynamicPreviewPath) && this.dynamicPreviewTexture != null) {
            return this.dynamicPreviewTexture;
        }

        clearDynamicPreviewTexture();
        try {
            NativeImage image = loadLocalPreviewImage(previewPath);
            if (image == null) {
                return null;
            }
            // The size is recorded before registration, because previewWidth and previewHeight use
            // it for scaling.
            this.dynamicPreviewWidth = image.getWidth();
            this.dynamicPreviewHeight = image.getHeight();
            this.dynamicPreviewTexture = Identifier.parse("atmospherics:dynamic/local_preset_preview");
            Minecraft.getInstance().getTextureManager()
                .register(this.dynamicPreviewTexture, new DynamicTexture(() -> "ambientfog_local_preset_preview", image));
            this.dynamicPreviewPath = previewPath;
            return this.dynamicPreviewTexture;
        } catch (Exception ignored) {
            clearDynamicPreviewTexture();
            return null;
        }
    }

    /**
     * Releases the shared texture, if one is registered, and resets the cache so that the next
     * local preview is loaded from disk.
     */
    private void clearDynamicPreviewTexture() {
        if (this.dynamicPreviewTexture != null) {
            Minecraft client = Minecraft.getInstance();
            if (client != null) {
                client.getTextureManager().release(this.dynamicPreviewTexture);
            }
        }
        this.dynamicPreviewTexture = null;
        this.dynamicPreviewPath = null;
        this.dynamicPreviewWidth = 0;
        this.dynamicPreviewHeight = 0;
    }

    /**
     * The extension check ignores case. JPEG files go through ImageIO, which returns null when it
     * cannot read the file, and all other files go straight to NativeImage.read.
     */
    private NativeImage loadLocalPreviewImage(Path previewPath) throws Exception {
        String fileName = previewPath.getFileName().toString().toLowerCase();
        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            // JPEG files are decoded through ImageIO and copied pixel by pixel (ARGB -> ABGR)
            BufferedImage buffered = ImageIO.read(previewPath.toFile());
            if (buffered == null) {
                return null;
            }
            NativeImage image = new NativeImage(buffered.getWidth(), buffered.getHeight(), false);
            for (int y = 0; y < buffered.getHeight(); y++) {
                for (int x = 0; x < buffered.getWidth(); x++) {
                    int argb = buffered.getRGB(x, y);
                    int a = (argb >>> 24) & 0xFF;
                    int r = (argb >>> 16) & 0xFF;
                    int g = (argb >>> 8) & 0xFF;
                    int b = argb & 0xFF;
                    // Only the red and blue bytes trade places. For example, 0xFF112233 becomes
                    // 0xFF332211.
                    int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                    image.setPixelABGR(x, y, abgr);
                }
            }
            return image;
        }
        try (InputStream stream = Files.newInputStream(previewPath)) {
            return NativeImage.read(stream);
        }
    }

    /**
     * Matches the id whether or not the preset is bundled. Ids not listed fall back to the general
     * hint for their type.
     */
    private String presetDescription(FogConfigManager.PresetEntry preset) {
        if (preset == null) {
            return "";
        }
        return switch (preset.id()) {
            case "source" -> Component.translatable("screen.ambientfog.preset.info.desc.source").getString();
            case "atmospheric_skies_and_fog" -> Component.translatable("screen.ambientfog.preset.info.desc.atmospheric_skies").getString();
            case "ambient_fog_by_agent" -> Component.translatable("screen.ambientfog.preset.info.desc.agent").getString();
            case "bare_bones" -> Component.translatable("screen.ambientfog.preset.info.desc.bare_bones").getString();
            default -> preset.isBundled()
                ? Component.translatable("screen.ambientfog.preset.default_hint").getString()
                : Component.translatable("screen.ambientfog.preset.local_hint").getString();
        };
    }

    /**
     * True at GUI scale 3 or more, or on small screens. For example, a 400-wide screen uses the
     * large layout at any scale.
     */
    private boolean useLargeGuiPresetLayout() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return false;
        }
        Integer guiScale = client.options.guiScale().get();
        return (guiScale != null && guiScale >= 3) || this.width <= 420 || this.height <= 260;
    }

    /**
     * The wider 320 panel is used only at exactly GUI scale 3.
     */
    private int previewPanelWidth() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return PREVIEW_PANEL_WIDTH;
        }
        Integer guiScale = client.options.guiScale().get();
        if (guiScale != null && guiScale == 3) {
            return 320;
        }
        return PREVIEW_PANEL_WIDTH;
    }

    /**
     * Draws a padded frame, then text lines stacked downward, with each drawWrapped call returning
     * the next y. Then comes an image box below the text. The large layout caps the description at
     * 3 lines to leave room for the image.
     */
    private void drawPreviewPanel(GuiGraphicsExtractor context) {
        boolean largeGuiLayout = useLargeGuiPresetLayout();
        int panelLeft = previewLeft;
        int panelTop = previewTop;
        int panelWidth = previewPanelWidth();
        int panelHeight = previewBottom - previewTop;
        int panelRight = panelLeft + panelWidth;
        int panelBottom = panelTop + panelHeight;

        context.fill(panelLeft - 6, panelTop - 6, panelRight + 6, panelBottom + 6, 0xB0101014);
        context.fill(panelLeft - 7, panelTop - 7, panelRight + 7, panelTop - 6, 0xC0404048);
        context.fill(panelLeft - 7, panelBottom + 6, panelRight + 7, panelBottom + 7, 0xC0404048);
        context.fill(panelLeft - 7, panelTop - 6, panelLeft - 6, panelBottom + 6, 0xC0404048);
        context.fill(panelRight + 6, panelTop - 6, panelRight + 7, panelBottom + 6, 0xC0404048);

        FogConfigManager.PresetEntry preset = selectedPreset();
        int textX = panelLeft + 10;
        int textY = panelTop + 10;
        int textWidth = panelWidth - 20;
        context.text(this.font, Component.translatable("screen.ambientfog.preset.info.title"), textX, textY, 0xFFFFFFFF);
        textY += 16;

        if (preset != null) {
            textY = drawWrapped(context, preset.displayName(), textX, textY, textWidth, 0xFFFFD37A);
            textY += 4;
            textY = drawWrapped(context,
                Component.translatable("screen.ambientfog.preset.info.type").getString() + ": " + typeLabel(preset).getString(),
                textX,
                textY,
                textWidth,
                0xFFD8D8D8);
            textY += 2;
            textY = drawWrapped(context,
                Component.translatable("screen.ambientfog.preset.info.author").getString() + ": " + presetAuthor(preset),
                textX,
                textY,
                textWidth,
                0xFFD8D8D8);
            textY += 2;
            String sourceText = externalPresetUrl(preset) != null
                ? Component.translatable("screen.ambientfog.preset.info.source").getString() + ": Modrinth"
                : Component.translatable("screen.ambientfog.preset.info.source").getString() + ": -";
            textY = drawWrapped(context, sourceText, textX, textY, textWidth, 0xFFAFAFAF);
            textY += 4;
            textY = drawWrapped(context, presetDescription(preset), textX, textY, textWidth, 0xFFC8C8C8, largeGuiLayout ? 3 : Integer.MAX_VALUE);
        }

        // The image box starts below the text, but no higher than a fixed offset from the panel
        // top. Example: text ending at 120 with top 36 in the normal layout gives max(128, 120) =
        // 128, and a panel bottom of 214 gives a height of max(72, 76) = 76.
        int imageTop = Math.max(textY + (largeGuiLayout ? 6 : 8), panelTop + (largeGuiLayout ? 76 : 84));
        int imageLeft = panelLeft + 10;
        int imageWidth = panelWidth - 20;
        int imageHeight = Math.max(largeGuiLayout ? 96 : 72, panelBottom - imageTop - 10);
        int imageRight = imageLeft + imageWidth;
        int imageBottom = imageTop + imageHeight;

        context.fill(imageLeft, imageTop, imageRight, imageBottom, 0xCC111111);
        context.fill(imageLeft, imageTop, imageRight, imageTop + 1, 0xCC5A5A5A);
        context.fill(imageLeft, imageBottom - 1, imageRight, imageBottom, 0xCC5A5A5A);
        context.fill(imageLeft, imageTop, imageLeft + 1, imageBottom, 0xCC5A5A5A);
        context.fill(imageRight - 1, imageTop, imageRight, imageBottom, 0xCC5A5A5A);

        Identifier preview = previewTexture(preset);
        if (preview != null) {
            int textureWidth = previewWidth(preview);
            int textureHeight = previewHeight(preview);

            // Fits the image inside a 4-pixel margin while keeping its ratio. Example: box 220 by
            // 76 with a 2559 by 1439 image: width 212 gives height 119, which exceeds 68, so the
            // height becomes 68 and the width 68 * 2559 / 1439 = 120.
            int drawWidth = Math.max(1, imageWidth - 8);
            int drawHeight = Math.max(1, drawWidth * textureHeight / textureWidth);
            if (drawHeight > imageHeight - 8) {
                drawHeight = Math.max(1, imageHeight - 8);
                drawWidth = Math.max(1, drawHeight * textureWidth / textureHeight);
            }

            // Centres the scaled image within the box.
            int drawX = imageLeft + (imageWidth - drawWidth) / 2;
            int drawY = imageTop + (imageHeight - drawHeight) / 2;
            // The source region equals the full texture size, so the whole image is scaled into
            // the draw rectangle.
            context.blit(RenderPipelines.GUI_TEXTURED, preview, drawX, drawY, 0.0F, 0.0F, drawWidth, drawHeight, textureWidth, textureHeight, textureWidth, textureHeight);
        } else {
            context.centeredText(this.font, Component.translatable("screen.ambientfog.preset.preview_missing"),
                imageLeft + imageWidth / 2, imageTop + imageHeight / 2 - 4, 0xFFA0A0A0);
        }
    }

    /**
     * The dynamic texture is checked first. Any identifier that matches nothing gets the
     * bare-bones size, as does previewHeight.
     */
    private int previewWidth(Identifier preview) {
        if (this.dynamicPreviewTexture != null && this.dynamicPreviewTexture.equals(preview)) {
            return this.dynamicPreviewWidth;
        }
        if (SOURCE_PREVIEW.equals(preview)) {
            return SOURCE_PREVIEW_WIDTH;
        }
        if (ATMOSPHERIC_SKIES_PREVIEW.equals(preview)) {
            return ATMOSPHERIC_SKIES_PREVIEW_WIDTH;
        }
        if (AGENT_PREVIEW.equals(preview)) {
            return AGENT_PREVIEW_WIDTH;
        }
        return BARE_BONES_PREVIEW_WIDTH;
    }

    private int previewHeight(Identifier preview) {
        if (this.dynamicPreviewTexture != null && this.dynamicPreviewTexture.equals(preview)) {
            return this.dynamicPreviewHeight;
        }
        if (SOURCE_PREVIEW.equals(preview)) {
            return SOURCE_PREVIEW_HEIGHT;
        }
        if (ATMOSPHERIC_SKIES_PREVIEW.equals(preview)) {
            return ATMOSPHERIC_SKIES_PREVIEW_HEIGHT;
        }
        if (AGENT_PREVIEW.equals(preview)) {
            return AGENT_PREVIEW_HEIGHT;
        }
        return BARE_BONES_PREVIEW_HEIGHT;
    }

    private int drawWrapped(GuiGraphicsExtractor context, String text, int x, int y, int maxWidth, int color) {
        return drawWrapped(context, text, x, y, maxWidth, color, Integer.MAX_VALUE);
    }

    /**
     * Advances 10 pixels per line and returns the y below the last line. Blank text draws nothing
     * and returns y unchanged.
     */
    private int drawWrapped(GuiGraphicsExtractor context, String text, int x, int y, int maxWidth, int color, int maxLines) {
        List<Component> lines = wrapText(text, maxWidth, maxLines);
        for (Component line : lines) {
            context.text(this.font, line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    /**
     * Greedy wrapping on single spaces. A word wider than maxWidth still gets a line of its own
     * and is not split. Once maxLines is reached, the remaining text is dropped without a marker,
     * so text needing 5 lines with a limit of 3 yields only the first 3.
     */
    private List<Component> wrapText(String text, int maxWidth, int maxLines) {
        List<Component> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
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
            if (!line.isEmpty()) {
                lines.add(Component.literal(line.toString()));
                if (lines.size() >= maxLines) {
                    return lines;
                }
            }
            line.setLength(0);
            line.append(word);
        }
        if (!line.isEmpty() && lines.size() < maxLines) {
            lines.add(Component.literal(line.toString()));
        }
        return lines;
    }

    /**
     * Restores this screen before opening the link. A malformed URI or an open failure is ignored
     * silently.
     */
    private void confirmOpenPresetLink(String url) {
        Minecraft client = Minecraft.getInstance();
        client.setScreen(new ConfirmScreen(confirmed -> {
            client.setScreen(this);
            if (!confirmed) {
                return;
            }
            try {
                Util.getPlatform().openUri(new URI(url));
            } catch (Exception ignored) {
            }
        }, Component.translatable("screen.ambientfog.preset.link_confirm.title"),
            Component.translatable("screen.ambientfog.preset.link_confirm.message")));
    }

    @Override
    public void onClose() {
        clearDynamicPreviewTexture();
        Minecraft.getInstance().setScreen(this.parent);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.presets.size() <= this.visibleRows) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (verticalAmount < 0) {
            this.scrollOffset = Math.min(this.scrollOffset + 1, Math.max(0, this.presets.size() - this.visibleRows));
            init();
            return true;
        }
        if (verticalAmount > 0) {
            this.scrollOffset = Math.max(this.scrollOffset - 1, 0);
            init();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The parent draws the widgets first, and the badges, headers and hints are then drawn
        // over them.
        super.extractRenderState(context, mouseX, mouseY, delta);

        drawPreviewPanel(context);

        context.fill(this.listLeft, this.listTop - 28, this.listLeft + LIST_WIDTH, this.listTop - 10, 0xAA000000);
        context.centeredText(this.font, Component.translatable("screen.ambientfog.preset.library_header"),
            this.listLeft + LIST_WIDTH / 2, this.listTop - 24, 0xFFFFFFFF);

        context.centeredText(this.font, Component.translatable("screen.ambientfog.preset.library_path",
            FogConfigManager.getPresetsDir().toAbsolutePath().toString()), this.width / 2, 28, 0xFFA0A0A0);

        if (!this.status.getString().isBlank()) {
            context.centeredText(this.font, this.status, this.width / 2, this.height - 114, 0xFFFFFFAA);
        }

        if (this.presets.isEmpty()) {
            context.centeredText(this.font, Component.translatable("screen.ambientfog.preset.empty"), this.width / 2, Math.max(52, this.height / 2 - 10), 0xFFA0A0A0);
        } else if (selectedPreset() != null) {
            context.centeredText(this.font, selectedPreset().isBundled()
                ? Component.translatable("screen.ambientfog.preset.default_hint")
                : Component.translatable("screen.ambientfog.preset.local_hint"), this.width / 2, this.height - 128, 0xFFA0A0A0);
        }

        // Must use the same start, row count and step as the button loop in init, or the badges
        // drift out of line with their rows.
        int start = this.scrollOffset;
        int end = Math.min(this.presets.size(), start + this.visibleRows);
        int y = this.listTop;
        for (int i = start; i < end; i++) {
            FogConfigManager.PresetEntry preset = this.presets.get(i);
            boolean selected = i == this.selectedIndex;
            // Badge colour depends on the preset type, and the outline turns white for the
            // selected row.
            int bg = preset.isBundled() ? 0xAA4A3B1E : 0xAA1E4A2E;
            int outline = selected ? 0xFFFFFFFF : 0xAA707070;
            context.fill(this.listLeft, y, this.listLeft + TYPE_WIDTH, y + ENTRY_HEIGHT, bg);
            context.fill(this.listLeft, y, this.listLeft + TYPE_WIDTH, y + 1, outline);
            context.fill(this.listLeft, y + ENTRY_HEIGHT - 1, this.listLeft + TYPE_WIDTH, y + ENTRY_HEIGHT, outline);
            context.fill(this.listLeft, y, this.listLeft + 1, y + ENTRY_HEIGHT, outline);
            context.fill(this.listLeft + TYPE_WIDTH - 1, y, this.listLeft + TYPE_WIDTH, y + ENTRY_HEIGHT, outline);
            context.centeredText(this.font, typeLabel(preset), this.listLeft + TYPE_WIDTH / 2, y + 6, 0xFFFFFFFF);
            y += ENTRY_HEIGHT + ENTRY_GAP;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.fill(this.listLeft - 6, this.listTop - 6, this.listLeft + LIST_WIDTH + 6, this.listBottom + 6, 0xB0101014);
        context.fill(this.listLeft - 7, this.listTop - 7, this.listLeft + LIST_WIDTH + 7, this.listTop - 6, 0xC0404048);
        context.fill(this.listLeft - 7, this.listBottom + 6, this.listLeft + LIST_WIDTH + 7, this.listBottom + 7, 0xC0404048);
        context.fill(this.listLeft - 7, this.listTop - 6, this.listLeft - 6, this.listBottom + 6, 0xC0404048);
        context.fill(this.listLeft + LIST_WIDTH + 6, this.listTop - 6, this.listLeft + LIST_WIDTH + 7, this.listBottom + 6, 0xC0404048);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
