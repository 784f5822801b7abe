/*
 * Runs a two-hero, tile-based role-playing game on a fixed 240x320 MIDP canvas: logo and title
 * screens, help and sound settings, chapter loading from the jar or over HTTP, walking with
 * scripted events, status, item, skill and shop menus, turn-based battles, and record-store saves.
 * The constructor starts a main thread that plays the intro and then polls lastKey, passing each
 * key to handleKeyEvent, which dispatches on screenState and, on the map, on menuState. Handlers
 * change static state and call sleepFrame, which repaints synchronously, so walking, fades and
 * battle animations play out inline on that thread while paint draws whatever the state says at
 * that moment. Hero and enemy numbers share the stats array; items, equipment, skills and story
 * flags sit in parallel arrays that saveGame and loadGame serialise.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so the same object serves as the main loop and, for each chapter load, as a
 * helper thread that animates the loading screen; run tells the two apart through threadStarted.
 */
public final class GameScreen extends Canvas implements Runnable {

    /**
     * Size of the centred menu panel inside the 240x320 layout; panels are placed at ((240 -
     * panelWidth) >> 1, (320 - panelHeight) >> 1), which is (10, 50) for the 220x220 default.
     */
    public static int panelWidth = 220;
    public static int panelHeight = 220;

    /**
     * Offsets of the title menu's clip window and label strip, applied in paint for the title
     * screen.
     */
    int titleMenuX = 32;
    int titleMenuY = 150;

    public static Image dialogImage = null;

    /**
     * Offsets for the uiSheet frames of the system and main menus drawn by paintGame.
     */
    int offsetX = 32;
    int offsetY = 50;

    /**
     * Resource path of the track that should be playing; battle, map and title code switch it, and
     * the sound toggles and showNotify replay it.
     */
    String currentMusic = "menu.mid";
    /**
     * Becomes 1 when loadLevel finishes; drawLoadingScreen leaves the loading screen only once
     * this is 1 and the bar is full, and map key handling sets it back to 0 for the next load.
     */
    private byte loadState;
    /**
     * Set by a lost battle; while true, paint overlays a fixed message on the battle and the next
     * confirm on the result screen returns to the title.
     */
    private boolean playerDefeated = false;
    /**
     * Set when the chosen battle skill costs more MP than the acting hero has; drawBattle shows a
     * message and the next key only clears the flag.
     */
    private boolean notEnoughMagic = false;

    /**
     * How many wide characters fit in a 210-pixel line, set in the constructor;
     * drawCenteredMessage wraps texts longer than this and dialogue paging allows twice this per
     * page.
     */
    public static byte lineChars;
    /**
     * Help tab captions; helpTexts holds the body of each tab at the same index, picked through
     * TabBar.selected.
     */
    private static String[] helpTabs = {"\u7b80\u4ecb", "\u64cd\u4f5c", "\u5173\u4e8e"};
    private static String[] helpTexts = {
            "\u5361\u6069\u7684\u7236\u4eb2\u548c\u6bcd\u4eb2\u4e3a\u4e86\u56fd\u5bb6\uff0c\u4e3a\u4e86\u4eba\u6c11\u751f\u6d3b\u5e78\u798f\uff0c\u5df2\u7ecf\u6218\u6b7b\uff0c\u5361\u6069\u8eab\u8d1f\u6062\u590d\u738b\u56fd\u7684\u91cd\u4efb\uff0c\u800c\u73b0\u5728\u5361\u6069\u4e5f\u88ab\u5a01\u80c1\u8d70\u5411\u6b7b\u4ea1\u7684\u9053\u8def\uff0c\u4ece\u4e07\u4e08\u6df1\u6e0a\u7684\u5c71\u5d16\u8df3\u4e0b\u53bb\uff0c\u5361\u6069\u662f\u6b7b\u662f\u6d3b\uff0c\u771f\u7684\u96be\u4ee5\u60f3\u8c61\u3002",
            "\u65b9\u5411\u952e\u548c2/4/6/8\u952e:\n    \u63a7\u5236\u4e3b\u89d2\u79fb\u52a8\u65b9\u5411\u4ee5\u53ca\u83dc\u5355\u7684\u6eda\u52a8\u3002\n\u5de6\u8f6f\u952e:\n    \u786e\u8ba4\u952e\u3002\u6e38\u620f\u4e2d\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52a8\u65f6\uff0c\u5f39\u51fa\u6e38\u620f\u7cfb\u7edf\u83dc\u5355\u3002\n\u53f3\u8f6f\u952e:\n    \u8fd4\u56de\u952e\u3002\u6e38\u620f\u91cc\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52a8\u65f6\uff0c\u5f39\u51fa\u6e38\u620f\u5267\u60c5\u83dc\u5355\u3002\n\u5bfc\u822a\u4e2d\u952e\u548c5\u952e:\n    \u786e\u8ba4\u952e\u3002\u6e38\u620f\u4e2d\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52a8\u65f6\uff0c\u89e6\u53d1\u5bf9\u8bdd\u5267\u60c5\u3002",
            "\u53d1\u884c\uff1a\n\u793a\u4f8b\u6e38\u620f\n\u5ba2\u670d\u7535\u8bdd\uff1a\n(010)00000000 \n\u5ba2\u670d\u4fe1\u7bb1: \nsupport@publisher.example \n\u516c\u53f8\u7f51\u5740\uff1a\nwww.publisher.example"
    };
    /**
     * Wrapped lines of the shown help tab, rebuilt on tab changes and set to null when help is
     * left.
     */
    private String[] helpLines;
    /**
     * Body of the error screen, wrapped once in the constructor to 216 pixels.
     */
    private String[] errorLines;

    /**
     * Reused for the logo during the intro and for the menu art on the title and loading screens;
     * map key handling sets it to null, and drawLoadingScreen reloads it when it is null.
     */
    private Image menuImage;
    private Image iconImage;
    private Image nameImage;

    /**
     * One TileMap per scene of the current chapter, created by loadLevel; stageIndex picks the
     * scene being shown and played.
     */
    private static TileMap[] stages;
    static byte stageIndex;

    /**
     * Menu, hero, effect and HUD frames, loaded once by the main thread before the intro.
     */
    static SpriteSheet uiSheet;
    /**
     * Enemy frames of the current chapter, replaced by every loadLevel.
     */
    private static SpriteSheet battleSheet;

    /**
     * Hero position in tiles within the current scene.
     */
    static byte playerX;
    static byte playerY;
    /**
     * Last position at which the hero stood still; checkEventConditions refuses to fire while
     * playerX and playerY differ from it, so triggers only see completed steps.
     */
    static byte restX;
    static byte restY;
    /**
     * Hero pose: 0, 2, 4 and 6 are the standing poses after a step left, up, right and down, and
     * the odd value after each is the walking frame shown during that step.
     */
    static byte facing;

    /**
     * Scene count of the chapter, the third byte of its event file; saveGame and loadGame loop
     * over this many maps.
     */
    private static byte sceneCount;

    /**
     * Tile the hero inspected with FIRE, compared by trigger kind 3; starting an event group
     * resets it to -1, so one inspection starts at most one group.
     */
    private static byte markerX;
    private static byte markerY;
    /**
     * Index of the enemy just beaten, tested by trigger kind 5 and reset to -1 when a group
     * starts.
     */
    private static byte markerKey;
    /**
     * Message shown by main menu entry 4, replaced by event command 19 and stored as its own save
     * record.
     */
    private static String eventMessage;
    /**
     * Set to -1 when a chapter loads, a battle starts or an event changes an object's sprite or
     * state.
     */
    static byte cachedViewX;
    static byte cachedViewY;
    static byte cachedFloor;

    /**
     * True right after a scene is entered; trigger kind 1 matches only while it is set, and while
     * it is true handleKeyEvent runs a tick even without a pending key, so entry events start
     * without input.
     */
    private static boolean firstFrame;

    /**
     * Map sub-screen: 0 walking or an event, 1 system menu, 2 main menu, 3 status, 4 item tabs, 5
     * use or equip, 6 skill list, 7 heal target, 8 message, 9 shop, 10 item details, 11 equipment,
     * 16 sound; handleMenuKey and paintGame both switch on it.
     */
    private static byte menuState;

    /**
     * Index of the running event group in the current scene, or -1 while the hero walks freely.
     */
    byte activeEvent;
    /**
     * Position in the running group's command list, groupChoices[activeEvent].
     */
    static byte eventStep;

    /**
     * Number of heroes in the party, 1 or 2; rows and cursors for the second hero are offered only
     * when it is 2.
     */
    private static byte partySize;
    /**
     * Shared small cursor: the page of a dialogue text, or which hero uses or equips an item.
     */
    static byte subCursor;
    // Per hero ten entries (level, max HP, HP, max MP, MP, attack, defense, magic attack,
    // magic defense, agility); 20..29 hold the enemy, 30 and 31 the heroes' experience.
    private static short[] stats = new short[32];

    /**
     * Counts successful steps since the last encounter; handleMenuKey rolls for a fight when
     * randomInt(6) is below it, and it is set to -5 after a fight roll, a scene change or a
     * chapter end.
     */
    private static byte encounterCounter = 0;
    /**
     * Start values for stats[0..19] in the stats layout, copied by resetProgress.
     */
    private static byte[] initialStats = {1, 50, 50, 40, 40, 15, 10, 50, 10, 30, 1, 40, 40, 60, 60, 65, 20, 115, 100, 25};

    /**
     * Cursor of the current menu. It also holds the hero shown on status, equipment and skill
     * screens, the shop mode while shopping, and -1, -2 or -3 while the system menu saves,
     * succeeds or fails.
     */
    private static byte menuIndex;
    /**
     * Row cursor of item, skill, shop and help lists.
     */
    private static byte listIndex;
    /**
     * Current chapter, shown on the loading screen as chapter + 1.
     */
    public static byte chapter;
    /**
     * Item or skill id the current menu acts on.
     */
    private static byte selectedItem;
    /**
     * Row on the heal-skill screen: 0 for the first hero, 1 for the second.
     */
    private static byte targetIndex;
    /**
     * 1 while a chapter-end autosave runs, which paintGame shows as a message.
     */
    private static byte autoSaving;
    /**
     * 1 when item details were opened from a shop, 0 when opened from the battle item list;
     * decides where menuState 10 returns to.
     */
    private static byte shopMode;
    /**
     * Item shown on the details screen.
     */
    private static byte selectedItemId;
    /**
     * Title entry: 0 new game, 1 continue, 2 sound, 3 help, 4 exit.
     */
    private static byte titleCursor;
    /**
     * Fade strength 0..4; drawStripes blacks 2 * fadeLevel lines out of every 8, so 4 covers the
     * screen.
     */
    private static byte fadeLevel = 0;

    /**
     * Story switches set by event command 2 and tested by trigger kind 4; 0..9 carry across
     * chapters, while loadLevel clears 10..63.
     */
    private static boolean[] flags = new boolean[64];
    /**
     * Owned count per item id; buying, battle drops and event gifts stop at 99.
     */
    private static byte[] itemCounts = new byte[32];
    /**
     * Equipped item ids: slots 0, 1, 2 hold weapon, armour and accessory of the first hero and 3,
     * 4, 5 those of the second; 0 means empty.
     */
    private static byte[] equipment = new byte[6];
    static boolean ready = true;
    /**
     * Money; battle rewards and sales cap it at 9999.
     */
    private static short gold;
    /**
     * Item ids in the list on screen, rebuilt through filterItems.
     */
    private static byte[] itemList;

    /**
     * 1 where a skill id is learned; ids 1..6 form the first hero's list and 7..13 the second's.
     */
    private static byte[] skillFlags = new byte[14];
    /**
     * levelUp scales growth by fibonacci[L - 1] / fibonacci[L] for the new level L, a ratio of 1/2
     * at level 2, 2/3 at 3 and 3/5 at 4 that settles near 0.618; the entries cover the level cap
     * of 20.
     */
    private static final short[] fibonacci = {
            1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987,
            1597, 2584, 4181, 6765, 10946, 17711
    };

    /**
     * First item id of each tab: weapons, armour, accessories, potions, and for the sell shop
     * (index 4) every id from 1.
     */
    private byte[] categoryStart = {1, 9, 15, 20, 1};

    /**
     * Last item id of each tab, inclusive for the item menu; drawShopList passes one less.
     */
    private byte[] categoryEnd = {8, 14, 19, 29, 30};

    /**
     * Shop headings indexed by shop mode, which is menuIndex while shopping.
     */
    private String[] shopTitles = {
            "\u8d2d\u4e70\u6b66\u5668",
            "\u8d2d\u4e70\u8863\u670d",
            "\u8d2d\u4e70\u9970\u54c1",
            "\u8d2d\u4e70\u836f\u6c34",
            "\u51fa\u552e\u7269\u54c1"
    };

    /**
     * Names indexed by item id; id 0 is the name shown for an empty equipment slot.
     */
    private static String[] itemNames = {"\u65e0", "\u6728\u5251", "\u94c1\u5251", "\u767d\u94f6\u5315\u9996",
            "\u9ec4\u91d1\u5315\u9996", "\u5224\u5b98\u4e4b\u5251", "\u662d\u96ea\u4e4b\u5251",
            "\u738b\u8005\u5251", "\u5e1d\u738b\u4e4b\u5251", "\u666e\u901a\u793c\u670d", "\u94dc\u76d4\u7532",
            "\u767d\u94f6\u94e0\u7532", "\u5224\u5b98\u5957\u88c5", "\u662d\u96ea\u5957\u88c5",
            "\u5e1d\u738b\u5957\u88c5", "\u7279\u62c9\u6212\u6307", "\u53f2\u58a8\u5f97\u6212\u6307",
            "\u4f69\u5229\u65af\u9879\u94fe", "\u8f89\u80af\u9879\u94fe", "\u827e\u65af\u9732\u6212\u6307",
            "\u6b62\u8840\u8349", "\u5c0f\u74f6\u7898\u9152", "\u5927\u74f6\u7898\u9152", "\u718a\u80c6\u4e38",
            "\u5c0f\u5174\u594b\u4e38", "\u4e2d\u5174\u594b\u4e38", "\u5deb\u5e08\u7684\u996e\u6599",
            "\u5361\u5361\u56e0", "\u4eba\u53c2\u738b", "\u767e\u5e74\u7075\u829d"};
    /**
     * Descriptions indexed by item id, wrapped to the panel width in drawItemList.
     */
    private static String[] itemDescriptions = {"",
            "\u6728\u5934\u524a\u5236\u6210\u7684\u5251,\u7ec3\u4e60\u5251\u672f\u4f7f\u7528\u3002\u653b\u51fb\u529b+3",
            "\u9752\u94c1\u6253\u9020\uff0c\u5df2\u53ef\u79f0\u4e4b\u4e3a\u5251\uff0c\u4f46\u786c\u5ea6\u4e00\u822c\u3002\u653b\u51fb\u529b+5",
            "\u9540\u6709\u767d\u94f6\u7684\u5315\u9996,\u80fd\u523a\u7a7f\u94dc\u94e0\u7532\u3002\u653b\u51fb\u529b+10",
            "\u9540\u6709\u9ec4\u91d1\u7684\u5315\u9996,\u80fd\u523a\u7a7f\u94f6\u94e0\u7532\u3002\u653b\u51fb\u529b+15",
            "\u519b\u4e8b\u5c06\u9886\u4f69\u5e26\u7684\u6b66\u5668,\u5341\u5206\u950b\u5229\u3002\u653b\u51fb\u529b+25",
            "\u56fd\u738b\u6388\u4e88\u5fe0\u8bda\u7684\u5927\u5c06\u4f69\u5251,\u8574\u6db5\u5f3a\u5927\u7cbe\u795e\u529b\u91cf\u3002\u653b\u51fb\u529b+30\uff0c\u654f\u6377-3",
            "\u5965\u6ecb\u56fd\u738b\u4f69\u5e26\u7684\u6b66\u5668,\u950b\u5229\u65e0\u6bd4\u524a\u94c1\u5982\u6ce5\u3002\u653b\u51fb\u529b+20\uff0c\u654f\u6377+5",
            "\u56fd\u738b\u4f69\u5e26\u7684\u6b66\u5668,\u5177\u6709\u795e\u5723\u529b\u91cf\u3002\u653b\u51fb\u529b+47",
            "\u5e73\u6c11\u7a7f\u7684\u8863\u670d\u3002\u9632\u5fa1\u529b+3(\u4e3b\u89d2\u521d\u59cb)",
            "\u94dc\u5236\u6210\u7684\u94e0\u7532,\u575a\u786c\u4f46\u7f3a\u5341\u5206\u6c89\u91cd\u3002\u9632\u5fa1\u529b+7",
            "\u94e0\u7532\u5916\u6709\u5c42\u9540\u94f6,\u95ea\u95ea\u53d1\u5149\u3002\u9632\u5fa1\u529b+13",
            "\u519b\u961f\u9996\u9886\u8eab\u7a7f\u7684\u94e0\u7532,\u5a01\u4e25\u800c\u6709\u53f7\u53ec\u529b\u3002\u9632\u5fa1\u529b+22",
            "\u81f3\u6b7b\u90fd\u6548\u5fe0\u4e8e\u56fd\u738b\u7684\u5927\u5c06\u6240\u7a7f\u76d4\u7532,\u89c1\u8bc1\u4e86\u5fe0\u8bda\u3002\u9632\u5fa1\u529b+30\uff0c\u9b54\u9632+5",
            "\u56fd\u738b\u8eab\u62ab\u7684\u94e0\u7532,\u5177\u6709\u795e\u5723\u529b\u91cf\u4fdd\u62a4\u3002\u9632\u5fa1\u529b+25\uff0c\u9b54\u9632+15 \u654f\u6377+10",
            "\u6ca1\u6709\u4efb\u4f55\u5b9d\u77f3\u9576\u5d4c\uff0c\u4f46\u5374\u62e5\u6709\u7740\u7f8e\u4e3d\u82b1\u7eb9\u7684\u6212\u6307\u3002 \u9632\u5fa1\u529b+2",
            "\u6212\u6307\u4e0a\u9576\u6709\u4e00\u9897\u7ea2\u8272\u5b9d\u77f3\uff0c\u662f\u4e00\u9897\u5f88\u5927\u9762\u79ef\u7684\u6212\u6307\u3002\u654f\u6377+10",
            "\u5927\u578b\u7684\u70bc\u5760\u5e76\u4e14\u5728\u5f53\u4e2d\u9576\u6709\u7740\u8bb8\u591a\u4e0d\u540c\u79cd\u7c7b\u7684\u5b9d\u77f3\u3002\u9632\u5fa1\u529b+9\uff0c\u9b54\u9632+6",
            "\u76f8\u5f53\u8c6a\u534e\u7684\u9879\u94fe\u84dd\u8272\u7684\u5b9d\u77f3\u4e2d\u9690\u85cf\u7740\u5de8\u5927\u7684\u9b54\u529b\u3002\u654f\u6377+12\uff0c\u9b54\u653b+6",
            "\u4e0a\u9762\u6709\u9576\u5d4c\u7740\u4e00\u9897\u5f88\u5927\u7684\u9ed1\u8272\u5b9d\u77f3,\u654f\u6377+15\uff0c\u9b54\u653b+10\uff0c\u9b54\u9632+10",
            "\u68ee\u6797\u4e2d\u7684\u8349,\u6577\u5728\u4f24\u53e3\u4e0a\u80fd\u6b62\u4f4f\u6d41\u8840\u3002\u5355\u4eba\u751f\u547d\u503c+10",
            "\u6d88\u6bd2\u6b62\u8840\u6b62\u75db\u7684\u836f\u6c34\u3002\u5355\u4eba\u751f\u547d+20",
            "\u6d88\u6bd2\u6b62\u8840\u6b62\u75db\u7684\u836f\u6c34\u3002\u5355\u4eba\u751f\u547d+50",
            "\u718a\u80c6\u5236\u6210,10\u4e2a\u718a\u80c6\u624d\u80fd\u5236\u4f5c\u51fa\u4e00\u7c92\u3002\u5355\u4eba\u751f\u547d\u5168\u6ee1",
            "\u5403\u4e86\u53ef\u4ee5\u4f7f\u7cbe\u795e\u5904\u4e8e\u5174\u594b\u72b6\u6001\u800c\u63d0\u9ad8\u6218\u6597\u529b\u3002\u5355\u4eba\u6cd5\u529b\u503c+10",
            "\u5403\u4e86\u53ef\u4ee5\u4f7f\u7cbe\u795e\u5904\u4e8e\u5174\u594b\u72b6\u6001\u800c\u63d0\u9ad8\u6218\u6597\u529b\u3002\u5355\u4eba\u6cd5\u529b\u503c+20",
            "\u795e\u79d8\u7684\u836f\u6c34,\u4f20\u8bf4\u5deb\u5e08\u628a\u5b83\u505a\u4e3a\u996e\u6599\u3002\u5355\u4eba\u6cd5\u529b\u503c+40",
            "\u4e00\u65e6\u670d\u7528\u4fbf\u7cbe\u795e\u5927\u9707,\u4f46\u662f\u957f\u671f\u8fc7\u6e21\u4f7f\u7528\u4f1a\u5bfc\u81f4\u7cbe\u795e\u5206\u88c2\u3002\u5355\u4eba\u6cd5\u529b\u503c\u5168\u6ee1",
            "\u96be\u5f97\u4e00\u89c1\u4e4b\u6ecb\u8865\u826f\u836f\u3002\u5355\u4eba\u751f\u547d\u503c+30\uff0c\u6cd5\u529b\u503c+30",
            "\u767e\u5e74\u4e00\u5f97\u4e4b\u56de\u590d\u5723\u836f\uff0c\u4e16\u4e0a\u5e76\u65e0\u51e0\u4e2a\u3002\u5355\u4eba\u751f\u547d\u503c\u5168\u6ee1\uff0c\u6cd5\u529b\u503c\u5168\u6ee1"};
    /**
     * Names indexed by action id; battle shows the name of the action in progress in a box at the
     * top.
     */
    private static String[] skillNames = {"", "\u731b\u523a", "\u594b\u529b\u4e00\u51fb", "\u98ce\u5377\u6b8b\u4e91",
            "\u6012\u706b\u5251", "\u51e4\u51f0\u65a9", "\u7cbe\u795e\u4e00\u51fb", "\u795e\u6756",
            "\u60ca\u5929\u4ed7", "\u51e4\u51f0\u4ed7", "\u795e\u5149", "\u5723\u5149", "\u7cbe\u795e\u4e4b\u5149",
            "\u751f\u547d\u4e4b\u5149", "\u65e0\u6839\u6c34", "\u5bd2\u51b0\u8bc0", "\u53f6\u821e\u672f",
            "\u65e5\u6708\u65e0\u5149", "\u6c34\u6df9\u4e03\u519b", "\u4e09\u6627\u771f\u706b",
            "\u6b8b\u91d1\u788e\u7389", "\u94c1\u6811\u5f00\u82b1", "\u5929\u5730\u65e0\u7528",
            "\u94c1\u6811\u5f00\u82b1", "\u91d1\u5149\u5203", "\u4e09\u6627\u771f\u706b", "\u571f\u7075\u722a",
            "\u72c2\u6d6a\u88ad", "\u9b54\u7130\u6c14"};
    /**
     * Buy price per item id; selling pays half, rounded down.
     */
    private static short[] itemPrices = {0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50, 150, 240, 360, 800, 1200, 45,
            90, 150, 400, 900, 20, 70, 200, 600, 30, 120, 250, 500, 300, 1600};
    // Bit-packed bonuses per item, decoded by itemValue
    private static int[] itemStatBits = {0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016,
            1342197760, -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960,
            19267584, 1097728, 1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095};

    /**
     * Loading bar width in pixels, grown by 4 per loading-screen paint; 112 fills the inner bar
     * from x 64 to 176.
     */
    private int loadProgress;
    private boolean blink;

    /**
     * In battle, paint draws the full scene only while this is set and otherwise refreshes just
     * the hero bars and command icon; key handling sets it and an idle battle tick clears it.
     */
    private boolean needRedraw = true;

    /**
     * The one font used for all text; lineHeight caches its height for row layout.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = smallFont.getHeight();

    /**
     * Music on or off, persisted in the "sound" record store and taken as on when that store
     * cannot be read.
     */
    public static boolean soundOn;
    /**
     * Current MIDI player, or null after stopMusic.
     */
    public static Player musicPlayer;

    /**
     * Full-screen off-screen images created once in the constructor.
     */
    public static Image backBuffer;
    public static Image sceneBuffer;

    /**
     * False only until the first thread enters run; threads started later by loadLevel see true
     * and animate the loading screen.
     */
    private boolean threadStarted;
    /**
     * Ends the main loop, after which run destroys the MIDlet.
     */
    private boolean exitRequested;
    /**
     * Set to the last constructed screen.
     */
    public static GameScreen instance;

    /**
     * Image built in prepareTiles from the active scene's labelStyle.
     */
    public Image tileImage;

    /**
     * Backgrounds: bgImage is loaded in scene 0, bgImage1 backs battles in chapter 0 and bgImage2
     * those in later chapters.
     */
    public static Image bgImage = null;
    public static Image bgImage1 = null;
    public static Image bgImage2 = null;
    public static boolean bgLoaded = false;

    /**
     * Learned skill ids of the hero shown in the skill menu, filled by buildSkillList.
     */
    private byte[] skillIds;

    /**
     * Magic multiplier per action id, used by performAction in spell damage.
     */
    private static final byte[] skillPower = {
            0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3
    };
    /**
     * MP cost per action id, paid by performAction before acting; action 0, the plain attack,
     * costs nothing.
     */
    private static final byte[] skillCost = {
            0, 10, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50, 80, 90,
            70, 40, 50, 40, 45, 100
    };
    /**
     * Per enemy index, the action it uses on half of its turns; 0 means plain attacks only.
     */
    private static final byte[] enemyBonus = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    // Enemy stats packed one byte each (level, max HP, max MP, attack / defense, magic attack, magic defense, agility)
    private static final int[] enemyStatsA = {
            0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269, 125318992, 143863128,
            159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495, 245064312, 264001683,
            262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996, 127285052, 179587920,
            248008851, 264786067, 351782844
    };
    /**
     * Second packed word per enemy, unpacked byte by byte into stats[26..29].
     */
    private static final int[] enemyStatsB = {
            0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407, 1479365421,
            1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996,
            -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856,
            -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760
    };
    /**
     * Experience per enemy index, granted on victory to the first hero and to the second while it
     * is still fighting.
     */
    private static final short[] enemyExp = {
            0, 12, 12, 12, 15, 18, 18, 25, 20, 30, 30, 35, 40, 40, 45, 45, 66, 77, 147, 88, 100, 222,
            111, 365, 150, 666, 47, 88, 100, 120, 1000
    };
    /**
     * Per enemy index: the value divided by 320 is the gold won and the value modulo 32 the item
     * id that may drop; a value of 1000 would give 3 gold and item 8.
     */
    private static final short[] enemyReward = {
            0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200,
            4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760,
            19229, 21312, 32029, 6403, 12811, 19218, 25606, 32013
    };

    /**
     * Total experience needed for each level; checkLevelUp compares a hero's experience with the
     * entry for the next level.
     */
    private static final short[] levelThresholds = {
            0, 0, 21, 62, 124, 440, 774, 988, 1500, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000,
            10000, 12000, 15000, 19000, 25000, 30000
    };
    /**
     * Enemy of the current battle, indexing the enemy tables.
     */
    private static byte enemyIndex;
    /**
     * Highest hero index still taking turns: partySize - 1, dropped to 0 when the second hero
     * falls.
     */
    private static byte maxMember;

    /**
     * Base enemy frame in battleSheet; heroAnim[2] is added to it while a turn animates.
     */
    private static byte enemyFrame;
    /**
     * Battle phase: 0 command bar, 1 skill list, 2 item list, 3 target choice, 4 result screen,
     * and -1 while a turn plays out.
     */
    private static byte battleMode;
    /**
     * Selected command: 0 attack, 1 item, 2 flee, 3 skill.
     */
    private static byte battleCursor;
    /**
     * Action whose name is boxed at the top during its animation; 0 shows nothing.
     */
    private static byte actionId;

    /**
     * Where and how the floating number is drawn: slot / 3 picks the first hero, second hero or
     * enemy, slot % 3 picks damage, HP gain or MP gain and its colour; -1 hides it.
     */
    private static byte damageSlot;
    /**
     * Hero whose bars the command phase shows, and the chosen target for heal skills and items.
     */
    private static byte targetHero;

    /**
     * Action chosen from a battle list: a skill id, or a negated item id.
     */
    private static byte selectedId;
    /**
     * Whose turn it is: 0 or 1 for the heroes, 2 for the enemy.
     */
    private static byte currentHero;
    /**
     * Outcome on the result screen: 0 victory, 1 defeat, 2 flight.
     */
    private static byte resultKind;

    /**
     * Set to 1 when a physical attack targets the second hero, which drawBattle answers by drawing
     * the enemy 48 pixels further right.
     */
    private static byte enemyOffset;
    /**
     * Cursor of the battle skill or item list; handleBattleKey moves it without bounds and
     * drawBattle clamps it.
     */
    private static byte listCursor;
    /**
     * Target of the last action; drawBattle shows that hero's bars during the turn.
     */
    private static byte lastTarget;
    /**
     * uiSheet frame of a spell effect drawn over the enemy, 0 for none.
     */
    private static byte effectFrame;
    /**
     * Animation frame offset per combatant: 0 and 1 for the heroes, 2 for the enemy.
     */
    private static byte[] heroAnim = {0, 0, 0};
    /**
     * Number shown by the floating damage or gain text.
     */
    private static short damageValue;

    /**
     * Lines of the victory report; resultLineCount is how many are drawn.
     */
    private static String[] resultLines;
    private static byte resultLineCount;
    /**
     * Colours for damage, HP gain and MP gain, indexed by damageSlot % 3.
     */
    private static final int[] damageColors = {0xCC0000, 0x00CC00, 0x0000CC};

    /**
     * Set when the second hero drops to 0 HP; confirming the battle result puts that hero back in
     * the rotation with at least 1 HP.
     */
    private boolean reviveNeeded;

    /**
     * Latest key code from the key callbacks, or -1000 when no key is pending.
     */
    private static int lastKey = -1000;
    /**
     * True once the pending key was released; handleKeyEvent then clears lastKey after handling
     * it.
     */
    private static boolean keyReleased;
    /**
     * Screen: 1 map, 2 battle, 11 title, 12 logo, 13 help, 14 loading, 15 error, 16 sound setting;
     * paint and handleKeyEvent switch on it.
     */
    private static byte screenState;
    /**
     * 100 ms ticks spent on the intro logos.
     */
    private static byte introTick;
    private static Random random = new Random();
    /**
     * False until the first loadMenuImages, which then opens the sound screen instead of the
     * title.
     */
    boolean titleShown = false;
    /**
     * Picks the alternative key-code table in mapKeyCode.
     */
    static boolean softKeyMode;

    // Compared with Guard.checks at the start of each method; on a mismatch the method does nothing.
    public static int integrityKey0 = 37535;
    public static int integrityKey1 = 59017;
    public static int integrityKey2 = 32759;
    public static int integrityKey3 = 63202;
    public static int integrityKey4 = 39370;
    public static int integrityKey5 = 7942;
    public static int integrityKey6 = 46650;
    public static int integrityKey7 = 58341;

    public GameScreen() {
        setFullScreenMode(true);
        instance = this;
        // Both buffers match the fixed 240x320 layout used by all drawing code here.
        backBuffer = Image.createImage(240, 320);
        sceneBuffer = Image.createImage(240, 320);

        // Divides 210 pixels by the width of a wide character, so 14-pixel glyphs give 15 per
        // line; a width of 0 falls back to 12 instead of dividing by zero.
        if (smallFont.charWidth('\u4e2d') != 0) {
            lineChars = (byte) (210 / smallFont.charWidth('\u4e2d'));
        } else {
            lineChars = 12;
        }

        // Starts on the logo screen, which the first key or the intro's automatic key press
        // leaves.
        screenState = 12;
        errorLines = wrapText("\u672c\u6e38\u620f\u9700\u8981\u901a\u8fc7GPRS\u7f51\u7edc\u4e0b\u8f7d\u8d44\u6e90\u3002\u5982\u679c"
                        + "\u8d44\u6e90\u4e0b\u8f7d\u5931\u8d25\uff0c\u5219\u53ef\u80fd\u662f\u7531\u4e8e\u60a8\u7684\u7f51\u7edc\u5fd9\u9020"
                        + "\u6210\u7684\u3002\u60a8\u53ef\u4ee5\u91cd\u65b0\u5c1d\u8bd5\u6216\u5728\u7f51\u7edc\u901a\u7545\u65f6\u518d\u8bd5"
                , 216, smallFont, '\n');
        menuImage = loadImage(menuImage, "/logo0.png");

        // The image field is static, so one loaded by an earlier instance is kept.
        if (dialogImage == null) {
            try {
                dialogImage = loadImage(dialogImage, "/say.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reads the single byte of the "sound" store; a missing store means sound on.
        try {
            RecordStore rs = RecordStore.openRecordStore("sound", false);
            soundOn = rs.getRecord(1)[0] == 1;
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            soundOn = true;
        }
        // threadStarted is still false, so this thread becomes the main loop.
        new Thread(this).start();
    }

    /**
     * Puts the party in new-game state: one hero, only skill 1, story flags 0..9 cleared, no items
     * or equipment, 50 gold, base stats and no experience. Flags from 10 up are left to loadLevel,
     * which clears them.
     */
    private void resetProgress() {
        if (integrityKey6 != Guard.checks[6]) {
            return;
        }
        partySize = 1;
        for (int i = skillFlags.length - 1; i >= 0; i--) {
            skillFlags[i] = 0;
        }
        skillFlags[1] = 1;
        for (int i = 9; i >= 0; i--) {
            flags[i] = false;
        }
        for (int i = itemCounts.length - 1; i >= 0; i--) {
            itemCounts[i] = 0;
        }
        for (int i = equipment.length - 1; i >= 0; i--) {
            equipment[i] = 0;
        }
        gold = 50;
        for (int i = 19; i >= 0; i--) {
            stats[i] = (short) initialStats[i];
        }
        // The first hero starts with 80 HP and 80 max HP instead of the table's values.
        stats[1] = 80;
        stats[2] = 80;
        stats[30] = 0;
        stats[31] = 0;
    }

    /**
     * An IOException is swallowed, leaving uiSheet unset.
     */
    private void loadUiSheet() {
        if (integrityKey7 != Guard.checks[7]) {
            return;
        }
        try {
            uiSheet = new SpriteSheet(1, getClass().getResourceAsStream("/ui.png"), 240, 320);
        } catch (IOException e) {
        }
    }

    /**
     * Replaces the chapter: shows the loading screen, reads scenes and the start position from the
     * event file, then the shared map sprites and the enemy sprites, and resets map, menu and
     * event state. The files come from the jar for chapters up to 7 and over HTTP above that; an
     * IOException from any read leaves the method and the callers switch to the error screen.
     */
    private void loadLevel(byte level) throws IOException {
        if (integrityKey2 != Guard.checks[2]) {
            return;
        }
        chapter = level;
        // Drops the previous chapter's sprite sheet before the new one is read.
        TileMap.sprites = null;

        // The loading screen is painted synchronously first; the thread started next sees
        // threadStarted true and keeps repainting while screenState stays 14, so the bar moves
        // while this thread reads files.
        screenState = 14;
        repaint();
        serviceRepaints();
        new Thread(this).start();

        autoSaving = 0;

        // Chapters above 7 are downloaded instead of read from the jar
        InputStream eventStream;
        if (level > 7) {
            eventStream = openRemoteStream("event" + level + ".png");
        } else {
            eventStream = getClass().getResourceAsStream("/event" + level + ".png");
        }
        // Event file layout as read here: two skipped bytes, the scene count, each scene's data as
        // TileMap.load reads it, then the start x and y bytes.
        eventStream.skip(2L);
        sceneCount = (byte) eventStream.read();
        markerX = -1;
        markerY = -1;
        markerKey = -1;
        eventMessage = "\u6d88\u706d\u6700\u7ec8\u7684\u5deb\u5e08\uff01";

        stages = new TileMap[sceneCount];
        for (byte i = 0; i < sceneCount; i++) {
            stages[i] = new TileMap();
            stages[i].load(eventStream, i);
        }

        playerX = (byte) eventStream.read();
        restX = playerX;
        playerY = (byte) eventStream.read();
        restY = playerY;
        // Chapter 0 opens with the camera fixed at tile (3, 3); later chapters centre it on the
        // hero.
        if (level == 0) {
            stages[0].viewY = 3;
            stages[0].viewX = 3;
        } else {
            stages[0].viewX = playerX;
            stages[0].viewY = playerY;
        }
        facing = 0;
        eventStream.close();
        eventStream = null;

        InputStream uiStream;
        if (level > 7) {
            uiStream = openRemoteStream("resource" + level + ".png");
        } else {
            uiStream = getClass().getResourceAsStream("/resource" + level + ".png");
        }
        stageIndex = 0;
        TileMap.sprites = new SpriteSheet(0, uiStream, 240, 320);
        // Flags 10..63 belong to one chapter; 0..9 carry over.
        for (int i = 10; i < flags.length; i++) {
            flags[i] = false;
        }
        uiStream.close();
        uiStream = null;

        InputStream battleStream;
        if (level > 7) {
            battleStream = openRemoteStream("battle" + level + ".png");
        } else {
            battleStream = getClass().getResourceAsStream("/battle" + level + ".png");
        }
        battleSheet = new SpriteSheet(1, battleStream, 240, 320);
        battleStream.close();
        battleStream = null;

        // Caches the frames of scene 0, the scene play starts in.
        prepareTiles(0);

        menuIndex = 0;
        listIndex = 0;
        menuState = 0;
        activeEvent = -1;
        eventStep = -1;
        subCursor = -1;

        cachedViewX = -1;
        cachedViewY = -1;
        cachedFloor = -1;

        // With -1 the first step brings the counter to 0, so no encounter is possible before the
        // second step.
        encounterCounter = -1;
        // Makes the next key tick run scene-entry triggers.
        firstFrame = true;

        // Lets drawLoadingScreen switch to the map once its bar is full.
        loadState = 1;
    }

    /**
     * Rebuilds the sprite cache for one scene: clears every frame, then caches the terrain kinds
     * 0..6 found in the low three bits of its tiles and the frames its objects use, and builds
     * tileImage from the scene's labelStyle.
     */
    private void prepareTiles(int stage) {
        if (integrityKey1 != Guard.checks[1]) {
            return;
        }
        TileMap map = stages[stage];
        int spriteCount = TileMap.sprites.getFrameCount();
        byte[] counts = new byte[spriteCount];
        byte[] indices = new byte[spriteCount];

        // indices maps each counted slot to the frame of the same number.
        for (byte i = 0; i < counts.length; i++) {
            indices[i] = i;
            TileMap.sprites.clearImage(i);
        }

        boolean[] used = new boolean[8];
        for (byte i = 0; i < map.mapWidth; i++) {
            for (byte j = 0; j < map.mapHeight; j++) {
                used[map.tiles[i][j] & 7] = true;
            }
        }

        for (byte i = 0; i < 7; i++) {
            if (used[i]) {
                TileMap.sprites.cacheImage(i);
            }
        }

        for (byte i = 0; i < map.objectCount; i++) {
            // Object sprite ids outside the sheet are skipped rather than counted.
            if (map.objectSprite[i] < counts.length) {
                counts[map.objectSprite[i]]++;
            }
        }
        for (byte i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                TileMap.sprites.cacheImage(indices[i]);
            }
        }

        tileImage = SpriteSheet.instance.buildImage(stages[stage].labelStyle);
    }

    /**
     * Applies one key to the map mode: with menuState 0 it walks the hero, opens menus, inspects
     * tiles, rolls encounters and starts or advances events; other states drive the menus. Event
     * commands, saves and battle starts it triggers run on the calling thread and may block
     * through sleepFrame.
     */
    private void handleMenuKey(int key) {
        if (integrityKey3 != Guard.checks[3]) {
            return;
        }
        switch (menuState) {
            case 0:
                // No event running: keys move the hero or open a menu.
                if (activeEvent < 0) {
                    int moved = 0;
                    switch (key) {
                        // The -7 key group opens the main menu and the -6 group the system menu.
                        case -22:
                        case -7:
                        case 22:
                            menuState = 2;
                            menuIndex = 0;
                            break;
                        case -21:
                        case -6:
                        case 21:
                            menuState = 1;
                            menuIndex = 0;
                            break;
                        case UP:
                            // A step happens only onto a walkable tile, but the turn, camera
                            // update and 200 ms walking pose run anyway, so walking into a wall
                            // still turns the hero; the camera's view tile follows the hero.
                            if (stages[stageIndex].canWalk(playerX, playerY - 1)) {
                                playerY--;
                                encounterCounter++;
                                moved = 1;
                            }
                            facing = 3;
                            stages[stageIndex].viewX = playerX;
                            stages[stageIndex].viewY = playerY;
                            sleepFrame(200);
                            facing = 2;
                            // Updating restY after the pose marks the step as complete for
                            // checkEventConditions.
                            restY = playerY;
                            break;
                        case LEFT:
                            if (stages[stageIndex].canWalk(playerX - 1, playerY)) {
                                playerX--;
                                encounterCounter++;
                                moved = 1;
                            }
                            facing = 1;
                            stages[stageIndex].viewX = playerX;
                            stages[stageIndex].viewY = playerY;
                            sleepFrame(200);
                            facing = 0;
                            restX = playerX;
                            break;
                        case RIGHT:
                            if (stages[stageIndex].canWalk(playerX + 1, playerY)) {
                                playerX++;
                                encounterCounter++;
                                moved = 1;
                            }
                            facing = 5;
                            stages[stageIndex].viewX = playerX;
                            stages[stageIndex].viewY = playerY;
                            sleepFrame(200);
                            facing = 4;
                            restX = playerX;
                            break;
                        case DOWN:
                            if (stages[stageIndex].canWalk(playerX, playerY + 1)) {
                                playerY++;
                                encounterCounter++;
                                moved = 1;
                            }
                            facing = 7;
                            stages[stageIndex].viewX = playerX;
                            stages[stageIndex].viewY = playerY;
                            sleepFrame(200);
                            facing = 6;
                            restY = playerY;
                            break;
                        case FIRE:
                            // Mark the tile the hero is facing
                            markerX = (byte) (playerX + (facing == 0 ? -1 : 0) + (facing == 4 ? 1 : 0));
                            markerY = (byte) (playerY + (facing == 2 ? -1 : 0) + (facing == 6 ? 1 : 0));
                            break;
                        default:
                            break;
                    }
                    // Random encounter after a successful step
                    if (randomInt(6) < encounterCounter && moved != 0) {
                        // -5 needs six more steps before a roll can succeed: after the sixth the
                        // counter is 1 and randomInt(6) must return 0, a 1 in 6 chance, while at a
                        // counter of 6 a fight is certain.
                        encounterCounter = -5;
                        // Scenes without an encounter table never fight, though the counter is
                        // still reset.
                        if (stages[stageIndex].encounterCount > 0) {
                            int pick = randomInt(stages[stageIndex].encounterCount);
                            startBattle(stages[stageIndex].encounterEnemies[pick],
                                    stages[stageIndex].encounterFrames[pick]);
                            return;
                        }
                    }
                    // Both branches run the triggers; the first-frame branch also clears
                    // firstFrame, so kind-1 triggers match on the first tick in a scene only.
                    if (firstFrame) {
                        triggerEvents();
                        firstFrame = false;
                        break;
                    }
                    triggerEvents();
                    break;
                }
                // An event is waiting: the kind of its current command decides whether this key
                // advances it, and kinds 6, 7 and 8 wait for a confirm key.
                switch (stages[stageIndex].npcKind[stages[stageIndex].groupChoices[activeEvent][eventStep]]) {
                    case 6: {
                        if (key != FIRE && key != -6 && key != -21) {
                            break;
                        }
                        byte textId = stages[stageIndex].npcData1[stages[stageIndex].groupChoices[activeEvent][eventStep]];
                        // The text slice includes the character at textEnd.
                        String text = stages[stageIndex].text.substring(stages[stageIndex].textStart[textId],
                                stages[stageIndex].textEnd[textId] + 1);
                        // A value of 1 or 2 prefixes one of two fixed speaker names, which also
                        // counts toward paging.
                        if (stages[stageIndex].npcValue[stages[stageIndex].groupChoices[activeEvent][eventStep]] == 1) {
                            text = "\u5361\u6069: " + text;
                        }
                        if (stages[stageIndex].npcValue[stages[stageIndex].groupChoices[activeEvent][eventStep]] == 2) {
                            text = "\u4f9d\u4e3d\u5a1c: " + text;
                        }
                        // Each page holds 2 * lineChars characters; with lineChars 15 a
                        // 50-character text gives 49 / 30 = 1, so the first confirm shows the
                        // second page and the next one continues the event.
                        byte pages = (byte) ((text.length() - 1) / (lineChars << 1));
                        if (subCursor < pages) {
                            subCursor++;
                            break;
                        }
                        runEvent(stageIndex, true);
                        break;
                    }
                    case 7: {
                        if (key != FIRE && key != -6 && key != -21) {
                            break;
                        }
                        runEvent(stageIndex, true);
                        break;
                    }
                    case 8: {
                        if (key != FIRE && key != -6 && key != -21) {
                            break;
                        }
                        runEvent(stageIndex, true);
                        break;
                    }
                    default:
                        break;
                }
                break;
            // System menu: 0 back to the map, 1 sound, 2 save, 3 back to the title.
            case 1:
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        if (menuIndex >= 0) {
                            menuState = 0;
                        }
                        break;
                    case -21:
                    case -6:
                    case FIRE:
                    case 21:
                        switch (menuIndex) {
                            case 0:
                                menuState = 0;
                                break;
                            case 1:
                                menuState = 16;
                                break;
                            case 2:
                                // -1 shows the saving message for one 100 ms frame before the
                                // blocking save; then -2 or -3 shows success or failure for 200 ms
                                // before the map returns.
                                menuIndex = -1;
                                sleepFrame(100);
                                // A chapter number below 100 makes a full save that includes map
                                // state.
                                menuIndex = saveGame(chapter) ? (byte) -2 : (byte) -3;
                                sleepFrame(200);
                                menuState = 0;
                                break;
                            case 3:
                                // loadMenuImages switches to the title screen.
                                loadMenuImages();
                                currentMusic = "menu.mid";
                                playMusicIfEnabled(currentMusic);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Entries wrap around within 0..3.
                    case UP:
                        menuIndex--;
                        if (menuIndex == -1) {
                            menuIndex = 3;
                        }
                        break;
                    case DOWN:
                        menuIndex++;
                        if (menuIndex == 4) {
                            menuIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Main menu: 0 status, 1 items, 2 equipment, 3 skills, 4 message; entries wrap within
            // 0..4.
            case 2:
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        menuState = 0;
                        break;
                    case -21:
                    case -6:
                    case FIRE:
                    case 21:
                        if (menuIndex == 0) {
                            menuState = 3;
                            menuIndex = 0;
                        } else if (menuIndex == 3) {
                            menuState = 6;
                            menuIndex = 0;
                            buildSkillList();
                        } else if (menuIndex == 1) {
                            openItemMenu(0);
                        } else if (menuIndex == 2) {
                            menuState = 11;
                            menuIndex = 0;
                        } else if (menuIndex == 4) {
                            menuState = 8;
                        }
                        break;
                    case UP:
                        menuIndex--;
                        if (menuIndex == -1) {
                            menuIndex = 4;
                        }
                        break;
                    case DOWN:
                        menuIndex++;
                        if (menuIndex == 5) {
                            menuIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Status and equipment screens: UP and DOWN pick the hero, and back returns to the
            // entry that opened the screen.
            case 3:
            case 11:
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        menuIndex = (menuState == 3) ? (byte) 0 : (byte) 2;
                        menuState = 2;
                        break;
                    case UP:
                        menuIndex = 0;
                        break;
                    case DOWN:
                        if (partySize == 2) {
                            menuIndex = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Item tabs: confirm opens the use or equip step for the selected item; other keys go
            // to TabBar, and a tab change rebuilds the list from that tab's id range.
            case 4:
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        menuState = 2;
                        menuIndex = 1;
                        break;
                    case -21:
                    case -6:
                    case FIRE:
                    case 21:
                        if (itemList.length > 0) {
                            menuState = 5;
                            subCursor = 0;
                            selectedItem = itemList[listIndex];
                        }
                        break;
                    case UP:
                        if (listIndex > 0) {
                            listIndex--;
                        }
                        break;
                    case DOWN:
                        if (listIndex < itemList.length - 1) {
                            listIndex++;
                        }
                        break;
                    default:
                        if (TabBar.navigate(key)) {
                            listIndex = 0;
                            itemList = filterItems(categoryStart[TabBar.selected],
                                    categoryEnd[TabBar.selected], false);
                        }
                        break;
                }
                break;
            // Use or equip for the hero in subCursor. On the potion tab the item's HP and MP
            // values are added and capped at the maxima; on the other tabs it goes into slot tab +
            // 3 * hero, so armour for the second hero lands in slot 4, and the item it replaces
            // returns to the inventory.
            case 5:
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        menuState = 4;
                        break;
                    case -21:
                    case -6:
                    case FIRE:
                    case 21:
                        if (TabBar.selected == 3) {
                            stats[2 + 10 * subCursor] += itemValue(selectedItem, 1);
                            stats[4 + 10 * subCursor] += itemValue(selectedItem, 3);
                            if (stats[2 + 10 * subCursor] > stats[1 + 10 * subCursor]) {
                                stats[2 + 10 * subCursor] = stats[1 + 10 * subCursor];
                            }
                            if (stats[4 + 10 * subCursor] > stats[3 + 10 * subCursor]) {
                                stats[4 + 10 * subCursor] = stats[3 + 10 * subCursor];
                            }
                        } else {
                            byte slot = (byte) (TabBar.selected + 3 * subCursor);
                            itemCounts[equipment[slot]]++;
                            equipment[slot] = selectedItem;
                        }
                        // One copy is consumed either way; when the last one goes, openItemMenu
                        // rebuilds the tab and returns to the list.
                        itemCounts[selectedItem]--;
                        if (itemCounts[selectedItem] == 0) {
                            openItemMenu(TabBar.selected);
                        }
                        break;
                    case UP:
                        subCursor = 0;
                        break;
                    case DOWN:
                        if (partySize == 2) {
                            subCursor = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Skill list: LEFT and RIGHT switch heroes when two are present.
            case 6:
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        menuState = 2;
                        menuIndex = 3;
                        break;
                    case UP:
                        if (listIndex > 0) {
                            listIndex--;
                            selectedItem = skillIds[listIndex];
                        }
                        break;
                    case LEFT:
                        if (menuIndex > 0) {
                            menuIndex = 0;
                            buildSkillList();
                        }
                        break;
                    case RIGHT:
                        if (partySize == 2 && menuIndex == 0) {
                            menuIndex = 1;
                            buildSkillList();
                        }
                        break;
                    case DOWN:
                        if (listIndex < skillIds.length - 1) {
                            listIndex++;
                            selectedItem = skillIds[listIndex];
                        }
                        break;
                    // Outside battle only skills 10..13 can be cast, and only if the shown hero
                    // has the MP.
                    case FIRE:
                        if (selectedItem >= 10 && selectedItem <= 13
                                && skillCost[selectedItem] <= stats[4 + menuIndex * 10]) {
                            menuState = 7;
                            targetIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Heal target screen for skills 10..13, which appear only in the second hero's list.
            case 7:
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        menuState = 6;
                        break;
                    case UP:
                        targetIndex = 0;
                        break;
                    case DOWN:
                        targetIndex = 1;
                        break;
                    case FIRE: {
                        // power is in twentieths of max HP: skill 10 heals 4/20, 11 heals 16/20,
                        // 12 heals 7/20 and 13 heals 12/20; 80 max HP with power 4 adds 16.
                        int power = 0;
                        if (selectedItem == 10) {
                            power = 4;
                        }
                        if (selectedItem == 11) {
                            power = 16;
                        }
                        if (selectedItem == 12) {
                            power = 7;
                        }
                        if (selectedItem == 13) {
                            power = 12;
                        }
                        short newHp = (short) (stats[2] + stats[1] * power / 20);
                        // newMp is computed from stats[12] and stats[11], the second hero's HP and
                        // max HP, so both rows concern HP.
                        short newMp = (short) (stats[12] + stats[11] * power / 20);
                        if (newHp > stats[1]) {
                            newHp = stats[1];
                        }
                        if (newMp > stats[11]) {
                            newMp = stats[11];
                        }
                        // Skills 10 and 11 heal the chosen row; 12 and 13 heal both heroes.
                        if (selectedItem <= 11) {
                            if (targetIndex == 0) {
                                stats[2] = newHp;
                            } else {
                                stats[12] = newMp;
                            }
                        } else {
                            stats[2] = newHp;
                            stats[12] = newMp;
                        }
                        // The cost comes from stats[14], the second hero's MP.
                        stats[14] -= skillCost[selectedItem];
                        menuState = 6;
                        break;
                    }
                    default:
                        break;
                }
                break;
            // Message screen: back or confirm returns to main menu entry 4.
            case 8:
                switch (key) {
                    case -22:
                    case -7:
                    case FIRE:
                    case 22:
                        menuState = 2;
                        menuIndex = 4;
                        break;
                    default:
                        break;
                }
                break;
            // Shop, with menuIndex as the shop mode; mode 4 sells and the others buy.
            case 9:
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        // Leaving the shop resumes the event that opened it, past the shop
                        // command.
                        menuState = 0;
                        runEvent(stageIndex, true);
                        break;
                    case -21:
                    case -6:
                    case FIRE:
                    case 21:
                        if (itemList.length == 0) {
                            break;
                        }
                        selectedItem = itemList[listIndex];
                        if (menuIndex == 4) {
                            // Selling pays half the price rounded down, so 35 gives 17, capped at
                            // 9999 gold.
                            gold += itemPrices[selectedItem] / 2;
                            if (gold > 9999) {
                                gold = 9999;
                            }
                            itemCounts[selectedItem]--;
                            // Selling the last copy of the bottom row shrinks the list, which
                            // drawShopList rebuilds on the next paint, so the cursor moves up.
                            if (itemCounts[selectedItem] == 0 && listIndex > 0
                                    && listIndex == itemList.length - 1) {
                                listIndex--;
                            }
                            break;
                        }
                        // Buying needs enough gold and fewer than 99 copies.
                        if (itemPrices[selectedItem] <= gold
                                && itemCounts[selectedItem] < 99) {
                            gold -= itemPrices[selectedItem];
                            itemCounts[selectedItem]++;
                        }
                        break;
                    case UP:
                        if (listIndex > 0) {
                            listIndex--;
                        }
                        break;
                    // RIGHT opens the details of the selected item, which return here afterwards.
                    case RIGHT:
                        if (itemList.length > 0) {
                            menuState = 10;
                            shopMode = 1;
                            selectedItemId = itemList[listIndex];
                        }
                        break;
                    case DOWN:
                        if (listIndex < itemList.length - 1) {
                            listIndex++;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Item details return to the shop when opened there, otherwise to battle, where they
            // were opened from the item list.
            case 10:
                switch (key) {
                    case -22:
                    case -21:
                    case -7:
                    case -6:
                    case FIRE:
                    case 21:
                    case 22:
                        if (shopMode == 1) {
                            menuState = 9;
                            break;
                        }
                        screenState = 2;
                        menuState = 0;
                        break;
                    default:
                        break;
                }
                break;
            // Sound screen: confirm toggles and stores the setting, then starts or stops the
            // music.
            case 16:
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        menuState = 1;
                        break;
                    case -21:
                    case -6:
                    case FIRE:
                    case 21:
                        soundOn = !soundOn;
                        saveSoundSetting();
                        playMusicIfEnabled(currentMusic);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills skillIds with the learned skills of the hero in menuIndex, ids 1..6 for the first and
     * 7..13 for the second in ascending order, counting first to size the array, then selects the
     * first row.
     */
    private void buildSkillList() {
        if (integrityKey7 != Guard.checks[7]) {
            return;
        }
        byte count = 0;
        if (menuIndex == 0) {
            for (byte i = 1; i <= 6; i++) {
                if (skillFlags[i] == 1) {
                    count++;
                }
            }
            skillIds = new byte[count];
            byte idx = 0;
            for (byte i = 1; i <= 6; i++) {
                if (skillFlags[i] == 1) {
                    skillIds[idx++] = i;
                }
            }
        } else {
            for (byte i = 7; i <= 13; i++) {
                if (skillFlags[i] == 1) {
                    count++;
                }
            }
            skillIds = new byte[count];
            byte idx = 0;
            for (byte i = 7; i <= 13; i++) {
                if (skillFlags[i] == 1) {
                    skillIds[idx++] = i;
                }
            }
        }
        listIndex = 0;
        selectedItem = skillIds[listIndex];
    }

    /**
     * Opens the item tabs on the given category, with four captions, icon frames 22..25 and tabs
     * panelWidth / 5 wide (44 pixels for 220), and lists the owned items of that category.
     */
    private void openItemMenu(int category) {
        if (integrityKey7 != Guard.checks[7]) {
            return;
        }
        menuState = 4;
        listIndex = 0;
        TabBar.init(0, new String[]{
                        "\u6b66\u5668",
                        "\u8863\u670d",
                        "\u9970\u54c1",
                        "\u836f\u54c1"
                }, new int[]{22, 23, 24, 25},
                panelWidth / 5);
        TabBar.selected = category;
        itemList = filterItems(categoryStart[TabBar.selected],
                categoryEnd[TabBar.selected], false);
    }

    /**
     * Raises one hero by a level up to 20, grows max HP and MP with a Fibonacci ratio, refills
     * both, then grows the other stats from the new maxima. For the first hero reaching level 2
     * with attack 20, defense 10, magic attack 40, magic defense 10, max HP 80 and max MP 40: HP
     * gains 20*13/(2*2*10) = 6 to 86, MP gains 40*3/(2*2*2) = 15 to 55, attack and defense gain
     * 86*4/12 = 28, magic stats gain 55/2 = 27 and agility 2.
     */
    private void levelUp(byte hero) {
        if (integrityKey5 != Guard.checks[5]) {
            return;
        }
        if (stats[hero * 10] >= 20) {
            return;
        }
        stats[hero * 10]++;
        // The heroes use different factors: 13/10 for HP and 3/2 for MP for the first, 3/2 and 6/5
        // for the second.
        if (hero == 0) {
            stats[hero * 10 + 1] += fibonacci[stats[hero * 10] - 1] *
                    Math.max(stats[hero * 10 + 5], stats[hero * 10 + 6]) * 13
                    / (fibonacci[stats[hero * 10]] * stats[hero * 10] * 10);
            stats[hero * 10 + 3] += fibonacci[stats[hero * 10] - 1] *
                    Math.max(stats[hero * 10 + 7], stats[hero * 10 + 8]) * 3
                    / (fibonacci[stats[hero * 10]] * stats[hero * 10] * 2);
        } else {
            stats[hero * 10 + 1] += fibonacci[stats[hero * 10] - 1] *
                    Math.max(stats[hero * 10 + 5], stats[hero * 10 + 6]) * 3
                    / (fibonacci[stats[hero * 10]] * stats[hero * 10] * 2);
            stats[hero * 10 + 3] += fibonacci[stats[hero * 10] - 1] *
                    Math.max(stats[hero * 10 + 7], stats[hero * 10 + 8]) * 6
                    / (fibonacci[stats[hero * 10]] * stats[hero * 10] * 5);
        }
        // A level up refills HP and MP.
        stats[hero * 10 + 2] = stats[hero * 10 + 1];
        stats[hero * 10 + 4] = stats[hero * 10 + 3];
        stats[hero * 10 + 5] += stats[hero * 10 + 1] *
                fibonacci[stats[hero * 10] - 1] * 4
                / (fibonacci[stats[hero * 10]] * stats[hero * 10] * 3);
        stats[hero * 10 + 6] += stats[hero * 10 + 1] *
                fibonacci[stats[hero * 10] - 1] * 4
                / (fibonacci[stats[hero * 10]] * stats[hero * 10] * 3);
        stats[hero * 10 + 7] += stats[hero * 10 + 3]
                / stats[hero * 10];
        stats[hero * 10 + 8] += stats[hero * 10 + 3]
                / stats[hero * 10];
        // Agility grows by the new level.
        stats[hero * 10 + 9] += stats[hero * 10];
    }

    /**
     * Returns item ids from..to: every id when includeAll is set, otherwise only owned ones in
     * ascending order; 20..29 with counts at 21 and 25 gives {21, 25}, and owning nothing gives an
     * empty array.
     */
    private byte[] filterItems(int from, int to, boolean includeAll) {
        if (integrityKey5 != Guard.checks[5]) {
            return null;
        }
        byte[] result;
        if (includeAll) {
            result = new byte[to - from + 1];
            for (int i = result.length - 1; i >= 0; i--) {
                result[i] = (byte) (i + from);
            }
        } else {
            byte count = 0;
            for (int i = from; i <= to; i++) {
                if (itemCounts[i] > 0) {
                    count++;
                }
            }
            result = new byte[count];
            byte idx = 0;
            for (int i = from; i <= to; i++) {
                if (itemCounts[i] > 0) {
                    result[idx++] = (byte) i;
                }
            }
        }
        return result;
    }

    /**
     * Unpacks one stat bonus of an item from itemStatBits, with field numbers following the
     * per-hero stats layout: bits 6..11 give HP, 0..5 MP, 26..31 attack, 21..25 defense, bit 20
     * magic attack, 16..19 magic defense and 12..15 agility; field 0 and fields above 9 give 0. A
     * packed value of (5 << 26) | (3 << 21) yields attack 5 and defense 3.
     */
    private short itemValue(byte item, int field) {
        if (integrityKey4 != Guard.checks[4]) {
            return 0;
        }
        short val = 0;
        switch (field) {
            case 1:
            case 2:
                val = (short) (itemStatBits[item] >> 6 & 0x3F);
                // 63 in an HP or MP field stands for 300, which the callers then cap at the hero's
                // maximum.
                if (val == 63) {
                    val = 300;
                }
                break;
            case 3:
            case 4:
                val = (short) (itemStatBits[item] & 0x3F);
                if (val == 63) {
                    val = 300;
                }
                break;
            case 5:
                val = (short) (itemStatBits[item] >> 26 & 0x3F);
                break;
            case 6:
                val = (short) (itemStatBits[item] >> 21 & 0x1F);
                break;
            case 7:
                // Bit 20 gives 6 magic attack, and item 19 gets 4 more.
                val = (short) ((itemStatBits[item] >> 20 & 1) * 6
                        + (item == 19 ? 4 : 0));
                break;
            case 8:
                val = (short) (itemStatBits[item] >> 16 & 0xF);
                break;
            case 9:
                val = (short) (itemStatBits[item] >> 12 & 0xF);
                // An agility value of 1 means -3.
                if (val == 1) {
                    val = -3;
                }
                break;
            default:
                break;
        }
        return val;
    }

    /**
     * Adds the bonuses of a hero's three equipped items to a base stat: index 15, the second
     * hero's attack, is stats[15] plus field 5 of equipment[3], [4] and [5]. Indices above 19 are
     * enemy stats and come back unchanged.
     */
    private short getTotalStat(int index) {
        if (integrityKey4 != Guard.checks[4]) {
            return 0;
        }
        if (index > 19) {
            return stats[index];
        }
        return (short) (stats[index]
                + itemValue(equipment[0 + (index >= 10 ? 3 : 0)], index % 10)
                + itemValue(equipment[1 + (index >= 10 ? 3 : 0)], index % 10)
                + itemValue(equipment[2 + (index >= 10 ? 3 : 0)], index % 10));
    }

    /**
     * Draws the map with the hero, then the overlay chosen by menuState.
     */
    private void paintGame(Graphics g) {
        if (integrityKey7 != Guard.checks[7]) {
            return;
        }
        // Scene 0 loads its backgrounds once; other scenes release bgImage and bgImage1, which
        // startBattle reloads when needed.
        if (stageIndex == 0) {
            if (bgImage == null) {
                try {
                    bgImage = loadImage(bgImage, "/back.png");
                    bgImage1 = loadImage(bgImage1, "/back1.png");
                    bgImage2 = loadImage(bgImage2, "/back2.png");
                    bgLoaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            bgImage = null;
            bgImage1 = null;
            bgLoaded = false;
        }
        stages[stageIndex].paint(g, facing, playerX, playerY);
        switch (menuState) {
            case 0:
                if (autoSaving == 1) {
                    drawCenteredMessage(g, "\u81ea\u52a8\u5b58\u76d8\u4e2d...");
                }
                break;
            case 1:
                // Negative menuIndex values are the save progress set by handleMenuKey.
                if (menuIndex == -1) {
                    drawCenteredMessage(g, "\u5b58\u76d8\u4e2d\u8bf7\u7a0d\u5019");
                    break;
                }
                if (menuIndex == -2) {
                    drawCenteredMessage(g, "\u5b58\u76d8\u5b8c\u6bd5");
                    break;
                }
                if (menuIndex == -3) {
                    drawCenteredMessage(g, "\u5b58\u76d8\u5931\u8d25");
                    break;
                }
                // The cursor frame is offset by the selected entry: 18 pixels per row in the
                // system menu, 16 in the main menu.
                uiSheet.drawFrameAnchored(g, 23, 20 + offsetX, 35 + offsetY);
                uiSheet.drawFrameAnchored(g, 30 + menuIndex, 50 + offsetX,
                        63 + menuIndex * 18 + offsetY);
                break;
            case 2:
                uiSheet.drawFrameAnchored(g, 20, 45 + offsetX, 35 + offsetY);
                uiSheet.drawFrameAnchored(g, 25 + menuIndex, 70 + offsetX,
                        72 + menuIndex * 16 + offsetY);
                break;
            case 3:
                drawCharacterStats(g, menuIndex);
                break;
            case 4:
                drawShopList(g, -1);
                break;
            case 5:
                drawItemList(g, true, selectedItem, TabBar.selected);
                break;
            case 6:
                drawSkillList(g);
                break;
            case 7:
                drawSkillDetail(g);
                break;
            case 8:
                drawCenteredMessage(g, eventMessage);
                break;
            case 9:
                stages[stageIndex].paint(g, facing, playerX, playerY);
                drawShopList(g, menuIndex);
                break;
            case 10:
                drawItemList(g, false, selectedItemId,
                        (byte) (shopMode == 1 ? -1 : 3));
                break;
            case 11:
                drawEquipmentPanel(g, menuIndex);
                break;
            case 16:
                drawMusicMenu(g);
                break;
            default:
                break;
        }
        g.translate(0, 0);
    }

    /**
     * Raises each hero at most one level per call when its experience reaches the next threshold,
     * unlocking skills at certain levels, and returns 1 for the first hero plus 2 for the second;
     * 25 experience at level 1 passes levelThresholds[2] = 21.
     */
    private byte checkLevelUp() {
        if (integrityKey0 != Guard.checks[0]) {
            return 0;
        }
        byte levelsGained = 0;

        if (stats[30] >= levelThresholds[stats[0] + 1]) {
            levelUp((byte) 0);
            levelsGained++;
            if (stats[0] >= 4) {
                skillFlags[1] = 1;
            }
            if (stats[0] >= 11) {
                skillFlags[2] = 1;
            }
        }

        if (stats[31] >= levelThresholds[stats[10] + 1]) {
            levelUp((byte) 1);
            levelsGained += 2;
            if (stats[10] >= 8) {
                skillFlags[8] = 1;
            }
            if (stats[10] >= 15) {
                skillFlags[9] = 1;
            }
            if (stats[10] >= 16) {
                skillFlags[13] = 1;
            }
        }
        return levelsGained;
    }

    /**
     * Fades out over four 100 ms steps, makes sure both battle backgrounds are loaded, unpacks the
     * enemy's stats, then switches to the battle screen with the first hero to act and battle
     * music.
     */
    private void startBattle(byte enemy, byte spriteIndex) {
        if (integrityKey6 != Guard.checks[6]) {
            return;
        }
        fadeLevel = 1;
        while (fadeLevel <= 4) {
            sleepFrame(100);
            fadeLevel++;
        }
        fadeLevel = 0;
        // Other scenes free the backgrounds, and a game continued there never loaded them
        if (bgImage1 == null) {
            bgImage1 = loadImage(bgImage1, "/back1.png");
        }
        if (bgImage2 == null) {
            bgImage2 = loadImage(bgImage2, "/back2.png");
        }

        maxMember = (byte) (partySize - 1);

        enemyIndex = enemy;
        enemyFrame = spriteIndex;

        // Unpacked into the stats layout: the top byte of enemyStatsA is the level, then max HP
        // (copied to current HP), max MP (copied to current MP) and attack; the bytes of
        // enemyStatsB fill defense, magic attack, magic defense and agility. Each lands in 0..255.
        stats[20] = (short) (enemyStatsA[enemy] >> 24 & 0xFF);

        stats[21] = (short) (enemyStatsA[enemy] >> 16 & 0xFF);
        stats[22] = stats[21];

        stats[23] = (short) (enemyStatsA[enemy] >> 8 & 0xFF);
        stats[24] = stats[23];

        stats[25] = (short) (enemyStatsA[enemy] & 0xFF);

        stats[26] = (short) (enemyStatsB[enemy] >> 24 & 0xFF);
        stats[27] = (short) (enemyStatsB[enemy] >> 16 & 0xFF);
        stats[28] = (short) (enemyStatsB[enemy] >> 8 & 0xFF);
        stats[29] = (short) (enemyStatsB[enemy] & 0xFF);

        cachedFloor = -1;
        screenState = 2;
        battleMode = 0;
        battleCursor = 0;
        effectFrame = 0;
        currentHero = 0;
        targetHero = 0;
        currentMusic = "battle.mid";
        playMusicIfEnabled(currentMusic);
        System.gc();
    }

    /**
     * Draws the battle screen: background, enemy, effect and heroes, then either the result box,
     * the running turn's action name and floating number, or the command phase's bars and open
     * list.
     */
    private void drawBattle(Graphics g) {
        if (integrityKey4 != Guard.checks[4]) {
            return;
        }
        int enemyX = 145;
        int enemyY = 172;

        if (enemyOffset == 1) {
            enemyX += 48;
        }

        int frame = enemyFrame;
        if (battleMode < 0) {
            frame += heroAnim[2];
        }

        // Chapter 0 uses one background, later chapters the other.
        if (chapter == 0) {
            g.drawImage(bgImage1, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            g.drawImage(bgImage2, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        }

        // The enemy is drawn behind the heroes, or after them while its own animation offset is
        // set so that it overlaps them; at 0 HP it is not drawn.
        if (stats[22] > 0 && heroAnim[2] == 0) {
            battleSheet.drawFrameAnchored(g, frame, enemyX, enemyY);
        }
        if (effectFrame > 0) {
            uiSheet.drawFrameAnchored(g, effectFrame, 145, 172);
        }
        // The second hero appears only while still in the rotation.
        if (maxMember == 1) {
            uiSheet.drawFrameAnchored(g,
                    12 + (battleMode >= 0 ? 0 : heroAnim[1]), 86, 109);
        }
        uiSheet.drawFrameAnchored(g,
                9 + (battleMode >= 0 ? 0 : heroAnim[0]), 38, 109);
        if (stats[22] > 0 && heroAnim[2] > 0) {
            battleSheet.drawFrameAnchored(g, frame, enemyX, enemyY);
        }

        if (battleMode == 4) {
            drawHeroBars(g, currentHero, battleCursor);
            if (resultKind == 0) {
                // The box is centred on y 160 and grows with the line count: with a 14-pixel font
                // and four lines, half its height is 16 * 4 / 2 + 10 = 42, so it spans 118 to 202.
                drawBox(g, 20,
                        160 - (smallFont.getHeight() + 2) * resultLineCount / 2 - 10, 220,
                        160 + (smallFont.getHeight() + 2) * resultLineCount / 2 + 10, true);
                g.setColor(0x5075FF);
                byte line = 0;
                while (line < resultLineCount) {
                    g.drawString(resultLines[line], 120,
                            160 - (smallFont.getHeight() + 2) * resultLineCount / 2 - 10
                                    + line * (smallFont.getHeight() + 2) + 13, Graphics.HCENTER | Graphics.TOP);
                    line++;
                }
            } else {
                // A result of 1 shows a fixed defeat message, otherwise a fixed flight message.
                drawCenteredMessage(g, resultKind == 1 ? "\u6218\u6597\u5931\u8d25" : "\u4e0b\u6b21\u518d\u8ddf\u4f60\u6311\u6218!!");
            }
            return;
        }

        if (battleMode < 0) {
            // During a turn the bars follow the hero just targeted, or the acting hero when the
            // enemy was targeted.
            if (lastTarget < 2) {
                drawHeroBars(g, lastTarget, battleCursor);
            } else {
                drawHeroBars(g, currentHero, battleCursor);
            }
            if (actionId > 0) {
                // The name box is the name's width in wide characters plus 12 pixels, centred on x
                // 120.
                drawBox(g, 114 - skillNames[actionId].length() * (smallFont.charWidth('\u4e2d') >> 1),
                        4, 126 + skillNames[actionId].length() * (smallFont.charWidth('\u4e2d') >> 1),
                        4 + smallFont.getHeight() + 6, true);
                g.setColor(0x5075FF);
                g.drawString(skillNames[actionId], 120, 7, Graphics.HCENTER | Graphics.TOP);
            }
            if (damageSlot >= 0) {
                int numX;
                int numY;
                // Number position by slot / 3: first hero, second hero or enemy.
                if (damageSlot < 3) {
                    numX = 52;
                    numY = 104;
                } else if (damageSlot < 6) {
                    numX = 100;
                    numY = 104;
                } else {
                    numX = 159;
                    numY = 167;
                }
                g.setColor(255, 255, 255);
                String dmgText;
                // A 0 in a damage slot, which a dodged attack produces, shows a fixed label
                // instead of the number.
                if (damageValue == 0 && damageSlot % 3 == 0) {
                    dmgText = "\u5931\u8bef";
                } else {
                    dmgText = String.valueOf(damageValue);
                }
                // Four white copies one pixel off in each direction form an outline under the
                // coloured number.
                g.drawString(dmgText, numX - 1, numY, Graphics.HCENTER | Graphics.TOP);
                g.drawString(dmgText, numX, numY - 1, Graphics.HCENTER | Graphics.TOP);
                g.drawString(dmgText, numX + 1, numY, Graphics.HCENTER | Graphics.TOP);
                g.drawString(dmgText, numX, numY + 1, Graphics.HCENTER | Graphics.TOP);
                g.setColor(damageColors[damageSlot % 3]);
                g.drawString(dmgText, numX, numY, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            drawHeroBars(g, targetHero, battleCursor);
            if (battleMode == 1 || battleMode == 2) {
                String[] names;
                byte[] costs;
                byte count;
                byte[] ids;
                // The skill list is rebuilt from skillFlags on each paint for the acting hero; its
                // right column shows MP costs, while the item list shows owned counts there.
                if (battleMode == 1) {
                    byte skillCount = 0;
                    if (currentHero == 0) {
                        for (byte i = 1; i <= 6; i++) {
                            if (skillFlags[i] == 1) {
                                skillCount++;
                            }
                        }
                        ids = new byte[skillCount];
                        count = 0;
                        for (byte i = 1; i <= 6; i++) {
                            if (skillFlags[i] == 1) {
                                ids[count++] = i;
                            }
                        }
                    } else {
                        for (byte i = 7; i <= 13; i++) {
                            if (skillFlags[i] == 1) {
                                skillCount++;
                            }
                        }
                        ids = new byte[skillCount];
                        count = 0;
                        for (byte i = 7; i <= 13; i++) {
                            if (skillFlags[i] == 1) {
                                ids[count++] = i;
                            }
                        }
                    }
                    names = new String[count];
                    costs = new byte[count];
                    for (byte i = 0; i < count; i++) {
                        names[i] = skillNames[ids[i]];
                        costs[i] = skillCost[ids[i]];
                    }
                } else {
                    ids = filterItems(20, 29, false);
                    count = (byte) ids.length;
                    names = new String[count];
                    costs = new byte[count];
                    for (byte i = 0; i < count; i++) {
                        names[i] = itemNames[ids[i]];
                        costs[i] = itemCounts[ids[i]];
                    }
                }
                drawBox(g, 240 - panelWidth >> 1, 320 - panelHeight >> 1,
                        (240 - panelWidth >> 1) + panelWidth,
                        (320 - panelHeight >> 1) + panelHeight, true);
                if (count == 0) {
                    g.setColor(0x5075FF);
                    g.drawString("\u65e0", (240 - panelWidth >> 1) + (panelWidth >> 1),
                            (320 - panelHeight >> 1) + (panelHeight >> 1), Graphics.HCENTER | Graphics.TOP);
                } else {
                    // Clamping here keeps the cursor inside the list after the unbounded moves in
                    // handleBattleKey.
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                    if (listCursor >= count) {
                        listCursor = (byte) (count - 1);
                    }
                    // Items are passed to performAction as negative ids
                    selectedId = ids[listCursor];
                    if (battleMode == 2) {
                        selectedId = (byte) -selectedId;
                    }
                    // Rows that fit: (panelHeight - 8) / (font height + 2), 212 / 16 = 13 for a
                    // 14-pixel font; the top row trails the cursor by one and is clamped to
                    // 0..count - visibleLines.
                    int visibleLines = (panelHeight - 8) / (smallFont.getHeight() + 2);
                    byte scrollTop = (byte) (listCursor - 1);
                    if (scrollTop > count - visibleLines) {
                        scrollTop = (byte) (count - visibleLines);
                    }
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                    drawPanelBorder(g, (240 - panelWidth >> 1) + 5,
                            (listCursor - scrollTop) * (smallFont.getHeight() + 2)
                                    + (320 - panelHeight >> 1) + 6,
                            (240 - panelWidth >> 1) + panelWidth - 10,
                            (listCursor - scrollTop) * (smallFont.getHeight() + 2)
                                    + (320 - panelHeight >> 1) + 4 + smallFont.getHeight());
                    for (byte i = 0; i < visibleLines && scrollTop + i < count; i++) {
                        g.setColor(scrollTop + i == listCursor ? 0x000000 : 0x5075FF);
                        // Skills the hero cannot pay for are drawn pink.
                        if (battleMode == 1 && skillCost[ids[scrollTop + i]] > stats[4 + currentHero * 10]) {
                            g.setColor(0xEBB9BF);
                        }
                        g.drawString(names[scrollTop + i], (240 - panelWidth >> 1) + 9,
                                i * (smallFont.getHeight() + 2)
                                        + (320 - panelHeight >> 1) + 7, Graphics.LEFT | Graphics.TOP);
                        g.drawString(String.valueOf(costs[scrollTop + i]),
                                (240 - panelWidth >> 1) + panelWidth - 20,
                                i * (smallFont.getHeight() + 2)
                                        + (320 - panelHeight >> 1) + 7, Graphics.RIGHT | Graphics.TOP);
                        // A small triangle of 5, 3 and 1 pixels on the selected item marks that
                        // RIGHT opens its details.
                        if (battleMode == 2 && scrollTop + i == listCursor) {
                            g.drawLine((240 - panelWidth >> 1) + panelWidth - 50,
                                    i * (smallFont.getHeight() + 2)
                                            + (320 - panelHeight >> 1) + (smallFont.getHeight() >> 1) - 1 + 4,
                                    (240 - panelWidth >> 1) + panelWidth - 50,
                                    i * (smallFont.getHeight() + 2)
                                            + (320 - panelHeight >> 1) + (smallFont.getHeight() >> 1) - 1 + 8);
                            g.drawLine((240 - panelWidth >> 1) + panelWidth - 49,
                                    i * (smallFont.getHeight() + 2)
                                            + (320 - panelHeight >> 1) + (smallFont.getHeight() >> 1) - 1 + 5,
                                    (240 - panelWidth >> 1) + panelWidth - 49,
                                    i * (smallFont.getHeight() + 2)
                                            + (320 - panelHeight >> 1) + (smallFont.getHeight() >> 1) - 1 + 7);
                            g.drawLine((240 - panelWidth >> 1) + panelWidth - 48,
                                    i * (smallFont.getHeight() + 2)
                                            + (320 - panelHeight >> 1) + (smallFont.getHeight() >> 1) - 1 + 6,
                                    (240 - panelWidth >> 1) + panelWidth - 48,
                                    i * (smallFont.getHeight() + 2)
                                            + (320 - panelHeight >> 1) + (smallFont.getHeight() >> 1) - 1 + 6);
                        }
                    }
                    if (count > visibleLines) {
                        drawScrollBar(g, (240 - panelWidth >> 1) + panelWidth - 10, 34, 3,
                                (smallFont.getHeight() + 2) * visibleLines, scrollTop,
                                count - scrollTop - visibleLines, visibleLines);
                    }
                }
            }
        }
        if (notEnoughMagic) {
            drawCenteredMessage(g, "\u9b54\u6cd5\u503c\u4e0d\u591f");
        }
        System.gc();
    }

    /**
     * Applies one key to the battle phase in battleMode; choices that act call performTurn, which
     * plays the whole round on this thread.
     */
    private void handleBattleKey(int key) {
        if (integrityKey1 != Guard.checks[1]) {
            return;
        }
        if (playerDefeated) {
            repaint();
        }
        // A key while the MP warning shows only dismisses it.
        if (notEnoughMagic) {
            notEnoughMagic = false;
            return;
        }
        switch (battleMode) {
            case 0:
                switch (key) {
                    case -21:
                    case -6:
                    case FIRE:
                    case 21:
                        switch (battleCursor) {
                            case 0:
                                // Attack: target 2 is the enemy and action 0 the plain attack.
                                performTurn(currentHero, (byte) 2, (byte) 0);
                                break;
                            case 1:
                                battleMode = 2;
                                listCursor = 0;
                                break;
                            case 2:
                                // Flight succeeds unconditionally.
                                endBattle(2);
                                currentMusic = "game.mid";
                                playMusicIfEnabled(currentMusic);
                                break;
                            case 3:
                                battleMode = 1;
                                listCursor = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Commands wrap around within 0..3.
                    case LEFT:
                        battleCursor--;
                        if (battleCursor < 0) {
                            battleCursor = 3;
                        }
                        needRedraw = true;
                        break;
                    case RIGHT:
                        battleCursor++;
                        if (battleCursor > 3) {
                            battleCursor = 0;
                        }
                        needRedraw = true;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        battleMode = 0;
                        break;
                    case -21:
                    case -6:
                    case FIRE:
                    case 21:
                        // selectedId was set by drawBattle from the highlighted row.
                        if (skillCost[selectedId] > stats[4 + currentHero * 10]) {
                            notEnoughMagic = true;
                        } else if (selectedId >= 10 && selectedId <= 13) {
                            battleMode = 3;
                            targetHero = currentHero;
                        } else {
                            performTurn(currentHero, (byte) 2, selectedId);
                        }
                        break;
                    case UP:
                        listCursor--;
                        break;
                    case DOWN:
                        listCursor++;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        battleMode = 0;
                        break;
                    case -21:
                    case -6:
                    case FIRE:
                    case 21:
                        // Nothing happens when no potion is owned.
                        if (filterItems(20, 29, false).length == 0) {
                            break;
                        }
                        // With two heroes the target is chosen; with one the item goes to the
                        // first hero.
                        if (maxMember == 1) {
                            battleMode = 3;
                            targetHero = currentHero;
                        } else {
                            performTurn(currentHero, (byte) 0, selectedId);
                        }
                        break;
                    case UP:
                        listCursor--;
                        break;
                    case RIGHT:
                        if (filterItems(20, 29, false).length > 0) {
                            // Item details use the map screen's menuState 10 with shopMode 0,
                            // which returns to battle.
                            screenState = 1;
                            menuState = 10;
                            shopMode = 0;
                            selectedItemId = (byte) -selectedId;
                        }
                        break;
                    case DOWN:
                        listCursor++;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        // Back goes to the list the action came from, told apart by the sign of
                        // selectedId.
                        if (selectedId > 0) {
                            battleMode = 1;
                        } else {
                            battleMode = 2;
                        }
                        break;
                    case -21:
                    case -6:
                    case FIRE:
                    case 21:
                        performTurn(currentHero, targetHero, selectedId);
                        break;
                    case UP:
                    case RIGHT:
                        if (maxMember == 1) {
                            targetHero = 1;
                        }
                        break;
                    case LEFT:
                    case DOWN:
                        targetHero = 0;
                        break;
                    default:
                        break;
                }
                break;
            // Result screen, reached after victory or defeat; flight returns to the map inside
            // endBattle.
            case 4:
                if (key != FIRE && key != -6 && key != -21) {
                    break;
                }
                // A fallen second hero rejoins with at least 1 HP.
                if (reviveNeeded) {
                    reviveNeeded = false;
                    maxMember = 1;
                    if (stats[12] <= 0) {
                        stats[12] = 1;
                    }
                }
                if (playerDefeated) {
                    // Defeat returns to the title.
                    loadMenuImages();
                    playerDefeated = false;
                    repaint();
                } else {
                    screenState = 1;
                    // markerKey lets trigger kind 5 react to this victory.
                    markerKey = enemyIndex;
                    triggerEvents();
                    sleepFrame(200);
                }
                currentMusic = "game.mid";
                playMusicIfEnabled(currentMusic);
                break;
            default:
                break;
        }
    }

    /**
     * Plays one hero action and, after the last hero in the rotation, the enemy's reply. The
     * second argument reaches performAction as the target and the third as the action.
     */
    private void performTurn(byte attacker, byte action, byte param) {
        if (integrityKey5 != Guard.checks[5]) {
            return;
        }
        battleMode = -1;
        performAction(attacker, action, param);
        battleCursor = 0;

        // The enemy falling ends the battle as a victory before anyone else acts.
        if (stats[22] <= 0) {
            endBattle(0);
        } else {
            currentHero++;
            if (currentHero > maxMember) {
                currentHero = 2;
            } else {
                targetHero = currentHero;
            }
            // Index 2 is the enemy's turn
            if (currentHero == 2) {
                // The enemy picks a random hero still in the rotation, and on half of its turns
                // uses its bonus action instead of a plain attack.
                performAction(2, randomInt(maxMember + 1), randomInt(2) == 0 ?
                        enemyBonus[enemyIndex] : 0);
                // The first hero falling loses the battle; the second falling only drops out of
                // the rotation.
                if (stats[2] <= 0) {
                    endBattle(1);
                    return;
                }
                if (stats[12] <= 0) {
                    maxMember = 0;
                    reviveNeeded = true;
                }
                currentHero = 0;
                targetHero = 0;
            }
            battleMode = 0;
            targetHero = currentHero;
        }
    }

    /**
     * Resolves and animates one action: a negative action uses that item, 0..3 are physical
     * attacks, 10..13 heal, and other ids are damaging spells. Each stage sets display state and
     * waits 500 ms so drawBattle shows it.
     */
    private void performAction(int attacker, int target, int action) {
        if (integrityKey6 != Guard.checks[6]) {
            return;
        }
        lastTarget = (byte) target;
        actionId = (byte) action;
        enemyOffset = 0;
        damageSlot = -1;

        // Non-negative actions pay their MP cost up front.
        if (action >= 0) {
            stats[4 + attacker * 10] -= skillCost[action];
        }
        if (action < 0) {
            // Item: one copy is used and its HP and MP values are added to the target, capped at
            // the maxima; the real gains are shown in turn as green and blue numbers.
            heroAnim[attacker] = 0;
            itemCounts[-action]--;

            short oldHp = stats[2 + target * 10];
            short oldMp = stats[4 + target * 10];

            stats[2 + 10 * target] += itemValue((byte) -action, 1);
            stats[4 + 10 * target] += itemValue((byte) -action, 3);

            if (stats[2 + 10 * target] > stats[1 + 10 * target]) {
                stats[2 + 10 * target] = stats[1 + 10 * target];
            }
            if (stats[4 + 10 * target] > stats[3 + 10 * target]) {
                stats[4 + 10 * target] = stats[3 + 10 * target];
            }

            short gainHp = (short) (stats[2 + 10 * target] - oldHp);
            short gainMp = (short) (stats[4 + 10 * target] - oldMp);

            if (gainHp > 0) {
                damageValue = gainHp;
                damageSlot = (byte) (1 + target * 3);
                sleepFrame(500);
            }
            if (gainMp > 0) {
                damageValue = gainMp;
                damageSlot = (byte) (2 + target * 3);
                sleepFrame(500);
            }
        } else {

            if (action <= 3) {
                // enemyOffset 1 for the second hero as target moves the enemy frame in drawBattle.
                if (target == 0) {
                    enemyOffset = -1;
                }
                if (target == 1) {
                    enemyOffset = 1;
                }

                heroAnim[attacker] = 1;
                sleepFrame(500);
                damageSlot = (byte) (target * 3);

                int damage;
                // Miss check: with attacker agility 30 at level 2 against a level 3 target with
                // agility 20, randomInt(30 * 3 / 3) < 20 / 3 misses on rolls 0..5, 6 in 30.
                if (randomInt(getTotalStat(9 + attacker * 10) * (stats[attacker * 10] + 1)
                        / stats[target * 10]) < getTotalStat(9 + target * 10) / (stats[attacker * 10] + 1)) {
                    damage = 0;
                } else {
                    // When attack exceeds defense by less than 10, damage is attack squared / (3 *
                    // defense), so 20 against 15 gives 400 / 45 = 8; otherwise (level + 2) *
                    // difference / (target level + 2), so level 3 with 40 against 10 on a level 1
                    // target gives 5 * 30 / 3 = 50. Both add randomInt(2 * level).
                    if (getTotalStat(5 + attacker * 10) - getTotalStat(6 + target * 10) < 10) {
                        damage = getTotalStat(5 + attacker * 10)
                                * getTotalStat(5 + attacker * 10) / (getTotalStat(6 + target * 10) * 3)
                                + randomInt(stats[attacker * 10] * 2);
                    } else {
                        damage = (stats[attacker * 10] + 2)
                                * (getTotalStat(5 + attacker * 10) - getTotalStat(6 + target * 10))
                                / (stats[target * 10] + 2)
                                + randomInt(stats[attacker * 10] * 2);
                    }
                    // Physical skills 1, 2 and 3 multiply by 4/3, 8/5 and 23/10.
                    if (action == 1) {
                        damage = damage * 4 / 3;
                    }
                    if (action == 2) {
                        damage = damage * 8 / 5;
                    }
                    if (action == 3) {
                        damage = damage * 23 / 10;
                    }
                    // A plain attack doubles with a chance of agility in 999, about 3% at 30.
                    if (action == 0 && randomInt(999) < getTotalStat(9 + attacker * 10)) {
                        damage *= 2;
                    }

                    // A floor of 1, forced to 1 against defense above 250, then a third while
                    // fighting enemies above index 26 whoever attacks, which can bring 1 or 2 down
                    // to 0.
                    if (damage < 1) {
                        damage = 1;
                    }
                    if (getTotalStat(6 + target * 10) > 250) {
                        damage = 1;
                    }
                    if (enemyIndex > 26) {
                        damage /= 3;
                    }
                }
                // The number shows for 500 ms before HP drops, floored at 0.
                damageValue = (short) damage;
                sleepFrame(500);
                stats[2 + 10 * target] -= damageValue;
                if (stats[2 + 10 * target] < 0) {
                    stats[2 + 10 * target] = 0;
                }
            } else {
                // Heals; both heroes' HP is read before and after to show the gains.
                if (action > 9 && action <= 13) {
                    heroAnim[attacker] = 2;
                    sleepFrame(500);

                    short oldHp = stats[2];
                    short oldMp = stats[12];

                    // Skills 10 and 11 heal the target by (1 + (skill - 10) * 4) / 5 of max HP, a
                    // fifth or all of it; skills 12 and 13 heal both heroes by 7/20 or 12/20 of
                    // their own max HP.
                    if (action <= 11) {
                        stats[2 + 10 * target] += stats[1 + 10 * target]
                                * (1 + (action - 10) * 4) / 5;
                    } else {
                        stats[2] += stats[1]
                                * (7 + (action - 12) * 5) / 20;
                        stats[12] += stats[11]
                                * (7 + (action - 12) * 5) / 20;
                    }
                    if (stats[2] > stats[1]) {
                        stats[2] = stats[1];
                    }
                    if (stats[12] > stats[11]) {
                        stats[12] = stats[11];
                    }

                    short gainHp = (short) (stats[2] - oldHp);
                    short gainMp = (short) (stats[12] - oldMp);

                    // Gains show in slot 1 for the first hero and slot 4 for the second.
                    if (gainHp > 0) {
                        damageValue = gainHp;
                        damageSlot = 1;
                        sleepFrame(500);
                    }
                    if (gainMp > 0) {
                        damageValue = gainMp;
                        damageSlot = 4;
                        sleepFrame(500);
                    }
                } else {
                    if (action > 13) {
                        enemyOffset = 0;
                    }

                    // Spells 4..9 show one of three effect frames over the enemy during the
                    // casting pause.
                    if (action <= 13) {
                        switch (action) {
                            case 4:
                                effectFrame = 15;
                                break;
                            case 5:
                                effectFrame = 17;
                                break;
                            case 6:
                                effectFrame = 16;
                                break;
                            case 7:
                                effectFrame = 15;
                                break;
                            case 8:
                                effectFrame = 16;
                                break;
                            case 9:
                                effectFrame = 17;
                                break;
                            default:
                                break;
                        }
                    }

                    heroAnim[attacker] = 2;
                    sleepFrame(500);
                    effectFrame = 0;

                    int damage;
                    // Spell power is magic attack times skillPower: when that exceeds magic
                    // defense by less than 10, damage is magic attack squared * power / (3 * magic
                    // defense), otherwise magic attack * difference * 2 / (5 * magic defense), so
                    // 30 with power 2 against 20 gives 30 * 40 * 2 / 100 = 24. randomInt(2 *
                    // level) is added.
                    if (getTotalStat(7 + attacker * 10) * skillPower[action]
                            - getTotalStat(8 + target * 10) < 10) {
                        damage = getTotalStat(7 + attacker * 10) * skillPower[action]
                                * getTotalStat(7 + attacker * 10) / (getTotalStat(8 + target * 10) * 3)
                                + randomInt(stats[attacker * 10] * 2);
                    } else {
                        damage = getTotalStat(7 + attacker * 10)
                                * (getTotalStat(7 + attacker * 10) * skillPower[action]
                                - getTotalStat(8 + target * 10))
                                * 2 / (getTotalStat(8 + target * 10) * 5)
                                + randomInt(stats[attacker * 10] * 2);
                    }
                    // Battles against enemy 30 divide spell damage by three in either direction.
                    if (enemyIndex == 30) {
                        damage /= 3;
                    }
                    damageValue = (short) damage;
                    damageSlot = (byte) (target * 3);

                    sleepFrame(500);
                    stats[2 + 10 * target] -= damageValue;
                    if (stats[2 + 10 * target] < 0) {
                        stats[2 + 10 * target] = 0;
                    }
                    // Skills above 22 also hit the other side
                    if (action > 22) {
                        // With a hero as target, 1 - target is the other hero, whose damage is
                        // worked out against that hero's own magic defense.
                        damageSlot = (byte) ((1 - target) * 3);
                        if (getTotalStat(7 + attacker * 10) * skillPower[action]
                                - getTotalStat(8 + (1 - target) * 10) < 10) {
                            damage = getTotalStat(7 + attacker * 10) * skillPower[action]
                                    * getTotalStat(7 + attacker * 10) / (getTotalStat(8 + (1 - target) * 10) * 3)
                                    + randomInt(stats[attacker * 10] * 2);
                        } else {
                            damage = getTotalStat(7 + attacker * 10)
                                    * (getTotalStat(7 + attacker * 10) * skillPower[action]
                                    - getTotalStat(8 + (1 - target) * 10))
                                    * 2 / (getTotalStat(8 + (1 - target) * 10) * 5)
                                    + randomInt(stats[attacker * 10] * 2);
                        }
                        if (enemyIndex == 30) {
                            damage /= 3;
                        }
                        damageValue = (short) damage;
                        sleepFrame(500);
                        stats[2 + 10 * (1 - target)] -= damageValue;
                        if (stats[2 + 10 * (1 - target)] < 0) {
                            stats[2 + 10 * (1 - target)] = 0;
                        }
                    }
                }
            }
        }
        // Clears the action's display state and holds one more 500 ms frame.
        heroAnim[attacker] = 0;
        enemyOffset = 0;
        damageSlot = -1;
        actionId = 0;
        sleepFrame(500);
    }

    /**
     * Moves to the result phase: 2 is flight, 1 defeat, other values victory; -1 also adds the
     * second hero to the party.
     */
    private void endBattle(int result) {
        if (integrityKey2 != Guard.checks[2]) {
            return;
        }
        if (result == -1) {
            partySize = 2;
        }
        resultKind = (byte) result;
        battleMode = 4;

        // Flight returns to the map after 500 ms, with a hero at 0 HP lifted to 1.
        if (result == 2) {
            sleepFrame(500);
            screenState = 1;
            if (stats[2] <= 0) {
                stats[2] = 1;
            }
            if (stats[12] <= 0) {
                stats[12] = 1;
            }
            sleepFrame(200);
        } else if (result == 1) {
            playerDefeated = true;
            sleepFrame(200);
        } else {
            currentHero = 0;
            targetHero = 0;
            resultLines = new String[10];
            resultLineCount = 1;
            resultLines[1] = "\u83b7\u5f97" + enemyExp[enemyIndex] + "\u70b9\u7ecf\u9a8c\u503c";
            resultLines[0] = "\u6218\u6597\u80dc\u5229";

            // Experience stops at 14745 so its hundreds, 147, still fit the unsigned byte loadGame
            // reads back.
            stats[30] += enemyExp[enemyIndex];
            if (stats[30] > 14745) {
                stats[30] = 14745;
            }
            // The second hero gains experience only while still in the rotation.
            if (maxMember == 1) {
                stats[31] += enemyExp[enemyIndex];
            }
            if (stats[31] > 14745) {
                stats[31] = 14745;
            }

            // Bit 0: first hero leveled up, bit 1: second hero
            byte levelsGained = checkLevelUp();
            // An odd result adds the first hero's line and a result of 2 or more the second's;
            // both leveling gives 3 and two lines.
            if (levelsGained % 2 == 1) {
                resultLineCount++;
                resultLines[resultLineCount] = "\u5361\u6069\u5347\u7ea7";
            }
            if (levelsGained >= 2) {
                resultLineCount++;
                resultLines[resultLineCount] = "\u4f9d\u4e3d\u5a1c\u5347\u7ea7";
            }

            // Gold is the reward value divided by 320.
            gold += enemyReward[enemyIndex] / 320;
            if (gold > 9999) {
                gold = 9999;
            }
            resultLineCount++;
            resultLines[resultLineCount] = "\u83b7\u5f97" + (enemyReward[enemyIndex] / 320) + "\u91d1\u5e01";

            // The drop id is the reward modulo 32 and 0 means none; enemies above index 18 drop it
            // unconditionally, others with a 4 in 10 chance, and the count stops at 99.
            int dropId = enemyReward[enemyIndex] % itemCounts.length;
            if (dropId > 0 && (enemyIndex > 18 || randomInt(10) < 4)) {
                itemCounts[dropId]++;
                if (itemCounts[dropId] > 99) {
                    itemCounts[dropId] = 99;
                }
                resultLineCount++;
                resultLines[resultLineCount] = "\u83b7\u5f97" + itemNames[dropId];
            }
            resultLineCount++;
        }
    }

    /**
     * Draws a track line and a thumb whose height is height * visible / (start + end + visible)
     * and whose offset is (height - thumb) * start / (start + end); height 100, start 3, end 2 and
     * visible 5 give a 50-pixel thumb 30 pixels down.
     */
    private static void drawScrollBar(Graphics g, int x, int y, int width, int height, int start, int end, int visible) {
        if (integrityKey2 != Guard.checks[2]) {
            return;
        }
        int displayHeight = height * visible / (start + end + visible);
        g.setColor(0xA1DFF9);
        g.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
        int offset = (height - displayHeight) * start / (start + end);
        g.setColor(0xFBB113);
        g.fillRect(x, y + offset, width, displayHeight);
    }

    /**
     * Draws the standard panel with inclusive right and bottom edges: an optional black clear one
     * pixel wider, a light fill, then four nested outlines in dark, mid, dark and dark.
     */
    static void drawBox(Graphics g, int left, int top, int right, int bottom, boolean clear) {
        if (integrityKey6 != Guard.checks[6]) {
            return;
        }
        if (clear) {
            g.setColor(0x000000);
            g.fillRect(left, top, right - left + 1, bottom - top);
        }
        g.setColor(0xCEDADC);
        g.fillRect(left, top, right - left, bottom - top);
        g.setColor(0x536366);
        g.drawRect(left, top, right - left, bottom - top);
        g.setColor(0xA0ACAE);
        g.drawRect(left + 1, top + 1, right - left - 2, bottom - top - 2);
        g.setColor(0x536366);
        g.drawRect(left + 2, top + 2, right - left - 4, bottom - top - 4);
        g.drawRect(left + 3, top + 3, right - left - 6, bottom - top - 6);
    }

    /**
     * Draws the selection highlight between two inclusive corners: a light inner outline, a filled
     * interior and an orange frame whose corners are cut by two-pixel diagonals.
     */
    private static void drawPanelBorder(Graphics g, int x1, int y1, int x2, int y2) {
        if (integrityKey5 != Guard.checks[5]) {
            return;
        }
        g.setColor(0xA1DFF9);
        g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
        g.setColor(0xB9AFA5);
        g.fillRect(x1 + 2, y1 + 2, x2 - x1 - 3, y2 - y1 - 3);
        g.setColor(0xFBB113);
        g.drawLine(x1 + 2, y1, x1, y1 + 2);
        g.drawLine(x2 - 2, y1, x2, y1 + 2);
        g.drawLine(x1 + 2, y2, x1, y2 - 2);
        g.drawLine(x2 - 2, y2, x2, y2 - 2);
        g.drawLine(x1 + 2, y1, x2 - 2, y1);
        g.drawLine(x1, y1 + 2, x1, y2 - 2);
        g.drawLine(x1 + 2, y2, x2 - 2, y2);
        g.drawLine(x2, y1 + 2, x2, y2 - 2);
    }

    /**
     * Draws the skill menu for the hero in menuIndex: portrait, MP, hero names, and the scrolling
     * list of skillIds with their costs.
     */
    private void drawSkillList(Graphics g) {
        if (integrityKey3 != Guard.checks[3]) {
            return;
        }
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        drawBox(g, 0, 0, panelWidth - 1, panelHeight - 1, true);
        uiSheet.drawFrame(g, menuIndex == 0 ? 8 : 18, 5, 8, Graphics.LEFT | Graphics.TOP, false);
        g.setColor(0x5075FF);
        g.drawString("\u9b54" + ':' + stats[menuIndex * 10 + 4]
                + '/' + stats[menuIndex * 10 + 3], 55, 26, Graphics.LEFT | Graphics.TOP);
        g.setColor(menuIndex == 0 ? 0x5075FF : 0x66686D);
        g.drawString("\u5361\u6069", 55, 5, Graphics.LEFT | Graphics.TOP);
        if (partySize == 2) {
            g.setColor(menuIndex == 1 ? 0x5075FF : 0x66686D);
            g.drawString("\u4f9d\u4e3d\u5a1c", panelWidth - 20, 5, Graphics.RIGHT | Graphics.TOP);
        }
        int count = skillIds.length;
        int scrollOffset = listIndex - 1;
        // The list area is 60 pixels shorter than the panel; rows are that height divided by
        // lineHeight, one fewer when it divides exactly, and stretched to fill it, so 160 and 16
        // give 9 rows of 17 pixels.
        int displayHeight = panelHeight - 60;
        int itemHeight = displayHeight / lineHeight;
        if (displayHeight % lineHeight == 0) {
            itemHeight--;
        }
        int lineHeightDisp = displayHeight / itemHeight;
        // The top row trails the cursor by one, clamped to 0..count - rows.
        if (scrollOffset > count - itemHeight) {
            scrollOffset = count - itemHeight;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        int cursorY = (listIndex - scrollOffset) * lineHeightDisp + 53;
        drawPanelBorder(g, 10, cursorY, panelWidth - 14, cursorY
                + lineHeightDisp + 1);
        for (byte i = 0; i < itemHeight && scrollOffset + i < count; i++) {
            // Unaffordable skills are pink, even when selected.
            if (skillCost[skillIds[scrollOffset + i]] > stats[4 + menuIndex * 10]) {
                g.setColor(0xEBB9BF);
            } else if (scrollOffset + i == listIndex) {
                g.setColor(0x000000);
            } else {
                g.setColor(0x5075FF);
            }
            g.drawString(skillNames[skillIds[scrollOffset + i]], 14, i
                    * lineHeightDisp + 56, Graphics.LEFT | Graphics.TOP);
            g.drawString(Integer.toString(skillCost[skillIds[scrollOffset + i]]), panelWidth - 20, i
                    * lineHeightDisp + 56, Graphics.RIGHT | Graphics.TOP);
        }
        if (count > itemHeight) {
            drawScrollBar(g, panelWidth - 10, 54, 3, displayHeight,
                    listIndex, count - scrollOffset - itemHeight, itemHeight);
        }
    }

    /**
     * Draws the HUD for one hero: frames, HP and MP bars scaled to 55 and 52 pixels, and the
     * selected command icon.
     */
    private void drawHeroBars(Graphics g, int hero, int cursor) {
        if (integrityKey6 != Guard.checks[6]) {
            return;
        }
        // The strip cell for a command is command + 1, with command 3 in cell 0; the strip is
        // shifted left 27 pixels per cell under a 27x27 clip.
        int iconFrame = cursor + 1;
        if (cursor == 3) {
            iconFrame = 0;
        }
        uiSheet.drawFrameAnchored(g, 19, 10, 262);
        uiSheet.drawFrameAnchored(g, 21, 5, 5);
        // 40 of 80 HP gives 40 * 55000 / 80 / 1000 = 27 pixels.
        int hpWidth = stats[hero * 10 + 2] * 1000 * 55 / stats[hero * 10 + 1] / 1000;
        g.setColor(0xDA0000);
        g.fillRect(36, 22, hpWidth, 2);
        int mpWidth = stats[hero * 10 + 4] * 1000 * 52 / stats[hero * 10 + 3] / 1000;
        g.setColor(0x0005D1);
        g.fillRect(38, 29, mpWidth, 2);
        // Show only the selected command icon of the strip
        g.setClip(23, 274, 27, 27);
        uiSheet.drawFrameAnchored(g, 24, 23 - iconFrame * 27, 274);
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Previews the heal-skill target screen with the same twentieths-of-max-HP formula that the
     * confirm in handleMenuKey applies; both rows show HP, the second taken from stats[12].
     */
    private void drawSkillDetail(Graphics g) {
        if (integrityKey6 != Guard.checks[6]) {
            return;
        }
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        drawBox(g, -7, 30, panelWidth + 7, panelHeight - 30, true);

        g.setColor(0x5075FF);
        g.drawString("\u6280\u80fd", 15, 40, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x000000);
        g.drawString(skillNames[selectedItem], 60, 40, Graphics.LEFT | Graphics.TOP);

        int power = 0;
        if (selectedItem == 10) {
            power = 4;
        }
        if (selectedItem == 11) {
            power = 16;
        }
        if (selectedItem == 12) {
            power = 7;
        }
        if (selectedItem == 13) {
            power = 12;
        }

        short newHp = (short) (stats[2] + stats[1] * power / 20);
        short newMp = (short) (stats[12] + stats[11] * power / 20);

        if (newHp > stats[1]) {
            newHp = stats[1];
        }
        if (newMp > stats[11]) {
            newMp = stats[11];
        }

        int lineGap = lineHeight + 4;
        // For skills 10 and 11 the highlight follows targetIndex; for 12 and 13 it spans both rows
        // since both heroes heal.
        if (selectedItem <= 11) {
            int rowY = 57 + targetIndex * lineGap;
            drawPanelBorder(g, -2, rowY, panelWidth + 2,
                    rowY + lineHeight + 5);
            g.setColor(targetIndex == 0 ? 0x000000 : 0x5075FF);
            g.drawString("\u5361\u6069 \u547d: "
                    + stats[2] + "->" + newHp, 2, 60, Graphics.LEFT | Graphics.TOP);
            g.setColor(targetIndex == 1 ? 0x000000 : 0x5075FF);
            g.drawString("\u4f9d\u4e3d\u5a1c \u547d: "
                    + stats[12] + "->" + newMp, 2, 60 + lineGap, Graphics.LEFT | Graphics.TOP);
        } else {
            drawPanelBorder(g, -2, 57, panelWidth + 2, 72 + lineGap);
            g.setColor(0x000000);
            g.drawString("\u5361\u6069 \u547d:" + stats[2] + "->" + newHp, 2, 60, Graphics.LEFT | Graphics.TOP);
            g.drawString("\u4f9d\u4e3d\u5a1c \u547d:" + stats[12] + "->" + newMp
                    , 2, 60 + lineGap, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Full-screen box with a heading, the pre-wrapped errorLines and a label in the bottom right
     * corner; only the -7 key group leaves this screen.
     */
    private void drawErrorScreen(Graphics g) {
        if (integrityKey2 != Guard.checks[2]) {
            return;
        }
        drawBox(g, 0, 0, 238, 318, true);
        g.setColor(0x5075FF);
        g.drawString("\u51fa\u9519\u4e86", 120, 9, Graphics.HCENTER | Graphics.TOP);

        for (int i = 0; i < errorLines.length; i++) {
            g.drawString(errorLines[i], 9, 26 + i * lineHeight, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0);
        g.drawString("\u8fd4\u56de", 237, 317, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Fades by blacking the first 2 * fadeLevel lines of each 8-pixel band over 41 bands (328
     * pixels, enough for 320); fadeLevel 2 blacks 4 lines of 8.
     */
    private void drawStripes(Graphics g) {
        if (integrityKey3 != Guard.checks[3]) {
            return;
        }
        g.setColor(0);
        byte block = 0;
        while (block < 41) {
            byte offset = 0;
            while (offset <= (fadeLevel << 1) - 1) {
                int y = (block << 3) + offset;
                g.drawLine(0, y, 240, y);
                offset++;
            }
            block++;
        }
    }

    /**
     * Draws the chapter number over the menu art and a growing bar; each paint adds 4 pixels after
     * checking, so at least 29 paints pass before the bar reads 112 and, if loadLevel has
     * finished, the map shows.
     */
    private void drawLoadingScreen(Graphics g) {
        if (integrityKey0 != Guard.checks[0]) {
            return;
        }
        if (menuImage == null) {
            menuImage = loadImage(menuImage, "/menu.png");
        }
        g.drawImage(menuImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        // Text is drawn as a blue outline first, then in white on top.
        g.setColor(0x5075FF);
        drawOutlinedString(g, "\u7b2c" + (chapter + 1) + "\u7ae0", 120, 180, Graphics.HCENTER | Graphics.TOP);
        drawOutlinedString(g, "\u8bfb\u53d6\u4e2d", 120, 200, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xFFFFFF);
        g.drawString("\u7b2c" + (chapter + 1) + "\u7ae0", 120, 180, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u8bfb\u53d6\u4e2d", 120, 200, Graphics.HCENTER | Graphics.TOP);
        drawBox(g, 60, 230, 180, 245, false);
        g.setColor(0x5075FF);
        g.fillRect(64, 234, loadProgress, 8);
        if (loadState == 1 && loadProgress >= 112) {
            screenState = 1;
        }
        loadProgress += 4;
    }

    /**
     * Shows text in a box centred on the screen: texts longer than lineChars are wrapped to 210
     * pixels and the box grows with the line count, so four 16-pixel lines span (320 - 84 - 10) >>
     * 1 = 113 to (320 + 84 + 30) >> 1 = 217; shorter texts get a box 12 pixels wider than the
     * string.
     */
    static void drawCenteredMessage(Graphics g, String text) {
        if (integrityKey0 != Guard.checks[0]) {
            return;
        }
        if (text.length() > lineChars) {
            String[] lines = wrapText(text, 210, smallFont, '\n');
            drawBox(g,
                    6,
                    320 - (lineHeight + 5) * lines.length - 10 >> 1,
                    234,
                    320 + (lineHeight + 5) * lines.length + 30 >> 1,
                    false
            );
            g.setColor(0x5075FF);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i],
                        120,
                        (320 - lineHeight * lines.length >> 1) + i * (lineHeight + 5),
                        Graphics.HCENTER | Graphics.TOP
                );
            }
        } else {
            drawBox(g,
                    240 - smallFont.stringWidth(text) - 12 >> 1,
                    320 - lineHeight - 10 >> 1,
                    240 + smallFont.stringWidth(text) + 12 >> 1,
                    320 + lineHeight + 10 >> 1,
                    false
            );
            g.setColor(0x5075FF);
            g.drawString(text, 120, 320 - lineHeight >> 1, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws the hero header, then three rows with slot icons, labels and the names of
     * equipment[slot + 3 * hero].
     */
    private void drawEquipmentPanel(Graphics g, int hero) {
        if (integrityKey5 != Guard.checks[5]) {
            return;
        }
        drawCharacterHeader(g, hero);

        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        int x = 23;
        int y = 25;
        uiSheet.drawFrameAnchored(g, 14, x - 25, y - 2);
        uiSheet.drawFrameAnchored(g, 15, x - 25, y + 23 + 15);
        uiSheet.drawFrameAnchored(g, 16, x - 25, y + 48 + 30);
        g.setColor(0x5075FF);
        g.drawString("\u6b66\u5668\uff1a", x, y, Graphics.LEFT | Graphics.TOP);
        g.drawString("\u8eab\u4f53\uff1a", x, y + 25 + 15, Graphics.LEFT | Graphics.TOP);
        g.drawString("\u9970\u54c1\uff1a", x, y + 50 + 30, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x66686D);

        int labelWidth = smallFont.stringWidth("\u6b66\u5668\uff1a") + 3;
        g.drawString(itemNames[equipment[0 + hero * 3]], x + labelWidth, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(itemNames[equipment[1 + hero * 3]], x + labelWidth, y + 25 + 15, Graphics.LEFT | Graphics.TOP);
        g.drawString(itemNames[equipment[2 + hero * 3]], x + labelWidth, y + 50 + 30, Graphics.LEFT | Graphics.TOP);
        g.translate(0, 0);
    }

    /**
     * Clears the panel and draws the portrait frame and the heroes' names and levels; the selected
     * hero is blue, the other grey, and the second appears only with two in the party.
     */
    private void drawCharacterHeader(Graphics g, int hero) {
        if (integrityKey3 != Guard.checks[3]) {
            return;
        }
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        drawBox(g, 0, 0, panelWidth, panelHeight, true);

        uiSheet.drawFrame(g, hero == 0 ? 8 : 18, 5, 8, Graphics.LEFT | Graphics.TOP, false);
        g.setColor(hero == 0 ? 0x5075FF : 0x66686D);
        g.drawString("\u5361\u6069", 55, 5, Graphics.LEFT | Graphics.TOP);
        g.drawString(stats[0] + "\u7ea7", panelWidth - 12, 5, Graphics.RIGHT | Graphics.TOP);
        if (partySize == 2) {
            g.setColor(hero == 1 ? 0x5075FF : 0x66686D);
            g.drawString("\u4f9d\u4e3d\u5a1c", 55, 5 + lineHeight + 1, Graphics.LEFT | Graphics.TOP);
            g.drawString(stats[10] + "\u7ea7", panelWidth - 12, 5 + lineHeight + 1, Graphics.RIGHT | Graphics.TOP);
        }
        g.translate(0, 0);
    }

    /**
     * Lists experience against the next level's threshold, HP and MP as current/max, and attack,
     * defense, magic stats and agility including equipment through getTotalStat. One StringBuffer
     * is reused, emptied with setLength(0).
     */
    private void drawCharacterStats(Graphics g, int hero) {
        if (integrityKey6 != Guard.checks[6]) {
            return;
        }
        drawCharacterHeader(g, hero);
        int col1 = 7;
        int col2 = 125;
        int row0 = 55;
        int rowGap = 30;

        g.setColor(0x5075FF);
        StringBuffer buf = new StringBuffer();

        g.drawString(buf.append("\u7ecf\u9a8c: ")
                .append(stats[30 + hero])
                .append('/')
                .append(levelThresholds[stats[10 * hero] + 1])
                .toString(), col1, row0, Graphics.LEFT | Graphics.TOP);
        buf.setLength(0);
        g.drawString(buf.append("\u547d: ")
                .append(stats[hero * 10 + 2])
                .append('/')
                .append(stats[hero * 10 + 1])
                .toString(), col1, row0 + rowGap, Graphics.LEFT | Graphics.TOP);
        buf.setLength(0);
        g.drawString(buf.append("\u9b54: ")
                .append(stats[hero * 10 + 4])
                .append('/')
                .append(stats[hero * 10 + 3])
                .toString(), col1, row0 + rowGap * 2, Graphics.LEFT | Graphics.TOP);
        buf.setLength(0);
        g.drawString(buf.append("\u653b\u51fb: ")
                .append(getTotalStat(hero * 10 + 5))
                .toString(), col1, row0 + rowGap * 3, Graphics.LEFT | Graphics.TOP);
        buf.setLength(0);
        g.drawString(buf.append("\u9632\u5fa1: ")
                .append(getTotalStat(hero * 10 + 6))
                .toString(), col1, row0 + rowGap * 4, Graphics.LEFT | Graphics.TOP);
        buf.setLength(0);
        g.drawString(buf.append("\u9b54\u653b: ")
                .append(getTotalStat(hero * 10 + 7))
                .toString(), col2, row0 + rowGap, Graphics.LEFT | Graphics.TOP);
        buf.setLength(0);
        g.drawString(buf.append("\u9b54\u9632: ")
                .append(getTotalStat(hero * 10 + 8))
                .toString(), col2, row0 + rowGap * 2, Graphics.LEFT | Graphics.TOP);
        buf.setLength(0);
        g.drawString(buf.append("\u654f\u6377: ")
                .append(getTotalStat(hero * 10 + 9))
                .toString(), col2, row0 + rowGap * 3, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws one item's card: icon and name, count, price and wrapped description; with showActions
     * it adds the use or equip box listing the heroes with subCursor highlighted.
     */
    private void drawItemList(Graphics g,
                              boolean showActions, byte itemId, int category) {
        if (integrityKey3 != Guard.checks[3]) {
            return;
        }
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);

        // Derive the category from the item id: weapons, armor, accessories, potions
        if (category == -1) {
            if (itemId < 9) {
                category = 0;
            } else if (itemId < 15) {
                category = 1;
            } else if (itemId < 20) {
                category = 2;
            } else {
                category = 3;
            }
        }
        drawBox(g, 0, 0, panelWidth, panelHeight, false);

        int rowHeight = lineHeight + 1;
        int charWidth = smallFont.charWidth('\u52c7');
        int actionX = 74;
        int actionY = 6;
        int actionWidth = charWidth * 3 + 10;

        // The box caption differs for potions (category 3); with one hero only the first hero is
        // listed.
        if (showActions) {
            if (partySize == 1) {
                g.setColor(0xFBB113);
                g.drawRect(actionX, actionY, actionWidth, (lineHeight << 1) + 7);
                g.drawRect(actionX, actionY, actionWidth, lineHeight + 3);
                g.drawString(category == 3 ? "\u4f7f \u7528" : "\u88c5 \u5907", actionX
                        + (actionWidth >> 1), 8, Graphics.HCENTER | Graphics.TOP);
                int cursorY = actionY + lineHeight + 3;
                drawPanelBorder(g, actionX + 2, cursorY + 2, actionX
                                + actionWidth - 2, cursorY + lineHeight + 2
                );
                g.setColor(0);
                g.drawString("\u5361\u6069",
                        actionX + (actionWidth >> 1), actionY + lineHeight + 5, Graphics.HCENTER | Graphics.TOP
                );
            } else {
                g.setColor(0xFBB113);
                g.drawRect(actionX, actionY, actionWidth, lineHeight * 3 + 7);
                g.drawRect(actionX, actionY, actionWidth, lineHeight + 3);
                g.drawString(category == 3 ? "\u4f7f \u7528" : "\u88c5 \u5907", actionX
                        + (actionWidth >> 1), 8, Graphics.HCENTER | Graphics.TOP);
                int cursorY = actionY + lineHeight + 3 + subCursor * (lineHeight + 2);
                drawPanelBorder(g, actionX + 2, cursorY + 2, actionX
                        + actionWidth - 2, cursorY + lineHeight + 2
                );
                g.setColor(subCursor == 0 ? 0x000000 : 0x5075FF);
                g.drawString("\u5361\u6069",
                        actionX + (actionWidth >> 1), actionY + lineHeight + 5, Graphics.HCENTER | Graphics.TOP
                );
                g.setColor(subCursor == 1 ? 0x000000 : 0x5075FF);
                g.drawString("\u4f9d\u4e3d\u5a1c",
                        actionX + (actionWidth >> 1), actionY + (lineHeight << 1) + 6, Graphics.HCENTER | Graphics.TOP
                );
            }
        }

        int textY = 15;
        g.setColor(0x000000);

        // Narrow fonts leave room for the category icon before the name.
        if (charWidth < 14) {
            uiSheet.drawFrameAnchored(g, category + 14, 5, 5);
            g.drawString(itemNames[itemId], 40, textY, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawString(itemNames[itemId], 5, textY, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0x5075FF);
        g.drawString(new StringBuffer()
                .append(showActions ? "\u6570\u91cf:" : "\u62e5\u6709\u6570\u91cf:")
                .append(String.valueOf(itemCounts[itemId]))
                .toString(), 5, textY + rowHeight, Graphics.LEFT | Graphics.TOP
        );
        g.drawString(new StringBuffer()
                .append(showActions ? "\u4ef7\u683c:" : "\u8d2d\u4e70\u4ef7\u683c:")
                .append(String.valueOf(itemPrices[itemId]))
                .toString(), 5, textY + (rowHeight << 1), Graphics.LEFT | Graphics.TOP
        );
        String[] descLines = wrapText(itemDescriptions[itemId],
                panelWidth - 8, smallFont, '\n');
        for (int i = 0; i < descLines.length; i++) {
            g.drawString(descLines[i], 4, i * lineHeight + 80, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the help tabs and a scrolling window of helpLines; the first line is listIndex clamped
     * so the window stays full, and visibleLines + 1 rows are drawn.
     */
    private void drawHelpScreen(Graphics g) {
        if (integrityKey2 != Guard.checks[2]) {
            return;
        }
        TabBar.draw(g, true);
        int rowHeight = lineHeight + 4;
        byte visibleLines = (byte) (277 / rowHeight - 1);
        int firstLine = listIndex;
        if (firstLine + visibleLines > helpLines.length) {
            firstLine = helpLines.length - visibleLines;
        }
        if (firstLine < 0) {
            firstLine = 0;
        }
        for (int i = 0; i <= visibleLines && firstLine + i < helpLines.length; i++) {
            g.setColor(0xFFFFFF);
            g.drawString(helpLines[firstLine + i], 8, 30 + i * rowHeight + 10, Graphics.LEFT | Graphics.TOP);
        }
        if (helpLines.length > visibleLines) {
            drawScrollBar(g, 224, 32, 5, 277 - rowHeight + 4, firstLine,
                    helpLines.length - firstLine - visibleLines, visibleLines);
        }
        g.setColor(0);
        g.drawString("\u8fd4\u56de", 235, 315, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Draws a scrolling item list. A negative mode is the item menu under TabBar; modes 0..4 are
     * shops, which rebuild itemList on each paint (buy shops list every id of the range, the sell
     * shop only owned ids) and show the heading and gold.
     */
    private void drawShopList(Graphics g, int mode) {
        if (integrityKey5 != Guard.checks[5]) {
            return;
        }
        g.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
        if (mode < 0) {
            TabBar.draw(g, false);
        } else {
            itemList = filterItems(categoryStart[mode],
                    categoryEnd[mode] - 1, mode < 4);
            drawBox(g, 0, 0, panelWidth - 1, panelWidth - 1, false);
            g.setColor(0xFBB113);
            g.drawLine(1, lineHeight + 15, panelWidth - 1, lineHeight + 15);
            g.setColor(0x5075FF);
            g.drawString(shopTitles[mode], 6, 6, Graphics.LEFT | Graphics.TOP);
            String goldStr = Integer.toString(gold);
            int strWidth = smallFont.stringWidth(goldStr);
            uiSheet.drawFrame(g, 13, panelWidth - strWidth - 80, 3, Graphics.LEFT | Graphics.TOP, false);
            g.setColor(-1);
            TileMap.drawOutlinedText(g, goldStr, panelWidth - strWidth - 5, 6, Graphics.LEFT | Graphics.TOP);
            g.setColor(0x888800);
            g.drawString(goldStr, panelWidth - strWidth - 5, 6, Graphics.LEFT | Graphics.TOP);
        }

        int scrollOffset = listIndex - 1;
        int displayHeight = panelHeight - 38;
        int visibleLines = displayHeight / lineHeight;
        if (displayHeight % lineHeight == 0) {
            visibleLines--;
        }
        int lineHeightDisp = displayHeight / visibleLines;
        // The top row trails the cursor by one, clamped to the list.
        if (itemList.length != 0) {
            if (scrollOffset + visibleLines > itemList.length) {
                scrollOffset = itemList.length - visibleLines;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            for (int i = 0; i < visibleLines; i++) {
                int rowY = 32 + i * lineHeightDisp;
                if (scrollOffset + i >= itemList.length) {
                    break;
                }
                if (scrollOffset + i == listIndex) {
                    drawPanelBorder(g, 7, 29 + i
                                    * lineHeightDisp, panelWidth - 5,
                            29 + i
                                    * lineHeightDisp + lineHeight + 5
                    );
                }
                g.setColor(scrollOffset + i == listIndex ? 0x000000 : 0x5075FF);
                if (scrollOffset + i == listIndex && mode >= 0) {
                    g.drawLine(panelWidth - 19, rowY + 4, panelWidth - 19, rowY + 8);
                    g.drawLine(panelWidth - 18, rowY + 5, panelWidth - 18, rowY + 7);
                    g.drawLine(panelWidth - 17, rowY + 6, panelWidth - 17, rowY + 6);
                }
                // Items dearer than the gold are pink in buy shops.
                if (mode >= 0 && mode < 4
                        && itemPrices[itemList[scrollOffset + i]] > gold) {
                    g.setColor(0xEBB9BF);
                }
                if (mode < 0) {
                    g.drawString(itemNames[itemList[scrollOffset + i]], 8, rowY, Graphics.LEFT | Graphics.TOP);
                    g.drawString(Integer.toString(itemCounts[itemList[scrollOffset + i]]), panelWidth
                            - 22, rowY, Graphics.LEFT | Graphics.TOP
                    );
                } else {
                    g.drawString(new StringBuffer()
                                    .append(itemNames[itemList[scrollOffset + i]])
                                    .append(" (")
                                    .append(itemCounts[itemList[scrollOffset + i]])
                                    .append(")")
                                    .toString(),
                            8, rowY,
                            Graphics.LEFT | Graphics.TOP
                    );
                    // The sell shop shows half the price, matching what selling pays.
                    g.drawString(Integer.toString(mode == 4 ? itemPrices[itemList[scrollOffset + i]] >> 1
                                    : itemPrices[itemList[scrollOffset + i]]),
                            panelWidth - 22,
                            rowY,
                            Graphics.RIGHT | Graphics.TOP
                    );
                }
            }
        } else {
            g.setColor(0x5075FF);
            g.drawString("\u7a7a", panelWidth >> 1, 50, Graphics.HCENTER | Graphics.TOP);
        }
        if (itemList.length > visibleLines) {
            drawScrollBar(g, panelWidth - 7, 32, 3, displayHeight,
                    scrollOffset, itemList.length - scrollOffset - 5, 5);
        }
    }

    /**
     * Scans the current scene's event groups in order and starts each enabled group whose
     * conditions hold; a group that stops to wait or leaves the scene ends the scan, while a
     * finished group lets later groups be checked.
     */
    private void triggerEvents() {
        if (integrityKey5 != Guard.checks[5]) {
            return;
        }
        // Nothing new starts while a group is running.
        if (activeEvent >= 0) {
            return;
        }
        byte sceneNow = stageIndex;

        byte groupTotal = stages[sceneNow].groupCount;
        for (byte i = 0; i < groupTotal; i++) {
            if (stages[sceneNow].groupKind[i] >= 0
                    && checkEventConditions(sceneNow, i)) {
                activeEvent = i;
                eventStep = 0;
                // Clearing the inputs makes one inspection or victory start at most one group.
                markerX = -1;
                markerY = -1;
                markerKey = -1;
                if (!runEvent(sceneNow, false)) {
                    return;
                }
            }
        }
    }

    /**
     * Returns true only when every condition of the group holds, so an empty group matches;
     * nothing matches until the hero has settled on its tile.
     */
    private boolean checkEventConditions(int scene, byte group) {
        if (integrityKey6 != Guard.checks[6]) {
            return false;
        }
        if (restX != playerX || restY != playerY) {
            return false;
        }

        byte end = 0;
        while (end < stages[scene].groupEvents[group].length) {
            byte ev = stages[scene].groupEvents[group][end];

            switch (stages[scene].triggerKind[ev]) {
                // Kind 1: the first tick after entering the scene.
                case 1:
                    if (!firstFrame) {
                        return false;
                    }
                    break;
                case 2:
                    // Kind 2: the hero inside an inclusive rectangle, x from triggerValue to
                    // triggerData2 and y from triggerData1 to triggerData3.
                    if (playerX > stages[scene].triggerData2[ev]
                            || playerX < stages[scene].triggerValue[ev]
                            || playerY > stages[scene].triggerData3[ev]
                            || playerY < stages[scene].triggerData1[ev]) {
                        return false;
                    }
                    break;
                case 3:
                    // Kind 3: the tile the hero inspected.
                    if (markerX != stages[scene].triggerValue[ev]) {
                        return false;
                    }
                    if (markerY != stages[scene].triggerData1[ev]) {
                        return false;
                    }
                    break;
                case 4:
                    // Kind 4: a story flag equals whether triggerData1 is positive.
                    if (flags[stages[scene].triggerValue[ev]] != stages[scene].triggerData1[ev] > 0) {
                        return false;
                    }
                    break;
                case 5:
                    // Kind 5: the enemy just beaten.
                    if (markerKey != stages[scene].triggerValue[ev]) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
            end++;
        }
        return true;
    }

    /**
     * Runs the current group's commands from eventStep until one must wait or hands control
     * elsewhere, returning false then; when the list ends it returns true, disables groups of kind
     * 0 so they fire once, and clears activeEvent. With advance set, the waiting command is
     * stepped past first.
     */
    private boolean runEvent(int scene, boolean advance) {
        if (integrityKey1 != Guard.checks[1]) {
            return false;
        }
        if (advance) {
            eventStep++;
        }

        while (eventStep < stages[scene].groupChoices[activeEvent].length) {
            byte ev = stages[scene].groupChoices[activeEvent][eventStep];
            subCursor = 0;
            switch (stages[scene].npcKind[ev]) {
                case 1:
                    // Chapter end: autosave and load the next chapter
                    if (chapter == 7) {
                        loadMenuImages();
                        return false;
                    }

                    encounterCounter = -5;
                    autoSaving = 1;
                    sleepFrame(300);

                    // The autosave slot keeps the next chapter in its last two digits: leaving
                    // chapter 2 saves 103, which loadGame reads as chapter 3.
                    saveGame((byte) (chapter + 101));
                    autoSaving = 0;

                    fadeLevel = 1;
                    while (fadeLevel <= 4) {
                        sleepFrame(100);
                        fadeLevel++;
                    }

                    fadeLevel = 0;
                    screenState = 14;
                    TileMap.sprites = null;
                    try {
                        loadLevel((byte) (chapter + 1));
                    } catch (IOException e) {
                        screenState = 15;
                    }

                    repaint();
                    return false;

                case 2:
                    // Command 2 sets a story flag.
                    flags[stages[scene].npcValue[ev]] = stages[scene].npcData1[ev] != 0;
                    break;

                case 3:
                    // Command 3 teleports: fade out, move to a scene and tile, fade in. A negative
                    // x puts the camera on fixed tiles for scenes 1 and 2. The group is dropped
                    // without being disabled, and entering a different scene runs its triggers at
                    // once.
                    fadeLevel = 1;
                    while (fadeLevel <= 4) {
                        sleepFrame(100);
                        fadeLevel++;
                    }

                    fadeLevel = 0;
                    encounterCounter = -5;
                    byte oldStage = stageIndex;
                    stageIndex = stages[oldStage].npcValue[ev];
                    playerX = stages[oldStage].npcData1[ev];
                    playerY = stages[oldStage].npcData2[ev];
                    restX = playerX;
                    restY = playerY;
                    facing = stages[oldStage].npcData3[ev];
                    firstFrame = true;
                    prepareTiles(stageIndex);
                    if (playerX >= 0) {
                        stages[stageIndex].viewX = playerX;
                        stages[stageIndex].viewY = playerY;
                    } else if (stageIndex == 1) {
                        stages[1].viewX = 3;
                        stages[1].viewY = 4;
                    } else if (stageIndex == 2) {
                        stages[2].viewY = 5;
                        stages[2].viewX = 5;
                    }
                    activeEvent = -1;

                    fadeLevel = 4;
                    while (fadeLevel >= 0) {
                        sleepFrame(100);
                        fadeLevel--;
                    }
                    fadeLevel = 0;

                    if (oldStage != stageIndex) {
                        triggerEvents();
                    }

                    sleepFrame(200);
                    firstFrame = false;
                    return true;

                case 4:
                    // Command 4 walks the hero to a tile, x first then y, one tile per 400 ms with
                    // a walking then standing pose.
                    byte targetX = stages[scene].npcValue[ev];
                    byte targetY = stages[scene].npcData1[ev];

                    sleepFrame(200);

                    while (playerX != targetX) {
                        facing = (byte) (playerX > targetX ? 1 : 5);
                        playerX += (targetX - playerX)
                                / Math.abs(targetX - playerX);
                        stages[scene].viewX = playerX;
                        stages[scene].viewY = playerY;
                        sleepFrame(200);
                        facing = (byte) (facing == 1 ? 0 : 4);

                        restX = playerX;
                        sleepFrame(200);
                    }

                    while (playerY != targetY) {
                        facing = (byte) (playerY > targetY ? 3 : 7);
                        playerY += (targetY - playerY)
                                / Math.abs(targetY - playerY);
                        stages[scene].viewX = playerX;
                        stages[scene].viewY = playerY;
                        sleepFrame(200);
                        facing = (byte) (facing == 3 ? 2 : 6);

                        restY = playerY;
                        sleepFrame(200);
                    }
                    break;

                case 5:
                    // Command 5 pans the camera to a tile, to object moveToY when only x is -1, or
                    // back to the hero when both are -1.
                    byte moveToX = stages[scene].npcValue[ev];
                    byte moveToY = stages[scene].npcData1[ev];

                    if (moveToX == -1) {
                        if (moveToY != -1) {
                            moveToX = stages[scene].objectX[moveToY];
                            moveToY = stages[scene].objectY[moveToY];
                        } else {
                            moveToX = playerX;
                            moveToY = playerY;
                        }
                    }

                    while (stages[scene].viewX > moveToX) {
                        stages[scene].viewX--;
                        sleepFrame(200);
                    }
                    while (stages[scene].viewX < moveToX) {
                        stages[scene].viewX++;
                        sleepFrame(200);
                    }
                    while (stages[scene].viewY > moveToY) {
                        stages[scene].viewY--;
                        sleepFrame(200);
                    }
                    while (stages[scene].viewY < moveToY) {
                        stages[scene].viewY++;
                        sleepFrame(200);
                    }
                    break;

                case 6:
                    // Commands 6, 7 and 8 pause the group until handleMenuKey sees a confirm.
                    subCursor = 0;
                    sleepFrame(200);
                    return false;

                case 7:
                    subCursor = 0;
                    sleepFrame(200);
                    return false;

                case 8:
                    subCursor = 0;
                    sleepFrame(200);
                    return false;

                case 9:
                    // Command 9 changes one map tile.
                    stages[scene].tiles[stages[scene].npcValue[ev]][stages[scene].npcData1[ev]] = stages[scene].npcData2[ev];
                    sleepFrame(200);
                    break;

                case 10:
                    // Commands 10 and 11 change an object's sprite or state.
                    stages[scene].objectSprite[stages[scene].npcValue[ev]] = stages[scene].npcData1[ev];
                    cachedFloor = -1;
                    sleepFrame(200);
                    break;

                case 11:
                    stages[scene].objectState[stages[scene].npcValue[ev]] = stages[scene].npcData1[ev];
                    cachedFloor = -1;
                    sleepFrame(200);
                    break;

                case 12:
                    // Values from 40 upward give gold instead of an item
                    if (stages[scene].npcValue[ev] >= 40) {
                        // A value of 45 gives 50 gold.
                        gold += (stages[scene].npcValue[ev] - 40) * 10;
                        break;
                    }
                    if (itemCounts[stages[scene].npcValue[ev]] < 99) {
                        itemCounts[stages[scene].npcValue[ev]]++;
                    }
                    break;

                case 13:
                    // Command 13 starts a battle with the given enemy and frame.
                    startBattle(stages[scene].npcValue[ev], stages[scene].npcData1[ev]);
                    break;

                case 14:
                    // Command 14 opens the shop with the given mode; leaving the shop calls
                    // runEvent again.
                    menuState = 9;
                    menuIndex = stages[scene].npcValue[ev];
                    listIndex = 0;
                    return false;

                case 15:
                    // Command 15 stops the group where it is.
                    return false;

                case 17:
                    // Command 17 with 99 raises the second hero to the first hero's level and sets
                    // its experience to that level's threshold; other values add npcData1 to that
                    // stats entry.
                    if (stages[scene].npcValue[ev] == 99) {
                        while (stats[10] < stats[0]) {
                            levelUp((byte) 1);
                        }
                        stats[31] = levelThresholds[stats[10]];
                        break;
                    }
                    stats[stages[scene].npcValue[ev]] += stages[scene].npcData1[ev];
                    break;

                case 18:
                    // Command 18 turns the hero.
                    facing = stages[scene].npcValue[ev];
                    break;

                case 19:
                    // Command 19 sets the menu message from the scene's text pool.
                    eventMessage = stages[scene].text.substring(
                            stages[scene].textStart[stages[scene].npcValue[ev]],
                            stages[scene].textEnd[stages[scene].npcValue[ev]] + 1
                    );
                    break;

                case 20:
                    // Commands 20 and 21 teach a skill and set the party size.
                    skillFlags[stages[scene].npcValue[ev]] = 1;
                    break;

                case 21:
                    partySize = stages[scene].npcValue[ev];
                    break;

                default:
                    break;
            }
            eventStep++;
        }

        if (stages[scene].groupKind[activeEvent] == 0) {
            stages[scene].groupKind[activeEvent] = -1;
        }
        activeEvent = -1;
        return true;
    }

    /**
     * Replaces the "PrinceRMS" store with up to three records: a 168-byte state record, the menu
     * message, and for manual saves the map state of every scene. Returns true when all were
     * written.
     */
    private boolean saveGame(byte slot) {
        if (integrityKey6 != Guard.checks[6]) {
            return false;
        }
        // A missing store is fine; other delete errors fail the save.
        try {
            RecordStore.deleteRecordStore("PrinceRMS");
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            return false;
        }

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("PrinceRMS", true);

            // Values are stored as two bytes: hundreds and remainder
            byte[] data = new byte[168];
            data[0] = slot;
            data[1] = stageIndex;
            data[2] = playerX;
            data[3] = playerY;
            data[4] = partySize;
            // Byte length of the message in the default encoding; loadGame does not read it back.
            data[5] = (byte) eventMessage.getBytes().length;
            // 1234 gold is stored as 12 and 34.
            data[6] = (byte) (gold / 100);
            data[7] = (byte) (gold % 100);

            for (int i = 0; i < 20; i++) {
                data[8 + i * 2] = (byte) (stats[i] / 100);
                data[8 + i * 2 + 1] = (byte) (stats[i] % 100);
            }

            // Experience up to 14745 stores hundreds as high as 147, beyond a signed byte;
            // loadGame masks them with 0xFF.
            data[48] = (byte) (stats[30] / 100);
            data[49] = (byte) (stats[30] % 100);
            data[50] = (byte) (stats[31] / 100);
            data[51] = (byte) (stats[31] % 100);

            // Item 0 ("none") is never listed: its byte holds the second hero's experience
            for (int i = 1; i < 32; i++) {
                data[51 + i] = itemCounts[i];
            }
            for (int i = 0; i < 6; i++) {
                data[83 + i] = equipment[i];
            }
            for (int i = 0; i < 14; i++) {
                data[89 + i] = skillFlags[i];
            }
            for (int i = 0; i < 64; i++) {
                data[103 + i] = (byte) (flags[i] ? 1 : 0);
            }

            data[167] = facing;
            rs.addRecord(data, 0, data.length);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // writeUTF prefixes the text with its length, which readUTF uses on load.
            dos.writeUTF(eventMessage);
            byte[] msgData = baos.toByteArray();
            rs.addRecord(msgData, 0, msgData.length);

            // Slots of 100 and above are chapter autosaves without map state
            if (slot < 100) {
                baos.reset();
                // Tiles are written with mapWidth as the outer loop, followed by objectSprite,
                // objectState and groupKind; loadGame reads them in the same order.
                for (int scene = 0; scene < sceneCount; scene++) {
                    for (byte row = 0; row < stages[scene].mapWidth; row++) {
                        for (byte col = 0; col < stages[scene].mapHeight; col++) {
                            dos.writeByte(stages[scene].tiles[row][col]);
                        }
                    }
                    dos.write(stages[scene].objectSprite);
                    dos.write(stages[scene].objectState);
                    dos.write(stages[scene].groupKind);
                }
                byte[] tileData = baos.toByteArray();
                rs.addRecord(tileData, 0, tileData.length);
            }
            return true;
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
        return false;
    }

    /**
     * Restores a save into a freshly loaded chapter, then re-reads the sound setting and restarts
     * or stops the music.
     */
    private void loadGame() {
        if (integrityKey3 != Guard.checks[3]) {
            return;
        }
        if (hasRecordStore("PrinceRMS")) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("PrinceRMS", false);
                byte[] data = rs.getRecord(1);

                // loadLevel rebuilds the chapter from slot % 100 first, so the values below
                // overwrite its start state.
                loadLevel((byte) (data[0] % 100));

                // Manual saves restore scene, position and all 64 flags; autosaves keep
                // loadLevel's start position and restore flags 0..8.
                if (data[0] < 100) {
                    stageIndex = data[1];
                    playerX = data[2];
                    playerY = data[3];
                    for (int i = 0; i < 64; i++) {
                        flags[i] = data[103 + i] == 1;
                    }
                } else {
                    for (int i = 0; i < 9; i++) {
                        flags[i] = data[103 + i] == 1;
                    }
                }

                partySize = data[4];
                // Two-byte values are rebuilt as hundreds * 100 + remainder.
                gold = (short) (data[6] * 100 + data[7]);

                for (int i = 0; i < 20; i++) {
                    stats[i] = (short) (data[8 + i * 2] * 100 + data[8 + i * 2 + 1]);
                }
                // Experience hundreds are read unsigned because they can exceed 127; the hundreds
                // of stats 0..19 are read signed.
                stats[30] = (short) ((data[48] & 0xFF) * 100 + data[49]);
                stats[31] = (short) ((data[50] & 0xFF) * 100 + data[51]);
                facing = data[167];

                for (int i = 0; i < 32; i++) {
                    itemCounts[i] = data[51 + i];
                }
                for (int i = 0; i < 6; i++) {
                    equipment[i] = data[83 + i];
                }
                for (int i = 0; i < 14; i++) {
                    skillFlags[i] = data[89 + i];
                }

                byte[] msgData = rs.getRecord(2);
                eventMessage = new DataInputStream(new ByteArrayInputStream(msgData)).readUTF();

                // The map record exists only for manual saves and is read in saveGame's order.
                if (data[0] < 100) {
                    byte[] tileData = rs.getRecord(3);
                    ByteArrayInputStream bais = new ByteArrayInputStream(tileData);
                    DataInputStream dis = new DataInputStream(bais);
                    for (int scene = 0; scene < sceneCount; scene++) {
                        for (byte row = 0; row < stages[scene].mapWidth; row++) {
                            for (byte col = 0; col < stages[scene].mapHeight; col++) {
                                stages[scene].tiles[row][col] = dis.readByte();
                            }
                        }
                        dis.read(stages[scene].objectSprite);
                        dis.read(stages[scene].objectState);
                        dis.read(stages[scene].groupKind);
                    }
                }

                // The loaded position becomes the rest position and camera centre, and the scene's
                // frames are cached.
                restX = playerX;
                restY = playerY;
                stages[stageIndex].viewX = playerX;
                stages[stageIndex].viewY = playerY;
                prepareTiles(stageIndex);
            } catch (IOException e) {
                screenState = 15;
                repaint();
                if (keyReleased) {
                    lastKey = -1000;
                }
            } catch (RecordStoreException e) {
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                }
            }
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("sound", false);
            soundOn = rs.getRecord(1)[0] == 1;
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            soundOn = true;
        }
        // A null or failing player is ignored.
        try {
            if (soundOn) {
                musicPlayer.setMediaTime(0L);
                musicPlayer.start();
            } else {
                musicPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the named resource over HTTP and returns its stream after closing the connection; a
     * failure to open, including a security refusal, ends in an IOException.
     */
    private static InputStream openRemoteStream(String path) throws IOException {
        if (integrityKey3 != Guard.checks[3]) {
            return null;
        }
        HttpConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpConnection) Connector.open("http://wap.resources.example/rpg/" + path);
            is = conn.openInputStream();
        } catch (IOException | SecurityException e) {
        }
        if (conn != null) {
            try {
                conn.close();
                conn = null;
            } catch (IOException e) {
            }
        }
        if (is == null) {
            throw new IOException();
        }
        return is;
    }

    /**
     * Draws four copies one pixel off in each direction in the current colour; callers draw the
     * centre copy in another colour afterwards.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor) {
        if (integrityKey1 != Guard.checks[1]) {
            return;
        }
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
    }

    /**
     * Draws the screen in screenState, then the fade stripes over it.
     */
    protected void paint(Graphics g) {
        if (integrityKey3 != Guard.checks[3]) {
            return;
        }
        g.setFont(smallFont);
        switch (screenState) {
            case 1:
                paintGame(g);
                break;
            case 2:
                // Idle battle ticks clear needRedraw so only the HUD is redrawn.
                if (needRedraw) {
                    drawBattle(g);
                } else {
                    drawHeroBars(g, currentHero, battleCursor);
                }
                if (playerDefeated) {
                    drawCenteredMessage(g, "\u738b\u5b50\u5728\u6218\u6597\u4e2d\u8eab\u4ea1!");
                }
                break;
            case 11:
                g.drawImage(menuImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(nameImage, 120, 270, Graphics.HCENTER | Graphics.BOTTOM);
                // The clip shows one 96x18 label; the strip moves up 18 pixels per entry, 36 for
                // entry 2.
                g.setClip(40 + titleMenuX, 130 + titleMenuY, 96, 18);
                g.drawImage(iconImage, 47 + titleMenuX,
                        130 + titleMenuY - titleCursor * 18, Graphics.LEFT | Graphics.TOP);
                break;
            case 12:
                // Logo centred on white.
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(menuImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 13:
                drawHelpScreen(g);
                break;
            case 14:
                drawLoadingScreen(g);
                break;
            case 15:
                drawErrorScreen(g);
                break;
            case 16:
                drawMusicMenu(g);
                break;
            default:
                break;
        }
        if (fadeLevel > 0) {
            drawStripes(g);
        }
    }

    /**
     * Sound screen with the on or off state and two soft-key labels.
     */
    private void drawMusicMenu(Graphics g) {
        if (integrityKey6 != Guard.checks[6]) {
            return;
        }
        drawBox(g, 1, 1, 239, 319, true);
        g.setColor(0);
        g.drawString("\u97f3\u4e50:    " + (soundOn ? "\u5f00" : "\u5173"), 120, 150, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u9009\u62e9", 5, 315, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("\u4e3b\u83dc\u5355", 235, 315, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Treated like a fresh press: the code becomes pending and held.
     */
    protected void keyRepeated(int keyCode) {
        if (integrityKey7 != Guard.checks[7]) {
            return;
        }
        lastKey = keyCode;
        keyReleased = false;
    }

    /**
     * Stores the code for the main loop; the handling happens on that thread, not in the callback.
     */
    protected void keyPressed(int keyCode) {
        if (integrityKey2 != Guard.checks[2]) {
            return;
        }
        lastKey = keyCode;
        keyReleased = false;
    }

    /**
     * The pending key is still handled once, after which handleKeyEvent clears it.
     */
    protected void keyReleased(int keyCode) {
        if (integrityKey2 != Guard.checks[2]) {
            return;
        }
        keyReleased = true;
    }

    /**
     * Handles one main-loop tick: maps the pending key, applies it to the current screen, waits a
     * 200 ms frame and clears lastKey if the key was released. Returns false without waiting when
     * nothing is pending and no scene entry needs a tick.
     */
    private boolean handleKeyEvent(int keyCode) {
        if (integrityKey4 != Guard.checks[4]) {
            return false;
        }
        // -1000 means no key is pending
        if (keyCode == -1000 && !firstFrame) {
            return false;
        }
        needRedraw = true;

        int key = 0;
        // The -6, -7, -21 and -22 codes pass through unmapped so menus can match them directly;
        // other codes go through mapKeyCode.
        if (keyCode != -1000 && keyCode != -6 && keyCode != -21
                && keyCode != -7 && keyCode != -22) {
            try {
                key = mapKeyCode(keyCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            key = keyCode;
        }

        // Keep repeating direction keys while walking, otherwise consume the key
        if (screenState != 1 || menuState != 0 || key != LEFT && key != RIGHT
                && key != UP && key != DOWN) {
            keyReleased = true;
        }

        switch (screenState) {
            case 1:
                // Entering map handling frees the menu art and resets the loading bar for the next
                // chapter.
                menuImage = null;
                loadProgress = 0;
                loadState = 0;
                handleMenuKey(key);
                break;

            case 2:
                handleBattleKey(key);
                break;

            case 11:
                switch (key) {
                    case -21:
                    case -6:
                    case FIRE:
                    case 21:
                        switch (titleCursor) {
                            case 0:
                                iconImage = null;
                                startNewGame();
                                currentMusic = "game.mid";
                                playMusicIfEnabled(currentMusic);
                                break;
                            case 1:
                                iconImage = null;
                                loadGame();
                                currentMusic = "game.mid";
                                playMusicIfEnabled(currentMusic);
                                break;
                            case 2:
                                screenState = 16;
                                break;
                            case 3:
                                screenState = 13;
                                TabBar.init(0, helpTabs, null, 60);
                                helpLines = wrapText(helpTexts[0],
                                        210, smallFont, '\n');
                                break;
                            case 4:
                                if (musicPlayer != null) {
                                    musicPlayer.close();
                                }
                                exitRequested = true;
                                break;
                            default:
                                break;
                        }
                        break;

                    case LEFT:
                        // Without a save, LEFT and RIGHT skip the continue entry, so RIGHT from
                        // entry 0 lands on 2; entries wrap within 0..4.
                        titleCursor--;
                        if (titleCursor == 1 && !hasRecordStore("PrinceRMS")) {
                            titleCursor--;
                        }
                        if (titleCursor == -1) {
                            titleCursor = 4;
                        }
                        break;

                    case RIGHT:
                        titleCursor++;
                        if (titleCursor == 1 && !hasRecordStore("PrinceRMS")) {
                            titleCursor++;
                        }
                        if (titleCursor == 5) {
                            titleCursor = 0;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 12:
                // Any key leaves the logo.
                loadMenuImages();
                break;

            case 13:
                byte visibleLines = (byte) (277 / (lineHeight + 6) - 1);
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        screenState = 11;
                        helpLines = null;
                        break;

                    case UP:
                        if (listIndex > 0) {
                            listIndex--;
                        }
                        break;

                    case DOWN:
                        if (listIndex < helpLines.length - visibleLines) {
                            listIndex++;
                        }
                        break;

                    default:
                        if (TabBar.navigate(key)) {
                            listIndex = 0;
                            helpLines = wrapText(helpTexts[TabBar.selected],
                                    210, smallFont, '\n');
                        }
                        break;
                }
                break;

            case 15:
                // Only the -7 group leaves the error screen.
                if (key != -7 && key != -22) {
                    break;
                }
                loadMenuImages();
                break;

            case 16:
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        screenState = 11;
                        break;
                    case -21:
                    case -6:
                    case FIRE:
                    case 21:
                        soundOn = !soundOn;
                        saveSoundSetting();
                        playMusicIfEnabled(currentMusic);
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
        // The fixed pause paces walking: a held direction key stays pending and moves the hero
        // once per tick.
        sleepFrame(200);
        if (keyReleased) {
            lastKey = -1000;
        }
        return true;
    }

    /**
     * Loads the title art and goes to the title screen, or, the first time, to the sound screen so
     * sound is chosen before the title; the title cursor resets to 0.
     */
    private void loadMenuImages() {
        if (integrityKey5 != Guard.checks[5]) {
            return;
        }
        menuImage = loadImage(menuImage, "/menu.png");
        iconImage = loadImage(iconImage, "/i.png");
        nameImage = loadImage(nameImage, "/name.png");

        if (titleShown) {
            screenState = 11;
        } else {
            titleShown = true;
            screenState = 16;
        }
        titleCursor = 0;
    }

    /**
     * Resets progress and loads chapter 0; a failed load shows the error screen.
     */
    private void startNewGame() {
        if (integrityKey3 != Guard.checks[3]) {
            return;
        }
        resetProgress();
        try {
            loadLevel((byte) 0);
        } catch (IOException e) {
            screenState = 15;
            repaint();
        }
    }

    /**
     * Entry point of both threads, told apart by threadStarted.
     */
    public void run() {
        if (integrityKey6 != Guard.checks[6]) {
            return;
        }
        try {
            if (threadStarted) {
                // Secondary thread: keeps the loading screen animated
                while (screenState == 14) {
                    repaint();
                    blink = !blink;
                    Thread.sleep(100L);
                }
            } else {
                // Main thread: loads uiSheet, plays the intro, then loops on handleKeyEvent until
                // exit is requested.
                threadStarted = true;
                loadUiSheet();
                // The intro lasts 20 ticks of 100 ms unless a key comes first; tick 10 swaps in
                // the second logo and tick 19 fakes a 5-key press so the logo screen leaves on its
                // own.
                while (lastKey == -1000 && introTick < 20) {
                    introTick++;
                    if (introTick == 10) {
                        menuImage = loadImage(menuImage, "/logo1.png");
                    }
                    repaint();
                    Thread.sleep(100L);
                    if (introTick == 19) {
                        lastKey = KEY_NUM5;
                    }
                }
                if (soundOn) {
                    playMidi(currentMusic);
                }

                while (!exitRequested) {
                    // With no key, an idle battle command phase repaints through sleepFrame and
                    // then clears needRedraw, so later idle paints redraw only the HUD; other
                    // screens just sleep 100 ms.
                    if (!handleKeyEvent(lastKey)) {
                        if (screenState == 2 && battleMode == 0) {
                            sleepFrame(100);
                            needRedraw = false;
                        } else {
                            Thread.sleep(100L);
                        }
                    }
                }
                MainMidlet.midlet.destroyApp(true);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Repaints synchronously and sleeps the rest of duration, so a call takes at least that long:
     * a 30 ms paint with duration 200 sleeps 170 ms. Walking, fades and battle animations are
     * paced by it.
     */
    private void sleepFrame(int duration) {
        if (integrityKey3 != Guard.checks[3]) {
            return;
        }
        long startTime = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < duration) {
            try {
                Thread.sleep(duration - elapsed);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returns 0..limit - 1: the unsigned shift clears the sign bit so the remainder is never
     * negative. Callers must pass a positive limit.
     */
    private static int randomInt(int limit) {
        if (integrityKey2 != Guard.checks[2]) {
            return 0;
        }
        return (random.nextInt() >>> 1) % limit;
    }

    /**
     * Searches the MIDlet's record store names; a null list means none exist.
     */
    private static boolean hasRecordStore(String name) {
        if (integrityKey4 != Guard.checks[4]) {
            return false;
        }
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            byte i = 0;
            while (i < stores.length) {
                if (stores[i].equals(name)) {
                    return true;
                }
                i++;
            }
        }
        return false;
    }

    /**
     * Splits text into lines at separators and where the next character would pass maxWidth. A
     * separator ends a line and is dropped, so "a\n\nb" gives "a", "" and "b", while a trailing
     * separator adds no empty line.
     */
    public static String[] wrapText(String text, int maxWidth, Font font, char separator) {
        if (integrityKey0 != Guard.checks[0]) {
            return null;
        }
        Vector lines = new Vector();
        int pos = 0;
        int length = text.length();
        while (pos < length) {
            if (text.charAt(pos) == separator) {
                lines.addElement("");
                pos++;
            } else {
                boolean lineBreak = false;
                int offset = 1;
                while (pos + offset < length) {
                    if (text.charAt(pos + offset) == separator) {
                        lines.addElement(text.substring(pos, pos + offset));
                        lineBreak = true;
                        pos += offset + 1;
                        break;
                    }
                    // The line ends before the character that would overflow.
                    if (font.charsWidth(text.toCharArray(), pos, offset + 1) > maxWidth) {
                        lines.addElement(text.substring(pos, pos + offset));
                        pos += offset;
                        lineBreak = true;
                        break;
                    }
                    offset++;
                }
                if (!lineBreak) {
                    lines.addElement(text.substring(pos));
                    break;
                }
            }
        }
        int count = lines.size();
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Replaces the current player with a looping MIDI player for a jar resource; failures leave
     * the music off without notice.
     */
    public void playMidi(String path) {
        if (integrityKey0 != Guard.checks[0]) {
            return;
        }
        InputStream is = getClass().getResourceAsStream(path);
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Closes and drops the player.
     */
    public void stopMusic() {
        if (integrityKey0 != Guard.checks[0]) {
            return;
        }
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
            System.gc();
        }
    }

    /**
     * Starts the track when sound is on, otherwise stops any playing music.
     */
    public void playMusicIfEnabled(String path) {
        if (integrityKey1 != Guard.checks[1]) {
            return;
        }
        if (soundOn) {
            playMidi(path);
        } else {
            stopMusic();
        }
    }

    /**
     * Rewrites the "sound" store as a single record: 1 for on, 0 for off.
     */
    public void saveSoundSetting() {
        if (integrityKey2 != Guard.checks[2]) {
            return;
        }
        try {
            RecordStore.deleteRecordStore("sound");
        } catch (RecordStoreException e) {
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("sound", true);
            byte[] data = new byte[1];
            data[0] = (byte) (soundOn ? 1 : 0);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Stops music while hidden and marks the key released so a held key does not keep walking.
     */
    protected void hideNotify() {
        if (integrityKey3 != Guard.checks[3]) {
            return;
        }
        if (musicPlayer != null && soundOn) {
            stopMusic();
        }
        keyReleased = true;
    }

    /**
     * Resumes music, except on the logo screen, and forces a full redraw.
     */
    protected void showNotify() {
        if (integrityKey1 != Guard.checks[1]) {
            return;
        }
        if (screenState != 12 && soundOn) {
            playMidi(currentMusic);
        }
        needRedraw = true;
        repaint();
    }

    /**
     * Creates the image from a jar path; the passed image is never reused and only changes the
     * logged message. Returns null when creation fails.
     */
    public static Image loadImage(Image existing, String path) {
        if (integrityKey1 != Guard.checks[1]) {
            return null;
        }
        if (existing == null) {
            try {
                existing = Image.createImage(path);
            } catch (Exception e) {
                System.out.println("\u6ca1 \u56fe\u7247 " + path);
            }
        } else {
            System.out.println("\u56fe\u7247\u4e0d\u4e3a\u7a7a " + path);
            existing = null;
            try {
                existing = Image.createImage(path);
            } catch (Exception e) {
                System.out.println("\u518d\u6b21\u8f7d\u5165 \u56fe\u7247 " + path + "\u4e0d\u6210\u529f");
            }
        }
        return existing;
    }

    // Maps device key codes to the game's codes: the game actions UP, LEFT, RIGHT, DOWN and FIRE
    public static final int mapKeyCode(int keyCode) {
        if (integrityKey3 != Guard.checks[3]) {
            return 0;
        }

        int key = 0;
        // Alternative table: 21 and 22 and their negatives become the -6 and -7 codes, and the
        // number keys 2, 4, 6, 8 and 5 become UP, LEFT, RIGHT, DOWN and FIRE alongside further
        // negative and small positive codes.
        if (softKeyMode) {
            switch (keyCode) {
                case -42:
                    key = KEY_STAR;
                    break;
                case -35:
                    key = KEY_POUND;
                    break;
                case -22:
                case 22:
                    key = -7;
                    break;
                case -21:
                case 21:
                    key = -6;
                    break;
                case -20:
                case 20:
                case KEY_NUM5:
                    key = FIRE;
                    break;
                case -6:
                case 6:
                case KEY_NUM8:
                    key = DOWN;
                    break;
                case -5:
                case 5:
                case KEY_NUM6:
                    key = RIGHT;
                    break;
                case -2:
                case 2:
                case KEY_NUM4:
                    key = LEFT;
                    break;
                case -1:
                case 1:
                case KEY_NUM2:
                    key = UP;
                    break;
                case KEY_NUM0:
                    key = KEY_NUM0;
                    break;
                case KEY_NUM1:
                    key = KEY_NUM1;
                    break;
                case KEY_NUM3:
                    key = KEY_NUM3;
                    break;
                case KEY_NUM7:
                    key = KEY_NUM7;
                    break;
                case KEY_NUM9:
                    key = KEY_NUM9;
                    break;
                default:
                    key = keyCode;
                    break;
            }
        } else {
            // Default table: -7 and -6 stay as they are; -1 to -5 and the number keys 2, 4, 6, 8
            // and 5 become the four directions and FIRE, and codes not listed pass through
            // unchanged.
            switch (keyCode) {
                case -42:
                    key = KEY_STAR;
                    break;
                case -35:
                    key = KEY_POUND;
                    break;
                case -7:
                    key = -7;
                    break;
                case -6:
                    key = -6;
                    break;
                case -5:
                case KEY_NUM5:
                    key = FIRE;
                    break;
                case -4:
                case 5:
                case KEY_NUM6:
                    key = RIGHT;
                    break;
                case -3:
                case KEY_NUM4:
                    key = LEFT;
                    break;
                case -2:
                case KEY_NUM8:
                    key = DOWN;
                    break;
                case -1:
                case 1:
                case KEY_NUM2:
                    key = UP;
                    break;
                case KEY_NUM0:
                    key = KEY_NUM0;
                    break;
                case KEY_NUM1:
                    key = KEY_NUM1;
                    break;
                case KEY_NUM3:
                    key = KEY_NUM3;
                    break;
                case KEY_NUM7:
                    key = KEY_NUM7;
                    break;
                case KEY_NUM9:
                    key = KEY_NUM9;
                    break;
                default:
                    key = keyCode;
                    break;
            }
        }
        return key;
    }
}
