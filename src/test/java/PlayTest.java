/*
 * Plays chapter 0 through one shared game. The tests run in name order and each one starts where
 * the previous one stopped: test2 acts in the battle that test1 leaves open, test4 finishes
 * test3's battle, and test5's defeat leads into test6's new game. stats and items hold the
 * references that reflection returns for the game's own arrays. Writing an entry therefore changes
 * the running game at once, and the tests use this to set hit points, magic and counts before a
 * key press and to read the outcome after it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battle, the two in-game menus and save/continue, as a player uses them in chapter 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameDriver {

	/**
	 * Indexes as the assertions use them: 2 is the hero's hit points and 22 the enemy's, as the
	 * failure messages name them, and 4 is the magic a skill pays.
	 */
	private static short[] stats;
	private static byte[] items;

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		press(RIGHT_SOFT);
		newGame();
		while (waiting() != -1) {
			press(SELECT);
		}
		stats = (short[]) get("stats");
		items = (byte[]) get("itemCounts");
	}

	/**
	 * Sets the counter back to 10 before every step and alternates down and up, so the hero moves
	 * between two tiles, for at most 50 steps. The battle must then open on its command menu,
	 * battleMode 0.
	 */
	private static void encounter() throws Exception {
		for (int i = 0; i < 50 && num("screenState") != 2; i++) {
			set("encounterCounter", (byte) 10);
			press(i % 2 == 0 ? DOWN : UP);
		}
		assertEquals(0, num("battleMode"));
	}

	/**
	 * Commands are picked by stepping battleCursor with RIGHT. The tests use 0 to attack, 1 for
	 * items, 2 to flee and 3 for skills.
	 */
	private static void command(int cursor) throws Exception {
		while (num("battleCursor") != cursor) {
			press(RIGHT);
		}
		press(SELECT);
	}

	@Test
	public void test1BattleAttackSkillAndTheEnemyTurn() throws Exception {
		encounter();
		// 999 keeps the enemy alive through the loop. The loop stops once both the enemy's and the
		// hero's values have dropped, which needs the enemy's turn after an attack, or after 20
		// rounds.
		stats[22] = 999;
		short enemyHp = stats[22];
		short heroHp = stats[2];
		for (int i = 0; i < 20 && (stats[22] == enemyHp || stats[2] == heroHp); i++) {
			command(0);
		}
		assertTrue("the attack hurt the enemy", stats[22] < enemyHp);
		assertTrue("the enemy's turn hurt the hero", stats[2] < heroHp);

		// a skill pays its magic; short of it, the message and no turn
		stats[22] = 999;
		// Magic going from 40 to 30 shows that skill 1 costs 10. At 5 the skill is refused, magic
		// stays 5, and the message stays up until the next SELECT clears it.
		stats[4] = 40;
		command(3);
		assertEquals(1, num("battleMode"));
		assertEquals(1, num("selectedId"));
		press(SELECT);
		assertEquals(30, stats[4]);
		stats[4] = 5;
		command(3);
		press(SELECT);
		assertTrue((Boolean) get("notEnoughMagic"));
		assertEquals(5, stats[4]);
		press(SELECT);
		assertFalse((Boolean) get("notEnoughMagic"));
		// RIGHT_SOFT goes from the skill list back to the command menu, and the battle stays open
		// for test2.
		press(RIGHT_SOFT);
		assertEquals(0, num("battleMode"));
	}

	@Test
	public void test2BattleItemWithDetailsThenFlee() throws Exception {
		// With two potions and 20 hit points, the item list reports the item as selectedId -20,
		// the negative of its id. RIGHT opens item 20's details, menuState 10, and SELECT returns
		// to the battle.
		items[20] = 2;
		stats[2] = 20;
		command(1);
		assertEquals(2, num("battleMode"));
		assertEquals(-20, num("selectedId"));
		press(RIGHT);
		assertEquals(10, num("menuState"));
		assertEquals(20, num("selectedItemId"));
		press(SELECT);
		assertEquals(2, num("screenState"));
		// The value is watched from another thread because the enemy's turn that follows may lower
		// it again before press returns; 20 plus 10 gives 30.
		boolean[] healed = watch(() -> stats[2] == 30);
		press(SELECT);
		assertEquals(1, items[20]);
		assertTrue(healed[0]);
		// Fleeing ends the battle and returns to the map, screenState 1.
		command(2);
		assertEquals(1, num("screenState"));
	}

	@Test
	public void test3ItemTargetWhenBothHeroesFight() throws Exception {
		set("partySize", (byte) 2);
		// With two heroes maxMember is 1, so an item asks for its target, battleMode 3. RIGHT
		// picks the second hero, whose 5 rises to 15 with the last potion.
		stats[12] = 5;
		encounter();
		assertEquals(1, num("maxMember"));
		command(1);
		press(SELECT);
		assertEquals(3, num("battleMode"));
		press(RIGHT);
		assertEquals(1, num("targetHero"));
		boolean[] healed = watch(() -> stats[12] == 15);
		press(SELECT);
		assertEquals(0, items[20]);
		assertTrue(healed[0]);
	}

	@Test
	public void test4VictoryAndItsResultLines() throws Exception {
		// Full hit points, 250 at indexes 5 and 15 and the enemy at 1 let an attack win; the loop
		// repeats while battleMode stays 0. Both 30 and 31 start at 20 and the battle adds 12,
		// giving 32, and indexes 0 and 10 both reach 2.
		stats[2] = stats[1];
		stats[5] = 250;
		stats[15] = 250;
		stats[22] = 1;
		stats[30] = 20;
		stats[31] = 20;
		short gold = (Short) get("gold");
		while (num("battleMode") == 0) {
			command(0);
		}
		assertEquals(4, num("battleMode"));
		String[] lines = (String[]) get("resultLines");
		assertEquals("\u6218\u6597\u80dc\u5229", lines[0]);
		assertEquals("\u83b7\u5f9712\u70b9\u7ecf\u9a8c\u503c", lines[1]);
		assertEquals(32, stats[30]);
		assertEquals(32, stats[31]);
		assertEquals(2, stats[0]);
		assertEquals(2, stats[10]);
		assertEquals("\u5361\u6069\u5347\u7ea7", lines[2]);
		assertEquals("\u4f9d\u4e3d\u5a1c\u5347\u7ea7", lines[3]);
		assertEquals("\u83b7\u5f972\u91d1\u5e01", lines[4]);
		assertEquals(gold + 2, (Short) get("gold") + 0);
		press(SELECT);
		assertEquals(1, num("screenState"));
	}

	@Test
	public void test5DefeatShowsItsMessageThenTheTitle() throws Exception {
		set("partySize", (byte) 1);
		// The values at 5, 6 and 9 keep the enemy at 999 alive, and 1 hit point lets its turn end
		// the hero within 5 attacks. resultKind 1 marks the defeat, and SELECT goes to the title
		// and clears playerDefeated.
		stats[5] = 1;
		stats[6] = 0;
		stats[9] = 1;
		encounter();
		stats[2] = 1;
		stats[22] = 999;
		for (int i = 0; i < 5 && !(Boolean) get("playerDefeated"); i++) {
			command(0);
		}
		assertEquals(4, num("battleMode"));
		assertEquals(1, num("resultKind"));
		press(SELECT);
		assertEquals(11, num("screenState"));
		assertFalse((Boolean) get("playerDefeated"));
	}

	@Test
	public void test6SystemMenuResumeAndMusic() throws Exception {
		// From the title that test5 reached, newGame starts chapter 0 again and its opening groups
		// are read through. The encounter counter is then set so no battle interrupts the menus.
		newGame();
		while (waiting() != -1) {
			press(SELECT);
		}
		set("encounterCounter", (byte) -128);
		// LEFT_SOFT opens the system menu, menuState 1. Its first entry resumes play and its
		// second opens the music screen, 16, and each RIGHT_SOFT steps back one level.
		press(LEFT_SOFT);
		assertEquals(1, num("menuState"));
		press(SELECT);
		assertEquals(0, num("menuState"));
		press(LEFT_SOFT);
		press(DOWN);
		press(SELECT);
		assertEquals(16, num("menuState"));
		// The check compares with whatever setting the run had before, so it holds in either
		// direction.
		boolean sound = GameScreen.soundOn;
		press(SELECT);
		assertEquals(!sound, GameScreen.soundOn);
		press(RIGHT_SOFT);
		assertEquals(1, num("menuState"));
		press(RIGHT_SOFT);
		assertEquals(0, num("menuState"));
	}

	private static int total(int index) throws Exception {
		// getTotalStat is private, so it is called through reflection, and the Short it returns
		// unboxes to the int result.
		return (Short) call("getTotalStat", new Class<?>[] {int.class}, index);
	}

	@Test
	public void test7GameMenuStatusItemsEquipmentSkillsGoal() throws Exception {
		set("partySize", (byte) 2);
		((byte[]) get("skillFlags"))[10] = 1;
		// The second hero with skill 10 and one each of items 1, 2 and 20 are set before the menu
		// opens, so its lists show them.
		byte[] equipment = (byte[]) get("equipment");
		items[1] = 1;
		items[2] = 1;
		items[20] = 1;
		// RIGHT_SOFT opens the game menu, menuState 2. Its cursor stays on the entry last opened,
		// so each later DOWN and SELECT reaches the next page: 3, 4, 11, 6, then 8.
		press(RIGHT_SOFT);
		assertEquals(2, num("menuState"));
		press(SELECT);
		assertEquals(3, num("menuState"));
		assertEquals(stats[5], total(5));
		press(RIGHT_SOFT);

		// items by tab: a weapon equipped, then another with the first back in the bag
		press(DOWN);
		press(SELECT);
		assertEquals(4, num("menuState"));
		assertArrayEquals(new byte[] {1, 2}, (byte[]) get("itemList"));
		// a shorter tab starts at its top
		press(DOWN);
		// DOWN moves to the list's second entry. Tab 3 holds only item 20, so its selection starts
		// at the top.
		press(RIGHT, 3);
		press(SELECT);
		assertEquals(20, num("selectedItem"));
		press(RIGHT_SOFT);
		// Three LEFTs return to tab 0. SELECT on item 1 opens menuState 5, and the next SELECT
		// equips it, which takes it out of the bag.
		press(LEFT, 3);
		press(SELECT);
		assertEquals(5, num("menuState"));
		press(SELECT);
		assertEquals(1, equipment[0]);
		assertEquals(0, items[1]);
		assertArrayEquals(new byte[] {2}, (byte[]) get("itemList"));
		// Item 2, now at the top of the list, is equipped the same way. Item 1 returns to the bag,
		// and the total at 5 becomes 5 above the base.
		press(SELECT);
		press(SELECT);
		assertEquals(2, equipment[0]);
		assertEquals(1, items[1]);
		assertEquals(0, items[2]);
		assertEquals(stats[5] + 5, total(5));

		// a potion used on the second hero
		press(RIGHT, 3);
		assertEquals(3, TabBar.selected);
		assertArrayEquals(new byte[] {20}, (byte[]) get("itemList"));
		// The potion goes to the second hero, chosen with DOWN: 10 becomes 20, and the menu stays
		// on the items page.
		stats[12] = 10;
		press(SELECT);
		press(DOWN);
		press(SELECT);
		assertEquals(20, stats[12]);
		assertEquals(0, items[20]);
		assertEquals(4, num("menuState"));
		press(RIGHT_SOFT);
		assertEquals(2, num("menuState"));

		press(DOWN);
		press(SELECT);
		assertEquals(11, num("menuState"));
		press(RIGHT_SOFT);

		// skills: the second hero's healing skill used on her
		press(DOWN);
		press(SELECT);
		assertEquals(6, num("menuState"));
		// RIGHT switches to the second hero, whose only skill is 10.
		press(RIGHT);
		assertArrayEquals(new byte[] {10}, (byte[]) get("skillIds"));
		// The heal adds index 11 times 4 divided by 20 in integer division; with 60 there, 10 +
		// 240 / 20 = 22. Magic at 14 drops from 40 to 35.
		stats[12] = 10;
		stats[14] = 40;
		press(SELECT);
		assertEquals(7, num("menuState"));
		press(DOWN);
		press(SELECT);
		assertEquals(10 + stats[11] * 4 / 20, stats[12]);
		assertEquals(35, stats[14]);
		assertEquals(6, num("menuState"));
		press(RIGHT_SOFT);

		press(DOWN);
		press(SELECT);
		assertEquals(8, num("menuState"));
		press(SELECT);
		press(RIGHT_SOFT);
		assertEquals(0, num("menuState"));
	}

	@Test
	public void test8SaveAndContinue() throws Exception {
		// The player enters scene 1, dismisses its caption, examines the rock and opens the chest
		// above it, so that the save has changed map state to keep.
		walk(RIGHT, 4);
		assertEquals(1, num("stageIndex"));
		press(SELECT);
		walk(RIGHT, 3);
		press(SELECT);
		assertEquals(0, stage().tiles[5][3]);
		walk(UP, 1);
		press(SELECT);
		press(SELECT);
		assertEquals(10, stage().objectSprite[0]);
		// 14745 needs more than one byte, so the round trip checks that both bytes survive.
		stats[30] = 14745;
		stats[31] = 123;
		// The copies are taken before the save, so the changes made later cannot alter them.
		boolean[] savedFlags = ((boolean[]) get("flags")).clone();
		byte[] savedSkills = ((byte[]) get("skillFlags")).clone();
		short[] savedStats = stats.clone();
		byte[] savedItems = items.clone();
		byte[] savedEquipment = ((byte[]) get("equipment")).clone();
		short gold = (Short) get("gold");
		// a save that cannot replace the old one says so
		RecordStore held = RecordStore.openRecordStore("PrinceRMS", true);
		// While the test keeps PrinceRMS open, the save on the third system entry fails and
		// menuIndex shows -3, which a watcher catches. Once the store is closed, the same save
		// succeeds and the menu closes.
		press(LEFT_SOFT);
		press(DOWN, 2);
		boolean[] failed = watch(() -> num("menuIndex") == -3);
		press(SELECT);
		held.closeRecordStore();
		assertTrue(failed[0]);
		press(LEFT_SOFT);
		press(DOWN, 2);
		press(SELECT);
		assertEquals(0, num("menuState"));

		// These changes come after the save, so continuing must undo them.
		walk(DOWN, 2);
		items[1] = 9;
		stats[30] = 1;
		// The fourth system entry returns to the title. Now that a save exists, RIGHT stops at 1
		// instead of skipping it.
		press(LEFT_SOFT);
		press(DOWN, 3);
		press(SELECT);
		assertEquals(11, num("screenState"));
		press(RIGHT);
		assertEquals(1, num("titleCursor"));
		press(SELECT);
		assertEquals(1, num("screenState"));
		assertEquals(0, GameScreen.chapter);
		assertEquals(1, num("stageIndex"));
		assertAt(4, 2);
		assertArrayEquals(savedStats, stats);
		// Item counts are compared from index 1 to 31, which leaves index 0 out.
		assertArrayEquals(java.util.Arrays.copyOfRange(savedItems, 1, 32), java.util.Arrays.copyOfRange(items, 1, 32));
		assertArrayEquals(savedEquipment, (byte[]) get("equipment"));
		assertEquals(gold, (Short) get("gold") + 0);
		assertEquals(2, num("partySize"));
		assertArrayEquals(savedSkills, (byte[]) get("skillFlags"));
		assertTrue(java.util.Arrays.equals(savedFlags, (boolean[]) get("flags")));
		assertTrue(savedFlags[10]);
		// The opened rock, the chest's object and its finished group come back with the scene, and
		// no group is running.
		assertEquals(0, stage().tiles[5][3]);
		assertEquals(0, stage().objectState[1]);
		assertEquals(10, stage().objectSprite[0]);
		assertEquals(-1, stage().groupKind[2]);
		assertEquals(-1, waiting());
		// a battle here draws its background, which this scene never loaded
		TileMap first = ((TileMap[]) get("stages"))[0];
		// Stage 0's first enemy and frame are passed to the private startBattle, and drawBattle
		// paints onto an off-screen 240 by 320 image.
		call("startBattle", new Class<?>[] {byte.class, byte.class}, first.encounterEnemies[0], first.encounterFrames[0]);
		call("drawBattle", new Class<?>[] {Graphics.class}, Image.createImage(240, 320).getGraphics());
		flee();
	}
}
