/*
 * Keeps a horizontal menu as static state: init stores the labels, icon frame ids and item width
 * and resets the selection, draw paints the panel with each item as text or as an icon from
 * GameScreen.uiSheet, and navigate moves the selection one step. init must run before draw or
 * navigate, since both read labels.
 */
import javax.microedition.lcdui.Graphics;

public class MenuBar {

	public static int selected;    // selected menu index
	private static int displayMode;     // 0 = text, otherwise icons
	private static int itemWidth;       // width of each menu item

	private static String[] labels;
	private static int[] iconIds;

	// ====== Initialization ======

	public static void init(int mode, String[] labelArray, int[] iconIdArray, int spacing) {
		displayMode = mode;
		labels = labelArray;
		iconIds = iconIdArray;
		selected = 0;
		itemWidth = spacing;
	}

	// ====== Drawing ======

	public static void draw(Graphics g) {
		GameScreen.drawBox(g, 0, 0, GameScreen.panelWidth - 1, GameScreen.panelHeight - 1, false);
		g.setColor(0x00FBB113);
		g.drawLine(1, 21, GameScreen.panelWidth - 1, 21);

		for (int i = 0; i < labels.length; i++) {
			if (displayMode == 0) {
				// Text mode
				int textY;
				int textColor;
				if (selected == i) {
					// The selected item is drawn 2 pixels higher than the others and in its own
					// colour.
					textY = 4;
					textColor = 0x005075FF;
				} else {
					textY = 6;
					textColor = 0x0066686D;
				}
				g.setColor(textColor);
				// Text items step by itemWidth plus 5 pixels from x = 6; with itemWidth 40 the
				// third item (i = 2) starts at 6 + 2 * 45 = 96.
				g.drawString(labels[i], 6 + i * (itemWidth + 5), textY, Graphics.LEFT | Graphics.TOP);
			} else {
				// Icon mode
				if (selected == i) {
					// In icon mode only the selected item shows its label, one pixel right of
					// where its icon would sit; every other item shows its icon frame.
					g.drawString(labels[i], 17 + i * itemWidth, 6, Graphics.LEFT | Graphics.TOP);
				} else {
					GameScreen.uiSheet.drawFrameAnchored(g, iconIds[i], 16 + i * itemWidth, 5);
				}
			}
		}
	}

	// ====== Input handling ======

	public static boolean navigate(int direction) {
		// Selection stops at either end without wrapping, and false means nothing changed.
		if (direction == -3 && selected > 0) {
			selected--;
			return true;
		} else if (direction == -4 && selected < labels.length - 1) {
			selected++;
			return true;
		}
		return false;
	}
}
