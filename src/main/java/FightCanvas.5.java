import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends FullCn implements Runnable, PlayerListener
{

    private DefJamFight game;

    private final int canvasWidth;
    private final int viewHeight;
    private static int cameraX = 0;
    private static int counter = 0;
    private static int cameraY = 0;
    private static int levelIndex = 0;
    private static int frameCounter = 0;
    private static byte[][] mapTiles;//Map
    private static int phase = 1;
    private int actorHealth = 100;
    private String[] labels;
    private String currentText;
	private static byte[][][][] animFrames = new byte[5][58][][];
    private Image bgImage;
    private Image spriteSheet;
    private Graphics bufferGraphics;
    private static SpriteData cursor;
    private static int[] bonusValues = new int[3];
	private static byte[][][] frameData3 = new byte[5][][];
    private static short[][] objectPlacements = (short[][]) null;
    private String[] dialogText;
    public byte[] animTable;
    private boolean busy = false;
    public Graphics screenGraphics;
    public Image bufferImage;
    private static int keyState;
    public SlotList actors;
    private static int[][] actorStates = (int[][]) null;//个人对象的状态
    private static int leftActor = -1;
    private static int rightActor = -1;
    private static int spareIndex = -1;
    private static int groundFighter = -1;
	private static int altIndex = -1;
    private static int armIndex = -1;
    private String lastDrawnText;
    private int pendingValue;
    private int pendingCount;
	private static int loopCounter;

	/**
	 * Returns while the slot is inactive or any of the four shared indices is still -1.
	 */
	private final void updateFighter(int state) {
        if (0 == actorStates[state][0]) {
            return;
        }

        if (-1 == spareIndex || -1 == groundFighter || -1 == leftActor
                || -1 == rightActor) {
            return;
        }
        int[] spareState = actorStates[spareIndex];
        int[] state_array;
        (state_array = actorStates[state])[2] = state_array[3];
        state_array[4] = state_array[5];
        state_array[3] = actorStates[leftActor][6];
        state_array[5] = actorStates[rightActor][6];
        state_array[6] = state_array[7];
        state_array[7] = actorStates[rightActor][24];
        // Snapshot of [22] taken before shouldAdvanceState, which may rewrite [22] in steps 16, 17
        // and 21. The check below compares against it.
        state_array[8] = state_array[22];
        // Round flow: 1 sets up the step and goes to 2. 2 waits for shouldAdvanceState, then goes
        // to 3. 3 runs the bar timer, then moves [14] to the next step and returns to 1.
        switch (state_array[0]) {
            default:
                break;
            case 1:
                startRound(state);
                state_array[0] = 2;
                break;
            case 2:
                if (shouldAdvanceState(state)) {
                    state_array[0] = 3;
                    state_array[18] = 1;
                    state_array[19] = 0;
                    actorStates[leftActor][12] = 0;
                    actorStates[rightActor][12] = 0;
                    spareState[1] = 1;
                }
                // The text variant changed this tick, so restart the scroll offset that
                // drawScrollingText reads from index 24.
                if (state_array[8] != state_array[22]) {
                    state_array[24] = 0;
                }
                break;
            case 3:
                if (updateStunTimer(state)) {
                    state_array[14]++;
                    state_array[0] = 1;
                    state_array[24] = 0;
                    actorStates[leftActor][12] = -1;
                    actorStates[rightActor][12] = -1;
                    spareState[1] = 0;
                }
        }
        // Step 21 forces leftActor's [27] to 100, which is the value step 20 waits for.
        if (0 != actorStates[state][11] && 100 != actorStates[leftActor][27]) {
            actorStates[leftActor][27] = 100;
            actorStates[leftActor][28] = 360;
        }
        // Refill rightActor's [25] by a twentieth of [23] per tick, first up to [24] and then up
        // to [23]. For example, [23] = 200 adds 10 per tick. [9] latches when [25] reaches 0 and
        // clears once [25] is full.
        if (0 == state_array[12]) {
            int[] player2_array = actorStates[rightActor];
            if (0 >= player2_array[25]) {
                state_array[9] = 1;
            }
            if (0 != state_array[9]) {
                if (player2_array[25] < player2_array[24]) {
                    player2_array[25] += player2_array[23] / 20;
                    if (player2_array[25] > player2_array[24]) {
                        player2_array[25] = player2_array[24];
                    }
                } else {
                    player2_array[25] += player2_array[23] / 20;
                    if (player2_array[25] > player2_array[23]) {
                        player2_array[25] = player2_array[23];
                        state_array[9] = 0;
                    }
                    // Above [24], [24] follows [25] so the two stay equal while filling to [23].
                    player2_array[24] = player2_array[25];
                }
            }
        }
        // With [10] clear, bit 0 of groundFighter's [18] gets its [6] set to 300, and without that
        // bit [18] is forced to 1. With [10] set, [6] is zeroed.
        if (0 == state_array[10]) {
            if ((actorStates[groundFighter][18] & 0x1) != 0) {
                actorStates[groundFighter][6] = 300;
            } else {
                actorStates[groundFighter][18] = 1;
            }
        } else if ((actorStates[groundFighter][18] & 0x1) != 0) {
            actorStates[groundFighter][6] = 0;
        }
        // After setStartPosition, spare [12]+[13] is 42+145 = 187, so groundY = 187-142+21 = 66
        // and the offset moves 22 per tick.
        int groundY = spareState[12] + spareState[13] - 142 + 9 + 12;
        // In state 2 the HUD offset [23] slides toward 0 and [24] counts scroll ticks. In every
        // other state it slides back out to groundY, clamped at both ends.
        if (2 == state_array[0]) {
            if (actorStates[state][23] > 0) {
                actorStates[state][23] -= groundY / 3;
            }
            if (actorStates[state][23] < 0) {
                actorStates[state][23] = 0;
            }
            state_array[24]++;
        } else {
            if (actorStates[state][23] < groundY) {
                actorStates[state][23] += groundY / 3;
            }
            if (actorStates[state][23] > groundY) {
                actorStates[state][23] = groundY;
            }
        }
    }

	private final void drawFighterHud(Graphics g, int state) {
        if (0 == actorStates[state][0]) {
            return;
        }
        if (0 == actorStates[state][1]) {
            return;
        }
        if (-1 == spareIndex || -1 == groundFighter || -1 == leftActor
                || -1 == rightActor) {
            return;
        }
        int x = 0,
         y = 0;
        dialogText[actorStates[state][21]].length();
        // "- -23" adds 23, placing the title 165 pixels plus the slide offset down.
        drawTextBox(g, dialogText[actorStates[state][21]], 8, 142 + actorStates[state][23]
                - -23, 171, 9, false);
        g.setColor(0);
        g.fillRect(0, (153 + actorStates[state][23]) - -23 - 2, 176, 29);
        drawScrollingText(g, state, dialogText[actorStates[state][22] + phase], 8,
                (153 + actorStates[state][23]) - -23, 161, 7, 24);
        if (4 == actorStates[state][0]) {
            drawTextBox(g, dialogText[76], 0, 58, 176, 22, true);
            drawCenteredString(g, dialogText[77], 77 + 62);
        }
        if (3 == actorStates[state][0]) {
            drawStunBar(g, state, dialogText[75], 0, 112, 176, actorStates[state][19]
                    >> 10);
        }
    }

	private final void drawStunBar(Graphics g, int state, String s, int x, int y, int w,
			int dy) {
        g.setColor(255, 0, 0);
        // A red bar dy pixels tall, centred on y.
        g.fillRect(x, y - (dy >> 1), w, dy);
        if (2 == actorStates[state][18]) {
            drawCenteredString(g, s, y - 4);
        }
    }

	// Text wider than the clip area scrolls using a cached off-screen image.
	private final void drawScrollingText(Graphics g, int state, String text, int x, int y,
			int clipWidth, int charWidth, int offsetIdx) {
        int textWidth = measureString(text);
        int offset = actorStates[state][offsetIdx];
        // Text narrower than the clip is drawn directly. Wider text waits 15 ticks and then shifts
        // left by charWidth per tick, drawn from a cached image of width textWidth+25.
        if (textWidth < clipWidth) {
            drawStringAt(g, text, x, y);
        } else {
            int offX ;
            if (offset <= 15 - 0) {
                offX = 0;
            } else {
                offX = (offset - (15 - 0)) * charWidth;
            }
            // The image is rebuilt only when the text differs from the last one drawn. " " always
            // rebuilds.
            if (text.equals(lastDrawnText) && !text.equals(" ")) {
                g.drawImage(bufferImage, x - offX, y, 0);
            } else {
                bufferImage = null;
                screenGraphics = null;
                try {
                    bufferImage = Image.createImage(textWidth + 25, 9);
                    screenGraphics = bufferImage.getGraphics();
                } catch (Exception exception) {
                }
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, textWidth + 25, 9);
                drawStringAt(screenGraphics, text, x, 0);
            }
            lastDrawnText = text;
        }
        // Wrap the offset once the text has scrolled 16 pixels past the image end. For example,
        // charWidth 7 and textWidth 200 need 241 pixels, so the reset comes at offset 49.
        if ((offset - (15 - 0) + 1) * charWidth >= textWidth + 25 + 16) {
            actorStates[state][offsetIdx] = 0;
        }
    }

	private final void startRound(int id) {
        int[] playerState_array = actorStates[spareIndex];
        actorStates[id][10] = 0;
        actorStates[id][11] = 0;
        actorStates[id][12] = 0;
        actorStates[id][13] = 0;
        actorStates[id][15] = 0;
        actorStates[id][17] = 0;
        actorStates[id][16] = 0;
        actorStates[groundFighter][18] = 1;
        resetFighters();
        // Step numbers above 22 clamp to 22 but skip the halving of rightActor's [25]/[24] done in
        // case 22.
        switch (actorStates[id][14]) {
            default:
                actorStates[id][14] = 22;
                actorStates[id][12] = 1;
                actorStates[id][13] = 1;
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 18:
            case 19:
            case 20:
                break;
            case 15:
            case 16:
            case 17:
                actorStates[id][10] = 1;
                break;
            case 21:
                actorStates[id][11] = 1;
                break;
            case 22:
                actorStates[id][12] = 1;
                actorStates[id][13] = 1;
                actorStates[rightActor][25] /= 2;
                actorStates[rightActor][24] /= 2;
                break;
        }
        // [21] and [22] are indices into dialogText: the title and body for this step.
        actorStates[id][21] = animTable[actorStates[id][14]];
        actorStates[id][22] = actorStates[id][21] + 1;
        // Computed from spare [12]/[13] before setStartPosition rewrites them, so it uses the
        // earlier values.
        actorStates[id][23] = playerState_array[12] + playerState_array[13]
                - 142 + 9;
        setStartPosition(spareIndex);
        drawBackground(spareIndex);
        refreshFighters(spareIndex, actorStates[leftActor],
                actorStates[rightActor]);
        int j = actors.head();
        // The next entry is fetched before releaseEntry, so releasing the current one does not
        // break the walk.
        for (int i; actors.isValid(j); j = i) {
            i = actors.nextOf(j);
            if (0 != (actors.getMask(j) & 0x200)) {
                releaseEntry(j);
            }
        }
		for (int _i = 0; _i < objectPlacements.length; _i++) {
			spawnActor(objectPlacements[_i]);
		}
        // drawFighterHud draws nothing until [1] is nonzero.
        actorStates[id][1] = 1;
    }

	/**
	 * Clears both fighters but keeps [0], [1] and [11]. Both rows are cleared using leftActor's
	 * length, so both rows must be the same length.
	 */
	private final void resetFighters() {
        int leftSaveAct = actorStates[leftActor][11];
        int rightSaveAct = actorStates[rightActor][11];
        int p1Hp = actorStates[leftActor][0];
        int p1MaxHp = actorStates[leftActor][1];
        int p2Hp = actorStates[rightActor][0];
        int p2MaxHp = actorStates[rightActor][1];
		for (int _i = 0; _i < actorStates[leftActor].length; _i++) {
			actorStates[leftActor][_i] = 0;
			actorStates[rightActor][_i] = 0;
		}
        actorStates[leftActor][5] = -1;
        actorStates[leftActor][8] = 0;
        actorStates[leftActor][9] = 0;
        actorStates[leftActor][6] = 0;
        actorStates[leftActor][7] = 0;
        actorStates[leftActor][12] = 0;
        actorStates[leftActor][33] = -1;
        actorStates[leftActor][27] = 24;
        actorStates[leftActor][28] = 0;
        actorStates[leftActor][29] = 0;
        actorStates[leftActor][30] = 20;
        actorStates[rightActor][5] = -1;
        actorStates[rightActor][8] = 0;
        actorStates[rightActor][9] = 0;
        actorStates[rightActor][6] = 0;
        actorStates[rightActor][7] = 0;
        actorStates[rightActor][12] = 0;
        actorStates[rightActor][33] = -1;
        actorStates[rightActor][27] = 24;
        actorStates[rightActor][28] = 0;
        actorStates[rightActor][29] = 0;
        actorStates[rightActor][30] = 20;
        // Overrides the -1 written above: the left fighter gets 1 and the right keeps -1.
        actorStates[leftActor][5] = 1;
        actorStates[rightActor][5] = -1;
        actorStates[leftActor][11] = leftSaveAct;
        actorStates[rightActor][11] = rightSaveAct;
		resetFighterState(leftActor);
		resetFighterState(rightActor);
        // Restored after resetFighterState, so anything it writes to [0]/[1] is replaced.
        actorStates[leftActor][0] = p1Hp;
        actorStates[leftActor][1] = p1MaxHp;
        actorStates[rightActor][0] = p2Hp;
        actorStates[rightActor][1] = p2MaxHp;
        actorStates[leftActor][12] = -1;
        actorStates[rightActor][12] = -1;
    }

	/**
	 * Per-step completion test. Most cases look for "X == [2] && X != [3]", meaning leftActor's
	 * [6] left state X this tick. [15], [16] and [17] are per-step counters that startRound
	 * clears.
	 */
	private final boolean shouldAdvanceState(int state) {
		int[] state_array;
        switch ((state_array = actorStates[state])[14]) {
            case 0:
                if (actorStates[state][15] >= 3) {
                    return true;
                }
                // Count ticks spent in state 2. A stay of more than 5 ticks counts as one
                // repetition, and three repetitions finish the step.
                if (state_array[2] == 2) {
                    actorStates[state][17]++;
                }
                if (state_array[2] == 2 && state_array[3] != 2) {
                    if (actorStates[state][17] > 5) {
                        actorStates[state][15]++;
                    }
                    actorStates[state][17] = 0;
                }
                break;
            case 1:
                if (25 == state_array[2] && 25 != state_array[3]) {
                    return true;
                }
                break;
            case 2:
                // Once state 26 has been entered, [16] stays set. The step ends on the first tick
                // outside 26 to 28.
                if (state_array[3] != 26 && state_array[3] != 27
                        && state_array[3] != 28 && 0 != actorStates[state][16]) {
                    return true;
                }
                if (26 == state_array[3]) {
                    actorStates[state][16] = 1;
                }
                break;
            case 3:
                if (30 == state_array[2] && 30 != state_array[3]) {
                    return true;
                }
                break;
            case 4:
                if (state_array[3] != 31 && state_array[3] != 32
                        && state_array[3] != 33 && 0 != actorStates[state][16]) {
                    return true;
                }
                if (31 == state_array[3]) {
                    actorStates[state][16] = 1;
                }
                break;
            case 5:
                if (29 == state_array[2] && 29 != state_array[3]) {
                    return true;
                }
                break;
            case 6:
                if (34 == state_array[2] && 34 != state_array[3]) {
                    return true;
                }
                break;
            case 7:
                if (39 == state_array[3]) {
                    return true;
                }
                break;
            case 8:
                if (41 == state_array[2] && 41 != state_array[3]) {
                    return true;
                }
                break;
            case 9:
                if (40 == state_array[3]) {
                    return true;
                }
                break;
            case 10:
                if (42 == state_array[2] && 42 != state_array[3]) {
                    return true;
                }
                break;
            case 11:
                if ((39 == state_array[2] || 40 == state_array[2]
                        || 43 == state_array[2] || 44 == state_array[2])
                        && (39 != state_array[3] && 40 != state_array[3]
                                && 43 != state_array[3] && 44 != state_array[3]
                                && 41 != state_array[3]
                                && 42 != state_array[3]
                                && 45 != state_array[3]
                                && 46 != state_array[3]
                                && 47 != state_array[3]
                                && 48 != state_array[3]
                                && 49 != state_array[3])
                        && 0 != actorStates[leftActor][34]) {
                    return true;
                }
                break;
            case 12:
                if (actorStates[state][15] >= 3) {
                    return true;
                }
                if (43 == state_array[2] || 44 == state_array[2]) {
                    actorStates[state][17]++;
                }
                if ((43 == state_array[2] && 43 != state_array[3])
                        || (44 == state_array[2] && 44 != state_array[3])) {
                    if (actorStates[state][17] > 5) {
                        actorStates[state][15]++;
                    }
                    actorStates[state][17] = 0;
                }
                break;
            case 13:
                if (actorStates[state][15] >= 3) {
                    return true;
                }
                if ((45 == state_array[2] && 45 != state_array[3])
                        || (46 == state_array[2] && 46 != state_array[3])
                        || (47 == state_array[2] && 47 != state_array[3])
                        || (48 == state_array[2] && 48 != state_array[3])) {
                    actorStates[state][15]++;
                }
                break;
            case 14:
                if (actorStates[state][15] >= 1) {
                    return true;
                }
                // Here [6]/[7] are rightActor's previous and current [24], so this counts a drop
                // in it while leftActor is in 45 to 48.
                if ((45 == state_array[3] || 46 == state_array[3]
                        || 47 == state_array[3] || 48 == state_array[3])
                        && state_array[6] > state_array[7]) {
                    actorStates[state][15]++;
                }
                break;
            case 15:
                if (24 == state_array[2] && 24 != state_array[3]) {
                    return true;
                }
                break;
            case 16:
                if (35 == state_array[2] && 35 != state_array[3]) {
                    return true;
                }
                // Bit 1 of leftActor's [42] picks the alternate text at animTable offset +3
                // instead of +1.
                if ((actorStates[leftActor][42] & 0x2) == 0) {
                    state_array[22] = animTable[16] + 1;
                    break;
                }
                state_array[22] = animTable[16] + 3;
                break;
            case 17:
                if (36 == state_array[2] && 36 != state_array[3]) {
                    return true;
                }
                if ((actorStates[leftActor][42] & 0x2) == 0) {
                    state_array[22] = animTable[17] + 1;
                    break;
                }
                state_array[22] = animTable[17] + 3;
                break;
            case 18:
                if (actorStates[state][15] >= 5) {
                    return true;
                }
                if (state_array[3] == 3) {
                    actorStates[state][15]++;
                }
                break;
            case 19:
                if (22 == state_array[2] && 22 != state_array[3]) {
                    return true;
                }
                break;
            case 20:
                if (100 == actorStates[leftActor][27]) {
                    return true;
                }
                break;
            case 21:
                if (49 == state_array[3]) {
                    actorStates[state][11] = 0;
                }
                if (49 == state_array[2] && 49 != state_array[3]) {
                    return true;
                }
                if (0 != actorStates[leftActor][29]) {
                    state_array[22] = animTable[21] + 3;
                    break;
                }
                state_array[22] = animTable[21] + 1;
        }
        return false;
    }

	/**
	 * Bar timer. Mode 1 grows [19] by 3481 per tick and clamps at 17408 on the sixth tick, which
	 * is 17 pixels after >>10. Mode 2 holds until any key in the low 19 bits or more than 10
	 * ticks. Mode 3 shrinks and returns true on the sixth tick, when 17408 - 6*3481 goes negative.
	 * Mode 0 does nothing.
	 */
	private final boolean updateStunTimer(int state) {
        int mode = actorStates[state][18];
        if (0 == mode) {
            return false;
        }
        if (1 == mode) {
            actorStates[state][19] += 3481;
            if (actorStates[state][19] > 17408) {
                actorStates[state][19] = 17408;
                actorStates[state][18] = 2;
                actorStates[state][20] = 0;
            }
        } else if (2 == mode) {
            actorStates[state][20]++;
            if ((keyState & 0x7ffff) != 0 || actorStates[state][20] > 10) {
                actorStates[state][18] = 3;
            }
        } else if (3 == mode) {
            actorStates[state][19] -= 3481;
            if (actorStates[state][19] < 0) {
                actorStates[state][18] = 0;
                return true;
            }
        }
        return false;
    }

	private final void initActor(int id) {
        actors.setData(id, 52);
		actors.setSlot(id, 14);
		actors.setMask(id, 128);
		actors.setPriorityKey(id, 1);
        actorHealth = 100;
		for (int _i = 0; _i < objectPlacements.length; _i++) {
			spawnActor(objectPlacements[_i]);
		}
		// The starting [0] is taken from altIndex's [2] when altIndex is set, otherwise 0.
		if (-1 != altIndex) {
			actorStates[id][0] = actorStates[altIndex][2];
		} else {
			actorStates[id][0] = 0;
		}
        actorStates[id][1] = 1;
        actorStates[id][10] = 0;
        actorStates[id][8] = 0;
        actorStates[id][9] = 0;
        setStartPosition(id);
        drawBackground(id);
        refreshFighters(id, actorStates[leftActor], actorStates[rightActor]);
        createEntry(77);
        createEntry(92);
        createEntry(100);
    }

	private final void setStartPosition(int id) {
        if (-1 == id) {
            return;
        }
        // [12]+[13] is always 187 after this. cameraY is minus half of viewHeight-145. For
        // example, viewHeight 208 gives bufferY 63 and cameraY -31.
        int bufferY = viewHeight - 141 - 4;
        actorStates[id][12] = 42;
        actorStates[id][13] = 187 - actorStates[id][12];
        actorStates[id][14] = bufferY;
        cameraY = -(bufferY >> 1);
    }

	// Draws the visible 16x16 map tiles into the background buffer.
	private final void drawBackground(int id) {
        if (-1 == id) return;
        int i = 0,
         j = 0;
        // Centre the map: even-rounded width in pixels minus 176, halved. For example, 15 columns
        // gives (224-176)>>1 = 24.
        cameraX = (mapTiles[0].length - mapTiles[0].length % 2) * 16 - 176 >> 1;
        levelIndex = canvasWidth - ((cameraX < 0) ? 0 : cameraX) % canvasWidth;
        // Rows drawn are viewHeight/16 rounded up.
        for (int k = 0; k < viewHeight / 16
                + ((viewHeight % 16 > 0) ? 1 : 0); k++) {
            int drawn = 0;
            for (int l = 0; l < canvasWidth / 16; l++) {
                if (l + cameraX / 16 < 0)
                    continue;
                if (l + cameraX / 16 >= mapTiles[k].length)
                    break;
                int offsetX = (drawn * 16 + canvasWidth - levelIndex) % canvasWidth;
                if (cameraX + mapTiles[0].length % 2 * 16 < 0) {
                    offsetX -= cameraX
                            + (mapTiles[0].length % 2 * 16 >> 1);
                }
                if (levelIndex % 16 != 0)
                    offsetX -= 16 - levelIndex % 16;
                // A tile value selects a 16x16 cell in bgImage, with column = value % cells per
                // row and row = value / cells per row.
                i = mapTiles[k][l + cameraX / 16]
                        % (bgImage.getWidth() / 16);
                j = mapTiles[k][l + cameraX / 16]
                        / (bgImage.getWidth() / 16);
                drawClippedImage(bufferGraphics, bgImage, offsetX, k * 16,
                        i * 16, j * 16, 16, 16);
                drawn++;
            }
        }
        // Odd-width maps get half a tile more (24 becomes 32 for 15 columns), applied only after
        // drawing. counter keeps this value.
        cameraX += mapTiles[0].length % 2 * 16 >> 1;
        counter = cameraX;
        levelIndex = canvasWidth - ((cameraX < 0) ? 0 : cameraX) % canvasWidth;
    }

	private final void queueAttack(int idx) {
        // Requests two shake units on the spare entry. idx 0 shakes [8], any other value [9].
        actorStates[spareIndex][10] = 2;
        actorStates[spareIndex][11] = idx;
    }

	private final void updateFighters(int id) {
        boolean flag1 = false;
        boolean flag2 = false;
        // [60] holds last tick's [1] (set at the end of this method). Bit 4 marks a decrease, bit
        // 8 an increase, and [59] is cleared unless it decreased.
        if (actorStates[leftActor][60] > actorStates[leftActor][1]) {
            actorStates[leftActor][10] |= 4;
        } else if (actorStates[leftActor][60] < actorStates[leftActor][1]) {
            actorStates[leftActor][10] |= 8;
            actorStates[leftActor][59] = 0;
        } else {
            actorStates[leftActor][59] = 0;
        }
        if (actorStates[rightActor][60] > actorStates[rightActor][1]) {
            actorStates[rightActor][10] |= 4;
        } else if (actorStates[rightActor][60] < actorStates[rightActor][1]) {
            actorStates[rightActor][10] |= 8;
            actorStates[rightActor][59] = 0;
        } else {
            actorStates[rightActor][59] = 0;
        }
        // Bit 0 of [42] on either fighter suppresses all contact checks this tick.
        if ((actorStates[leftActor][42] & 0x1) == 0
                && (actorStates[rightActor][42] & 0x1) == 0) {
            if (actorStates[leftActor][21] < 0) {
                tryEnterBlock(actorStates[leftActor], actorStates[rightActor]);
            }
            if (actorStates[rightActor][21] < 0) {
                tryEnterBlock(actorStates[rightActor], actorStates[leftActor]);
            }
        }
        int i = actors.head();
        for (int j; actors.isValid(i); i = j) {
            j = actors.nextOf(i);
            if (103 == actors.getData(i)) {
                updateFighter2(i);
            }
        }
        actorStates[leftActor][59] = 0;
        actorStates[rightActor][59] = 0;
        if ((actorStates[leftActor][42] & 0x1) == 0
                && (actorStates[rightActor][42] & 0x1) == 0) {
            if (actorStates[leftActor][21] < 0
                    && actorStates[leftActor][6] != 37
                    && actorStates[leftActor][6] != 38) {
                // Both hits are tested before either is applied, so a trade on the same tick lands
                // for both sides. Stun and effects for both run before the flag updates for both.
                flag1 = applyHit(actorStates[leftActor], 2,
                        actorStates[rightActor], 1);
            }
            if (actorStates[rightActor][21] < 0
                    && actorStates[rightActor][6] != 37
                    && actorStates[rightActor][6] != 38) {
                flag2 = applyHit(actorStates[rightActor], 2,
                        actorStates[leftActor], 1);
            }
            if (flag1 && actorStates[leftActor][35] == 0) {
                applyHitStun(actorStates[leftActor], actorStates[rightActor]);
                applyHitEffects(actorStates[leftActor], actorStates[rightActor]);
            }
            if (flag2 && actorStates[rightActor][35] == 0) {
                applyHitStun(actorStates[rightActor], actorStates[leftActor]);
                applyHitEffects(actorStates[rightActor], actorStates[leftActor]);
            }
            if (flag1 && actorStates[leftActor][35] == 0) {
                applyMoveFlags(actorStates[leftActor], actorStates[rightActor]);
                applyAttackFlags(leftActor, rightActor);
            }
            if (flag2 && actorStates[rightActor][35] == 0) {
                applyMoveFlags(actorStates[rightActor], actorStates[leftActor]);
                applyAttackFlags(rightActor, leftActor);
            }
            // States 37/38 hit only on their first tick or when [7] is 0, and only if the target's
            // [36] is 0.
            if ((actorStates[leftActor][6] == 37
                    || actorStates[leftActor][6] == 38)
                    && (actorStates[leftActor][6] == actorStates[leftActor][7] || actorStates[leftActor][7] == 0)
                    && applyHit(actorStates[leftActor], 2,
                            actorStates[rightActor], 0)
                    && actorStates[rightActor][36] == 0) {
                knockBack(actorStates[leftActor], actorStates[rightActor]);
            }
            if ((actorStates[rightActor][6] == 37
                    || actorStates[rightActor][6] == 38)
                    && (actorStates[rightActor][6] == actorStates[rightActor][7] || actorStates[rightActor][7] == 0)
                    && applyHit(actorStates[rightActor], 2,
                            actorStates[leftActor], 0)
                    && actorStates[leftActor][36] == 0) {
                knockBack(actorStates[rightActor], actorStates[leftActor]);
            }
        }
        scrollCamera(id);
        // While [1] is 0, [0] counts ticks up to 99996. With busy set, more than 300 ticks
        // releases every entry from index 2 and stops here.
        if (actorStates[id][1] == 0) {
            if (actorStates[id][0] < 99996) {
                actorStates[id][0]++;
            }
            if (busy && actorStates[id][0] > 300) {
				for (int actorIndex = 2; actorIndex < actorStates.length; actorIndex++) {
					releaseEntry(actorIndex);
				}
                createEntry(75);
                return;
            }
            if ((actorStates[leftActor][42] & 0x20) != 0
                    || (actorStates[rightActor][42] & 0x20) != 0) {
                actorStates[id][1] = 1;
                createEntry(81);
            }
            // If both fighters carry bit 0x20, the one with the larger [39] loses it. On a tie,
            // the left one loses it.
            if ((actorStates[leftActor][42] & 0x20) != 0
                    && (actorStates[rightActor][42] & 0x20) != 0) {
                if (actorStates[rightActor][39] > actorStates[leftActor][39]) {
                    actorStates[rightActor][42] &= ~0x20;
                } else {
                    actorStates[leftActor][42] &= ~0x20;
                }
            }
        }
        // [2] is a tick counter that wraps at 99996.
        actorStates[id][2] = (actorStates[id][2] + 1) % 99996;
        // Shake: each unit of [10] takes two ticks, offset then rest. With [11] 0, [8] swings 3
        // pixels, negative on even counts. Otherwise [9] moves 3.
        if (actorStates[id][10] > 0) {
            if (actorStates[id][11] == 0) {
                if (actorStates[id][8] == 0) {
                    actorStates[id][8] = 3;
                    if (actorStates[id][10] % 2 == 0) {
                        actorStates[id][8] *= -1;
                    }
                } else {
                    actorStates[id][8] = 0;
                    actorStates[id][10]--;
                }
            } else if (actorStates[id][9] == 0) {
                actorStates[id][9] = 3;
            } else {
                actorStates[id][9] = 0;
                actorStates[id][10]--;
            }
        }
        if (actorStates[id][6] > 0) {
            actorStates[id][6]--;
        }
        updateSpriteFrame(leftActor);
        updateSpriteFrame(rightActor);
        actorStates[leftActor][60] = actorStates[leftActor][1];
        actorStates[rightActor][60] = actorStates[rightActor][1];
    }

	/**
	 * Draw order comes from the integer part of [1] (10 fraction bits), plus 65536, plus the
	 * frame's byte at index 6. For example, [1] = 102400 gives 100 + 65536 before the frame term.
	 */
	private final void updateSpriteFrame(int id) {
        int[] state;
        int i = (state = actorStates[id])[11];
        int j = state[6];
        int k = state[8];
        int l = 0;
        int i1 = state[1];
		i1 >>= 10;
        i1 &= 0xffff;
        l = i1;
        l += 0x10000;
		actors.setPriorityKey(id, l + animFrames[i][j][k][6]);
    }

}
