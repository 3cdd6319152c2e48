import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
		extends FullCn
		implements Runnable, PlayerListener {
	private DefJamFight engine;
	private static int menuCount;
	private static int counter2;
	private static int phase = 1;
	private int actorHealth = 100;
	private String[] labels;
	private SpriteData[] sprites = new SpriteData[5];
	private static byte[][][][] animFrames = new byte[5][58][][];
	private Image spriteSheet;
	private Graphics bufferGraphics;
	private SpriteData[] effects = new SpriteData[4];
	private static int[][][][] fightStats = new int[2][3][5][3];
	private static int[] bonusValues = new int[3];
	private static short[][] behaviorParams;
	private static short[][][] frameData = new short[5][][];
	private static byte[][][] frameData3 = new byte[5][][];
	private boolean busy = false;
	private boolean fullHealth = false;
	private int pendingAction = 0;
	private static int keyState;
	private static int heldKeys;
	private static int heldKeys2;
	private static int heldKeys3;
	private static int cursorRow;
	private static int cursorCol;
	private static int extraReleased;
	public SlotList actors;
	private static int[][] actorStates = (int[][]) null;
	private static int activeActor = -1;
	private static int leftActor = -1;
	private static int rightActor = -1;
	private static int targetActor = -1;
	private static int altIndex = -1;
	private int lastTick;
	private int frameTimer;
	private int[] barValues;
	private int[] barMaxValues;
	private static int loopCounter;
	private static int savedSide;
	private static int savedSide2;
	private static int savedFlags;
	private static int countAb = 0;
	public static int progress = 0;
	private static int countAc = 0;
	private Player musicPlayer;
	private Player soundPlayer;
	private int menuIndex;
	private int armUsageBits;
	private int armUsageBitsB;
	
	
	private final void drawUnitDetail(Graphics paramGraphics, int paramInt) {
		int i;
		if (this.actors.getData(paramInt) == 63) {
			i = this.lastTick;
		} else if (this.actors.getData(paramInt) == 65) {
			i = this.frameTimer;
		} else {
			return;
		}
		int j = this.actorStates[paramInt][4];
		int k = this.actorStates[paramInt][5];
		
		int m = 0;
		int n = 0;
		int i1 = 0;
		int i2 = 0;
		
		int i9 = 0;
		int i10 = 0;
		int i11 = 0;
		int i12 = 0;
		
		paramGraphics.setColor(0, 0, 0);
		paramGraphics.fillRect(0, 0, 176, 204);
		
		drawTiledBackground(paramGraphics);
		
		drawText(paramGraphics,
				this.labels[72],
				40
						- measureString(this.labels[72])
						- this.actorStates[paramInt][7], 28);
		drawText(paramGraphics, this.labels[73], 136
				+ this.actorStates[paramInt][7], 28);
		if (this.actors.getData(paramInt) == 63) {
			drawCenteredString(paramGraphics, this.labels[65], 6);
		} else {
			drawCenteredString(paramGraphics, this.labels[66], 6);
		}
		// Bit i of armUsageBits decides whether entry i's details are shown or replaced by label
		// 74. fullHealth shows all entries regardless of the bits.
		if (this.fullHealth) {
			paramGraphics.setColor(206, 198, 174);
		} else if (((this.armUsageBits >> i) & 0x1) == 0) {
			paramGraphics.setColor(107, 107, 109);
		} else {
			paramGraphics.setColor(206, 198, 174);
		}
		paramGraphics.fillRect(43, 24, 90, 17);
		paramGraphics.fillRect(14, 50, 148, 108);
		if (!this.busy) {
			if (this.fullHealth) {
				if (this.lastTick == this.frameTimer) {
					paramGraphics.setColor(147, 146, 134);
				} else {
					paramGraphics.setColor(255, 120, 0);
				}
			} else if (1 == ((this.armUsageBits >> i) & 0x1)) {
				if (this.lastTick == this.frameTimer) {
					paramGraphics.setColor(147, 146, 134);
				} else {
					paramGraphics.setColor(255, 120, 0);
				}
			} else {
				paramGraphics.setColor(75, 72, 70);
			}
		} else if (this.actors.getData(paramInt) == 63) {
			if (this.lastTick == 1) {
				paramGraphics.setColor(255, 120, 0);
			} else {
				paramGraphics.setColor(147, 146, 134);
			}
		} else if (this.frameTimer == 2) {
			paramGraphics.setColor(255, 120, 0);
		} else {
			paramGraphics.setColor(147, 146, 134);
		}
		if (this.actorStates[paramInt][8] == 1) {
			paramGraphics.setColor(255, 232, 37);
		}
		drawRoundedFrame(paramGraphics, 43, 24, 90, 17, 2);
		drawRoundedFrame(paramGraphics, 14, 50, 148, 108, 2);
		if (this.fullHealth) {
			drawCenteredString(paramGraphics, this.labels[(83 + i)], 28);
			drawText(paramGraphics, this.labels[(88 + i)], 20, 140);
		} else if (1 == ((this.armUsageBits >> i) & 0x1)) {
			drawCenteredString(paramGraphics, this.labels[(83 + i)], 28);
			drawText(paramGraphics, this.labels[(88 + i)], 20, 140);
		} else {
			drawCenteredString(paramGraphics, this.labels[74], 28);
			drawText(paramGraphics, this.labels[74], 20, 140);
		}
		// The stat values come from the frame and behaviour tables for entry i. Each bar is scaled
		// against its own fixed maximum.
		this.barValues[0] = this.frameData[i][1][0];
		this.barMaxValues[0] = 80;
		this.barValues[1] = this.frameData[i][3][0];
		this.barMaxValues[1] = 80;
		this.barValues[2] = this.behaviorParams[i][0];
		this.barMaxValues[2] = 4500;
		this.barValues[3] = this.behaviorParams[i][4];
		this.barMaxValues[3] = 5;
		this.barValues[4] = this.behaviorParams[i][3];
		this.barMaxValues[4] = 2500;
		i2 = 60;
		i1 = 60;
		// Bar colour moves from red toward green as value/max rises. Half of 80 (40) gives (128,
		// 127, 9) and a width of 83*40/80 = 41 px.
		for (int i3 = 0; i3 < 5; i3++) {
			if (this.fullHealth) {
				paramGraphics.setColor(
						255 - 255 * this.barValues[i3]
								/ this.barMaxValues[i3], 255
								* this.barValues[i3] / this.barMaxValues[i3], 18
								* this.barValues[i3] / this.barMaxValues[i3]);
				paramGraphics.drawRect(75, i2 - 2, 83, 12);
				paramGraphics.fillRect(75, i2, 83 * this.barValues[i3]
						/ this.barMaxValues[i3], 10);
				drawText(paramGraphics, this.labels[(67 + i3)],
						79 + (41 - (this.labels[(67 + i3)].length() * 9 >> 1)),
						i1);
			} else if (((this.armUsageBits >> i) & 0x1) == 1) {
				paramGraphics.setColor(
						255 - 255 * this.barValues[i3]
								/ this.barMaxValues[i3], 255
								* this.barValues[i3] / this.barMaxValues[i3], 18
								* this.barValues[i3] / this.barMaxValues[i3]);
				paramGraphics.drawRect(75, i2 - 2, 83, 12);
				paramGraphics.fillRect(75, i2 - 1, 83 * this.barValues[i3]
						/ this.barMaxValues[i3], 11);
				drawText(paramGraphics, this.labels[(67 + i3)],
						79 + (41 - (this.labels[(67 + i3)].length() * 9 >> 1)),
						i1);
			} else {
				drawText(paramGraphics, this.labels[74], 119, i1);
			}
			i1 += 16;
			i2 += 16;
		}
		SpriteData localSpriteData;
		if ((localSpriteData = ResourceLoader.getCurrent()) != null) {
			drawSpriteFrame(paramGraphics, localSpriteData, this.animFrames[i][j][k],
					i, 1, 44, 133);
			if ((!this.fullHealth)
					&& (((this.armUsageBits >> i) & 0x1) == 0)) {
				paramGraphics.setColor(107, 107, 109);
				drawDiamondFrame(paramGraphics, 16, 52, 58, 87);
				return;
			}
		} else {
			drawText(paramGraphics, this.labels[75], 32, 102);
			drawText(paramGraphics, this.labels[76], 17, 116);
		}
	}
	
	
	private final void stopPlayback(int paramInt) {
		this.actors.setData(paramInt, 69);
		// Any exception from stopping or releasing the players is ignored, so the state change
		// below always completes.
		try {
			this.musicPlayer.stop();
			this.soundPlayer.deallocate();
		} catch (Exception localException1) {
		}
		this.actors.setSlot(paramInt, 1);
		this.actors.setMask(paramInt, 0);
		this.actors.setPriorityKey(paramInt, 0);
		this.actorStates[this.activeActor][1] = 69;
		setEntryValue(paramInt, 2, 1);
	}
	
	
	private final void runLoadStep(int paramInt) {
		try {
			// Each call performs one step so loading is spread across frames. progress runs on a 0
			// to 10000 scale. If a step throws, countAc is not incremented and the same step runs
			// again on the next call. countAc must be 0 before the sequence starts.
			switch (countAc) {
				case 0:
					releaseResources();
					progress = 2000;
					
					countAc++;
					break;
				case 1:
					progress = 4000;
					countAc++;
					break;
				case 2:
					// The sheet holds two 60-pixel-high strips, at rows 0 and 60. drawMap selects
					// a strip with index * 60.
					this.spriteSheet = Image.createImage(144, 120);
					this.bufferGraphics = this.spriteSheet.getGraphics();
					this.bufferGraphics.setColor(0, 0, 0);
					this.bufferGraphics.fillRect(0, 0, 144, 120);
					// Collects garbage right after the large image allocation, before the strips
					// are drawn into it.
					System.gc();
					progress = 6000;
					countAc++;
					break;
				case 3:
					
					for (int j = 0; j < 2; j++) {
						drawImageStrip(this.bufferGraphics, j, 0,
								j * 60, 64, 32, 144, 60);
					}
					
					progress = 8000;
					countAc++;
					break;
				case 4:
					loadMenuResource();
					progress = 10000;
					
					countAc++;
					break;
				case 5:
					hideLoading();
					
					setEntryValue(paramInt, 1, 2);
					createAndSelect(paramInt, 70);
					setTrackIndex(0);
					countAc++;
					break;
			}
		} catch (Throwable localThrowable1) {
		}
	}
	
	
	private final void setIdleState(int paramInt) {
		this.actors.setData(paramInt, 71);
		this.actors.setSlot(paramInt, 20);
		this.actors.setMask(paramInt, 0);
		this.actors.setPriorityKey(paramInt, 0);
		this.actorStates[paramInt][0] = 0;
		// Both the shown index and the selected index start at 0, so no slide is pending.
		this.actorStates[paramInt][1] = this.actorStates[paramInt][0];
		this.actorStates[paramInt][2] = 0;
		this.actorStates[paramInt][4] = 0;
		this.actorStates[this.activeActor][1] = 71;
	}
	
	
	private final void updateTurn(int paramInt) {
		if ((keyState & 0x20410) != 0) {
			if (((!this.busy) || (this.actorStates[paramInt][1] == 0))
					&& ((this.fullHealth) || (((this.armUsageBitsB >> this.actorStates[paramInt][1]) & 0x1) == 1))) {
				countAb = this.actorStates[paramInt][1];
				this.leftActor = createEntry(1);
				this.rightActor = createEntry(3);
				this.actorStates[this.leftActor][11] = this.lastTick;
				this.actorStates[this.rightActor][11] = this.frameTimer;
				assignSlot(this.leftActor);
				assignSlot(this.rightActor);
				createAndSelect(paramInt, 49);
				return;
			}
		} else if ((keyState & 0x40000) != 0) {
			int i = this.actors.getData(paramInt);
			int j = createAndSelect(paramInt, 60);
			this.actorStates[j][0] = i;
			return;
		}
		// While the slide countdown runs, arrow input is ignored. When it reaches 0, the shown
		// index 0 catches up with the selected index 1.
		if (0 < this.actorStates[paramInt][4]) {
			this.actorStates[paramInt][4] -= 1;
			if (0 >= this.actorStates[paramInt][4]) {
				this.actorStates[paramInt][0] = this.actorStates[paramInt][1];
			}
			return;
		}
		if ((keyState & 0x201) != 0) {
			// Adding 2 before taking the modulus keeps the result non-negative when stepping left
			// from 0.
			this.actorStates[paramInt][1] = ((this.actorStates[paramInt][1]
					+ 2 - 1) % 2);
			// Six ticks of sliding. Field 5 records the direction that drawMap uses to choose
			// which image enters from which side.
			this.actorStates[paramInt][4] = 6;
			this.actorStates[paramInt][5] = 0;
		} else if ((keyState & 0x802) != 0) {
			this.actorStates[paramInt][1] = ((this.actorStates[paramInt][1] + 1) % 2);
			this.actorStates[paramInt][4] = 6;
			this.actorStates[paramInt][5] = 1;
		}
		int[] arrayOfInt2 = this.actorStates[paramInt];
		// Every second tick, field 3 toggles between 0 and 5. drawMap uses it to push the two side
		// labels outward, which makes them bob.
		arrayOfInt2[2] += 1;
		if (this.actorStates[paramInt][2] % 2 == 0) {
			int[] arrayOfInt1 = this.actorStates[paramInt];
			arrayOfInt1[3] = ((arrayOfInt1[3] + 5) % 10);
			this.actorStates[paramInt][2] = 0;
		}
		if (this.busy) {
			if (this.actorStates[paramInt][1] != 0) {
				this.actorStates[this.activeActor][1] = 72;
				return;
			}
			this.actorStates[this.activeActor][1] = 71;
		} else {
			if ((!this.fullHealth)
					&& (0 == ((this.armUsageBitsB >> this.actorStates[paramInt][1]) & 0x1))) {
				this.actorStates[this.activeActor][1] = 72;
				return;
			}
			this.actorStates[this.activeActor][1] = 71;
		}
	}
	
	
	private final void drawMap(Graphics paramGraphics, int paramInt) {
		int i = this.actorStates[paramInt][0];
		int j = this.actorStates[paramInt][1];
		int k = 0;
		paramGraphics.setColor(0, 0, 0);
		paramGraphics.fillRect(0, 0, 176, 204);
		
		drawTiledBackground(paramGraphics);
		
		drawCenteredString(paramGraphics, this.labels[77], 6);
		if (0 < this.actorStates[paramInt][4]) {
			// The countdown 6..1 maps to the step m = 1..6. For direction 0 the outgoing strip
			// keeps k = 144*m/6 columns (m = 3 gives 72). Direction 1 uses 144*(6-m)/6.
			int m = 7 - this.actorStates[paramInt][4];
			int n;
			int i2;
			if (1 == this.actorStates[paramInt][5]) {
				n = i;
				i2 = j;
				k = 144 * (6 - m) / 6;
			} else {
				n = j;
				i2 = i;
				k = 144 * m / 6;
			}
			drawClippedImage(paramGraphics, this.spriteSheet, 16, 36, 0
					+ (144 - k), n * 60, k, 60);
			if (((this.busy) && (n != 0))
					|| (((!this.fullHealth) && (0 == ((this.armUsageBitsB >> n) & 0x1))))) {
				// The clip limits the dimming frame to the left part. The clip is then reset to
				// the full 176x204 screen.
				paramGraphics.setClip(16, 36, k, 60);
				paramGraphics.setColor(59, 40, 29);
				drawDiamondFrame(paramGraphics, 16 - (144 - k), 36, 144, 60);
				paramGraphics.setClip(0, 0, 176, 204);
			}
			drawClippedImage(paramGraphics, this.spriteSheet, 16 + k, 36, 0,
					i2 * 60, 144 - k, 60);
			if (((this.busy) && (i2 != 0))
					|| (((!this.fullHealth) && (0 == ((this.armUsageBitsB >> i2) & 0x1)))))
			{
				paramGraphics.setColor(59, 40, 29);
				drawDiamondFrame(paramGraphics, 16 + k, 36, 144 - k, 60);
			}
		} else {
			drawClippedImage(paramGraphics, this.spriteSheet, 16, 36, 0,
					i * 60, 144, 60);
			if (((this.busy) && (j != 0))
					|| (((!this.fullHealth) && (0 == ((this.armUsageBitsB >> j) & 0x1)))))
			{
				paramGraphics.setColor(59, 40, 29);
				drawDiamondFrame(paramGraphics, 16, 36, 144, 60);
			}
			drawText(paramGraphics, this.labels[72], 16 - this.actorStates[paramInt][3], 98);
			drawText(paramGraphics,
					this.labels[73],
					160 - measureString(this.labels[73])
							+ this.actorStates[paramInt][3], 98);
		}
		drawGradientBorder(paramGraphics, 16, 36, 144, 60, 2);
		drawHighlightBar(paramGraphics, j);
		if ((this.fullHealth)
				|| (1 == ((this.armUsageBitsB >> j) & 0x1)))
			drawCenteredString(paramGraphics, this.labels[(78 + j)], 133);
		else
			drawCenteredString(paramGraphics, this.labels[74], 133);
	}
	
	
	private final void drawHighlightBar(Graphics paramGraphics, int paramInt) {
		int i = 0;
		int j = 0;
		int k = 0;
		int m = 0;
		paramGraphics.setColor(206, 198, 174);
		paramGraphics.fillRect(18, 129, 140, 17);
		if ((this.fullHealth)
				|| (1 == ((this.armUsageBitsB >> paramInt) & 0x1)))
			paramGraphics.setColor(255, 120, 0);
		else {
			paramGraphics.setColor(75, 72, 70);
		}
		drawRoundedFrame(paramGraphics, 18, 129, 140, 17, 2);
	}
	
	
	private final void setWaitState(int paramInt) {
		this.actors.setData(paramInt, 74);
		this.actors.setSlot(paramInt, 21);
		this.actors.setMask(paramInt, 0);
		this.actors.setPriorityKey(paramInt, 0);
		this.actorHealth = 100;
		// Stores the previous state code of the active actor, so exitIfBack can tell where this
		// screen was entered from.
		this.actorStates[paramInt][0] = this.actorStates[this.activeActor][1];
		this.actorStates[this.activeActor][1] = 74;
	}
	
	
	private final void exitIfBack(int paramInt) {
		if ((keyState & 0x20410) != 0) {
			((MIDlet) this.engine).notifyDestroyed();
			return;
		}
		// Back returns only when the previous state was 14. From any other state, back does
		// nothing here.
		if (((keyState & 0x40000) != 0)
				&& (this.actorStates[paramInt][0] == 14)) {
			setTrackIndex(4);
			createAndSelect(paramInt, 13);
		}
	}
	
	
	private final void drawTitle(Graphics paramGraphics, int paramInt) {
		paramGraphics.setColor(0, 0, 0);
		paramGraphics.fillRect(0, 0, 176, 204);
		// Labels may not be loaded yet while the title is first drawn.
		if (this.labels != null) {
			drawCenteredString(paramGraphics, this.labels[93], 68);
			drawCenteredString(paramGraphics, this.labels[94], 93);
		}
	}
	
	
	private final void setResultState(int paramInt) {
		this.actors.setData(paramInt, 84);
		this.actors.setSlot(paramInt, 1);
		this.actors.setMask(paramInt, 0);
		this.actors.setPriorityKey(paramInt, 0);
		this.actorStates[this.activeActor][1] = 84;
		setEntryValue(paramInt, 2, 1);
	}
	
	
	private final void runResultStep(int paramInt) {
		try {
			switch (countAc) {
				case 0:
					playTrack(1);
					// `10000 - progress >> 1` parses as (10000 - progress) >> 1, so the bar covers
					// half the remaining distance. For example, 4000 becomes 7000.
					progress += 10000 - progress >> 1;
					
					countAc++;
					break;
				case 1:
					loadMenuResource();
					progress = 10000;
					
					countAc++;
					break;
				case 2:
					hideLoading();
					// These values are copied into statics before the release loop below, because
					// spawnUnit reads them after the entries that held them are gone.
					loopCounter = this.actorStates[this.targetActor][0];
					savedSide = this.actorStates[this.leftActor][11];
					savedSide2 = this.actorStates[this.rightActor][11];
					savedFlags = this.actorStates[this.leftActor][42];
					createEntry(85);
					createEntry(31);
					// Entries whose mask is 0, 1024 or 4 are kept. This entry is released last,
					// after its own state has been read.
					for (int i = 0; i < this.actorStates.length; i++) {
						if ((this.actors.getMask(i) != 0)
								&& (this.actors.getMask(i) != 1024)
								&& (this.actors.getMask(i) != 4)) {
							releaseEntry(i);
						}
					}
					releaseEntry(paramInt);
					countAc++;
					break;
			}
		} catch (Throwable localThrowable1) {
		}
	}
	
	
	private final void spawnUnit(int paramInt) {
		
		int i = loopCounter;
		this.actors.setData(paramInt, 86);
		this.actors.setSlot(paramInt, 25);
		this.actors.setMask(paramInt, 0);
		this.actors.setPriorityKey(paramInt, 0);
		this.actors.setKind(paramInt, 1);
		this.actorStates[paramInt][4] = 0;
		this.actorStates[paramInt][6] = 0;
		
		this.actorStates[paramInt][1] = savedSide;
		this.actorStates[paramInt][2] = savedSide2;
		this.actorStates[paramInt][8] = 0;
		this.actorStates[paramInt][9] = 0;
		// -97 matches the banner's start position at counter 0 in tickUnit, so the first frame is
		// drawn from there.
		this.actorStates[paramInt][10] = -97;
		if (-1 != this.altIndex) {
			this.actorStates[this.altIndex][2] = i;
			this.actorStates[paramInt][3] = this.actorStates[this.altIndex][2];
		} else {
			this.actorStates[paramInt][7] = this.bonusValues[this.menuCount];
		}
		
		if ((savedFlags & 0x20) != 0) {
			this.actorStates[paramInt][0] = 1;
			this.actorStates[paramInt][5] = 16;
		} else {
			this.actorStates[paramInt][0] = 0;
			this.actorStates[paramInt][5] = 25;
			int j;
			if (this.altIndex != -1) {
				j = 1;
				int[] arrayOfInt2 = this.actorStates[this.altIndex];
				arrayOfInt2[1] += 1;
				if (this.actorStates[this.altIndex][1] == 4) {
					this.actorStates[paramInt][11] = 1;
				} else {
					this.actorStates[paramInt][11] = 0;
					if (0 == this.actorStates[this.altIndex][1] % 1) {
						counter2 += 1;
					}
				}
			} else {
				j = 0;
				this.actorStates[paramInt][3] = i;
				this.bonusValues[this.menuCount] = i;
				this.actorStates[paramInt][11] = 1;
			}
			// Only a value below the fifth entry can enter the table, so a value equal to or worse
			// than the worst kept entry leaves it unchanged. Flags 4 and 8 are set only when
			// insertRecord reports a new first place.
			if ((1 == this.actorStates[paramInt][11])
					&& (this.fightStats[j][this.menuCount][4][0] > i)) {
				if (insertRecord(j, i, this.actorStates[paramInt][1])) {
					this.actorStates[paramInt][4] = 1;
					this.actorStates[paramInt][8] = 1;
				}
			}
			saveFightData();
		}
		this.actorStates[this.activeActor][1] = 86;
	}
	
	
	// Inserts the value into the sorted top-five table; true when it lands in first place.
	private static boolean insertRecord(int paramInt1, int paramInt2,
										int paramInt3) {
		int i = 0;
		// Lower values rank higher. An equal value goes after the entries already holding it, and
		// a value not below any entry leaves i at 5 and nothing changes.
		for (i = 0; i < 5; i++) {
			if (paramInt2 >= GameCanvas.fightStats[paramInt1][GameCanvas.menuCount][i][0])
				continue;
			// Shifting from the bottom drops the old fifth entry, so the table always keeps
			// exactly five rows.
			for (int j = 4; j > i; j--) {
				GameCanvas.fightStats[paramInt1][GameCanvas.menuCount][j][0] = GameCanvas.fightStats[paramInt1][GameCanvas.menuCount][j - 1][0];
				GameCanvas.fightStats[paramInt1][GameCanvas.menuCount][j][1] = GameCanvas.fightStats[paramInt1][GameCanvas.menuCount][j - 1][1];
				GameCanvas.fightStats[paramInt1][GameCanvas.menuCount][j][2] = GameCanvas.fightStats[paramInt1][GameCanvas.menuCount][j - 1][2];
			}
			GameCanvas.fightStats[paramInt1][GameCanvas.menuCount][i][0] = paramInt2;
			GameCanvas.fightStats[paramInt1][GameCanvas.menuCount][i][1] = paramInt3;
			GameCanvas.fightStats[paramInt1][GameCanvas.menuCount][i][2] = 1;
			break;
		}
		if (0 == i) {
			return true;
		}
		return false;
	}
	
	
	private final void tickUnit(int paramInt) {
		if (this.busy) {
			advanceFrame2(paramInt);
			// In busy mode any key leaves this screen. Entries from index 2 upward are released,
			// and entries 0 and 1 are kept.
			if (keyState != 0) {
				setTrackIndex(1);
				for (int i = 2; i < this.actorStates.length; i++) {
					releaseEntry(i);
				}
				createEntry(75);
			}
			return;
		}
		if ((keyState & 0x20410) != 0) {
			setTrackIndex(1);
			if (this.altIndex != -1) {
				if (this.actorStates[paramInt][0] == 0) {
					if (1 == this.actorStates[paramInt][11]) {
						createAndSelect(paramInt, 39);
					} else
						createAndSelect(paramInt, 26);
				} else
					createAndSelect(paramInt, 39);
			} else {
				this.leftActor = createEntry(1);
				this.rightActor = createEntry(3);
				this.actorStates[this.leftActor][11] = this.actorStates[paramInt][1];
				this.actorStates[this.rightActor][11] = this.actorStates[paramInt][2];
				assignSlot(this.leftActor);
				assignSlot(this.rightActor);
				createAndSelect(paramInt, 49);
			}
			return;
		}
		if (((keyState & 0x40000) != 0) && (-1 == this.altIndex)) {
			createAndSelect(paramInt, 9);
			return;
		}
		advanceFrame2(paramInt);
		// While flag 8 is set, counter 9 drives the banner's x position through a repeating path:
		// from -97 in to 39 over ticks 0 to 4 (tick 4 gives 136*4/5-97 = 11), a hold at 39 until
		// tick 14, a move from 40 to 148 over ticks 15 to 19, and a hold at 176 until tick 34. At
		// tick 35 the counter drops to 0 and the increment below makes it 1.
		if (1 == this.actorStates[paramInt][8]) {
			if (5 > this.actorStates[paramInt][9]) {
				this.actorStates[paramInt][10] = (136 * this.actorStates[paramInt][9] / 5 - 97);
			} else if (this.actorStates[paramInt][9] < 15) {
				this.actorStates[paramInt][10] = 39;
			} else if (this.actorStates[paramInt][9] < 20) {
				this.actorStates[paramInt][10] = (40 + 34 * (4 * (this.actorStates[paramInt][9] - 15)) / 5);
			} else if (this.actorStates[paramInt][9] < 35) {
				this.actorStates[paramInt][10] = 176;
			} else {
				this.actorStates[paramInt][9] = 0;
			}
			int[] arrayOfInt = this.actorStates[paramInt];
			arrayOfInt[9] += 1;
		}
	}
	
	
	private final void advanceFrame2(int paramInt) {
		// When an animation runs out of frames, sequence 25 chains to 30, 30 chains to 0, and 16
		// chains to 19. Any other sequence loops from frame 0.
		int[] arrayOfInt = this.actorStates[paramInt];
		int i = arrayOfInt[1];
		int j = arrayOfInt[5];
		arrayOfInt[6] += 1;
		if (arrayOfInt[6] >= this.animFrames[i][j].length) {
			arrayOfInt[6] = 0;
			if (j == 25) {
				arrayOfInt[5] = 30;
			} else if (j == 30) {
				arrayOfInt[5] = 0;
			} else if (j == 16) {
				arrayOfInt[5] = 19;
			}
		}
	}
	
	
	private final void drawUnitInfo(Graphics paramGraphics, int paramInt) {
		int i = this.actorStates[paramInt][1];
		int j = this.actorStates[paramInt][6];
		int k = this.actorStates[paramInt][5];
		paramGraphics.setColor(0, 0, 0);
		paramGraphics.fillRect(0, 0, 176, 204);
		
		drawTiledBackground(paramGraphics);
		
		drawCenteredString(paramGraphics, this.labels[99], 6);
		paramGraphics.setColor(206, 198, 174);
		int m = 0;
		int n;
		int i1;
		// Two panel layouts: inset by 2 px when altIndex is -1, otherwise full width and 6 px
		// shorter. The clip below must use the same numbers.
		if (-1 == this.altIndex) {
			m = 2;
			n = 172;
			i1 = 124;
		} else {
			m = 0;
			n = 176;
			i1 = 118;
		}
		paramGraphics.fillRect(m, 24, n, i1);
		if (this.actorStates[paramInt][0] == 0)
			paramGraphics.setColor(233, 31, 31);
		else if (this.actorStates[paramInt][0] == 1) {
			paramGraphics.setColor(16, 0, 251);
		}
		drawRoundedFrame(paramGraphics, m, 24, n, i1, 2);
		if (this.actorStates[paramInt][0] == 0) {
			int i3 = measureString(this.labels[103]) + 4;
			paramGraphics.fillRect(72, 32, i3,
					13);
			drawText(paramGraphics, this.labels[103], 74, 34);
		} else if (this.actorStates[paramInt][0] == 1) {
			int i3 = measureString(this.labels[104]) + 4;
			paramGraphics.fillRect(72, 32, i3,
					13);
			drawText(paramGraphics, this.labels[104], 74, 34);
		}
		drawText(paramGraphics, this.labels[(83 + i)], 76, 49);
		paramGraphics.fillRect(72, 62, measureString(this.labels[106]) + 4,
				13);
		
		drawText(paramGraphics, this.labels[106], 74, 64);
		drawText(paramGraphics, this.labels[(35 + this.menuCount)], 76, 83);
		if (-1 == this.altIndex) {
			if (this.actorStates[paramInt][0] == 0) {
				if (0 != this.actorStates[paramInt][4]) {
					paramGraphics.setColor(255, 168, 0);
				} else {
					paramGraphics.setColor(152, 148, 145);
				}
				String str = this.labels[105]
						+ formatValue(this.actorStates[paramInt][3] * 100 / 1000, 4);
				int i4 = measureString(str) + 4;
				paramGraphics.fillRect((176 - measureString(str) >> 1) - 2, 115,
						i4, 13);
				drawCenteredString(paramGraphics, str, 117);
			}
			
			int i5 = 0;
			if (-1 != this.altIndex) {
				i5 = 1;
			}
			drawCenteredString(paramGraphics, this.labels[97]
					+ formatValue(this.fightStats[i5][this.menuCount][0][0] * 100 / 1000,
					4), 133);
		}
		else
		{
			String str = this.labels[108] + formatValue(this.actorStates[this.altIndex][2] * 100 / 1000, 4);
			if ((1 == this.actorStates[paramInt][11])) {
				if (0 != this.actorStates[paramInt][4]) {
					paramGraphics.setColor(255, 168, 0);
				} else {
					paramGraphics.setColor(152, 148, 145);
				}
				int i4 = measureString(str) + 4;
				paramGraphics.fillRect((176 - measureString(str) >> 1) - 2, 122, i4, 13);
			}
			drawCenteredString(paramGraphics, str, 124);
		}
		
		if (-1 == this.altIndex) {
			if (!this.busy)
				drawCenteredString(paramGraphics, this.labels[102],
						152);
			else
				drawCenteredString(paramGraphics, this.labels[112],
						152);
		}
		else if (this.actorStates[paramInt][0] == 0) {
			if (1 == this.actorStates[paramInt][11])
				drawWrappedText(paramGraphics, this.labels[111], 0, 150,
						145, true);
			else
				drawWrappedText(paramGraphics, this.labels[109], 0, 150,
						145, true);
		} else {
			drawCenteredString(paramGraphics, this.labels[110], 152);
		}
		
		drawSpriteFrame(paramGraphics, this.sprites[i], this.animFrames[i][k][j], i, 1, 38, 92);
		
		if (1 == this.actorStates[paramInt][8]) {
			// The caller's clip is saved and restored, so the banner is cut to the inside of the
			// panel border without affecting later drawing.
			int i6 = paramGraphics.getClipX();
			int i7 = paramGraphics.getClipY();
			int i8 = paramGraphics.getClipWidth();
			int i9 = paramGraphics.getClipHeight();
			int i10;
			int i11;
			int i12;
			if (-1 == this.altIndex) {
				i10 = 2;
				i11 = 172;
				i12 = 124;
			} else {
				i10 = 0;
				i11 = 176;
				i12 = 118;
			}
			paramGraphics.setClip(i10 + 2, 26, i11 - 2, i12 - 2);
			this.effects[0].drawSequence(paramGraphics, 7,
					this.actorStates[paramInt][10], 100);
			paramGraphics.setClip(i6, i7, i8, i9);
		}
	}
}
