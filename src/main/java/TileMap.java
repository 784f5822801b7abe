/*
 * Loads one floor's data from a binary stream: packed tiles, objects, trigger and event tables,
 * groups, text segments and random-encounter pairs. It then draws the isometric scene and any
 * active event overlay. load must run before canWalk or paint, because those read the arrays it
 * allocates. paint calls drawScene unless the current group step is an event of kind 8, then draws
 * that step's dialog, label or interlude from npcKind, npcValue, npcData1 and the text ranges.
 * drawScene renders into GameScreen.backBuffer and, once the view has settled, saves that image
 * with its floor and view in GameScreen's cache so later frames can shift it rather than redraw
 * every tile.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// 定义瓦片地图类
public final class TileMap {
	/**
	 * Static and shared by every map; it supplies both tile frames and object frames, so it must
	 * be set before any drawing.
	 */
	public static SpriteSheet sprites;
	// 定义地图宽度
	public	byte		mapWidth;
	// 定义地图高度
	public	byte		mapHeight;
	// 定义地图数据，调用canWalk()判断是否可通行
	public	byte[][] 	tiles;

	// 定义障碍物
	public  byte        objectCount;
	// 定义障碍物的x坐标
	public  byte[]      objectX;
	// 定义障碍物的y坐标
	public  byte[]      objectY;
	// 定义障碍物的种类
	public  byte[]      objectSprite;
	// 定义障碍物的状态
	public  byte[]      objectState;
	
	// 视图所在的瓦片坐标
	public byte viewX;
	public byte viewY;
	// 记录楼层
	private byte floor;
	/*
	 * 定义事件和选择的数据结构
	 */
	// 群组个数
	public byte groupCount;
	// 触发器个数
	private byte triggerCount;
	// 事件个数（NpcCount）
	private byte npcCount;
	// 文字个数
	private byte textCount;

	// 群组事件
	public byte[][] groupEvents;
	// 群组选择
	public byte[][] groupChoices;
	//群组种类
	public byte[] groupKind;
	// 触发器
	public byte[] triggerKind;
	// 事件
	public byte[] npcKind;
	// 触发器参数
	public byte[] triggerValue;
	public byte[] triggerData1;
	public byte[] triggerData2;
	public byte[] triggerData3;
	// 事件参数，例如：说话人身份或文字ID
	public byte[] npcValue;
	// 事件参数，例如：文字触发器的文字ID
	public byte[] npcData1;
	// 事件参数
	public byte[] npcData2;
	// 事件参数
	public byte[] npcData3;
	//文字
	public String text;
	// 每段文字的起始位置
	public short[] textStart;
	// 每段文字的结束位置
	public short[] textEnd;

	// 随机遇敌：敌人和图帧，及样式
	public byte encounterCount;
	public byte labelStyle;
	public byte[] encounterEnemies;
	public byte[] encounterFrames;
	/*
	 * 定义事件和选择的数据结构结束
	 */


	// 从流中加载瓦片地图
	public void load(InputStream input, byte f) throws IOException {
		// On a guard mismatch nothing is read and every array keeps its earlier contents.
		if (loadGuard != Guard.codes[11]) {
			return;
		}

		floor = f;
		DataInputStream sreader = new DataInputStream(input);

		// 读取地图尺寸
		mapWidth  = sreader.readByte();
		mapHeight = sreader.readByte();

		// 创建瓦片地图
		tiles = new byte[mapWidth][mapHeight];

		// 读取地图数据，每个字节存两个瓦片
		byte[] row   = new byte[mapWidth*mapHeight+1>>1];
		sreader.readFully(row);

		// i walks the packed bytes and r is true when the next tile takes the high nibble; packing
		// runs across row ends, so with an odd width one byte is split between two rows.
		int i = 0;
		boolean r = true;
		// The stream is row-major (y outer, x inner) while tiles is indexed [x][y]; tile (0,0) is
		// row[0]>>>4, tile (1,0) is row[0]&0x0F, after which i becomes 1.
		for (byte y = 0; y<mapHeight; y++) {
			for (byte x = 0; x<mapWidth; x++) {
				tiles[x][y] = r ? (byte)(row[i]>>>4&0x0F) : (byte)(row[i]&0x0F);
				r = !r;

				if (r == true) {
					i++;
				}
			}
		}
		/*
		 *	读入游戏对象
		 */
		objectCount  = sreader.readByte();
		objectX       = new byte[objectCount];
		objectY       = new byte[objectCount];
		objectSprite  = new byte[objectCount];
		objectState    = new byte[objectCount];
		for (int e=0; e<objectCount; e++) {
			objectX[e]       = sreader.readByte();
			objectY[e]       = sreader.readByte();
			objectSprite[e]  = sreader.readByte();
			objectState[e]    = sreader.readByte();
		}

		/*
		 *	触发器
		 */
		// 读入triggerCount, data1Count, data2Count, data3Count
		triggerCount  = sreader.readByte();
		byte data1Count  = sreader.readByte();
		byte data2Count  = sreader.readByte();
		byte data3Count  = sreader.readByte();
		// 初始化triggerKind, triggerValue, triggerData1-3的数组
		triggerKind   = new byte[triggerCount];
		triggerValue  = new byte[triggerCount];
		triggerData1  = new byte[data1Count];
		triggerData2  = new byte[data2Count];
		triggerData3  = new byte[data3Count];
		//根据triggerCount的取值赋值
		for (byte t=0; t<triggerCount; t++) {
			triggerKind[t]       = sreader.readByte();
			// Kind 1 carries no value byte, so its triggerValue stays 0.
			if (triggerKind[t] != 1) {
				triggerValue[t]  = sreader.readByte();
			}

			if (t < data1Count) {
				triggerData1[t] = sreader.readByte();
			}
			if (t < data2Count) {
				triggerData2[t] = sreader.readByte();
			}
			if (t < data3Count) {
				triggerData3[t] = sreader.readByte();
			}
		}

		/*
		 * 事件和选择
		 */
		/* 事件
		 * byte npcCount，
		 * byte data1Count
		 * byte data2Count
		 * byte data3Count
		 */
		// npcCount决定事件的数量
		// npcKind决定事件的种类
		// npcValue决定事件的信息，例如：身份
		npcCount = sreader.readByte();
		byte npcData1Count = sreader.readByte();
		byte npcData2Count = sreader.readByte();
		byte npcData3Count = sreader.readByte();
		npcKind = new byte[npcCount];
		npcValue = new byte[npcCount];
		npcData1 = new byte[npcData1Count];
		npcData2 = new byte[npcData2Count];
		npcData3 = new byte[npcData3Count];
		//根据npcCount的取值进行赋值
		for (byte e = 0;e < npcCount; e++){
			npcKind[e] = sreader.readByte();
			if(npcKind[e] != 1 && npcKind[e] != 16){
				npcValue[e] = sreader.readByte();
			}

			if (e < npcData1Count) {
				npcData1[e] = sreader.readByte();
			}
			if (e < npcData2Count) {
				npcData2[e] = sreader.readByte();
			}
			if (e < npcData3Count) {
				npcData3[e] = sreader.readByte();
			}
		}

		/*
		 * 群组、先读入群组的数量
		 * groupCount
		 * groupKind
		 * groupEventCount
		 * 这个群组的事件列表
		 * groupChoiceCount
		 * 这个群组的选择列表
		 */
		//群组的数量
		groupCount = sreader.readByte();
		// 事件列表
		groupEvents = new byte[groupCount][];
		// 选择列表
		groupChoices = new byte[groupCount][];
		// 群组种类
		groupKind = new byte[groupCount];

		// Each group is a kind byte, an event count and that many bytes, then a choice count and
		// that many bytes; paint reads groupChoices[activeEvent][eventStep] as an index into the
		// npc arrays.
		for (byte g = 0; g < groupCount; g++) {
			groupKind[g] = sreader.readByte();
			byte event = sreader.readByte();
			groupEvents[g] = new byte[event];
			for (byte e = 0; e < event; e++){
				groupEvents[g][e] = sreader.readByte();
			}

			byte choice = sreader.readByte();
			groupChoices[g] = new byte[choice];
			for (byte c = 0; c < choice; c++) {
				groupChoices[g][c] = sreader.readByte();
			}
		}
		//读入文字，各段以'|'分隔
		textCount = sreader.readByte();
		int high = sreader.readUnsignedByte();
		int low = sreader.readUnsignedByte();
		// Big-endian byte count of the text; each char takes two bytes, e.g. 0x01,0x04 gives 260
		// bytes and 130 chars. The count must be even, or the loop below reads past the array.
		int textCharCount = (high<<8)+low;
		textStart = new short [textCount+1];
		textEnd = new short [textCount+1];
		byte[] textBytes = new byte[textCharCount];
		sreader.readFully(textBytes);
		StringBuffer stringBuffer = new StringBuffer();

		for (int k = 0; k < textCharCount; k += 2) {
			int code = (textBytes[k]<<8)+(textBytes[k + 1]&0xFF);
			stringBuffer.append((char) code);
		}

		text = new String(stringBuffer);
		// Each '|' closes a segment from last+1 to l-1 inclusive; for "ab|c", segment 0 is 0..1
		// and the tail below makes segment 1 span 3..3. The text may hold at most textCount
		// separators, because the arrays have textCount+1 slots.
		byte index = 0;
		short last = -1;
		for (short l = 0;l < textCharCount>>1;l++){
			char vc = stringBuffer.charAt(l);
			if(vc == '|'){
				textStart[index] = (short) (last + 1);
				textEnd[index] = (short) (l - 1);
				last = l;
				index++;
			}
		}
		// The final segment runs from just after the last separator to the last char; with no
		// separator it covers the whole text.
		textStart[index] = (short) (last+1);
		textEnd[index] = (short) ((textCharCount>>1)-1);

		//随机遇敌，高4位为样式，低4位为个数
		encounterCount = sreader.readByte();
		// The high nibble is the style and the low nibble the pair count. A zero byte, or one with
		// the top bit set (negative), reads no pairs and leaves labelStyle, encounterEnemies
		// and encounterFrames as they were.
		if(encounterCount > 0) {
			labelStyle = (byte) (encounterCount >> 4);
			encounterCount = (byte) (encounterCount & 15);
			encounterEnemies = new byte[encounterCount];
			encounterFrames = new byte[encounterCount];
			for (int i1 = 0; i1 < encounterCount; i1++) {
				encounterEnemies[i1] = sreader.readByte();
				encounterFrames[i1] = sreader.readByte();
			}
		}
	}

	// 判断瓦片是否可通行
        public boolean canWalk(int tileX, int tileY) {
            // Returns false on a guard mismatch and for any tile outside the map, so callers need
            // no bounds check of their own.
            if (walkableGuard != Guard.codes[8]) {
                return false;
            }
            if (tileX < 0 || tileY < 0 || 
                tileX >= mapWidth || tileY >= mapHeight) {
                return false;
            }
            return tiles[tileX][tileY] < 7;
        }	

	private void drawScene (Graphics g, int direction, int screenX, int screenY) {
		if (sceneGuard != Guard.codes[13]) {
			return;
		}
		//刷新地图界面
		int x = 105, y = 144;
		boolean resetView = false;
		// When the player sits on the drawn tile the view is at rest; otherwise the origin moves
		// half a tile step in odd directions, e.g. direction 1 gives (97,140) and direction 5
		// gives (113,148).
		if (GameScreen.playerX == screenX && GameScreen.playerY == screenY) {
			y = 144;
			resetView = true;
		} else {
			x = 105+(direction==1||direction==7?-8:0) + (direction==3||direction==5?8:0);
			y = 144+(direction==1||direction==3?-4:0) + (direction==7||direction==5?4:0);
			resetView = false;
		}
		//清屏
		long startTime = System.currentTimeMillis();
		Graphics gs = GameScreen.backBuffer.getGraphics();
		gs.setColor(0x00000);
		gs.fillRect(0, 0, 240, 320);

		// Full redraw happens when there is no cache, the floor changed, or the view moved more
		// than one tile in Manhattan distance; stage 0 shows bgImage instead of tiles.
		if (GameScreen.sceneBuffer == null || GameScreen.cachedFloor != floor || (Math.abs(GameScreen.cachedViewX - viewX) + Math.abs(GameScreen.cachedViewY - viewY) > 1)) {//直接全屏刷新
			if (GameScreen.stageIndex == 0) {
				gs.drawImage(GameScreen.bgImage, 0,  320, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				for (byte tx=0; tx<mapWidth; tx++) {
					for (byte ty=0; ty<mapHeight; ty++) {
						if ((tiles[tx][ty]&7) != 7) {
							// Projection: screen x = x + 16*(dx-dy) and y = y + 8*(dx+dy), where
							// dx,dy are offsets from the view; subtraction binds before <<, so the
							// tile one step along +x lands at (x+16, y+8).
							sprites.drawFrameAnchored(gs, tiles[tx][ty]&7,
									x+(tx-viewX<<4) - (ty-viewY<<4),
									y+(tx-viewX<<3) + (ty-viewY<<3)
							);
						}
					}
				}
				for (byte e=0; e<objectCount; e++) {
					if (objectState[e] > 0) {
						sprites.drawFrameAnchored(gs, objectSprite[e],
								x+(objectX[e]-viewX<<4) - (objectY[e]-viewY<<4),
								y+(objectX[e]-viewX<<3) + (objectY[e]-viewY<<3)
						);
					}
				}
			}
		} else {//先把缓存的背景图绘制到新graphics上，再画前景
			int oldTX = 0;
			int oldTY = 0;
			// Offset of the cached image from the current view: a cached view one tile greater in
			// x gives pX 16 and pY 8.
			byte pX = (byte)((GameScreen.cachedViewX - viewX << 4) - (GameScreen.cachedViewY - viewY << 4));
			byte pY = (byte)((GameScreen.cachedViewX - viewX << 3) + (GameScreen.cachedViewY - viewY << 3));

			if (resetView == false) {
				// Applies the same half-step shift as the origin computed above, so the shifted
				// cache lines up with newly drawn tiles.
				pX = (byte) (pX - (direction==1? + 8 : 0) - ((direction==7)? + 8 : 0) + ((direction==3)? + 8 : 0) + ((direction==5)? + 8 : 0));
				pY = (byte) (pY - (direction==1? + 4 : 0) + ((direction==7)? + 4 : 0) - ((direction==3)? + 4 : 0) + ((direction==5)? + 4 : 0));
			}
			gs.setColor(0x00000);
			gs.fillRect(0, 0, 240, 320);

			if (GameScreen.stageIndex == 0) {
				gs.drawImage(GameScreen.bgImage, 0,  320, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				//绘制遮罩前的图层
				gs.drawImage(GameScreen.sceneBuffer, pX, pY, Graphics.TOP | Graphics.LEFT);
			}

			drawBufTiming="drawBufG: "+(System.currentTimeMillis()-startTime);
			long tiledTime = System.currentTimeMillis();
			//绘制平移后露出的边缘瓦片
			if (!(pX == 0 && pY == 0)) {

				for (byte tx=0; tx<mapWidth; tx++) {
					for (byte ty=0; ty<mapHeight; ty++) {
						if ((tiles[tx][ty]&7) != 7) {
							short tX = (short)(x+(tx-viewX<<4) - (ty-viewY<<4));
							short tY = (short)(y+(tx-viewX<<3) + (ty-viewY<<3));
							// Each clause passes when the view did not move that way; otherwise
							// the tile must lie in the uncovered strip on that side (x<16, y<8,
							// y>=294 or x>=201).
							if ((GameScreen.cachedViewX <= viewX || tX < 16 || tY < 8)
									&& (GameScreen.cachedViewY >= viewY || tX < 16 || tY >= 294)
									&& (GameScreen.cachedViewX >= viewX || tX >= 201 || tY >= 294)
									&& (GameScreen.cachedViewY <= viewY || tX >= 201 || tY < 8)) {
								sprites.drawFrameAnchored(gs, tiles[tx][ty]&7, tX, tY);
							}
						}
					}
				}
			}
			drawTiledTiming="drawTiled: "+(System.currentTimeMillis()-tiledTime);

			startTime=System.currentTimeMillis();
			boolean drawBuf = false;
			// Objects are already in the cached image unless the view or floor changed. After one
			// object is drawn, drawBuf forces every later one to be drawn too, so objects keep
			// their loop order on top of each other.
			if (GameScreen.cachedViewX != viewX || GameScreen.cachedViewY != viewY || GameScreen.cachedFloor != floor) {
				for (byte e=0; e<objectCount; e++) {
					if (objectState[e] > 0) {
						short tX = (short)(x+(objectX[e]-viewX)*16 - (objectY[e]-viewY)*16);
						short tY = (short)(y+(objectX[e]-viewX)*8 + (objectY[e]-viewY)*8);

						if (drawBuf == true ||
								(( GameScreen.cachedViewX <= viewX || !sprites.isContained(objectSprite[e], tX, tY, 16,8,239,319))
								&&( GameScreen.cachedViewY >= viewY  || !sprites.isContained(objectSprite[e], tX, tY, 16,0,239,303))
								&&( GameScreen.cachedViewX >= viewX  || !sprites.isContained(objectSprite[e], tX, tY, 0,0,209,303))
 								&&( GameScreen.cachedViewY <= viewY  || !sprites.isContained(objectSprite[e], tX, tY, 0,8,209,319))
								)) {
							sprites.drawFrameAnchored(gs, objectSprite[e], tX, tY);
							drawBuf = true;
						}
					}
				}
			}
		}

		//视图位置改变时刷新缓存的场景图
		if (resetView == true && (GameScreen.cachedViewX != viewX || GameScreen.cachedViewY != viewY || GameScreen.cachedFloor != floor)) {
			GameScreen.cachedFloor = floor;
			GameScreen.cachedViewX = viewX;
			GameScreen.cachedViewY = viewY;

			g.drawImage(GameScreen.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

			drawObjectTiming="drawObject: "+(System.currentTimeMillis()-startTime);
			long saveTime = System.currentTimeMillis();
			Graphics gSB = GameScreen.sceneBuffer.getGraphics();
			gSB.drawImage(GameScreen.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			saveBufTiming="Save SB: "+(System.currentTimeMillis()-saveTime);
			startTime=System.currentTimeMillis();
		}
		//For people
		if (screenX >= 0 && screenY >= 0 &&
			screenX < mapWidth && screenY < mapHeight && direction < 8) {
			GameScreen.uiSheet.drawFrameAnchored(gs, direction, 105+(screenX-viewX<<4) - (screenY-viewY<<4), 144+(screenX-viewX<<3) + (screenY-viewY<<3));
			// 重绘挡在人物前面的障碍物
			gs.setClip(105+4, 144-17, 22, 31);
			for (byte e=0; e<objectCount; e++) {
				if(objectState[e] > 0) {
					if (((screenX <= objectX[e] && screenY <= objectY[e]) || (GameScreen.playerX <= objectX[e] && GameScreen.playerY <= objectY[e]))
							&& !(screenX == objectX[e] && screenY == objectY[e])
							&& !(GameScreen.playerX == objectX[e] && GameScreen.playerY == objectY[e])
					) {
						if (sprites.intersects(objectSprite[e],
								x+(objectX[e]-viewX<<4) - (objectY[e]-viewY<<4),
								y+(objectX[e]-viewX<<3) + (objectY[e]-viewY<<3),
								
								105+4+(screenX-viewX<<4) - (screenY-viewY<<4), 144-17+(screenX-viewX<<3) + (screenY-viewY<<3),
								105+4+(screenX-viewX<<4) - (screenY-viewY<<4)+21, 144-17+30+(screenX-viewX<<3) + (screenY-viewY<<3)
							)) {
							sprites.drawFrameAnchored(gs, objectSprite[e],
									x+(objectX[e]-viewX<<4) - (objectY[e]-viewY<<4),
									y+(objectX[e]-viewX<<3) + (objectY[e]-viewY<<3)
							);
						}
					}
				}
			}
			// Restores the full-screen clip for later drawing on gs.
			gs.setClip(0,0,240,320);
		}
		drawPeopleTiming="draw People: "+(System.currentTimeMillis()-startTime);
		long screenTime = System.currentTimeMillis();
		g.drawImage(GameScreen.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawScreenTiming="draw Screen: "+(System.currentTimeMillis()-screenTime);
	}
	/**
	 * Each holds a label plus the last measured duration in milliseconds; drawScene writes them on
	 * every call.
	 */
	static String drawBufTiming="0";
	static String drawTiledTiming="0";
	static String drawObjectTiming="0";
	static String saveBufTiming="0";
	static String drawPeopleTiming="0";
	static String drawScreenTiming="0";
	// 绘制瓦片地图
	public void paint (Graphics g, int direction, int screenX, int screenY) {
		if (paintGuard != Guard.codes[10]) {
			return;
		}
		//刷新地图界面，幕间事件时不绘制地图
		if (GameScreen.instance.activeEvent != -1 && npcKind[groupChoices[GameScreen.instance.activeEvent][GameScreen.eventStep]] ==8) {

		} else {
			drawScene (g, direction, screenX, screenY);
		}
		//刷新Group界面
		if (GameScreen.instance.activeEvent == -1) {
			return;
		}
		byte eventCursor= groupChoices[GameScreen.instance.activeEvent][GameScreen.eventStep];

		//文字区域的上边界
		int fontBarYPos = 140;

		switch (npcKind[eventCursor]) {

			case 6://文字触发器
				// npcData1 selects the text segment; textEnd is inclusive, hence the +1.
				byte text6Index = npcData1[eventCursor];
				String speech = text.substring(textStart[text6Index],textEnd[text6Index]+1);
				if(speech.equals("军官:卡恩,就算你厉害也敌不过我们这么多人,你的国家已经灭亡了,你的父亲和王后也已经战死,乖乖束就擒吧")){
					speech="军官:卡恩,就算你厉害也敌不过我们这么多人,你的国家已经灭亡了,你的父亲和王后也已经战死,乖乖束手就擒吧";
				}
				// npcValue 1 or 2 picks both the speaker prefix and the portrait frame, 8 or 34 of
				// uiSheet.
				if(npcValue[eventCursor] == 1) {
					speech = (new StringBuffer(speech)).insert(0, "卡恩：").toString();
				}
				if(npcValue[eventCursor] == 2) {
					speech = (new StringBuffer(speech)).insert(0, "依丽娜：").toString();
				}

				g.drawImage(GameScreen.dialogImage, 0, 320, Graphics.BOTTOM|Graphics.LEFT);
				//显示人物头像
				if(npcValue[eventCursor] == 1) {
					GameScreen.uiSheet.drawFrameAnchored(g, 8, 0, 228);
				}
				if(npcValue[eventCursor] == 2) {
					GameScreen.uiSheet.drawFrameAnchored(g, 34, 0, 228);
				}

				//显示人物头像结束
				//显示故事情节，每页两行
				int page =  GameScreen.subCursor;
				// Each page shows 2*lineChars chars. With lineChars 10, page 1 takes chars 20..39,
				// or up to the end. The page must keep the start within the string.
				speech = speech.substring(page*GameScreen.lineChars*2,
						page*GameScreen.lineChars*2+(GameScreen.lineChars<<1)<speech.length()?
								page*GameScreen.lineChars*2+(GameScreen.lineChars<<1):speech.length());
				g.setColor(0x5075ff);
				// Text is drawn as one line if it fits, else as the first lineChars chars plus the
				// remainder. Each line gets a blue outline, then white text on top. x = (240 -
				// lineChars*charWidth)>>1, e.g. 10 chars of width 16 gives 40; with font height
				// 16, y = ((180-32-4)>>1)+140+60 = 272, and the second line adds 16+4 for 292.
				if (speech.length() <= GameScreen.lineChars) {
					drawOutlinedText(g, speech,
							(240-GameScreen.lineChars*GameScreen.smallFont.charWidth('中')) >> 1,
							( (320-fontBarYPos - (GameScreen.smallFont.getHeight()<<1) - (GameScreen.smallFont.getHeight()>>2)) >>1)+fontBarYPos + 60,
							Graphics.LEFT | Graphics.TOP);
					g.setColor(0xFFFFFF);
					g.drawString(speech,
							(240-GameScreen.lineChars*GameScreen.smallFont.charWidth('中')) >> 1,
							( (320-fontBarYPos - (GameScreen.smallFont.getHeight()<<1) - (GameScreen.smallFont.getHeight()>>2)) >>1)+fontBarYPos + 60,
							Graphics.LEFT | Graphics.TOP);
				} else {
					drawOutlinedText(g, speech.substring(0, GameScreen.lineChars),
							(240-GameScreen.lineChars*GameScreen.smallFont.charWidth('中')) >> 1,
							( (320-fontBarYPos - (GameScreen.smallFont.getHeight()<<1) - (GameScreen.smallFont.getHeight()>>2)) >>1)+fontBarYPos + 60,
							Graphics.LEFT | Graphics.TOP);
					drawOutlinedText(g, speech.substring(GameScreen.lineChars,speech.length()),
							(240-GameScreen.lineChars*GameScreen.smallFont.charWidth('中')) >> 1,
							( (320-fontBarYPos - (GameScreen.smallFont.getHeight()<<1) - (GameScreen.smallFont.getHeight()>>2)) >>1)+fontBarYPos+ GameScreen.smallFont.getHeight()+(GameScreen.smallFont.getHeight()>>2)  + 60,
							Graphics.LEFT | Graphics.TOP);
					g.setColor(0xFFFFFF);
					g.drawString(speech.substring(0, GameScreen.lineChars),
							(240-GameScreen.lineChars*GameScreen.smallFont.charWidth('中')) >> 1,
							( (320-fontBarYPos - (GameScreen.smallFont.getHeight()<<1) - (GameScreen.smallFont.getHeight()>>2)) >>1)+fontBarYPos + 60,
							Graphics.LEFT | Graphics.TOP);
					g.drawString(speech.substring(GameScreen.lineChars,speech.length()),
							(240-GameScreen.lineChars*GameScreen.smallFont.charWidth('中')) >> 1,
							( (320-fontBarYPos - (GameScreen.smallFont.getHeight()<<1) - (GameScreen.smallFont.getHeight()>>2)) >>1)+fontBarYPos+ GameScreen.smallFont.getHeight()+(GameScreen.smallFont.getHeight()>>2) + 60,
							Graphics.LEFT | Graphics.TOP);

				}
				// On the first page the speaker name, through the full-width colon, is redrawn
				// with an orange outline; with no colon indexOf gives -1 and the substring is
				// empty.
				if(GameScreen.subCursor == 0) {
					g.setColor(0xFF7754);
					drawOutlinedText(g, speech.substring(0,speech.indexOf("：")+1),
							(240-GameScreen.lineChars*GameScreen.smallFont.charWidth('中')) >> 1,
							( (320-fontBarYPos - (GameScreen.smallFont.getHeight()<<1) - (GameScreen.smallFont.getHeight()>>2)) >>1)+fontBarYPos + 60,
							Graphics.LEFT | Graphics.TOP);
					g.setColor(0xFFFFFF);
					g.drawString(speech.substring(0,speech.indexOf("：")+1),
							(240-GameScreen.lineChars*GameScreen.smallFont.charWidth('中')) >> 1,
							( (320-fontBarYPos - (GameScreen.smallFont.getHeight()<<1) - (GameScreen.smallFont.getHeight()>>2)) >>1)+fontBarYPos + 60,
							Graphics.LEFT | Graphics.TOP);
				}

				//显示故事情节结束
				break;
			case 7://地图标注
				//取出事件参数所指的文字
				int text7Index = npcValue[eventCursor];
				GameScreen.drawCenteredMessage(g,text.substring(textStart[text7Index],textEnd[text7Index]+1));
				break;
			case 8://幕间
				//取出事件参数所指的文字
				int text8Index = npcValue[eventCursor];
				String str8 = text.substring(textStart[text8Index],textEnd[text8Index]+1);
				g.setColor(0x000000);
				g.fillRect(0, 0, 240, 320);

				g.setColor(0xFFFFFF);
				//如果文字少于一行
				if(str8.length() < GameScreen.lineChars){
					g.drawString(str8, 120, 160,
							Graphics.HCENTER| Graphics.BASELINE
					);
				}else {

					String[] strs = GameScreen.wrapText(str8, 220, GameScreen.smallFont, '\n');
					for (int i = 0; i < strs.length; i++) {
						g.drawString(strs[i], 10, 90 + i * GameScreen.lineHeight, Graphics.LEFT | Graphics.TOP);
					}
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Draws s four times, one pixel left, right, up and down, in the current color; the caller
	 * then draws the text at x,y in another color to form the outline. Nothing is drawn on a guard
	 * mismatch.
	 */
	public static void drawOutlinedText(Graphics g, String s, int x, int y,
										 int anchor) {
		if (textGuard != Guard.codes[12]) {
			return;
		}
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
	}
	// 与Guard.codes对应的校验值
	public static int walkableGuard = 30312;
	public static int reserveGuard = 42426;
	public static int paintGuard = 35559;
	public static int loadGuard = 59678;
	public static int textGuard = 30420;
	public static int sceneGuard = 1256;

}
