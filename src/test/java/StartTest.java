/*
 * Walks one emulator run through the start screens in name order: splash to music screen, then
 * title, help and exit, then a fresh GameScreen. The music choice lives in the record store named
 * sound as the first byte of record 1, which storedSound reads after each toggle. test2 leaves the
 * choice off so that test5 can read it back.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start screens, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameDriver {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	private static int storedSound() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("sound", false);
		int value = rs.getRecord(1)[0];
		rs.closeRecordStore();
		return value;
	}

	@Test
	public void test1SplashThenMusicScreenThenTitle() throws Exception {
		// start() waited for the splash to hand on to the first-run music screen
		assertEquals(16, num("screenState"));
		// Sound starts on. SELECT toggles it off and stores 0, and RIGHT_SOFT goes to the title
		// with its cursor on 0.
		assertTrue(GameScreen.soundOn);
		press(SELECT);
		assertFalse(GameScreen.soundOn);
		assertEquals(0, storedSound());
		press(RIGHT_SOFT);
		assertEquals(11, num("screenState"));
		assertEquals(0, num("titleCursor"));
	}

	@Test
	public void test2MusicFromTitleIsKept() throws Exception {
		// no save yet: continue is skipped
		press(RIGHT);
		assertEquals(2, num("titleCursor"));
		// Music opened from the title toggles on, storing 1, then off again, storing 0.
		press(SELECT);
		assertEquals(16, num("screenState"));
		press(SELECT);
		assertTrue(GameScreen.soundOn);
		assertEquals(1, storedSound());
		press(SELECT);
		assertEquals(0, storedSound());
		press(RIGHT_SOFT);
		assertEquals(11, num("screenState"));
	}

	@Test
	public void test3HelpTabsScrollAndBack() throws Exception {
		press(RIGHT);
		assertEquals(3, num("titleCursor"));
		press(SELECT);
		assertEquals(13, num("screenState"));
		assertEquals(0, TabBar.selected);
		String[] intro = (String[]) get("helpLines");
		press(RIGHT);
		assertEquals(1, TabBar.selected);
		String[] controls = (String[]) get("helpLines");
		assertFalse(java.util.Arrays.equals(intro, controls));
		// down scrolls only while lines are left below the window, which the font decides
		int below = controls.length - (277 / (GameScreen.lineHeight + 6) - 1);
		// Example: with lineHeight 17, 277 / 23 = 12, less 1 leaves 11 visible lines. Thirteen
		// controls lines then leave 2 below, so two DOWNs reach listIndex 2; fewer lines cap it.
		press(DOWN, 2);
		assertEquals(Math.min(2, Math.max(0, below)), num("listIndex"));
		// Changing tab resets the scroll to 0. Tab 2 is the last, so a further RIGHT keeps it
		// there.
		press(RIGHT);
		assertEquals(2, TabBar.selected);
		assertEquals(0, num("listIndex"));
		press(RIGHT);
		assertEquals(2, TabBar.selected);
		press(LEFT, 2);
		assertEquals(0, TabBar.selected);
		press(RIGHT_SOFT);
		assertEquals(11, num("screenState"));
	}

	@Test
	public void test4ExitEndsTheMidlet() throws Exception {
		// The exit entry sets exitRequested. The wait passes once the emulator's current MIDlet is
		// no longer the one started, and fails after 5 seconds.
		press(RIGHT);
		assertEquals(4, num("titleCursor"));
		press(SELECT);
		assertTrue((Boolean) get("exitRequested"));
		waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != MainMidlet.midlet, 5000);
	}

	@Test
	public void test5NextStartReadsTheMusicSetting() throws Exception {
		// soundOn is forced on, yet a new GameScreen reads the stored 0 and turns it off.
		assertEquals(0, storedSound());
		GameScreen.soundOn = true;
		new GameScreen();
		assertFalse(GameScreen.soundOn);
	}
}
