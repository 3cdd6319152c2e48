import com.hellomoto.fullscreen.FullCn;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// ---------------------------------------------------------------
// FightCanvas
//
// Main game canvas.
//
final public class FightCanvas extends FullCn implements Runnable, PlayerListener {

	private DefJamFight			game;
	//DefJamFight所属的Mainclass

	private 		 final int 		canvasWidth;
	private 		 final int 		viewHeight;

	//--------- 変数 ---------//
	private static int 			cameraX 				= 0;
	private static int 			counter 				= 0;
	private static byte[][] 	mapTiles 				=null;		//基本マップデータ//
	private static int 			menuCount 				= 0;

	private static int 			counter2 				= 0;
	private static int 			phase 					= 1;

	private int actorHealth = 100;

	private String[] 			labels ;
	private SpriteData[] sprites 			    = new SpriteData[5];//キャラ描写

	private SpriteData          animator;
	private Image 				bgImage; //マップ用背景
	private Image 				spriteSheet;
	private Graphics 			bufferGraphics;				//ダブルバッファ制御

	private SpriteData[] 		sprites2 			= new SpriteData[5];//サブ描写
	private int[] 				objectLoaded 			= new int[5];

	private static Image 		fightHudImage;
	private static Image 		cardImage;
	private static Image 		iconImage;

	private SpriteData[] 		effects 			   = new SpriteData[4];


	//--------- 変数 ---------//
	private static Image[] 		imageCache 				 =null;

	private static     long 	lastTickTime;

	private static SpriteData cursor = null;

	private static short [][] hitData = null;
	private static short [][] objectPlacements = null;

	private String[] dialogText;
	public	byte 	animTable[];

	private boolean 			needsRedraw 			= false;//描画更新用フラグ

	private int 				pendingAction 			= 0;
	private static int 				keyState;

	private static int 				heldKeys;
	private static int      heldKeys2;
	private static int      heldKeys3;
	private static int               cursorCol;
	private static int 				extraReleased;

	private int 	choiceIndex;

	private static int 				bonusTimer;

	public SlotList       actors;		        // スロットリスト
	private static int[][]           actorStates             = null;
	private static int               activeActor             = -1;
	private static int               leftActor               = -1;
	private static int               rightActor              = -1;
	private static int               targetActor             = -1;
	private static int               armIndex                = -1;
	private static Image             menuBanner;
	private static byte[][]          menuMap;
	private SpriteData               cursor2;

	private static boolean           introDone               = false;
	private static int               countAb			       = 0;

	public static int			    progress		        = 0;
	private static int               countAc                 = 0;

	private boolean idleLong;
	private boolean idleShort;

	private Player			musicPlayer;
	private Player			soundPlayer;

	private int armUsageBits;
	private int armUsageBitsB;

	private final void assignAttackSlot(int actorIndex) {
		int usedA = 0;
		int usedB = 0;

		for (int idx = 0; idx < 5; idx++) {
			// The mask 7 excludes bits 0 to 2, so only slots 3 and 4 of armUsageBits are counted
			// here.
			if ((7 >> idx & 1) == 0 && (armUsageBits >> idx & 1) == 1) {
				usedA++;
			}
		}
		for (int idx = 0; idx < 2; idx++) {
			if ((7 >> idx & 1) == 0 && (armUsageBitsB >> idx & 1) == 1) {
				usedB++;
			}
		}

		// Pool A is preferred while its count does not exceed pool B's; if every slot in the
		// chosen pool is taken, the other pool is tried, and if both are full the actor's entry is
		// left unchanged.
		if (usedA <= usedB) {
			int slot = 5;
			for (int idx = 0; idx < 5; idx++) {
				if ((armUsageBits >> idx & 1) == 0) {
					slot = idx;
					actorStates[actorIndex][0] = slot;
					armUsageBits |= 1 << slot;
					break;
				}
			}
			// Slot stays 5 only when bits 0 to 4 of armUsageBits are all set.
			if (slot == 5) {
				for (int idx = 0; idx < 2; idx++) {
					if ((armUsageBitsB >> idx & 1) == 0) {
						actorStates[actorIndex][1] = idx;
						armUsageBitsB |= 1 << idx;
						break;
					}
				}
			}
		} else {
			int slot = 2;
			for (int idx = 0; idx < 2; idx++) {
				if ((armUsageBitsB >> idx & 1) == 0) {
					slot = idx;
					actorStates[actorIndex][1] = slot;
					armUsageBitsB |= 1 << slot;
					break;
				}
			}
			if (slot == 2) {
				for (int idx = 0; idx < 5; idx++) {
					if ((armUsageBits >> idx & 1) == 0) {
						actorStates[actorIndex][0] = idx;
						armUsageBits |= 1 << idx;
						break;
					}
				}
			}
		}
	}

	/**
	 * A box 8 pixels wider than the title is centered, e.g. width 100 and title 40 gives an offset
	 * of 26.
	 */
	private final void drawFighterCard(Graphics graphics, int actorIndex, int startX, int startY, int width, int height) {
		graphics.setColor(224, 221, 203);
		graphics.fillRect(startX, startY, width, height);
		graphics.setColor(77, 62, 34);
		drawRoundedFrame(graphics, startX, startY, width, height, 2);

		int titleWidth = measureString(labels[113]);
		graphics.fillRect(startX + ((width - titleWidth - 8) >> 1),
						  startY + 38,
						  titleWidth + 8,
						  17);
		drawCenteredString(graphics, labels[113], startY + 38 + 4);

		// -1 means no slot was assigned; slots 0 to 4 show labels 83 to 87.
		if (actorStates[actorIndex][0] == -1) {
			drawCenteredString(graphics, labels[116], startY + 75);
		} else {
			drawCenteredString(graphics, labels[83 + actorStates[actorIndex][0]], startY + 75);
		}
	}

	private final void initFighter(int actorIndex) {
		actors.setData(actorIndex, 76);
		actors.setSlot(actorIndex, 16);
		actors.setMask(actorIndex, 0);
		actors.setPriorityKey(actorIndex, 0);
		actorStates[actorIndex][0] = 0;
		needsRedraw = true;
	}

	private final void tickFighterTimer(int actorIndex) {
		actorStates[actorIndex][0]++;
		// The app exits after 150 ticks, or after 50 if any key is down.
		if (actorStates[actorIndex][0] > 150 || (actorStates[actorIndex][0] > 50 && keyState != 0)) {
			((MIDlet)game).notifyDestroyed();
		}
	}

	private final void drawBorderFrame(Graphics graphics, int unusedArg) {
		// The frame is drawn only once per request; initFighter sets the flag again.
		if (needsRedraw) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 176, 204);
			graphics.setColor(239, 231, 189);
			graphics.drawRect(8, 8, 160, 150);
			graphics.drawRect(9, 9, 158, 148);
			drawWrappedText(graphics, labels[119], 16, 58, 145, false);
			needsRedraw = false;
		}
	}

	private final void setStateHit(int actorIndex) {
		actors.setData(actorIndex, 8);
		actors.setSlot(actorIndex, 1);
		actors.setMask(actorIndex, 0);
		actors.setPriorityKey(actorIndex, 0);
		// The state code is stored on activeActor, not on the index passed in.
		actorStates[activeActor][1] = 8;
		setEntryValue(actorIndex, 2, 1);
	}

	/**
	 * Loading runs one step per call so the loading bar can be redrawn between steps. A step that
	 * throws does not advance countAc and is tried again on the next call. introDone makes this
	 * sequence run only once.
	 */
	private final void stepLoadPhaseA(int spriteIndex) {
		try {
			if (false == introDone) {
				switch (countAc) {
					case 0:
						loadSprites();
						progress = 2000;
						countAc++;
						break;
					case 1:
						loadLevelData();
						progress = 4000;
						countAc++;
						break;
					case 2:
						loadMidi();
						progress = 5000;
						countAc++;
						break;
					case 3:
						loadFightData();
						progress = 7000;
						countAc++;
						break;
					case 4:
						loadSoundMode();
						initLevelFlags(phase);
						System.gc();
						progress = 8000;
						setStateRecover(spriteIndex);
						actorStates[spriteIndex][0] = 11;
						countAc = 0;
						introDone = true;
						break;
				}
			}
		} catch (Throwable e) {
		}
	}

	private final void setStateRecover(int spriteIndex) {
		actors.setData(spriteIndex, 10);
		actors.setSlot(spriteIndex, 1);
		actors.setMask(spriteIndex, 0);
		actors.setPriorityKey(spriteIndex, 0);
		actorStates[activeActor][1] = 10;
		actorStates[spriteIndex][0] = 13;
		setEntryValue(spriteIndex, 2, 1);
	}

	private final void stepLoadPhaseB(int spriteIndex) {
		try {
			switch (countAc) {
				case 0:
					releaseResources();
					// Shift binds looser than minus, so this is (10000 - progress) >> 1: the bar
					// moves half the remaining way, e.g. 8000 becomes 9000.
					progress = progress + (10000 - progress >> 1);
					countAc++;
					break;
				case 1:
					loadTitleResource();
					progress = 10000;
					countAc++;
					break;
				case 2:
					hideLoading();
					setEntryValue(spriteIndex, 1, 2);
					createAndSelect(spriteIndex, actorStates[spriteIndex][0]);
					countAc++;
					break;
			}
		} catch (Throwable e) {
		}
	}

	private final void loadTitleResource() throws Throwable {
		InputStream stream = getClass().getResourceAsStream("/title.res");
		stream.read();
		stream.read();
		stream.read();
		stream.read();
		// The first four bytes are skipped; the next four give the data length, high byte first.
		int dataLen = (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + stream.read();
		byte[] data = new byte[dataLen];
		stream.read(data);
		stream.close();
		cursor = new SpriteData(data, false);
		System.gc();
		loadMenuResource();
	}

	private final void loadMenuResource() throws Throwable {
		menuBanner = Image.createImage(240, 60);
		Graphics graphics = menuBanner.getGraphics();
		InputStream stream = getClass().getResourceAsStream("/menu.res");
		// Layout: section count, the size of each section, the banner sprite, a rows by cols map
		// with one padding byte, then the cursor sprite.
		int sectionCount = (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + stream.read();
		int[] sectionSizes = new int[sectionCount];
		for (int idx = 0; idx < sectionSizes.length; idx++) {
			sectionSizes[idx] = (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + stream.read();
		}

		byte[] data;
		data = new byte[sectionSizes[0]];
		stream.read(data);
		SpriteData spriteData = new SpriteData(data, false);
		// The first section is drawn once into the 240 by 60 banner image.
		spriteData.drawSequence(graphics, 0, 0, 0);
		System.gc();

		int rows = (stream.read() << 8) + stream.read();
		int cols = (stream.read() << 8) + stream.read();
		stream.read();
		menuMap = new byte[rows][cols];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				menuMap[row][col] = (byte)stream.read();
			}
		}

		cursor2 = null;
		data = new byte[sectionSizes[0]];
		stream.read(data);
		cursor2 = new SpriteData(data, false);
		System.gc();
		stream.close();
		System.gc();
	}

	private final void drawVenueLayer(Graphics graphics, int venueIndex, int sourceStartX, int sourceStartY, int tileOffsetX, int tileOffsetY, int tileWidth, int tileHeight) {
		loadVenueResource(venueIndex);
		int originTileX = tileOffsetX / 16;
		int originTileY = tileOffsetY / 16;
		// Partial tiles round up, e.g. a width of 40 needs 3 columns.
		int columns = tileWidth / 16 + (tileWidth % 16 == 0 ? 0 : 1);
		int rows = tileHeight / 16 + (tileHeight % 16 == 0 ? 0 : 1);

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				int tileX = col + originTileX;
				int tileY = row + originTileY;
				// The tileset is 12 tiles of 16 pixels per row (192 wide), e.g. tile 25 is read
				// from (16, 32).
				int srcTileX = (mapTiles[tileY][tileX] % 12) * 16;
				int srcTileY = (mapTiles[tileY][tileX] / 12) * 16;
				drawClippedImage(graphics, bgImage, col * 16 + sourceStartX, row * 16 + sourceStartY, srcTileX, srcTileY, 16, 16);
			}
		}

		for (int idx = 0; idx < objectPlacements.length; idx++) {
			int spriteIndex = objectPlacements[idx][0];
			short effectIndex = hitData[spriteIndex][0];
			// Placements whose effect index is negative have no sprite and are skipped.
			if (effectIndex >= 0) {
				int oldClipX = graphics.getClipX();
				int oldClipY = graphics.getClipY();
				int oldClipW = graphics.getClipWidth();
				int oldClipH = graphics.getClipHeight();
				graphics.setClip(sourceStartX, sourceStartY, tileWidth, tileHeight);
				// Object positions are venue coordinates, so they are shifted by the first drawn
				// tile to line up with the grid.
				sprites2[effectIndex].drawCell(graphics, hitData[spriteIndex][1], 0, sourceStartX + objectPlacements[idx][1] - originTileX * 16, sourceStartY + objectPlacements[idx][2] - originTileY * 16);
				graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
			}
		}
		// The tileset is dropped after each draw, so every call reloads the venue file.
		bgImage = null;
		System.gc();
	}

	private final void loadVenueResource(int venueIndex) {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/venue" + venueIndex + ".res"));
			// Layout: section sizes, the tile map with one padding byte, section 1 as the tileset,
			// the object table, then one sprite per distinct effect used.
			int sectionCount = stream.readInt();
			int[] sectionSizes = new int[sectionCount];
			for (int idx = 0; idx < sectionSizes.length; idx++) {
				sectionSizes[idx] = stream.readInt();
			}

			int rows = stream.readUnsignedShort();
			int cols = stream.readUnsignedShort();
			stream.read();
			mapTiles = new byte[rows][cols];
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					mapTiles[row][col] = (byte)stream.read();
				}
			}

			byte[] data = new byte[sectionSizes[1]];
			for (int idx = 0; idx < data.length; idx++) {
				data[idx] = (byte)stream.read();
			}
			SpriteData spriteData = new SpriteData(data, false);
			System.gc();

			// 192 by 128 holds 12 by 8 tiles of 16 pixels.
			bgImage = Image.createImage(192, 128);
			spriteData.drawSequence(bgImage.getGraphics(), 0, 0, 0);
			System.gc();

			int objectCount = stream.readUnsignedShort();
			int objectStride = stream.readUnsignedShort();
			stream.read();
			objectPlacements = new short[objectCount][objectStride];
			for (int row = 0; row < objectCount; row++) {
				for (int col = 0; col < objectStride; col++) {
					objectPlacements[row][col] = stream.readShort();
				}
			}

			int sectionIndex = 0;
			for (int idx = 0; idx < objectCount; idx++) {
				short spriteIndex = objectPlacements[idx][0];
				short effectIndex = hitData[spriteIndex][0];
				// objectLoaded keeps a sprite shared by several placements from being read twice,
				// so the sprite sections follow the first use of each effect index, starting at
				// section 3.
				if (effectIndex >= 0 && 0 == objectLoaded[effectIndex]) {
					objectLoaded[effectIndex] = 1;
					data = new byte[sectionSizes[3 + sectionIndex]];
					for (int j2 = 0; j2 < data.length; j2++) {
						data[j2] = (byte)stream.read();
					}
					sprites2[effectIndex] = new SpriteData(data, false);
					System.gc();
					sectionIndex++;
				}
			}

			stream.close();
			System.gc();
		} catch (Throwable e) {
			System.out.println("LOAD VENUE DATA ERROR :" + e);
		}
	}

	private final void setStateKnockdown(int spriteIndex) {
		actors.setData(spriteIndex, 18);
		actors.setSlot(spriteIndex, 1);
		actors.setMask(spriteIndex, 0);
		actors.setPriorityKey(spriteIndex, 0);
		actorStates[activeActor][1] = 18;
		setEntryValue(spriteIndex, 2, 1);
	}

	private final void stepLoadPhaseC(int spriteIndex) {
		try {
			switch (countAc) {
				case 0:
					releaseResources();
					setTrackIndex(1);
					progress = progress + (10000 - progress >> 1);
					countAc++;
					break;
				case 1:
					loadTitleResource();
					progress = 10000;
					countAc++;
					break;
				case 2:
					hideLoading();
					setEntryValue(spriteIndex, 1, 2);
					createAndSelect(spriteIndex, 19);
					countAc++;
					break;
			}
		} catch (Throwable e) {
		}
	}

	private final void setStateThrow(int spriteIndex) {
		actors.setData(spriteIndex, 45);
		actors.setSlot(spriteIndex, 1);
		actors.setMask(spriteIndex, 0);
		actors.setPriorityKey(spriteIndex, 0);
		actorStates[activeActor][1] = 45;
		setEntryValue(spriteIndex, 2, 1);
	}

	private final void stepLoadPhaseD(int spriteIndex) {
		try {
			switch (countAc) {
				case 0:
					releaseResources();
					playTrack(1);
					progress = progress + (10000 - progress >> 1);
					countAc++;
					break;
				case 1:
					loadMenuResource();
					progress = 10000;
					countAc++;
					break;
				case 2:
					hideLoading();
					setEntryValue(spriteIndex, 1, 2);
					createAndSelect(spriteIndex, 46);
					countAc++;
					break;
			}
		} catch (Throwable e) {
		}
	}

	private final void setStateStopMusic(int spriteIndex) {
		actors.setData(spriteIndex, 50);
		actors.setSlot(spriteIndex, 1);
		actors.setMask(spriteIndex, 0);
		actors.setPriorityKey(spriteIndex, 0);
		actorStates[activeActor][1] = 50;
		setEntryValue(spriteIndex, 2, 1);
		// Player errors are ignored so the state change still completes.
		try {
			musicPlayer.stop();
			soundPlayer.deallocate();
		} catch (Exception e) {
		}
	}

	private final void stepLoadAssets(int spriteIndex) {
		try {
			switch (countAc) {
				case 0:
					releaseResources();
					progress = 1000;
					countAc++;
					break;
				case 1:
					stopMusic();
					progress = 2500;
					countAc++;
					break;
				case 2:
					spriteSheet = Image.createImage(canvasWidth, viewHeight);
					bufferGraphics = spriteSheet.getGraphics();
					bufferGraphics.setColor(0, 0, 0);
					bufferGraphics.fillRect(0, 0, canvasWidth, viewHeight);
					System.gc();
					progress = 3500;
					countAc++;
					break;
				case 3:
					for (int idx = 0; idx < sprites.length; idx++) {
						// Only the sheets named in column 11 of the left and right actors are
						// loaded; the other entries stay null.
						if (idx == actorStates[leftActor][11] || idx == actorStates[rightActor][11]) {
							ResourceLoader.load("/ch" + idx + ".res", 10);
							sprites[idx] = null;
							// This waits until the loader hands back a sprite for this sheet.
							while (sprites[idx] == null) {
								sprites[idx] = ResourceLoader.getCurrent();
							}
						}
					}
					progress = 5000;
					countAc++;
					break;
				case 4:
					loadVenueResource(countAb);
					progress = 7000;
					countAc++;
					break;
				case 5:
					// The first int is skipped; the second is the byte length of the arm sprite.
					DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/arm.res"));
					stream.readInt();
					byte[] data = new byte[stream.readInt()];
					for (int idx = 0; idx < data.length; idx++) {
						data[idx] = (byte)stream.read();
					}
					animator = new SpriteData(data, false);
					System.gc();
					stream.close();
					System.gc();
					progress = 8000;
					countAc++;
					break;
				case 6:
					stream = new DataInputStream(getClass().getResourceAsStream("/effect.res"));
					int effectCount = stream.readInt();
					int[] effectSizes = new int[effectCount];
					for (int idx = 0; idx < effectSizes.length; idx++) {
						effectSizes[idx] = stream.readInt();
					}
					for (int idx = 0; idx < effectSizes.length; idx++) {
						data = new byte[effectSizes[idx]];
						for (int j = 0; j < data.length; j++) {
							data[j] = (byte)stream.read();
						}
						effects[idx] = new SpriteData(data, false);
						System.gc();
					}
					stream.close();
					System.gc();
					progress = 9000;
					countAc++;
					break;
				case 7:
					// The arm sprite is loaded only once an arm index has been set.
					if (-1 != armIndex) {
						loadArmSprite();
					}
					progress = 10000;
					countAc++;
					break;
				case 8:
					hideLoading();
					setEntryValue(spriteIndex, 1, 2);
					createAndSelect(spriteIndex, 51);
					countAc++;
					break;
			}
		} catch (Throwable e) {
		}
	}

	private final void setStateVictory(int spriteIndex) {
		actors.setData(spriteIndex, 61);
		actors.setSlot(spriteIndex, 1);
		actors.setMask(spriteIndex, 0);
		actors.setPriorityKey(spriteIndex, 0);
		actorStates[activeActor][1] = 61;
		setEntryValue(spriteIndex, 2, 1);
	}

	private final void stepLoadFinal(int spriteIndex) {
		try {
			switch (countAc) {
				case 0:
					releaseResources();
					progress = 3000;
					countAc++;
					break;
				case 1:
					stopMusic();
					progress = 6000;
					countAc++;
					break;
				case 2:
					loadMenuResource();
					progress = 10000;
					countAc++;
					break;
				case 3:
					hideLoading();
					setEntryValue(spriteIndex, 1, 2);
					// The next state depends on whether the actor's counter ended at 71.
					if (71 == actorStates[spriteIndex][0]) {
						createAndSelect(spriteIndex, 64);
					} else {
						createAndSelect(spriteIndex, 62);
					}
					setTrackIndex(0);
					countAc++;
					break;
			}
		} catch (Throwable e) {
		}
	}

	private final void releaseResources() {
		ResourceLoader.clear();
		animTable = null;
		dialogText = null;
		spriteSheet = null;
		bufferGraphics = null;
		bgImage = null;
		mapTiles = (byte[][])null;
		menuMap = (byte[][])null;
		menuBanner = null;
		cursor = null;

		// objectLoaded is cleared along with sprites2; otherwise loadVenueResource would skip
		// reading sprites it thinks are still loaded.
		for (int idx = sprites2.length - 1; idx >= 0; idx--) {
			sprites2[idx] = null;
			objectLoaded[idx] = 0;
		}
		for (int idx = sprites.length - 1; idx >= 0; idx--) {
			sprites[idx] = null;
		}

		cursor2 = null;
		animator = null;

		for (int idx = effects.length - 1; idx >= 0; idx--) {
			effects[idx] = null;
		}
		System.gc();
	}

	public final static int getLoadProgress() {
		return progress;
	}

	/**
	 * Resetting the step counter makes the next load sequence start at its first step.
	 */
	private final void resetGame() {
		stopMusic();
		progress = 0;
		countAc = 0;
		showLoading();
	}

	private final void drawLoadingBar(Graphics graphics, int unusedArg) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 176, 204);
		if (labels != null) {
			drawCenteredString(graphics, labels[0], 189);
		}
		// Progress runs from 0 to 10000, e.g. 5000 gives a 78 pixel bar inside the 158 pixel
		// frame.
		int width = 157 * progress / 10000;
		graphics.setColor(255, 255, 255);
		graphics.drawRect(9, 163, 158, 12);
		graphics.setColor(255, 0, 0);
		graphics.fillRect(10, 165, width, 10);
	}

	private final void setStateWait(int actorIndex) {
		actors.setData(actorIndex, 6);
		actors.setSlot(actorIndex, -1);
		actors.setMask(actorIndex, 0);
		actorStates[activeActor][1] = 6;
	}

	private final void checkIdleTimeout(int actorIndex) {
		// After 4 seconds idleShort is set and after 8 seconds idleLong; after 12 seconds the
		// actor moves to state 7 and the cached images are dropped.
		if (System.currentTimeMillis() - lastTickTime > 8000L) {
			idleLong = true;
		}
		if (System.currentTimeMillis() - lastTickTime > 4000L) {
			idleShort = true;
		}
		if (System.currentTimeMillis() - lastTickTime > 12000L) {
			createAndSelect(actorIndex, 7);
			imageCache = null;
			fightHudImage = null;
			cardImage = null;
			iconImage = null;
			System.gc();
		}
	}

	private final void setStateStart(int actorIndex) {
		actors.setData(actorIndex, 78);
		actors.setSlot(actorIndex, 22);
		actors.setMask(actorIndex, 8);
		actors.setPriorityKey(actorIndex, 262144);
		actorStates[actorIndex][0] = 0;
		actorStates[activeActor][1] = 78;
	}

	private final void advanceCountdown(int actorIndex) {
		actorStates[targetActor][7] = 1;
		actorStates[actorIndex][0] += 6;
		// Six per tick reaches the limit of 102, half the screen height, after 17 ticks.
		if (actorStates[actorIndex][0] >= 102) {
			actorStates[actorIndex][0] = 102;
			createAndSelect(actorIndex, 79);
		}
	}

	private final void drawBlackBars(Graphics graphics, int actorIndex) {
		// The clip is widened to the full screen for the bars and then restored for the caller.
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipW = graphics.getClipWidth();
		int oldClipH = graphics.getClipHeight();
		graphics.setClip(0, 0, 176, 204);
		// At 0 each bar is 102 pixels, covering the whole 204 pixel height; at 102 both bars
		// vanish.
		int amount = 102 - actorStates[actorIndex][0];
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 176, amount);
		graphics.fillRect(0, 204 - amount, 176, amount);
		graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	private final void setStateEnter(int actorIndex) {
		actors.setData(actorIndex, 80);
		actors.setSlot(actorIndex, 23);
		actors.setMask(actorIndex, 8);
		actors.setPriorityKey(actorIndex, 262144);
		actorStates[actorIndex][0] = 0;
		actorStates[actorIndex][1] = 0;
		actorStates[actorIndex][2] = 42;
		actorStates[actorIndex][3] = 16;
		actorStates[actorIndex][4] = 0;
		actorStates[actorIndex][5] = 42;
		actorStates[actorIndex][6] = 11;
		actorStates[activeActor][1] = 80;
		actorStates[targetActor][7] = 1;
	}
}
