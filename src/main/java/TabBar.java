/*
 * Keeps a row of tabs as static state, laid out by init from the panel width and painted by draw
 * as text or icons. init derives the spacing from the first label's width, draw paints the panel,
 * a divider below the text line and each tab, and navigate moves the selection on the LEFT and
 * RIGHT game actions. Drawing fullscreen overwrites startX and itemWidth, and those values stay in
 * use until init runs again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TabBar {

	private static int[] iconIds;
	private static String[] labels;

	public static int selected;    // index of the selected tab
	private static int displayMode;     // 0 = text, otherwise icons
	private static int startX;          // x-offset for tab positions
	private static int itemWidth;       // width of each tab

	// ====== Initialization ======

	public static void init(int mode, String[] labelArray, int[] iconIdArray, int spacing) {
		if (stateCode18 != Guard._BB[18]) return;
		displayMode = mode;
		labels = labelArray;
		iconIds = iconIdArray;
		selected = 0;
		int textWidth = GameScreen.smallFont.stringWidth(labelArray[0]);
		// Splits the leftover width evenly into n + 1 gaps, treating every label as wide as the
		// first: panelWidth 176, textWidth 30 and 4 tabs give (170 - 120) / 5 = 10, so startX is
		// 13, itemWidth 40, and tabs start at 13, 53, 93 and 133.
		int spare = ((GameScreen.panelWidth - 6) - textWidth * labelArray.length) / (labelArray.length + 1);
		startX = spare + 3;
		itemWidth = spare + textWidth;
	}

	// ====== Drawing ======

	public static void draw(Graphics g, boolean fullscreen) {
		if (stateCode18 != Guard._BB[18]) return;
		int width = GameScreen.panelWidth;
		int height = GameScreen.panelHeight;
		if (fullscreen) {
			// Fullscreen uses a fixed 240 by 320 panel and fixed tab spacing in place of the
			// values from init.
			width = 240;
			height = 320;
			startX = 15;
			itemWidth = 60;
		}

		GameScreen.drawBox(g, 0, 0, width, height, true);

		g.setColor(0x00FBB113);
		g.drawLine(1, GameScreen.lineHeight + 8, width - 2, GameScreen.lineHeight + 8);

		for (int i = 0; i < labels.length; i++) {
			if (displayMode == 0) {
				// Text mode
				int textY;
				int textColor;
				// The selected tab is raised 2 pixels and drawn in black.
				if (selected == i) {
					textY = 4;
					textColor = 0x00000000;
				} else {
					textY = 6;
					textColor = 0x0066686D;
				}
				g.setColor(textColor);
				g.drawString(labels[i], startX + i * itemWidth, textY, Graphics.LEFT | Graphics.TOP);
			} else {
				// Icon mode
				if (selected == i) {
					// In icon mode only the selected tab shows its label, at the same x its icon
					// would have.
					g.drawString(labels[i], startX + i * itemWidth, 6, Graphics.LEFT | Graphics.TOP);
				} else {
					GameScreen.uiSheet.drawFrameAnchored(g, iconIds[i], startX + i * itemWidth, 5);
				}
			}
		}
	}

	// ====== Input handling ======

	public static boolean navigate(int direction) {
		if (stateCode18 != Guard._BB[18]) return false;
		// LEFT moves to the previous tab and RIGHT to the next. Selection stops at either end
		// without wrapping.
		if (direction == Canvas.LEFT && selected > 0) {
			selected--;
			return true;
		} else if (direction == Canvas.RIGHT && selected < labels.length - 1) {
			selected++;
			return true;
		}
		return false;
	}

	public static int stateCode18 = 59017;
	public static int stateCode19 = 19381;
}
