import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless mode and plays it through its keys. */
public class GameDriver {

	// The emulator's key codes, as GameScreen.mapKeyCode reads them
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet and waits for the first-run music screen that follows the splash. */
	public static void start() throws Exception {
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "MainMidlet"});
		waitFor(() -> GameScreen.instance != null && num("screenState") == 16, 10000);
	}

	public static void waitFor(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	private static boolean handlingKey() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("handleKeyEvent")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Waits until the game thread has handled every key, a chapter's first frame included. */
	public static void waitIdle() throws Exception {
		waitFor(() -> !handlingKey() && num("lastKey") == -1000 && !(Boolean) get("firstFrame") && !handlingKey(), 30000);
	}

	/** One key press and release, returning when the game thread has handled it. */
	public static void press(int keyCode) throws Exception {
		waitIdle();
		GameScreen.instance.keyPressed(keyCode);
		GameScreen.instance.keyReleased(keyCode);
		waitIdle();
	}

	public static void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/** From the title (new game selected), starts a new game and waits for chapter 0's map. */
	public static void newGame() throws Exception {
		boolean[] loading = watch(() -> num("screenState") == 14 && GameScreen.chapter == 0);
		press(SELECT);
		assertTrue(loading[0]);
		assertEquals(1, num("screenState"));
	}

	public static TileMap stage() throws Exception {
		return ((TileMap[]) get("stages"))[num("stageIndex")];
	}

	/** The kind of the action the running group waits on, or -1. */
	public static int waiting() throws Exception {
		int group = num("activeEvent");
		return group < 0 ? -1 : stage().npcKind[stage().groupChoices[group][num("eventStep")]];
	}

	/**
	 * Reads the line that the running group shows, a page a press, to its end: a page is two lines
	 * of the game's lineChars characters, so how many there are depends on the machine's font.
	 */
	public static void readLine() throws Exception {
		TileMap s = stage();
		int action = s.groupChoices[num("activeEvent")][num("eventStep")];
		assertEquals(6, s.npcKind[action]);
		String text = s.text.substring(s.textStart[s.npcData1[action]], s.textEnd[s.npcData1[action]] + 1);
		String[] speakers = {"", "\u5361\u6069: ", "\u4f9d\u4e3d\u5a1c: "};
		int pages = ((speakers[s.npcValue[action]] + text).length() - 1) / (GameScreen.lineChars * 2) + 1;
		for (int page = 0; page < pages; page++) {
			assertEquals(6, waiting());
			assertEquals(page, num("subCursor"));
			press(SELECT);
		}
	}

	/** One step; a random encounter that it starts is fled. */
	public static void walk(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
			if (num("screenState") == 2) {
				flee();
			}
		}
	}

	public static void flee() throws Exception {
		while (num("battleCursor") != 2) {
			press(RIGHT);
		}
		press(SELECT);
		assertEquals(1, num("screenState"));
	}

	/** Watches, until the returned flag is set, for a moment at which the condition holds. */
	public static boolean[] watch(Condition c) {
		boolean[] seen = new boolean[1];
		Thread t = new Thread(() -> {
			try {
				while (!seen[0]) {
					seen[0] = c.holds();
					Thread.yield();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.setDaemon(true);
		t.start();
		return seen;
	}

	public static void assertAt(int x, int y) throws Exception {
		assertEquals(x, num("playerX"));
		assertEquals(y, num("playerY"));
	}

	public static Object get(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(GameScreen.instance);
	}

	public static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	public static void set(String name, Object value) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(GameScreen.instance, value);
	}

	public static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = GameScreen.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(GameScreen.instance, args);
	}
}
