import com.hellomoto.fullscreen.FullCn;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends FullCn
                               implements Runnable, PlayerListener {

    private DefJamFight midlet;
    private Random random = new Random();
    private static int cameraX = 0;
    private static int cameraY = 0;
    private static byte[][] tileMap;
    private static int counter2;
    private static byte[][][] frameData2 = new byte[5][][];
    private static byte[][][][] animFrames = new byte[5][58][][];
    private Image canvasImage;
    private SpriteData[] effects = new SpriteData[4];
    private static short[][] behaviorParams;
    private static byte[][][] frameData3 = new byte[5][][];
    private static int keyState;
    private static int heldKeys;
    private static int heldKeys2;
    private static int inputFlags;
    private static int bonusTimer;
    private static int comboCount;
    private static int blockFlag;
    private static int grabFlag;
    private static int hitCount2;
    private static int bonus;
    private static int dirLeft;
    private static int dirRight;
    private static int comboCount2;
    private static int dirDown;
    private static int maskN;

    public SlotList actors;

    /**
     * This holds one int array per actor slot. The constants below are column indices into it.
     */
    private static int[][] actorStates = (int[][]) null;
    private static final int USES_DIAG      = 49;
    private static final int CUR_CHOICE     = 50;
    private static final int CUR_TARGET    = 17;
    private static final int ACTION_TYPE    = 16;
    private static final int COUNTER   = 18;
    private static final int AI_MODE      = 45;

    private static int activeActor = -1;
    private static int leftActor = -1;
    private static int rightActor = -1;
    private static int targetActor = -1;
    private static int groundFighter = -1;
    private static int armIndex = -1;

    /**
     * Positive values mean the fighter is off the ground.
     */
    private static final int IN_AIR_TICKS = 29;

    private final void stepActor(int actor) {
        switch (actorStates[actor][1]) {
        case 0:
            actorStates[actor][2] += actorStates[actor][3];
            // Growth stops at 86, then steps 83, 86, 84 and settles on 86. With a step of 10 from
            // 0, it reaches 80 and is then clamped from 90 to 86.
            if (actorStates[actor][2] >= 86) {
                setTrackIndex(2);
                actorStates[actor][2] = 86;
                actorStates[actor][1] = 1;
            }
            break;
        case 1:
            actorStates[actor][2] = 83;
            actorStates[actor][1] = 2;
            break;
        case 2:
            actorStates[actor][2] = 86;
            actorStates[actor][1] = 3;
            break;
        case 3:
            actorStates[actor][2] = 84;
            actorStates[actor][1] = 4;
            break;
        case 4:
            actorStates[actor][2] = 86;
            break;
        case 5:
            actorStates[actor][2] += actorStates[actor][3];
            if (actorStates[actor][2] >= 204) {
                actorStates[actor][1] = 6;
            }
            break;
        default:
            break;
        }
        switch (actorStates[actor][4]) {
        case 1:
            actorStates[actor][5] += actorStates[actor][6];
            // The second gauge overshoots the same way but dips to 82 first.
            if (actorStates[actor][5] >= 86) {
                setTrackIndex(2);
                actorStates[actor][5] = 86;
                actorStates[actor][4] = 2;
            }
            break;
        case 2:
            actorStates[actor][5] = 82;
            actorStates[actor][4] = 3;
            break;
        case 3:
            actorStates[actor][5] = 86;
            actorStates[actor][4] = 4;
            break;
        case 4:
            actorStates[actor][5] = 84;
            actorStates[actor][4] = 5;
            break;
        case 5:
            actorStates[actor][5] = 86;
            break;
        default:
            break;
        }
        // At tick 10 the first gauge is hidden (phase 6) and the second starts growing.
        if (actorStates[actor][0] == 10) {
            actorStates[actor][4] = 1;
            actorStates[actor][1] = 6;
        }
        // After tick 20 the left, right, target, ground and active actors are all indexed. None of
        // them may be -1 at that point, or the array access throws.
        if (actorStates[actor][0] >= 20) {
            actorStates[leftActor][12] = -1;
            actorStates[rightActor][12] = -1;
            actorStates[targetActor][1] = 0;
            actorStates[groundFighter][18] |= 1;
            actorStates[activeActor][1] = 52;
            releaseEntry(actor);
            if (-1 != armIndex) {
                actorStates[armIndex][0] = 1;
            }
        } else {
            actorStates[actor][0]++;
        }
    }

    private final void drawHealthBars(Graphics g, int actor) {
            // Phase 6 hides the first gauge, and phase 0 of [4] hides the second.
            if (actorStates[actor][1] != 6) {
                effects[0].drawPart(g, 0, 73,
                                      actorStates[actor][2]);
            }

            if (actorStates[actor][4] != 0) {
                effects[0].drawPart(g, 1, 42,
                                      actorStates[actor][5]);
            }

    }

    private final void initActorA(int actor) {
        actors.setType(actor, 2);
        actors.setLayer(actor, 2);
        actors.setFacing(actor, 1);
        actors.setDepth(actor, 65536);
        // [5] is the direction read by chooseAction. This actor uses +1 (toward larger X), and
        // initActorB uses -1.
        actorStates[actor][5] = 1;
        actorStates[actor][8] = 0;
        actorStates[actor][9] = 0;
        actorStates[actor][6] = 0;
        actorStates[actor][7] = 0;
        actorStates[actor][12] = 0;

        // [27] starts at 24, not 100, so the forced-key rule in chooseAction is off at start.
        actorStates[actor][27] = 24;
        actorStates[actor][28] = 0;
        actorStates[actor][29] = 0;
        actorStates[actor][30] = 20;
        actorStates[actor][33] = -1;
    }

    private final void loadActorStats(int actor) {
        // [11] picks the behaviour row, which needs at least 5 columns. Column 3 fills three
        // slots.
        int behaviorIndex = actorStates[actor][11];
        actorStates[actor][2] = behaviorParams[behaviorIndex][0];
        actorStates[actor][3] = behaviorParams[behaviorIndex][1];
        actorStates[actor][4] = behaviorParams[behaviorIndex][2];
        actorStates[actor][23] = behaviorParams[behaviorIndex][3];
        actorStates[actor][24] = behaviorParams[behaviorIndex][3];
        actorStates[actor][25] = behaviorParams[behaviorIndex][3];
        actorStates[actor][26] = behaviorParams[behaviorIndex][4];
    }

    private final void setActorBounds(int actor, int[] bounds, int[] otherBounds) {
        if (-1 == actor) {
            return;
        }
        // horizontal centre of the map in pixels
        int midX = tileMap[0].length * 16 >> 1;

        // Shift binds looser than subtraction, so this is (midX - 32) << 10. With a 20-tile map,
        // midX is 160 and the fighter starts at 128<<10, with the other at 192<<10.
        bounds[0] = midX - 32 << 10;
        // Y is 169 pixels less the camera offset less the actor's [12] value, converted to 10-bit
        // fixed point.
        bounds[1] = (169 - cameraY) - actorStates[actor][12] << 10;
        // Slots 58 and 60 receive copies of the start position, so both arrays must hold at least
        // 61 entries.
        bounds[58] = bounds[0];
        bounds[60] = bounds[1];

        otherBounds[0] = midX + 32 << 10;
        otherBounds[1] = (169 - cameraY) - actorStates[actor][12] << 10;
        otherBounds[58] = otherBounds[0];
        otherBounds[60] = otherBounds[1];

        setEntityPositions(actor, bounds, otherBounds);
    }

    private final void drawSpriteFrame(Graphics g, SpriteData sprite,
                                        byte[] frame, int slot, int facing, int x, int y) {
        byte frameKind = frame[0];

        // Any facing other than 1 draws the next frame number, and the X offset is multiplied by
        // facing, so -1 mirrors it.
        int frameNumber = frameData2[slot][frameKind][0];
        // mirrored frames follow the normal ones
        if (1 != facing) {
            frameNumber++;
        }

        sprite.drawFrame(g, frameNumber, 0, x + frame[1] * facing, y + frame[2]);
    }

    private final void updateActorInput(int actor) {
        int[] state = actorStates[actor];
        if (targetActor == -1) {
            return;
        }

        // Input is masked by [12]. stepActor sets it to -1, which lets every key through, while
        // initActorA/B set it to 0, which blocks all keys.
        state[13] = keyState & state[12];
        state[14] = heldKeys2 & state[12];
        state[15] = heldKeys & state[12];

        // A press of the bonus key replaces normal movement for this frame. Entry 53 is created
        // and music stops, and passThrough is not called.
        if ((state[13] & bonus) != 0) {
            createEntry(53);
            stopMusic();
        } else {
            passThrough(actor, state[13], state[14], state[15]);
            // Depth is 65536 plus the integer pixel part of [1]. For example, [1] = 100<<10 gives
            // 65636. The & 65535 keeps the added part below 65536.
            actors.setDepth(actor, 65536 + (actorStates[actor][1] >> 10 & 65535));
        }
    }

    private final void initActorB(int actor) {
        actors.setType(actor, 4);
        actors.setLayer(actor, 2);
        actors.setFacing(actor, 2);
        actors.setDepth(actor, 65536);
        actorStates[actor][5] = -1;
        actorStates[actor][8] = 0;
        actorStates[actor][9] = 0;
        actorStates[actor][6] = 0;
        actorStates[actor][7] = 0;
        actorStates[actor][12] = 0;

        actorStates[actor][27] = 24;
        actorStates[actor][28] = 0;
        actorStates[actor][29] = 0;
        actorStates[actor][30] = 20;
        actorStates[actor][33] = -1;
    }

    private final void updateActorMove(int actor) {
        int[] state = actorStates[actor];
        if (targetActor == -1) {
            return;
        }

        // While the arm actor exists, the AI presses nothing.
        if (-1 != armIndex) {
            state[14] = 0;
        } else {
            state[14] = chooseAction(state,
                                      actorStates[leftActor]);
        }
        // The key words are rebuilt from the AI's chosen keys. [15] gets the keys held last frame
        // and not chosen now, and [16] keeps this frame's keys for that comparison next frame. All
        // three are then limited to the actor's enabled mask in [12].
        state[13] = (state[13] ^ -1) & state[14];
        state[15] = state[16] & (state[14] ^ -1);
        state[16] = state[14];
        state[13] &= state[12];
        state[14] &= state[12];
        state[15] &= state[12];

        passThrough(actor, state[13], state[14], state[15]);
    }

    // Computer-controlled fighter: returns the key mask to apply this frame.
    private final int chooseAction(int[] self, int[] target) {
        int action = 0;
        int state = self[7];
        int dir = self[5];
        int selfX = self[0];
        int selfY = self[1];
        int targetX = target[0];
        int targetY = target[1];

        int spare0 = 0;
        int spare1 = 0;

        if (state != 4 && state != 5 && state != 6 && state != 7 && state != 8 && state != 9
            && state != 10 && state != 11 && state != 12 && state != 13 && state != 14
            && state != 16 && state != 17 && state != 18 && state != 19
            && (state == 41 || state == 42 || state == 49 || self[12] != 0)) {
            // Counter [51] rises by one each frame, up to 60, while the listed conditions are not
            // met, and falls otherwise. Once it passes 40, selectFrames returns row 24. From 0,
            // that takes 41 rising frames.
            if (self[51] > 0) {
                self[51]--;
            }
        } else if (self[51] < 60) {
            self[51]++;
        }

        switch (state) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 12:
        case 16:
            self[AI_MODE] = 0;
            self[USES_DIAG] = 2;
            break;
        case 21:
            self[AI_MODE] = 0;
            self[USES_DIAG] = 0;
            break;
        }

        // Difficulty 5 and above adds a reactive guard while the fighter is idle or choosing.
        if (counter2 >= 5) {
            if (self[AI_MODE] == 0 || 1 == self[AI_MODE]) {
                if (true == hasHitbox(target, 2)) {
                    if (0 == target[35]) {
                        switch (target[6]) {
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                            self[AI_MODE] = 0;
                            self[USES_DIAG] = 0;
                            // This early return skips the state overrides and the [27]==100 check
                            // further down. At difficulty 5 and above, a guard against target
                            // moves 25..34 wins over everything else.
                            return (blockFlag);
                        }
                    }
                }
            }
        }

        if (((self[AI_MODE] == 0) || (self[AI_MODE] == 2) || (self[AI_MODE] == 3) || (self[AI_MODE] == 6))
            && ((state == 0) || (state == 1) || (state == 2) || (state == 3))) {
            if (self[USES_DIAG] > 0) {
                self[USES_DIAG]--;
            }
            if (self[USES_DIAG] <= 0) {
                byte[] frames = selectFrames(self,
                                               target);

                int roll;
                // Shifting right unsigned clears the sign bit, so the roll is always in 0..99. The
                // bands give choice weights 15,15,10,10,10,8,8,5,5,3,3,2,2,2,1,1, which sum to
                // 100. Every row returned by selectFrames therefore needs at least 16 entries.
                if ((roll = (random.nextInt() >>> 1) % 100) < 15) {
                    action = 0;
                } else if (roll < 30) {
                    action = 1;
                } else if (roll < 40) {
                    action = 2;
                } else if (roll < 50) {
                    action = 3;
                } else if (roll < 60) {
                    action = 4;
                } else if (roll < 68) {
                    action = 5;
                } else if (roll < 76) {
                    action = 6;
                } else if (roll < 81) {
                    action = 7;
                } else if (roll < 86) {
                    action = 8;
                } else if (roll < 89) {
                    action = 9;
                } else if (roll < 92) {
                    action = 10;
                } else if (roll < 94) {
                    action = 11;
                } else if (roll < 96) {
                    action = 12;
                } else if (roll < 98) {
                    action = 13;
                } else if (roll < 99) {
                    action = 14;
                } else {
                    action = 15;
                }

                self[CUR_CHOICE] = frames[action];
                self[AI_MODE] = 1;

                // reaction delay depends on the difficulty level
                switch (counter2) {
                case 0:
                    self[USES_DIAG] = 40 +
                        ((random.nextInt() >>> 1)%10);
                    break;
                case 1:
                    self[USES_DIAG] = 30 +
                        ((random.nextInt() >>> 1)%5);
                    break;
                case 2:
                    self[USES_DIAG] = 25 +
                        ((random.nextInt() >>> 1)%10);
                    break;
                case 3:
                    self[USES_DIAG] = 25 +
                        ((random.nextInt() >>> 1)%5);
                    break;
                case 4:
                    self[USES_DIAG] = 20 +
                        ((random.nextInt() >>> 1) % 10);
                    break;
                case 5:
                    self[USES_DIAG] = 20 +
                        ((random.nextInt() >>> 1) % 5);
                    break;
                case 6:
                    self[USES_DIAG] = 5 +
                        ((random.nextInt() >>> 1) % 10);
                    break;
                case 7:
                    self[USES_DIAG] = 0 +
                        ((random.nextInt() >>> 1) % 10);
                    break;
                case 8:
                    self[USES_DIAG] = 0 +
                        ((random.nextInt() >>> 1) % 3);
                    break;
                }
            } else {
                // While waiting, an opponent closer than 6 px horizontally forces choice 14, which
                // moves vertically away.
                if (self[AI_MODE] == 0) {
                    if (((selfX - targetX) >= 0 ?
                          (selfX - targetX) : -(selfX - targetX)) < (6 << 10)) {
                        self[AI_MODE] = 1;
                        self[CUR_CHOICE] = 14;
                    }
                }
            }
        }
        if (1 == self[AI_MODE]) {
            switch(self[CUR_CHOICE]) {
            case 0:
                self[AI_MODE] = 0;
                break;
            case 1:
                action = maskN;
                self[AI_MODE] = 0;
                self[USES_DIAG] = 0;
                break;
            case 2:
                action = blockFlag;
                self[AI_MODE] = 6;
                break;
            case 3:
                if (bonusTimer == self[CUR_TARGET]) {
                    action = 0;
                    self[AI_MODE] = 0;
                    break;
                }
                action = bonusTimer;
                break;
            case 4:
                // Even choices 4, 6, 8 and 10 keep pressing until the key has matched CUR_TARGET
                // with COUNTER at 2 or more. Odd ones stop at the first match.
                if (bonusTimer == self[CUR_TARGET]) {
                    if (self[COUNTER] >= 2) {
                        action = 0;
                        self[AI_MODE] = 0;
                        break;
                    }
                    action = bonusTimer;
                    break;
                }
                action = bonusTimer;
                break;
            case 5:
                if (comboCount == self[CUR_TARGET]) {
                    action = 0;
                    self[AI_MODE] = 0;
                    break;
                }
                action = comboCount;
                break;
            case 6:
                if (comboCount == self[CUR_TARGET]) {
                    if (self[COUNTER] >= 2) {
                        action = 0;
                        self[AI_MODE] = 0;
                        break;
                    }
                    action = comboCount;
                    break;
                }
                action = comboCount;
                break;
            case 7:
            case 9:
                if (grabFlag == self[CUR_TARGET]) {
                    action = 0;
                    self[AI_MODE] = 0;
                    break;
                }
                action = grabFlag;
                break;
            case 8:
            case 10:
                if (grabFlag == self[CUR_TARGET]) {
                    if (self[COUNTER] >= 2) {
                        action = 0;
                        self[AI_MODE] = 0;
                        break;
                    }
                    action = grabFlag;
                    break;
                }
                action = grabFlag;
                break;
            case 11:
                if (selfX < targetX) {
                    action = dirRight;
                    if (((random.nextInt() >>> 1) % 100) <
                        50) {
                        if (selfY + (10 << 10) <
                            targetY) {
                            action = combineKeys(action, dirDown);
                        } else if (selfY - (10 << 10) >
                                   targetY) {
                            action = combineKeys(action, comboCount2);
                        }
                    }
                } else if (selfX > targetX) {
                    action = dirLeft;
                    if (((random.nextInt() >>> 1) % 100) <
                        50) {
                        if (selfY + (10 << 10) <
                            targetY) {
                            action = combineKeys(action, dirDown);
                        } else if (selfY - (10 << 10) >
                                   targetY) {
                            action = combineKeys(action, comboCount2);
                        }
                    }
                }
                if ((0 == self[19]) &&
                    (((random.nextInt() >>> 1) % 100) < 50)) {
                    self[AI_MODE] = 3;
                } else {
                    self[AI_MODE] = 2;
                }
                self[AI_MODE] = 2;
                break;
            case 12:
            case 13:
                {
                    int limitA;
                    int limitB;

                    // The limits come from the target actor's [14] and [12]. With both at 0,
                    // limitA is 121<<10 and limitB is 184<<10. The whole sum is shifted because
                    // shift has the lowest precedence here.
                    limitA = (actorStates[targetActor][14] - actorStates[targetActor][12] +
                              187) - 72 + 6 << 10;
                    limitB = (actorStates[targetActor][14] -
                              actorStates[targetActor][12] +
                              187) - 3 << 10;

                    if (selfX < targetX) {
                        action = dirLeft;
                        if ((((random.nextInt() >>> 1) % 100)) < 50) {
                            if (targetY - (10 << 10) <=
                                limitA) {
                                action = combineKeys(action, dirDown);
                            } else if (targetY + (10 << 10) >= limitB ){
                                action = combineKeys(action, comboCount2);
                            } else if (selfY <= targetY) {
                                action = combineKeys(action, comboCount2);
                            } else if (selfY > targetY) {
                                action = combineKeys(action, dirDown);
                            }
                        }
                    } else if (selfX >= targetX) {
                        action = dirRight;
                        if ((((random.nextInt() >>> 1) % 100)) < 50) {
                            if (targetY - (10 << 10) <=
                                limitA) {
                                action = combineKeys(action, dirDown);
                            } else if (targetY + (10 << 10) >= limitB ){
                                action = combineKeys(action, comboCount2);
                            } else if (selfY <= targetY) {
                                action = combineKeys(action, comboCount2);
                            } else if (selfY > targetY) {
                                action = combineKeys(action, dirDown);
                            }
                        }
                    }
                    if (12 == self[CUR_CHOICE]) {
                        self[AI_MODE] = 3;
                        break;
                    } else if (13 == self[CUR_CHOICE]) {
                        self[AI_MODE] = 3;
                        break;
                    }
                    self[AI_MODE] = 2;
                    break;
                }
            case 14:
                {
                    // These are the visible horizontal limits with a 2 px inset, for a 176 px wide
                    // screen, in 10-bit fixed point.
                    int minX = cameraX + 2 << 10;
                    int maxX = cameraX + 176 - 2 << 10;
                    // a map narrower than the screen is centred
                    if (176 > tileMap[0].length * 16) {
                        // Shifting by 9 instead of 10 halves the gap, so each side loses half of
                        // it. For example, a 10-tile (160 px) map leaves a 16 px gap, and each
                        // limit moves in by 8<<10.
                        int margin = 176 - tileMap[0].length * 16 << 9;
                        minX += margin;
                        maxX -= margin;
                    }
                    if (selfY + (10 << 10) <= targetY) {
                        action = dirDown;
                        if (((random.nextInt() >>> 1) % 100) < 50
                            || (selfX - targetX >= 0 ?
                                selfX - targetX : -(selfX - targetX)) < (6 << 10)) {
                            // The fighter stays at least 22 px clear of either edge before it
                            // steps toward or away from the target.
                            if (selfX < minX + (22 << 10)) {
                                action = combineKeys(action, dirRight);
                            } else if (selfX > maxX - (22 << 10)) {
                                action = combineKeys(action, dirLeft);
                            } else if (selfX < targetX) {
                                action = combineKeys(action, dirLeft);
                            } else if (selfX > targetX) {
                                action = combineKeys(action, dirRight);
                            }
                        }
                    } else if (selfY - (10 << 10) >= targetY) {
                        action = comboCount2;
                        if (((random.nextInt() >>> 1) % 100) < 50
                            || (selfX - targetX >= 0 ?
                                selfX - targetX : -(selfX - targetX)) < (6 << 10)) {
                            if (selfX < minX + (22 << 10)) {
                                action = combineKeys(action, dirRight);
                            } else if (selfX > maxX - (22 << 10)) {
                                action = combineKeys(action, dirLeft);
                            } else if (selfX < targetX) {
                                action = combineKeys(action, dirLeft);
                            } else if (selfX > targetX) {
                                action = combineKeys(action, dirRight);
                            }
                        }
                    }
                    if ((0 == self[19]) &&
                        (((random.nextInt() >>> 1) % 100) < 50)) {
                        self[AI_MODE] = 3;
                    }
                    break;
                }
            case 15:
                {
                    int limitA;
                    int limitB;

                    limitA = (actorStates[targetActor][14] - actorStates[targetActor][12] +
                              187) - 72 + 6 << 10;
                    // This version adds 3 where cases 12/13 subtract 3, so limitB is 6 px lower on
                    // the same base.
                    limitB = (actorStates[targetActor][14] - actorStates[targetActor][12] +
                              187) + 3 << 10;

                    if (selfY - (15 << 10) <
                        limitA) {
                        action = dirDown;
                    } else if (selfY + (15 << 10) > limitB) {
                        action = comboCount2;
                    } else if (selfY <= targetY) {
                        action = comboCount2;
                    } else {
                        action = dirDown;
                    }

                    if (comboCount2 == action) {
                        if (((random.nextInt() >>> 1) % 100) < 50) {
                            if (selfX < targetX) {
                                action = combineKeys(action, dirLeft);
                            } else if (selfX > targetX) {
                                action = combineKeys(action, dirRight);
                            }
                        }
                    } else if (dirDown == action) {
                        if (((random.nextInt() >>> 1) % 100) < 50) {
                            if (selfX < targetX) {
                                action = combineKeys(action, dirLeft);
                            } else if (selfX > targetX) {
                                action = combineKeys(action, dirRight);
                            }
                        }
                    }

                    if ((0 == self[19]) &&
                        (((random.nextInt() >>> 1) % 100) < 50)) {
                        self[AI_MODE] = 3;
                        break;
                    }
                    self[AI_MODE] = 2;
                    break;
                }
            case 16:
                if ((targetY - selfY >= 0 ?
                     targetY - selfY : -(targetY - selfY)) > (15 << 10)) {
                    if (selfX < targetX) {
                        action = dirRight;
                    } else if (selfX > targetX) {
                        action = dirLeft;
                    }
                    if ((0 == self[19]) &&
                        (((random.nextInt() >>> 1) % 100) < 50)) {
                        self[AI_MODE] = 3;
                        break;
                    }
                    self[AI_MODE] = 2;
                    break;
                }
                self[AI_MODE] = 0;
                self[USES_DIAG] = 0;
                break;
            case 17:
                self[AI_MODE] = 0;
                // Bit 2 set and bit 4 clear in [18] are both required. stepActor sets only bit 1.
                if (((actorStates[groundFighter][18] &
                      2) != 0) &&
                    ((actorStates[groundFighter][18] &
                      4) == 0)) {
                    // The ground fighter must be on screen, strictly between the left and right
                    // screen edges.
                    if (((cameraX << 10) <
                         actorStates[groundFighter][0]) &&
                        (actorStates[groundFighter][0] <
                         ((cameraX + 176) << 10))) {
                        // The ground fighter's X must be within 10 px on the side given by dir (-1
                        // or 1). Otherwise mode stays 0 and nothing is pressed.
                        if (!((((dir ==
                                        -1) && ((selfX -
                                                 (10 << 10)) <=
                                                actorStates[groundFighter][0])) ||
                               ((dir ==
                                 1) && ((selfX + (10 <<
                                                  10)) >=
                                        actorStates[groundFighter][0]))))) {
                            break;
                        }
                        self[AI_MODE] = 5;
                    }
                }
                break;
            default:
                // Choices 18..57 and 58..63 are handled by table-driven helpers. Any other value
                // returns to choosing.
                if ((18 <= self[CUR_CHOICE]) &&
                    (self[CUR_CHOICE] <= 57)) {
                    setActionFlags(self);
                    break;
                } else if ((58 <= self[CUR_CHOICE]) &&
                           (self[CUR_CHOICE] <= 63)) {
                    action = setActionState(self);
                    break;
                }
                self[AI_MODE] = 0;
                break;
            }
            // After a move that will be repeated in mode 2 or 3, the next decision waits 5..9
            // frames.
            if ((2 == self[AI_MODE]) ||
                (3 == self[AI_MODE])) {
                self[USES_DIAG] = 5 + ((random.nextInt() >>>
                                        1) % 5);
            }
        } else if (2 == self[AI_MODE]) {
            // Mode 2 repeats the stored keys and clears [19]. Mode 3 repeats them and leaves [19]
            // as it is.
            action = self[ACTION_TYPE];
            self[19] = 0;
        } else if (3 == self[AI_MODE]) {
            action = self[ACTION_TYPE];
        } else if (4 == self[AI_MODE]) {
            action = findTarget(self);
        } else if (5 == self[AI_MODE]) {
            action = pickMoveDirection(self,
                                          target);
        } else if (6 == self[AI_MODE]) {
            action = blockFlag;
        } else if (7 == self[AI_MODE]) {
            action = pickTriggerTarget(self);
        }

        // Some states override the chosen keys regardless of mode. States 37, 38 and 4 press
        // nothing.
        switch (state) {
        case 39:
        case 40:
        case 43:
        case 44:
            action = chooseDirection(self, target);
            break;
        case 24:
            self[AI_MODE] = 0;
            self[AI_MODE] = 0;
            break;
        case 37:
        case 38:
        case 4:
            action = 0;
            break;
        }
        // With [27] at 100 and [28] positive, only hitCount2 is pressed, and only if nothing was
        // pressed this frame. initActorA/B set [27] to 24.
        if (self[27] == 100) {
            if (self[28] > 0) {
                if (0 == self[13]) {
                    action = hitCount2;
                } else {
                    action = 0;
                }
            }
        }
        return action;
    }

    // Picks the move table row by relative position and distance to the opponent.
    private final byte[] selectFrames(int[] self, int[] target) {
        int track = self[11];
        int selfX = self[0];
        int selfY = self[1];
        int targetX = target[0];
        int targetY = target[1];

        // Distance is the sum of the X and Y gaps, in fixed point.
        int distance = ((selfX - targetX >= 0 ?
                          selfX - targetX : -(selfX - targetX)) +
                         (selfY - targetY >= 0 ?
                          selfY - targetY : -(selfY - targetY)));

        // A track needs rows 0..36. Row 24 is the fallback, 25..28 are used when either side is
        // flagged, 29..32 when self is in the air, 33..36 for self flag 2, and 0..23 are
        // directional. Each far bucket beyond 30, 60 and 90 px moves one row, or six rows for
        // directional rows.
        int frameIndex = 0;

        if (self[51] > 40) {
            return frameData3[track][24];
        }
        if (((self[42] & 4) == 0) && ((target[42] & 2) == 0) &&
            (target[IN_AIR_TICKS] <= 0)) {
            if (self[IN_AIR_TICKS] > 0) {
                frameIndex = 29;
                if (distance > (30 << 10)) {
                    frameIndex++;
                }
                if (distance > (60 << 10)) {
                    frameIndex++;
                }
                if (distance > (90 << 10)) {
                    frameIndex++;
                }
                return frameData3[track][frameIndex];
            } else if ((self[42] & 2) != 0) {
                frameIndex = 33;
                if (distance > (30 << 10)) {
                    frameIndex++;
                }
                if (distance > (60 << 10)) {
                    frameIndex++;
                }
                if (distance > (90 << 10)) {
                    frameIndex++;
                }
                return frameData3[track][frameIndex];
            } else {
                if ((selfY - targetY >= 0 ?
                     selfY - targetY : -(selfY - targetY)) <
                    (15 << 10)) {
                    if (selfX < targetX) {
                        frameIndex = 1;
                    } else {
                        frameIndex = 4;
                    }
                } else if (selfY < targetY) {
                    if (selfX < targetX) {
                        frameIndex = 2;
                    } else {
                        frameIndex = 5;
                    }
                } else if (selfX < targetX) {
                    frameIndex = 0;
                } else {
                    frameIndex = 3;
                }
                // For example, a target 70 px to the right at the same height gives 1 + 6 + 6 =
                // 13.
                if (distance > 30 << 10) {
                    frameIndex += 6;
                }
                if (distance > 60 << 10) {
                    frameIndex += 6;
                }
                if (distance > 90 << 10) {
                    frameIndex += 6;
                }
                return frameData3[track][frameIndex];
            }
        } else {
            frameIndex = 25;
            if (distance > (30 << 10)) {
                frameIndex++;
            }
            if (distance > (60 << 10)) {
                frameIndex++;
            }
            if (distance > (90 << 10)) {
                frameIndex++;
            }
            return frameData3[track][frameIndex];
        }
    }
}
