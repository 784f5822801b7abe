import java.lang.reflect.Field;
import java.lang.reflect.Method;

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

	/** One key press and release, returning when the game thread has handled it. */
	public static void press(int keyCode) throws Exception {
		waitFor(() -> num("lastKey") == -1000, 30000);
		GameScreen.instance.keyPressed(keyCode);
		GameScreen.instance.keyReleased(keyCode);
		waitFor(() -> num("lastKey") == -1000, 30000);
	}

	public static void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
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
