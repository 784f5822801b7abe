import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game played on the shipped chapters, from chapter 0 to the last chapter's end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterTest extends GameDriver {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		press(RIGHT_SOFT);
	}

	@Test
	public void test1NewGameShowsLoadingThenChapter0() throws Exception {
		// the bar already past its end, as when loading outlasts it
		set("loadProgress", 116);
		newGame();
		assertEquals(0, GameScreen.chapter);
		assertEquals(0, num("stageIndex"));
		assertAt(2, 2);
		assertEquals(8, waiting());
	}

	@Test
	public void test2OpeningScriptOfChapter0() throws Exception {
		// interlude, then the officer's speech, Kahn's line and a caption
		press(SELECT);
		readLine();
		readLine();
		assertEquals(7, waiting());
		press(SELECT);
		// the goal message and the facing end the group, which runs once
		assertEquals(-1, waiting());
		assertEquals("\u5411\u4e1c\u9003\u8fdb\u68ee\u6797", get("eventMessage"));
		assertEquals(4, num("facing"));
		assertEquals(-1, stage().groupKind[0]);
	}

	@Test
	public void test3WalkingAndWalls() throws Exception {
		press(UP);
		assertAt(2, 1);
		assertEquals(2, num("facing"));
		assertEquals(2, stage().viewX);
		assertEquals(1, stage().viewY);
		press(UP);
		assertAt(2, 1);
		press(LEFT);
		assertAt(1, 1);
		assertEquals(0, num("facing"));
		press(LEFT);
		assertAt(1, 1);
	}

	@Test
	public void test4RandomEncountersInScene0() throws Exception {
		for (int i = 0; i < 100 && num("screenState") != 2; i++) {
			press(i % 2 == 0 ? RIGHT : LEFT);
		}
		assertEquals(2, num("screenState"));
		assertEquals(1, num("enemyIndex"));
		assertEquals(0, num("enemyFrame"));
		flee();
	}

	@Test
	public void test5SceneChangeCameraTileObjectAndGifts() throws Exception {
		// no more random encounters in this game
		set("encounterCounter", (byte) -128);
		walk(LEFT, 1);
		walk(RIGHT, 5);
		// the door's area group changes the scene; its first frame shows a caption
		assertEquals(1, num("stageIndex"));
		assertAt(1, 3);
		assertEquals(7, waiting());
		TileMap forest = stage();
		boolean[] sawChest = watch(() -> forest.viewX == 4 && forest.viewY == 1);
		press(SELECT);
		Thread.sleep(50);
		assertTrue("the camera moved to the chest", sawChest[0]);
		assertEquals(1, forest.viewX);
		assertEquals(3, forest.viewY);

		// the rock blocks until examined: object hidden and tile opened
		walk(RIGHT, 4);
		assertAt(4, 3);
		assertEquals(1, forest.objectState[1]);
		press(SELECT);
		assertEquals(0, forest.objectState[1]);
		assertEquals(0, forest.tiles[5][3]);

		// the chest: a line, an item, gold, a skill, a new sprite and a flag
		walk(UP, 2);
		assertAt(4, 2);
		press(SELECT);
		assertEquals(6, waiting());
		short gold = (Short) get("gold");
		readLine();
		assertEquals(1, ((byte[]) get("itemCounts"))[20]);
		assertEquals(gold + 50, (Short) get("gold") + 0);
		assertEquals(1, ((byte[]) get("skillFlags"))[4]);
		assertEquals(10, forest.objectSprite[0]);
		assertTrue(((boolean[]) get("flags"))[10]);
	}

	@Test
	public void test6ChapterEndAutosavesAndLoadsTheNext() throws Exception {
		walk(DOWN, 1);
		boolean[] walked = watch(() -> num("playerX") == 6 && num("playerY") == 6);
		walk(RIGHT, 2);
		// walked to (6,6) by the script, autosaved, then chapter 1 loads
		assertTrue(walked[0]);
		assertEquals(1, GameScreen.chapter);
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("PrinceRMS", false);
		assertEquals(101, rs.getRecord(1)[0]);
		rs.closeRecordStore();
		assertAt(2, 4);
	}

	@Test
	public void test7ScriptedBattleThenTheSecondHeroJoins() throws Exception {
		assertEquals(7, waiting());
		press(SELECT);
		walk(RIGHT, 2);
		press(SELECT);
		readLine();
		readLine();
		assertEquals(2, num("screenState"));
		assertEquals(2, num("enemyIndex"));
		// the skill learnt from chapter 0's chest wins at once
		press(LEFT);
		press(SELECT);
		press(DOWN);
		assertEquals(4, num("selectedId"));
		press(SELECT);
		assertEquals(4, num("battleMode"));
		press(SELECT);
		// the group waiting on trigger 5 for this enemy
		assertEquals(1, num("screenState"));
		assertEquals(6, waiting());
		assertEquals(2, stage().npcValue[stage().groupChoices[num("activeEvent")][num("eventStep")]]);
		assertEquals(0, stage().tiles[5][4]);
		short[] stats = (short[]) get("stats");
		short attack = stats[15];
		readLine();
		assertEquals(-1, waiting());
		assertEquals(2, num("partySize"));
		assertEquals(1, ((byte[]) get("skillFlags"))[10]);
		assertEquals(stats[0], stats[10]);
		assertEquals(attack + 5, stats[15]);
		assertEquals(1, ((byte[]) get("itemCounts"))[21]);
	}

	private static short gold() throws Exception {
		return (Short) get("gold");
	}

	@Test
	public void test8ShopsOfEachModeBuyingSellingAndDetails() throws Exception {
		walk(RIGHT, 2);
		assertEquals(1, num("stageIndex"));
		walk(RIGHT, 1);
		press(SELECT);
		readLine();
		byte[] items = (byte[]) get("itemCounts");
		assertEquals(9, num("menuState"));
		assertEquals(0, num("menuIndex"));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, (byte[]) get("itemList"));
		// weapons within the gold
		set("gold", (short) 100);
		press(SELECT);
		assertEquals(65, gold());
		assertEquals(1, items[1]);
		press(DOWN);
		press(SELECT);
		assertEquals(5, gold());
		press(SELECT);
		assertEquals(5, gold());
		assertEquals(1, items[2]);
		// an item's details, then back to the list
		press(RIGHT);
		assertEquals(10, num("menuState"));
		assertEquals(2, num("selectedItemId"));
		press(SELECT);
		assertEquals(9, num("menuState"));
		// no more than 99
		items[1] = 99;
		set("gold", (short) 1000);
		press(UP);
		press(SELECT);
		assertEquals(99, items[1]);
		assertEquals(1000, gold());
		// clothes, accessories and potions
		int[] first = {9, 15, 20};
		for (int mode = 1; mode <= 3; mode++) {
			press(RIGHT_SOFT);
			assertEquals(9, num("menuState"));
			assertEquals(mode, num("menuIndex"));
			byte before = items[first[mode - 1]];
			press(SELECT);
			assertEquals(before + 1, items[first[mode - 1]]);
		}
		assertEquals(1000 - 50 - 45 - 20, gold());
		// selling, at half price
		press(RIGHT_SOFT);
		assertEquals(4, num("menuIndex"));
		assertEquals(1, ((byte[]) get("itemList"))[0]);
		press(SELECT);
		assertEquals(98, items[1]);
		assertEquals(1000 - 50 - 45 - 20 + 17, gold());
		// selling out the bottom entry moves the cursor up to the new bottom
		byte[] list = (byte[]) get("itemList");
		press(DOWN, list.length - 1);
		items[list[list.length - 1]] = 1;
		press(SELECT);
		assertEquals(0, items[list[list.length - 1]]);
		assertEquals(list.length - 2, num("listIndex"));
		// leaving the last shop ends the merchant's group
		press(RIGHT_SOFT);
		assertEquals(0, num("menuState"));
		assertEquals(-1, waiting());
	}

	@Test
	public void test9EveryChapterToTheLastEndThenTheTitle() throws Exception {
		walk(DOWN, 5);
		walk(RIGHT, 4);
		for (int chapter = 2; chapter <= 7; chapter++) {
			assertEquals(chapter, GameScreen.chapter);
			assertEquals(7, waiting());
			press(SELECT);
			walk(RIGHT, 4);
			assertEquals(1, num("stageIndex"));
			walk(RIGHT, 5);
			walk(DOWN, 5);
		}
		assertEquals(8, waiting());
		press(SELECT);
		assertEquals(11, num("screenState"));
	}

	@Test
	public void testAContinueAfterAnAutosaveStartsThatChapter() throws Exception {
		press(RIGHT);
		assertEquals(1, num("titleCursor"));
		press(SELECT);
		assertEquals(7, GameScreen.chapter);
		assertEquals(0, num("stageIndex"));
		assertAt(2, 2);
		assertEquals(7, waiting());
		assertEquals(2, num("partySize"));
	}
}
