import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends FullCn
        implements Runnable, PlayerListener {
    /**
     * Width of the visible window in pixels. Map tiles are 16 pixels wide.
     */
    private static final int MAP_WIN_WIDTH = 176;

    private static final int MOVE_LEFT = 1;
    private static final int MOVE_RIGIHT = 2;
    private static final int MOVE_UP = 4;
    private static final int MOVE_DOWN = 8;

    private static final int STATE_X = 0;
    private static final int STATE_Y = 1;
    private static final int STATE_FACE_TO = 5;
    private static final int STATE_ANIM = 6;
    private static final int STATE_ANIM_NEXT = 7;
    private static final int STATE_FRAME = 8;
    private static final int STATE_FRAME_NEXT = 9;
    private static final int STATE_DIRECTION = 10;
    private static final int STATE_CHARACTER_INDEX = 11;

    private static final int BAOJI_JINDU = 100;
    private static final int BAOJI_EFFIC_ID = 90;

    private static final int LIFT_UP_ANIMATION = 49;

    private DefJamFight midlet;

    private static int cameraX = 0;
    private static byte[][] mapTiles;
    private static byte[][][] collisionBoxes = new byte[5][][];

    private static byte[][][][] animFrames = new byte[5][58][][];

    private SpriteData animator;
    private Image spriteSheet;
    private int[] objectLoaded = new int[5];

    private static long lastTickTime;

    private static short[][][] frameData = new short[5][][];

    private static short[][] hitData = null;

    private static byte[][] animTable2;

    private static int activeLevel;

    private static int heldKeys3;

    private static int bonusTimer;
    private static int comboCount;
    private static int blockFlag;
    private static int grabFlag;
    private static int hitCount2;
    // Marker stored in state slot 12 of both fighters when a grab is released
    private static int grabReleaseValue;
    private static int attackFlag;
    private static int dirLeft;
    private static int dirRight;
    private static int comboCount2;
    private static int dirDown;

    public SlotList actors;
    private static int[][] actorStates = null;

    private static int leftActor = -1;
    private static int rightActor = -1;
    private static int focusActor = -1;

    private static int groundFighter = -1;

    private int lastTick;
    private boolean hasExtraOffset;

    private void updateFighterState(int actor, int pressed, int held, int released) {
        int[] self = actorStates[actor];
        int anim = self[STATE_ANIM];
        int facing = self[STATE_FACE_TO];
        int nextAnim = anim;
        int[] other;
        if (actor == leftActor) {
            other = actorStates[rightActor];
        } else {
            other = actorStates[leftActor];
        }
        // Anims 0 to 3 (idle, walk and block) take new input in the final else branch.
        if (anim != 0 && anim != 1 && anim != 2 && anim != 3) {
            if (anim != 39 && anim != 40 && anim != 43 && anim != 44) {
                if (anim == 4) {
                    self[32]--;
                    if (pressed != 0) {
                        self[32] -= 2;
                    }
                    if (self[32] <= 0) {
                        nextAnim = 0;
                    }
                } else if (anim != 25 && anim != 26 && anim != 27 && anim != 28 && anim != 29 && anim != 30
                        && anim != 31 && anim != 32 && anim != 33 && anim != 34) {
                    self[17] = 0;
                    self[18] = 0;
                } else {
                    self[17] = 0;
                    self[18] = 0;
                    // During attacks 25 to 34, a button press arms a follow-up (bit 0x40 or 0x80
                    // of slot 42) only if the frame's flag in self[52] allows it. self[52] is then
                    // cleared so one press arms only once.
                    if ((pressed & bonusTimer) != 0) {
                        if ((self[52] & 1) != 0) {
                            self[42] |= 0x40;
                        }
                        self[52] = 0;
                    } else if ((pressed & comboCount) != 0) {
                        if ((self[52] & 2) != 0) {
                            self[42] |= 0x80;
                        }
                        self[52] = 0;
                    }
                    // The armed follow-up starts once the self[53] delay has run out while the
                    // self[54] window is still open.
                    if (self[53] == 0 && self[54] > 0) {
                        if ((self[42] & 0x40) != 0) {
                            nextAnim = self[55];
                        } else if ((self[42] & 0x80) != 0) {
                            nextAnim = self[56];
                        }
                    }
                }
            } else {
                self[34]--;
                // Held anims 39 and 43 accept input once self[34] drops below 28. Anims 40 and 44
                // accept it below 18.
                if ((anim == 39 || anim == 43) && self[34] < 28 || (anim == 40 || anim == 44) && self[34] < 18) {
                    self[STATE_DIRECTION] = 0;
                    if ((pressed & (bonusTimer | comboCount)) != 0) {
                        if (self[29] > 0) {
                            nextAnim = LIFT_UP_ANIMATION;
                            // Setting the focus actor's slot 1 pauses timers during the lift.
                            actorStates[focusActor][1] = 1;
                            actorStates[focusActor][6] = 2;
                            actorStates[focusActor][5] = 1;
                        } else if (anim != 39 && anim != 43) {
                            if (anim == 40 || anim == 44) {
                                nextAnim = 42;
                            }
                        } else {
                            nextAnim = 41;
                        }
                        other[STATE_FRAME_NEXT] = 0;
                        other[STATE_ANIM_NEXT] = 0;
                        // Both fighters get the release marker, which suppresses regeneration in
                        // stepFighter.
                        self[12] = grabReleaseValue;
                        other[12] = grabReleaseValue;
                    } else if ((pressed & grabFlag) == 0 && self[34] > 0) {
                        if ((held & attackFlag) != 0) {
                            if ((held & dirLeft) != 0) {
                                self[STATE_DIRECTION] |= 1;
                            }
                            if ((held & dirRight) != 0) {
                                self[STATE_DIRECTION] |= 2;
                            }
                            if ((held & comboCount2) != 0) {
                                self[STATE_DIRECTION] |= 4;
                            }
                            if ((held & dirDown) != 0) {
                                self[STATE_DIRECTION] |= 8;
                            }
                            other[STATE_ANIM_NEXT] = 14;
                            other[STATE_DIRECTION] = self[STATE_DIRECTION];
                            if ((pressed & attackFlag) != 0) {
                                if (actor == leftActor && (heldKeys3 & attackFlag) != 0) {
                                    if ((facing == -1 && (self[STATE_DIRECTION] & MOVE_LEFT) != 0)
                                            || (facing == 1 && (self[STATE_DIRECTION] & MOVE_RIGIHT) != 0)) {
                                        nextAnim = 45;
                                    } else if ((facing == -1 && (self[STATE_DIRECTION] & MOVE_RIGIHT) != 0)
                                            || (facing == 1 && (self[STATE_DIRECTION] & MOVE_LEFT) != 0)) {
                                        nextAnim = 46;
                                    } else if ((self[STATE_DIRECTION] & MOVE_UP) != 0) {
                                        nextAnim = 47;
                                    } else if ((self[STATE_DIRECTION] & MOVE_DOWN) != 0) {
                                        nextAnim = 48;
                                    }
                                } else if ((pressed & self[19]) != 0) {
                                    if ((facing == -1 && (self[STATE_DIRECTION] & MOVE_LEFT) != 0)
                                            || (facing == 1 && (self[STATE_DIRECTION] & MOVE_RIGIHT) != 0)) {
                                        nextAnim = 45;
                                    } else if ((facing == -1 && (self[STATE_DIRECTION] & MOVE_RIGIHT) != 0)
                                            || (facing == 1 && (self[STATE_DIRECTION] & MOVE_LEFT) != 0)) {
                                        nextAnim = 46;
                                    } else if ((self[STATE_DIRECTION] & MOVE_UP) != 0) {
                                        nextAnim = 47;
                                    } else if ((self[STATE_DIRECTION] & MOVE_DOWN) != 0) {
                                        nextAnim = 48;
                                    }
                                } else {
                                    self[19] = pressed;
                                    self[20] = 4;
                                    if (anim != 39 && anim != 43) {
                                        if (anim == 40 || anim == 44) {
                                            nextAnim = 44;
                                        }
                                    } else {
                                        nextAnim = 43;
                                    }
                                }
                            } else if (anim != 39 && anim != 43) {
                                if (anim == 40 || anim == 44) {
                                    nextAnim = 44;
                                }
                            } else {
                                nextAnim = 43;
                            }
                        } else if ((held & attackFlag) == 0) {
                            if (anim == 43) {
                                nextAnim = 39;
                            } else if (anim == 44) {
                                nextAnim = 40;
                            }
                            other[STATE_FRAME_NEXT] = 0;
                            other[STATE_ANIM_NEXT] = 12;
                        }
                    } else {
                        nextAnim = 0;
                        other[STATE_FRAME_NEXT] = 0;
                        other[STATE_ANIM_NEXT] = 0;
                    }
                }
            }
        } else {
            if ((held & blockFlag) != 0) {
                nextAnim = 3;
                self[17] = 0;
                self[18] = 0;
            } else if ((released & self[17]) != 0) {
                if (self[17] == bonusTimer) {
                    // Releasing after fewer than 2 held ticks gives the light anim. Releasing at
                    // exactly 2 gives the charged one.
                    if (self[18] < 2) {
                        nextAnim = 25;
                    } else {
                        nextAnim = 29;
                    }
                } else if (self[17] == comboCount) {
                    if (self[18] < 2) {
                        if (lastTick == 0) {
                            nextAnim = 30;
                            hasExtraOffset = true;
                        } else {
                            nextAnim = 30;
                        }
                    } else {
                        nextAnim = 34;
                    }
                } else if (self[17] == grabFlag) {
                    if (self[18] < 2) {
                        nextAnim = 37;
                    } else {
                        nextAnim = 38;
                    }
                }
            } else if ((held & self[17]) != 0) {
                // Holding the button for 3 ticks or more launches the charged anim (29, 34 or 38)
                // without waiting for release.
                if (3 <= self[18]) {
                    if (self[17] == bonusTimer) {
                        if (self[18] >= 3) {
                            nextAnim = 29;
                        }
                    } else if (self[17] == comboCount) {
                        if (self[18] >= 3) {
                            nextAnim = 34;
                        }
                    } else if (self[17] == grabFlag && self[18] >= 3) {
                        nextAnim = 38;
                    }
                }
            } else if ((pressed & hitCount2) != 0) {
                // The special fires only at exactly 100 in self[27] with self[28] running. It
                // freezes both fighters through bit 1 of slot 42 and clears self[28].
                if (BAOJI_JINDU == self[27] && self[28] > 0) {
                    int effect = createEntry(BAOJI_EFFIC_ID);
                    setTrackIndex(5);
                    actorStates[effect][2] = actor;
                    actorStates[focusActor][1] = 1;
                    actorStates[leftActor][42] |= 1;
                    actorStates[rightActor][42] |= 1;
                    self[28] = 0;
                } else {
                    nextAnim = 22;
                    setEntityPositions(focusActor, self, other);
                    if ((self[42] & 2) != 0) {
                        attachCarrier();
                    }
                }
            } else if ((held & attackFlag) != 0) {
                if ((pressed & attackFlag) != 0) {
                    if (actor == leftActor && (heldKeys3 & attackFlag) != 0) {
                        nextAnim = 2;
                    } else if ((pressed & self[19]) != 0) {
                        nextAnim = 2;
                    } else if ((pressed & self[19]) != 0) {
                        nextAnim = 2;
                    } else {
                        nextAnim = 1;
                        self[19] = pressed;
                        self[20] = 4;
                    }
                } else if (anim != 2) {
                    nextAnim = 1;
                }
                if (0 == self[59]) {
                    self[STATE_DIRECTION] = 0;
                    if ((held & dirLeft) != 0) {
                        self[STATE_DIRECTION] |= 1;
                    }
                    if ((held & dirRight) != 0) {
                        self[STATE_DIRECTION] |= 2;
                    }
                    if ((held & comboCount2) != 0) {
                        self[STATE_DIRECTION] |= 4;
                    }
                    if ((held & dirDown) != 0) {
                        self[STATE_DIRECTION] |= 8;
                    }
                }
            } else if ((held & attackFlag) == 0) {
                nextAnim = 0;
            }
            // Only idle or walking anims can start charging a button, and self[18] counts the
            // ticks it is held.
            if (nextAnim == 0 || nextAnim == 1 || nextAnim == 2) {
                if ((pressed & bonusTimer) != 0 && (held & bonusTimer) != 0) {
                    if (self[17] == 0) {
                        self[17] = bonusTimer;
                        self[18] = 0;
                    }
                } else if ((pressed & comboCount) != 0 && (held & comboCount) != 0) {
                    if (self[17] == 0) {
                        self[17] = comboCount;
                        self[18] = 0;
                    }
                } else if ((pressed & grabFlag) != 0 && (held & grabFlag) != 0) {
                    // A grab press in reach starts anim 24 at once instead of charging.
                    if (0 == self[17] && isHit(self, other, actorStates[groundFighter])) {
                        nextAnim = 24;
                    } else if (0 == self[17]) {
                        self[17] = grabFlag;
                        self[18] = 0;
                    }
                    if ((self[42] & 2) != 0) {
                        attachCarrier();
                    }
                } else if ((held & self[17]) != 0) {
                    self[18]++;
                }
            }
        }

        // self[20] is a 4-tick double-tap window. When it reaches 0, the remembered key in
        // self[19] is cleared, and pressing that key again before then gives anim 2 or 45 to 48.
        if (0 < self[20]) {
            self[20]--;
        } else if (0 == self[20]) {
            self[19] = 0;
        }

        // With bit 2 of slot 42 set, light attacks 25 and 30 become 35, and charged 29 and 34
        // become 36.
        if ((self[42] & 2) != 0) {
            if (nextAnim != 25 && nextAnim != 30) {
                if (nextAnim == 29 || nextAnim == 34) {
                    nextAnim = 36;
                }
            } else {
                nextAnim = 35;
            }
        }

        // A new anim restarts at frame 0 with frame 1 queued, and current and next anims are set
        // together.
        if (anim != nextAnim) {
            self[STATE_FRAME] = 0;
            self[STATE_FRAME_NEXT] = 1;
            self[STATE_ANIM] = nextAnim;
            self[STATE_ANIM_NEXT] = nextAnim;
        }

        // Non-attack anims face straight ahead. The aim is only recomputed on the tick an attack
        // starts.
        if (nextAnim != 25 && nextAnim != 26 && nextAnim != 27 && nextAnim != 28 && nextAnim != 29
                && nextAnim != 30 && nextAnim != 31 && nextAnim != 32 && nextAnim != 33 && nextAnim != 34
                && nextAnim != 35 && nextAnim != 36 && nextAnim != 37 && nextAnim != 38) {
            self[43] = 1024 * facing;
            self[44] = 0;
        } else if (anim != nextAnim) {
            // Aim the attack at a point in front of the opponent
            int dx = other[STATE_X] - 21504 * facing - self[STATE_X];
            int dy = other[STATE_Y] - self[STATE_Y];
            int dist;
            // The fixed-point offsets are shifted down to whole pixels before squaring so the sum
            // stays in int range. Squaring the raw value would overflow past about 45 pixels,
            // since 46080 squared exceeds 2^31.
            if ((dist = normalizeDistance((dx >> 10) * (dx >> 10) + (dy >> 10) * (dy >> 10))) > 10) {
                // Dividing the fixed-point offset by the pixel distance gives a direction in units
                // where 1024 is one full step. A distance of 10 or less falls back to straight
                // ahead to avoid a jittery or near-zero divisor.
                self[43] = dx / dist;
                self[44] = dy / dist;
            } else {
                self[43] = 1024 * facing;
                self[44] = 0;
            }
            // Reject an aim that points behind the fighter or is steeper than an x component of
            // 512, and attack straight ahead instead.
            if (self[43] * facing < 0 || (self[43] >= 0 ? self[43] : -self[43]) < 512) {
                self[43] = 1024 * facing;
                self[44] = 0;
            }
            if (0 == self[59]) {
                if (self[43] < 0) {
                    self[STATE_DIRECTION] = 1;
                } else {
                    self[STATE_DIRECTION] = 2;
                }
                if (self[44] < 0) {
                    self[STATE_DIRECTION] |= MOVE_UP;
                } else {
                    self[STATE_DIRECTION] |= MOVE_DOWN;
                }
            }
            // loadFrameFlags reads the follow-up data for the new attack anim.
            loadFrameFlags(self);
            return;
        }
    }

    /**
     * Copies follow-up data from the first frame of the current anim that has a data index of 0 or
     * more, and clears both armed bits. If no frame has one, the state is left unchanged.
     */
    private void loadFrameFlags(int[] state) {
        int character = state[STATE_CHARACTER_INDEX];
        int index = state[STATE_ANIM];
        int fd = 0;
        for (int frame = 0; frame < animFrames[character][index].length; frame++) {
            byte dataIndex;
            if ((dataIndex = animFrames[character][index][frame][4]) >= 0) {
                short[] data = frameData[character][dataIndex];
                state[52] = data[6] & 7;
                state[53] = data[8];
                state[54] = data[9];
                state[55] = data[10];
                state[56] = data[11];
                state[42] &= ~0xc0;
                return;
            }
        }
    }

    /**
     * Runs one tick for a fighter. Timers, the pending anim and input are applied before movement
     * and then stage clamping.
     */
    private void stepFighter(int actor, int pressed, int held, int released) {
        int[] self = actorStates[actor];
        int otherActor;
        if (actor == leftActor) {
            otherActor = rightActor;
        } else {
            otherActor = leftActor;
        }
        int[] other = actorStates[otherActor];

        updateLowHealthEffect(actor);

        // self[21] is decremented before the hold check. A value of n freezes the fighter for n
        // ticks, and self[35] only counts down once self[21] is negative.
        if (self[21] >= 0) {
            self[21]--;
        } else if (self[35] > 0) {
            self[35]--;
        }

        int character = self[STATE_CHARACTER_INDEX];
        int anim = self[STATE_ANIM];
        int frame = self[STATE_FRAME];
        int facing = self[STATE_FACE_TO];
        self[58] = self[STATE_X] + (animFrames[character][anim][frame][1] << 10) * facing;
        // Bit 1 of slot 42 freezes both fighters while the special effect plays. self[58] is still
        // refreshed above.
        if ((self[42] & 1) != 0) {
            return;
        }
        if (self[21] >= 0) {
            return;
        }
        // Commit the pending frame and anim before reading input, so anims the opponent queued
        // through STATE_ANIM_NEXT take effect this tick.
        self[STATE_FRAME] = self[STATE_FRAME_NEXT];
        self[STATE_ANIM] = self[STATE_ANIM_NEXT];
        prepareStep(self, other);

        updateFighterState(actor, pressed, held, released);
        int newCharacter = self[STATE_CHARACTER_INDEX];
        int newAnim = self[STATE_ANIM];
        int newFrame = self[STATE_FRAME];
        // Timers pause while the focus actor's slot 1 is set, which happens during the special
        // effect and the lift.
        if (actorStates[focusActor][1] == 0) {
            // Regeneration is off in hit anims 4 to 19 except 15. It is also off after a grab
            // release marker, unless the fighter is in a throw (41, 42 or 49).
            if (newAnim != 4 && newAnim != 5 && newAnim != 6 && newAnim != 7 && newAnim != 8
                    && newAnim != 9 && newAnim != 10 && newAnim != 11 && newAnim != 12 && newAnim != 13
                    && newAnim != 14 && newAnim != 16 && newAnim != 17 && newAnim != 18 && newAnim != 19
                    && (41 == newAnim || 42 == newAnim || LIFT_UP_ANIMATION == newAnim
                    || self[12] != grabReleaseValue)) {
                if (self[25] < self[24]) {
                    // Integer division means a maximum below 950 regenerates nothing. For example,
                    // self[23] of 9500 adds 10 per tick, capped at self[24].
                    self[25] += self[23] / 950;
                    if (self[25] > self[24]) {
                        self[25] = self[24];
                    }
                }

                if (self[31] > 0) {
                    self[31] -= 2;
                    if (self[31] < 0) {
                        self[31] = 0;
                    }
                }
            }

            if (self[28] > 0) {
                self[28]--;
                if (self[28] <= 0) {
                    self[27] = 36;
                }
            } else if (self[29] > 0) {
                self[29]--;

                if (self[29] <= 0) {
                    self[27] = 24;
                }
            } else if (self[30] > 0) {
                self[30]--;
                if (self[30] <= 0) {
                    self[30] = 20;
                    if (self[27] > 24) {
                        self[27]--;
                    }
                }
            }

            if (self[36] > 0) {
                self[36]--;
            }

            if (self[53] > 0) {
                self[53]--;
            }
            if (self[54] > 0) {
                self[54]--;
            }
        }
        // A dust effect fires on a step of 4 or more, a drop of 4 or more in frame field 2, or
        // |self[22]| of 4 or more.
        if ((animFrames[newCharacter][newAnim][newFrame][3] >= 0
                ? (int) animFrames[newCharacter][newAnim][newFrame][3]
                : -animFrames[newCharacter][newAnim][newFrame][3]) >= 4
                || self[57] - animFrames[newCharacter][newAnim][newFrame][2] >= 4
                || (self[22] >= 0 ? self[22] : -self[22]) >= 4) {
            spawnEffect(64, actor);
        }

        self[57] = animFrames[newCharacter][newAnim][newFrame][2];
        // The per-frame step is scaled by the unit direction. A step of 3 at self[43] of 1024
        // moves 3 pixels.
        self[STATE_X] += animFrames[newCharacter][newAnim][newFrame][3] * self[43];
        self[STATE_Y] += animFrames[newCharacter][newAnim][newFrame][3] * self[44];

        updatePosition(self, other);

        switch (newAnim) {
            case 1:
            case 2:
            case 43:
            case 44:
                if (newAnim == 2 && pressed > 0) {
                    spawnEffect(64, actor);
                }
                applyMovement(actor, otherActor);
                break;

            case 9:
            case 10:
            case 11:
                spawnEffect(64, actor);
                if ((self[STATE_DIRECTION] & 1) != 0) {
                    // Anims 9 to 11 move twice self[2] or self[4] per tick. Left wins over right
                    // and up over down.
                    self[0] -= self[2] * 2;
                } else if ((self[STATE_DIRECTION] & 2) != 0) {
                    self[0] += self[2] * 2;
                }
                if ((self[STATE_DIRECTION] & 4) != 0) {
                    self[1] -= self[4] * 2;
                } else if ((self[STATE_DIRECTION] & 8) != 0) {
                    self[1] += self[4] * 2;
                }
                advanceFrame(actor);
                break;

            case 41:
            case 42:
            case LIFT_UP_ANIMATION:
                // Both fighters are brought to the larger of their two y values so a throw stays
                // level.
                if (self[STATE_Y] < other[STATE_Y]) {
                    self[STATE_Y] = other[STATE_Y];
                } else if (self[STATE_Y] > other[STATE_Y]) {
                    other[STATE_Y] = self[STATE_Y];
                }
                advanceFrame(actor);
                break;

            default:
                advanceFrame(actor);
                break;
        }

        resolveCollision(self, other, actor);
    }

    private final void resolveCollision(int[] self, int[] other, int actor) {
        int sdz = 0, baot = 0, hprh = 0;
        int jsx;
        // The shift by 10 applies after the additions, so minY is (jsx + 121) pixels in fixed
        // point and maxY is (jsx + 184) pixels.
        int minY = (jsx = actorStates[focusActor][14] - actorStates[focusActor][12])
                + 187 - 72 + 6 << 10;
        int maxY = jsx + 187 - 3 << 10;

        int anim1 = self[STATE_ANIM];
        int anim2 = other[STATE_ANIM];

        // Grab anims skip the push-apart, because the held opponent is snapped into place at the
        // end of this method.
        if (anim1 != 39 && anim1 != 40
                && anim1 != 43 && anim1 != 44
                && anim1 != 12 && anim1 != 14
                && boxesOverlap(self, 0, other, 0)) {
            // An opponent in anim 1 is not pushed, and only this fighter moves.
            if (anim2 == 1) {
                // Separate along x when the x overlap is under four times the y overlap, otherwise
                // along y.
                if ((self[37] >= 0 ? self[37] : -self[37]) < (self[38] >= 0 ? self[38]
                        : -self[38]) << 2) {
                    self[0] += self[37];
                } else {
                    self[1] += self[38];

                    if (self[38] < 0) {
                        self[10] = 4;
                        self[59] = 4;
                    }
                    if (other[38] < 0) {
                        other[10] = 4;
                        other[59] = 4;
                    }
                }
            } else if ((self[37] >= 0 ? self[37] : -self[37]) < (self[38] >= 0 ? self[38]
                    : -self[38]) << 2) {
                // The overlap is split in half between the two fighters.
                self[37] >>= 1;
                other[37] >>= 1;
                int correction;
                // Add each fighter's stage overflow to both pushes so that neither is shoved off
                // screen and their separation is kept.
                self[37] += correction = stageOverflow(self[0] + self[37], self);
                other[37] += correction;
                self[37] += correction = stageOverflow(other[0] + other[37], other);
                other[37] += correction;
                self[0] += self[37];
                other[0] += other[37];

                if (anim1 == 0) {
                    if (self[37] < 0) {
                        self[10] = 1;
                    } else {
                        self[10] = 2;
                    }
                }

                if (0 == anim2) {
                    if (other[37] < 0) {
                        other[10] = 1;
                    } else {
                        other[10] = 2;
                    }
                }
            } else {
                if (anim2 == 25 || anim2 == 26 || anim2 == 27 || anim2 == 28
                        || anim2 == 29 || anim2 == 30 || anim2 == 31
                        || anim2 == 32 || anim2 == 33 || anim2 == 34) {
                    // Against an opponent in attack anims 25 to 34, this fighter takes no vertical
                    // push.
                    self[38] = 0;
                } else {
                    self[38] >>= 1;
                    other[38] >>= 1;
                }

                int otherY;
                // Clamp the opponent's new y into the band by shifting both fighters equally,
                // which keeps the gap between them.
                if ((otherY = other[1] + other[38]) < minY) {
                    self[38] += minY - otherY;
                    other[38] += minY - otherY;
                } else if (otherY > maxY) {
                    self[38] -= otherY - maxY;
                    other[38] -= otherY - maxY;
                }
                self[1] += self[38];
                other[1] += other[38];

                if (self[38] < 0) {
                    self[10] = 4;
                    self[59] = 4;
                }
                if (other[38] < 0) {
                    other[10] = 4;
                    other[59] = 4;
                }
            }

            if (2 == anim1) {
                self[9] = 0;
                self[7] = 1;
            }
        }

        int pjflh = self[0];
        int pjgch = self[1];

        int overflow;
        if ((overflow = stageOverflow(pjflh, self)) != 0) {
            pjflh += overflow;
            if (2 == anim1) {
                self[9] = 0;
                self[7] = 1;
                if (actor == rightActor) {
                    self[45] = 2;
                }
            } else if ((9 == anim1 || 10 == anim1 || 11 == anim1)
                    && (0 >= cameraX || mapTiles[0].length * 16 - MAP_WIN_WIDTH - 1 <= cameraX)) {
                applyHit(other, self, hitData[0][8], hitData[0][9],
                        hitData[0][10]);
            }
        }

        if (pjgch < minY) {
            // Anims 9 to 11 may go above minY without being clamped.
            if (9 != anim1 && 10 != anim1 && 11 != anim1) {
                pjgch = minY;
                if (2 == anim1) {
                    self[9] = 0;
                    self[7] = 1;
                    if (actor == rightActor) {
                        self[45] = 2;
                    }
                }
            }
        } else if (pjgch > maxY) {
            pjgch = maxY;
            if (2 == anim1) {
                self[9] = 0;
                self[7] = 1;
                if (actor == rightActor) {
                    self[45] = 2;
                }
            } else if (9 == anim1 || 10 == anim1 || 11 == anim1) {
                applyHit(other, self, hitData[0][8], hitData[0][9],
                        hitData[0][10]);
            }
        }

        self[0] = pjflh;
        self[1] = pjgch;

        // A grabbed opponent is held in front of the grabbing fighter
        if (anim1 == 39 || anim1 == 40
                || anim1 == 43 || anim1 == 44
                || anim1 == 12 || anim1 == 14) {
            other[0] = pjflh + 12288 * self[5];
            other[1] = pjgch;
        }
    }

    private final int stageOverflow(int newX, int[] entityState) {
        // Keep fighters 2 pixels inside the visible window. With cameraX 100, x may range from 102
        // to 274 pixels, stored shifted left by 10.
        int minX = cameraX + 2 << 10;
        int maxX = cameraX + MAP_WIN_WIDTH - 2 << 10;

        if (MAP_WIN_WIDTH > mapTiles[0].length * 16) {
            // A map narrower than the window centres the play area. Shifting by 9 halves the gap,
            // so a 10-tile map (160 px) leaves 8 px of margin on each side.
            int margin = MAP_WIN_WIDTH - mapTiles[0].length * 16 << 9;
            minX += margin;
            maxX -= margin;
        }

        byte[] frame;
        byte boxIndex = (frame = animFrames[entityState[STATE_CHARACTER_INDEX]][entityState[STATE_ANIM]][entityState[STATE_FRAME]])[5];
        int frameOffset = frame[1] << 10;
        byte[] box = collisionBoxes[entityState[STATE_CHARACTER_INDEX]][boxIndex];
        int facing;
        int right;
        int left;
        // When facing left, box offsets are mirrored, so the first computed edge is the right one.
        if ((facing = entityState[STATE_FACE_TO]) == -1) {
            left = (right = newX + frameOffset * facing + (box[0] << 10) * facing) + (box[3] << 10) * facing;
        } else {
            right = (left = newX + frameOffset * facing + (box[0] << 10) * facing) + (box[3] << 10) * facing;
        }

        // A positive return pushes right and a negative one pushes left. The left edge is checked
        // first, so a box wider than the window only ever gets the rightward push.
        if (left < minX) {
            return minX - left;
        }

        if (right > maxX) {
            return maxX - right;
        }

        return 0;
    }

    /**
     * Below one eighth of self[23] (under 100 of 800), one warning effect is attached. Bit 4 of
     * slot 42 keeps it single, and it is removed once health recovers.
     */
    private final void updateLowHealthEffect(int actor) {
        int[] pjsx = actorStates[actor];
        if (pjsx[25] < pjsx[23] >> 3) {
            if ((pjsx[42] & 4) == 0) {
                int effect = createEntry(88);
                pjsx[33] = effect;
                actorStates[effect][2] = actor;
                pjsx[42] |= 4;
            }
        } else if ((pjsx[42] & 4) != 0) {
            // Clears bit 4, the low-health flag.
            pjsx[42] &= 0xFFFFFFFB;
            if (-1 != pjsx[33]) {
                actors.set(pjsx[33], 0);
                pjsx[33] = -1;
            }
        }
    }

    /**
     * Each box takes 6 bytes, and box n exists only when bytes 3 to 5 of its group are all
     * non-zero.
     */
    private final boolean hasHitbox(int[] entityState, int index) {
        byte boxIndex = animFrames[entityState[STATE_CHARACTER_INDEX]][entityState[STATE_ANIM]][entityState[STATE_FRAME]][5];
        byte[] box = collisionBoxes[entityState[STATE_CHARACTER_INDEX]][boxIndex];
        if (box[index * 6 + 3] != 0 && box[index * 6 + 4] != 0 && box[index * 6 + 5] != 0) {
            return true;
        }
        return false;
    }
}
