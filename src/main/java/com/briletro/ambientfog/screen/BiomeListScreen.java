/*
 * Full-screen biome picker that splits the given biome ids into Overworld, Nether and End tabs,
 * hands the chosen full id to onSelect and returns to the parent screen. Each row also has a
 * toggle that adds or removes the id in the config's completedBiomes list and saves the config.
 * init() rebuilds all widgets from scratch, and only the rows currently in view get buttons, so
 * every scroll, tab switch and toggle calls init() again. init() also stores the layout geometry
 * in fields that drawing, hit tests and scroll clamping read, so those give correct results only
 * after init() has run.
 */
package com.briletro.ambientfog.screen;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.FogConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;

public final class BiomeListScreen extends Screen {

	/**
	 * Each layout size has a default and a compact value; init() picks the compact set only at GUI
	 * scale 4.
	 */
	private static final int DEFAULT_INFO_PANEL_WIDTH = 250;
	private static final int DEFAULT_PANEL_WIDTH = 390;
	private static final int DEFAULT_ENTRY_HEIGHT = 20;
	private static final int DEFAULT_ENTRY_GAP = 3;
	private static final int DEFAULT_SCROLLBAR_WIDTH = 14;
	private static final int COMPACT_INFO_PANEL_WIDTH = 214;
	private static final int COMPACT_PANEL_WIDTH = 344;
	private static final int COMPACT_ENTRY_HEIGHT = 18;
	private static final int COMPACT_ENTRY_GAP = 2;
	private static final int COMPACT_SCROLLBAR_WIDTH = 12;
	/**
	 * Space kept free right of the list inside the panel, besides the scrollbar; by default
	 * listWidth = 390 - 14 - 22 = 354.
	 */
	private static final int LIST_RIGHT_GAP = 22;
	private static final int OVERWORLD_COLOR = 0xFF66CC66;
	private static final int NETHER_COLOR = 0xFFE05A5A;
	private static final int END_COLOR = 0xFFB26BFF;
	private static final int PANEL_BG = 0xCC161616;
	private static final int PANEL_BORDER = 0xE0404040;
	/**
	 * Restored when a biome is picked or Back is pressed.
	 */
	private final Screen parent;
	/**
	 * Kept as given and read only by categorizeBiomes; its order sets the row order within each
	 * tab.
	 */
	private final List<String> allBiomeIds;
	private final Consumer<String> onSelect;
	private final FogConfig config;

	private enum Tab {
		OVERWORLD,
		NETHER,
		END;

		private int color() {
			return switch (this) {
				case OVERWORLD -> OVERWORLD_COLOR;
				case NETHER -> NETHER_COLOR;
				case END -> END_COLOR;
			};
		}

		private String label() {
			return switch (this) {
				case OVERWORLD -> "OVERWORLD";
				case NETHER -> "NETHER";
				case END -> "END";
			};
		}
	}

	/**
	 * Filled once in the constructor; activeBiomes() returns one of these three lists.
	 */
	private final List<String> overworldBiomes = new ArrayList<>();
	private final List<String> netherBiomes = new ArrayList<>();
	private final List<String> endBiomes = new ArrayList<>();
	private Tab activeTab;
	/**
	 * Counts rows from the top of the active list; a scrollbar drag can make it fractional, and
	 * init() floors it to pick the first row.
	 */
	private double scrollOffset;
	private boolean draggingScrollBar;
	/**
	 * Sizes chosen by init() from the GUI scale.
	 */
	private int infoPanelWidth;
	private int panelWidth;
	private int entryHeight;
	private int entryGap;
	private int scrollbarWidth;
	/**
	 * Panel rectangles set in init() and used only for drawing backgrounds.
	 */
	private int infoPanelX;
	private int infoPanelRight;
	private int panelX;
	private int panelY;
	private int panelBottom;
	/**
	 * List bounds from the last init(); they stay zero until init() first runs and are read by the
	 * hit tests, clampScroll and the scrollbar.
	 */
	private int lastListLeft;
	private int lastListTop;
	private int lastListBottom;
	private int lastListRight;

	/**
	 * The tab lists must be filled before detectInitialTab and scrollToBiome read them; the offset
	 * set here is not clamped until init() runs.
	 */
	public BiomeListScreen(Screen parent, List<String> biomeIds, String currentBiomeId, Consumer<String> onSelect) {
		super(Component.translatable("screen.ambientfog.biome_list.title"));
		this.parent = parent;
		this.allBiomeIds = biomeIds;
		this.onSelect = onSelect;
		this.config = AmbientFogClient.getConfig();
		this.activeTab = Tab.OVERWORLD;
		categorizeBiomes();
		this.activeTab = detectInitialTab(currentBiomeId);
		scrollToBiome(currentBiomeId);
	}

	@Override
	protected void init() {
		// Clears the previous widgets so that a rebuild does not stack duplicate buttons.
		clearWidgets();

		boolean compact4x = isGuiScale4x();
		infoPanelWidth = compact4x ? COMPACT_INFO_PANEL_WIDTH : DEFAULT_INFO_PANEL_WIDTH;
		panelWidth = compact4x ? COMPACT_PANEL_WIDTH : DEFAULT_PANEL_WIDTH;
		entryHeight = compact4x ? COMPACT_ENTRY_HEIGHT : DEFAULT_ENTRY_HEIGHT;
		entryGap = compact4x ? COMPACT_ENTRY_GAP : DEFAULT_ENTRY_GAP;
		scrollbarWidth = compact4x ? COMPACT_SCROLLBAR_WIDTH : DEFAULT_SCROLLBAR_WIDTH;

		// Centres info panel, 16 px gap and list panel as one block; at width 854 by default,
		// totalWidth 656 gives infoLeft 99 and left 365.
		int totalWidth = infoPanelWidth + 16 + panelWidth;
		int infoLeft = (this.width - totalWidth) / 2;
		int left = infoLeft + infoPanelWidth + 16;
		int top = compact4x ? 18 : 24;
		int markWidth = 20;
		// Default: listWidth 354, buttonWidth 354 - 20 - 4 = 330, tabWidth (354 - 12) / 3 = 114,
		// which leaves 6 px between tabs.
		int listWidth = panelWidth - scrollbarWidth - LIST_RIGHT_GAP;
		int buttonWidth = listWidth - markWidth - 4;
		int tabWidth = (listWidth - 12) / 3;
		int backButtonY = this.height - (compact4x ? 46 : 52);
		infoPanelX = infoLeft;
		infoPanelRight = infoPanelX + infoPanelWidth;
		panelX = left - 12;
		panelY = top - 12;
		panelBottom = backButtonY + 24;

		Button overworldTab = addRenderableWidget(Button.builder(tabLabel(Tab.OVERWORLD), button -> switchTab(Tab.OVERWORLD))
				.pos(left, top)
				.size(tabWidth, 20)
				.build());
		// The button of the current tab is disabled, which marks it as the selected tab.
		overworldTab.active = activeTab != Tab.OVERWORLD;

		Button netherTab = addRenderableWidget(Button.builder(tabLabel(Tab.NETHER), button -> switchTab(Tab.NETHER))
				.pos(left + tabWidth + 6, top)
				.size(tabWidth, 20)
				.build());
		netherTab.active = activeTab != Tab.NETHER;

		Button endTab = addRenderableWidget(Button.builder(tabLabel(Tab.END), button -> switchTab(Tab.END))
				.pos(left + (tabWidth + 6) * 2, top)
				.size(tabWidth, 20)
				.build());
		endTab.active = activeTab != Tab.END;

		int listTop = top + 28;
		int listBottom = this.height - (compact4x ? 66 : 74);
		// At least 4 rows; by default at height 480, the list runs from 52 to 406, so 354 / 23
		// gives 15 rows.
		int visibleRows = Math.max(4, (listBottom - listTop) / (entryHeight + entryGap));
		lastListTop = listTop;
		lastListBottom = listBottom;
		// Clamped again here because a resize or tab change can lower the maximum, and lastListTop
		// and lastListBottom have just been set.
		scrollOffset = clampScroll(scrollOffset);
		int startIndex = Math.max(0, (int) Math.floor(scrollOffset));
		// One row beyond visibleRows is built, capped at the list size.
		int endIndex = Math.min(activeBiomes().size(), startIndex + visibleRows + 1);
		int y = listTop;

		for (int i = startIndex; i < endIndex; i++) {
			String biome = activeBiomes().get(i);
			// After a toggle, init() rebuilds the rows so the mark label shows the new state.
			addRenderableWidget(Button.builder(markLabel(biome), button -> {
				toggleCompletedBiome(biome);
				init();
			}).pos(left, y).size(markWidth, entryHeight).build());
			// Shows the prettified name but passes the full id to onSelect.
			addRenderableWidget(Button.builder(Component.literal(shortBiomeId(biome)), button -> {
				onSelect.accept(biome);
				Minecraft.getInstance().setScreen(parent);
			}).pos(left + markWidth + 4, y).size(buttonWidth, entryHeight).build());
			y += entryHeight + entryGap;
		}

		addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> {
			Minecraft.getInstance().setScreen(parent);
		}).pos(left, backButtonY).size(listWidth, 20).build());

		// These are set last; until then isOverList and drawScrollBar use the previous bounds.
		lastListLeft = left;
		lastListRight = left + listWidth;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		// Panels are filled before super draws the widgets so the buttons appear on top.
		context.fill(infoPanelX - 2, panelY - 2, infoPanelRight + 2, panelBottom + 2, PANEL_BORDER);
		context.fill(infoPanelX, panelY, infoPanelRight, panelBottom, PANEL_BG);
		context.fill(panelX - 2, panelY - 2, panelX + panelWidth + 8, panelBottom + 2, PANEL_BORDER);
		context.fill(panelX, panelY, panelX + panelWidth + 6, panelBottom, PANEL_BG);
		super.extractRenderState(context, mouseX, mouseY, delta);
		context.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
		context.centeredText(this.font, Component.translatable("screen.ambientfog.biome_list.subtitle"), this.width / 2, 22,
				0xFFA0A0A0);
		// Text and scrollbar are drawn after the widgets.
		drawInfoPanel(context);
		drawScrollBar(context);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// The list area includes the scrollbar column, so wheel events there also scroll the list.
		if (!isOverList(mouseX, mouseY)) {
			return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
		}

		// One wheel notch moves one row; a positive (upward) amount lowers the offset.
		scrollOffset = clampScroll(scrollOffset - verticalAmount);
		init();
		return true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent click, boolean keyboardModifier) {
		// A left click on the bar starts a drag and also moves the thumb to the pointer at once.
		if (click.button() == 0 && isOverScrollBar(click.x(), click.y())) {
			draggingScrollBar = true;
			updateScrollFromMouse(click.y());
			return true;
		}

		return super.mouseClicked(click, keyboardModifier);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
		// Once a drag has started it follows the pointer even off the bar, until the left button
		// is released.
		if (draggingScrollBar) {
			updateScrollFromMouse(click.y());
			return true;
		}

		return super.mouseDragged(click, deltaX, deltaY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent click) {
		if (click.button() == 0 && draggingScrollBar) {
			draggingScrollBar = false;
			return true;
		}

		return super.mouseReleased(click);
	}

	/**
	 * Draws no background; the panels are drawn in extractRenderState.
	 */
	@Override
	public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while this screen is open.
		return false;
	}

	private void categorizeBiomes() {
		Minecraft client = Minecraft.getInstance();
		// With no level, every id goes to the Overworld tab.
		if (client == null || client.level == null) {
			overworldBiomes.addAll(allBiomeIds);
			return;
		}

		Registry<Biome> registry = client.level.registryAccess().lookupOrThrow(Registries.BIOME);
		for (String biomeId : allBiomeIds) {
			Holder.Reference<Biome> entry = registry.get(Identifier.parse(biomeId)).orElse(null);
			// Ids not found in the registry fall back to the Overworld tab.
			if (entry == null) {
				overworldBiomes.add(biomeId);
				continue;
			}

			// Nether is checked first, so a biome tagged both Nether and End lands in Nether.
			if (entry.is(BiomeTags.IS_NETHER)) {
				netherBiomes.add(biomeId);
			} else if (entry.is(BiomeTags.IS_END)) {
				endBiomes.add(biomeId);
			} else {
				overworldBiomes.add(biomeId);
			}
		}
	}

	private Tab detectInitialTab(String currentBiomeId) {
		if (currentBiomeId == null) {
			return Tab.OVERWORLD;
		}

		// A null id or one not found in the Nether or End lists opens the Overworld tab.
		if (netherBiomes.contains(currentBiomeId)) {
			return Tab.NETHER;
		}

		if (endBiomes.contains(currentBiomeId)) {
			return Tab.END;
		}

		return Tab.OVERWORLD;
	}

	private void scrollToBiome(String biomeId) {
		if (biomeId == null) {
			scrollOffset = 0.0;
			return;
		}

		// Puts the current biome in the top row; init() later clamps this near the end of the
		// list.
		int idx = activeBiomes().indexOf(biomeId);
		scrollOffset = idx < 0 ? 0.0 : idx;
	}

	private void switchTab(Tab tab) {
		// Pressing the active tab keeps the scroll; any other tab resets it to the top.
		if (activeTab == tab) {
			return;
		}

		activeTab = tab;
		scrollOffset = 0.0;
		init();
	}

	private List<String> activeBiomes() {
		return switch (activeTab) {
			case OVERWORLD -> overworldBiomes;
			case NETHER -> netherBiomes;
			case END -> endBiomes;
		};
	}

	private double clampScroll(double value) {
		// Largest offset is size minus visibleRows, floored at 0; with 30 biomes and 15 rows the
		// range is 0 to 15.
		int visibleRows = Math.max(4, (lastListBottom - lastListTop) / (entryHeight + entryGap));
		int max = Math.max(0, activeBiomes().size() - visibleRows);
		return Math.max(0.0, Math.min(value, max));
	}

	private void drawScrollBar(GuiGraphicsExtractor context) {
		int barX = lastListRight + 6;
		int barY = lastListTop;
		// Track height is floored at 20 px.
		int barH = Math.max(20, lastListBottom - lastListTop);
		context.fill(barX, barY, barX + scrollbarWidth, barY + barH, 0xAA1E1E1E);

		int total = activeBiomes().size();
		int visibleRows = Math.max(4, (lastListBottom - lastListTop) / (entryHeight + entryGap));
		// If all rows fit, the whole track is filled as the thumb.
		if (total <= visibleRows) {
			context.fill(barX, barY, barX + scrollbarWidth, barY + barH, 0xFF7A7A7A);
			return;
		}

		// Thumb height is proportional to the visible share, at least 18 px; with 15 of 30 rows on
		// a 354 px track it is 177 px, with 177 px of travel.
		int thumbH = Math.max(18, (int) ((float) visibleRows / total * barH));
		int maxScroll = Math.max(1, total - visibleRows);
		int thumbTravel = Math.max(1, barH - thumbH);
		// Maps offset / maxScroll onto the travel, so offset 15 of 15 puts the thumb top 177 px
		// down.
		int thumbY = barY + (int) Math.round((scrollOffset / maxScroll) * thumbTravel);
		context.fill(barX, thumbY, barX + scrollbarWidth, thumbY + thumbH, 0xFFC8C8C8);
	}

	private boolean isOverList(double mouseX, double mouseY) {
		// Extends 6 px plus the bar width past the list, which covers the scrollbar column.
		return mouseX >= lastListLeft && mouseX <= lastListRight + scrollbarWidth + 6
				&& mouseY >= lastListTop && mouseY <= lastListBottom;
	}

	private boolean isOverScrollBar(double mouseX, double mouseY) {
		int barX = lastListRight + 6;
		return mouseX >= barX && mouseX <= barX + scrollbarWidth
				&& mouseY >= lastListTop && mouseY <= lastListBottom;
	}

	private void updateScrollFromMouse(double mouseY) {
		int total = activeBiomes().size();
		int visibleRows = Math.max(4, (lastListBottom - lastListTop) / (entryHeight + entryGap));
		if (total <= visibleRows) {
			scrollOffset = 0.0;
			init();
			return;
		}

		int barH = Math.max(20, lastListBottom - lastListTop);
		int thumbH = Math.max(18, (int) ((float) visibleRows / total * barH));
		int thumbTravel = Math.max(1, barH - thumbH);
		// Inverse of drawScrollBar: the pointer sits at the thumb centre, clamped to the travel;
		// in the 30-row example, a pointer 177 px down gives 88.5 / 177 * 15 = 7.5 rows.
		double relative = Math.max(0, Math.min(mouseY - lastListTop - thumbH / 2.0, thumbTravel));
		int maxScroll = Math.max(1, total - visibleRows);
		scrollOffset = relative / thumbTravel * maxScroll;
		init();
	}

	private Component markLabel(String biome) {
		if (isCompletedBiome(biome)) {
			return Component.literal("X").withColor(0xFF55FF55);
		}

		return Component.literal("-");
	}

	private boolean isCompletedBiome(String biome) {
		// A null list counts as no completed biomes.
		return config.completedBiomes != null && config.completedBiomes.contains(biome);
	}

	private void toggleCompletedBiome(String biome) {
		// Creates the list on first use; the config is saved after every toggle.
		if (config.completedBiomes == null) {
			config.completedBiomes = new ArrayList<>();
		}

		if (config.completedBiomes.contains(biome)) {
			config.completedBiomes.remove(biome);
		} else {
			config.completedBiomes.add(biome);
		}

		AmbientFogClient.saveConfig();
	}

	/**
	 * Draws fixed lines and bullets top-down; each block returns the y where the next one starts.
	 */
	private void drawInfoPanel(GuiGraphicsExtractor context) {
		int x = infoPanelX + 12;
		int y = panelY + 14;
		int maxWidth = infoPanelWidth - 24;

		context.text(this.font, Component.literal("Информация"), x, y, 0xFFFFA43A);
		y += 18;
		y = drawWrappedText(context, Component.literal("Это меню нужно для быстрого перехода в нужный биом без ручного поиска по миру."), x, y, maxWidth, 0xFFD8D8D8);
		y += 10;

		context.text(this.font, Component.literal("Что делает:"), x, y, 0xFFFFFFFF);
		y += 16;
		y = drawBullet(context, "Показывает биомы текущего мира по вкладкам OVERWORLD, NETHER и END.", x, y, maxWidth);
		y = drawBullet(context, "По нажатию ищет ближайший такой биом и телепортирует туда.", x, y, maxWidth);
		y += 8;

		context.text(this.font, Component.literal("Зачем это нужно:"), x, y, 0xFFFFFFFF);
		y += 16;
		y = drawBullet(context, "Быстро проверять туман, небо, облака и дымку в разных биомах.", x, y, maxWidth);
		y = drawBullet(context, "Ускоряет настройку биомных профилей и переходов между биомами.", x, y, maxWidth);
		y += 8;

		context.text(this.font, Component.literal("Ограничения:"), x, y, 0xFFFFFFFF);
		y += 16;
		drawBullet(context, "Работает только с включёнными читами и в Креативе или Наблюдателе.", x, y, maxWidth);
	}

	private int drawBullet(GuiGraphicsExtractor context, String text, int x, int y, int maxWidth) {
		context.text(this.font, Component.literal("•"), x, y, 0xFFFFA43A);
		// Text is indented 10 px past the bullet, and 4 px are added after the wrapped lines.
		return drawWrappedText(context, Component.literal(text), x + 10, y, maxWidth - 10, 0xFFD8D8D8) + 4;
	}

	/**
	 * Greedy word wrap: tries the whole remainder, then backs off to earlier spaces until the line
	 * fits maxWidth.
	 */
	private int drawWrappedText(GuiGraphicsExtractor context, Component text, int x, int y, int maxWidth, int color) {
		List<Component> lines = new ArrayList<>();
		String remaining = text.getString();

		while (!remaining.isEmpty()) {
			int best = remaining.length();
			while (best > 0 && this.font.width(remaining.substring(0, best)) > maxWidth) {
				best = remaining.lastIndexOf(' ', best - 1);
				// With no usable space, the line is cut at maxWidth / 6 characters, at least one.
				if (best <= 0) {
					best = Math.min(remaining.length(), Math.max(1, maxWidth / 6));
					break;
				}
			}

			String line = remaining.substring(0, best).trim();
			// Stops when a trimmed line would be empty.
			if (line.isEmpty()) {
				break;
			}

			lines.add(Component.literal(line));
			// Trimming drops the space at the break, so the next line does not start with a blank.
			remaining = remaining.substring(Math.min(best, remaining.length())).trim();
		}

		for (Component line : lines) {
			context.text(this.font, line, x, y, color);
			// Lines are 12 px apart; the return value is the y just below the last line.
			y += 12;
		}

		return y;
	}

	private Component tabLabel(Tab tab) {
		return Component.literal(tab.label()).withColor(tab.color());
	}

	/**
	 * Drops the namespace up to the first colon, but only when text follows it. The
	 * underscore-separated parts are then capitalised and joined with spaces, so
	 * "minecraft:dark_forest" becomes "Dark Forest". If no non-empty part is left, the stripped id
	 * is returned unchanged.
	 */
	private String shortBiomeId(String biome) {
		String raw = biome;
		int colon = raw.indexOf(':');
		if (colon >= 0 && colon + 1 < raw.length()) {
			raw = raw.substring(colon + 1);
		}

		String[] parts = raw.split("_");
		StringBuilder pretty = new StringBuilder();
		for (String part : parts) {
			if (part.isEmpty()) {
				continue;
			}

			if (pretty.length() > 0) {
				pretty.append(' ');
			}

			pretty.append(Character.toUpperCase(part.charAt(0)));
			if (part.length() > 1) {
				pretty.append(part.substring(1));
			}
		}

		return pretty.isEmpty() ? raw : pretty.toString();
	}

	private boolean isGuiScale4x() {
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.options == null) {
			return false;
		}

		Integer guiScale = client.options.guiScale().get();
		// Only a stored scale of exactly 4 selects the compact layout; any other value, including
		// 0, keeps the default.
		return guiScale != null && guiScale == 4;
	}

}
