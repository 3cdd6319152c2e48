import com.hellomoto.fullscreen.FullCn;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Fight screen logic. Each actor is an int array in actorStates. Positions use 10 fractional bits:
 * x >> 10 gives pixels, so 5120 is 5 px and 10240 is 10 px. The AI mode lives in slot 45: this
 * class sets 4 for a combo, 5 for pursuit, 7 for a repeated strike and 0 for none.
 */
public final class FightCanvas extends FullCn implements Runnable, PlayerListener {
    private DefJamFight engine;
    private Random random = new Random();
    private static int cameraX = 0;
    private static int cameraY = 0;
    private SpriteData[] sprites = new SpriteData[5];
    private static byte[][][] frameData = new byte[5][][];
    private static byte[][][][] animFrames = new byte[5][58][][];
    private SpriteData animator;
    private Image bgImage;
    private Image spriteSheet;
    private static Image sharedImage;
    private static short[][] behaviorParams;
    private static byte[] levelData = null;

    private static byte[][] animTable2;
    private static int activeLevel;
    private static int bonusTimer;
    private static int comboCount;
    private static int blockFlag;
    private static int grabFlag;
    private static int hitCount;
    private static int dirLeft;
    private static int dirRight;
    private static int comboCount2;
    private static int dirDown;
    public SlotList actors;
    /**
     * Stays null until filled. The index fields below start at -1, and most methods index with
     * them directly, so they must be set before any of these methods run.
     */
    private static int[][] actorStates = (int[][])(int[][])null;
    private static int leftActor = -1;
    private static int rightActor = -1;
    private static int targetActor = -1;
    private static int groundFighter = -1;
    private static int armIndex = -1;

    // Fills the queued combo keys (slots 46..48) from the combo id in slot 50.
    private final void loadComboSequence(int[] actor) {
        // Ids 18..41 queue two steps and leave slot 48 untouched. Ids 42..57 queue three steps.
        // Any other id changes no step.
        switch (actor[50]) {
            case 18:
                actor[46] = 3;
                actor[47] = 4;
                break;
            case 19:
                actor[46] = 3;
                actor[47] = 6;
                break;
            case 20:
                actor[46] = 3;
                actor[47] = 7;
                break;
            case 21:
                actor[46] = 3;
                actor[47] = 8;
                break;
            case 22:
                actor[46] = 5;
                actor[47] = 4;
                break;
            case 23:
                actor[46] = 5;
                actor[47] = 6;
                break;
            case 24:
                actor[46] = 5;
                actor[47] = 7;
                break;
            case 25:
                actor[46] = 5;
                actor[47] = 8;
                break;
            case 26:
                actor[46] = 4;
                actor[47] = 4;
                break;
            case 27:
                actor[46] = 4;
                actor[47] = 6;
                break;
            case 28:
                actor[46] = 4;
                actor[47] = 7;
                break;
            case 29:
                actor[46] = 4;
                actor[47] = 8;
                break;
            case 30:
                actor[46] = 6;
                actor[47] = 4;
                break;
            case 31:
                actor[46] = 6;
                actor[47] = 6;
                break;
            case 32:
                actor[46] = 6;
                actor[47] = 7;
                break;
            case 33:
                actor[46] = 6;
                actor[47] = 8;
                break;
            case 34:
                actor[46] = 7;
                actor[47] = 4;
                break;
            case 35:
                actor[46] = 8;
                actor[47] = 4;
                break;
            case 36:
                actor[46] = 7;
                actor[47] = 6;
                break;
            case 37:
                actor[46] = 8;
                actor[47] = 6;
                break;
            case 38:
                actor[46] = 7;
                actor[47] = 7;
                break;
            case 39:
                actor[46] = 7;
                actor[47] = 8;
                break;
            case 40:
                actor[46] = 8;
                actor[47] = 7;
                break;
            case 41:
                actor[46] = 8;
                actor[47] = 8;
                break;
            case 42:
                actor[46] = 3;
                actor[47] = 3;
                actor[48] = 4;
                break;
            case 43:
                actor[46] = 3;
                actor[47] = 3;
                actor[48] = 6;
                break;
            case 44:
                actor[46] = 3;
                actor[47] = 3;
                actor[48] = 7;
                break;
            case 45:
                actor[46] = 3;
                actor[47] = 3;
                actor[48] = 8;
                break;
            case 46:
                actor[46] = 5;
                actor[47] = 5;
                actor[48] = 4;
                break;
            case 47:
                actor[46] = 5;
                actor[47] = 5;
                actor[48] = 6;
                break;
            case 48:
                actor[46] = 5;
                actor[47] = 5;
                actor[48] = 7;
                break;
            case 49:
                actor[46] = 5;
                actor[47] = 5;
                actor[48] = 8;
                break;
            case 50:
                actor[46] = 3;
                actor[47] = 5;
                actor[48] = 4;
                break;
            case 51:
                actor[46] = 3;
                actor[47] = 5;
                actor[48] = 6;
                break;
            case 52:
                actor[46] = 3;
                actor[47] = 5;
                actor[48] = 7;
                break;
            case 53:
                actor[46] = 3;
                actor[47] = 5;
                actor[48] = 8;
                break;
            case 54:
                actor[46] = 5;
                actor[47] = 3;
                actor[48] = 4;
                break;
            case 55:
                actor[46] = 5;
                actor[47] = 3;
                actor[48] = 6;
                break;
            case 56:
                actor[46] = 5;
                actor[47] = 3;
                actor[48] = 7;
                break;
            case 57:
                actor[46] = 5;
                actor[47] = 3;
                actor[48] = 8;
        }

        // Combo mode is set even when the id matched no case.
        actor[45] = 4;
    }

    /**
     * Returns the key for the current queued step, or 0. Steps 3/4 use bonusTimer, 5/6 use
     * comboCount and 7/8 use grabFlag. An odd step is done once slot 17 equals its key. An even
     * step also needs slot 18 to reach 2, so the key is held until then. The call that finishes a
     * step returns 0.
     */
    private final int nextComboKey(int[] actor) {
        int key = 0;
        int state = actor[7];
        boolean advance = false;
        // In any other slot-7 state, nothing is pressed and the queue waits.
        if (0 == state || 1 == state || 2 == state) {
            switch (actor[46]) {
                case 0:
                    actor[45] = 0;
                    break;
                case 3:
                    if (bonusTimer == actor[17]) {
                        advance = true;
                    } else {
                        key = bonusTimer;
                    }
                    break;
                case 4:
                    if (bonusTimer == actor[17]) {
                        if (actor[18] < 2) {
                            key = bonusTimer;
                        } else {
                            advance = true;
                        }
                    } else {
                        key = bonusTimer;
                    }
                    break;
                case 5:
                    if (comboCount == actor[17]) {
                        advance = true;
                    } else {
                        key = comboCount;
                    }
                    break;
                case 6:
                    if (comboCount == actor[17]) {
                        if (actor[18] < 2) {
                            key = comboCount;
                        } else {
                            advance = true;
                        }
                    } else {
                        key = comboCount;
                    }
                    break;
                case 7:
                    if (grabFlag == actor[17]) {
                        advance = true;
                    } else {
                        key = grabFlag;
                    }
                    break;
                case 8:
                    if (grabFlag == actor[17]) {
                        if (actor[18] < 2) {
                            key = grabFlag;
                        } else {
                            advance = true;
                        }
                    } else {
                        key = grabFlag;
                    }
            }

            // Step is done: shift the queued combo keys forward.
            if (advance) {
                actor[46] = actor[47];
                actor[47] = actor[48];
                actor[48] = 0;
            }
        }

        return key;
    }

    /**
     * Mode 5 lasts only for a call that re-qualifies, because slot 45 is cleared first.
     */
    private final int pursueTargetKey(int[] actor, int[] opponent) {
        int key = 0;
        int targetX = actorStates[groundFighter][0];
        int targetY = actorStates[groundFighter][1];
        int x = actor[0];
        int y = actor[1];
        int facing = actor[5];
        actor[45] = 0;
        if (isHit(actor, opponent, actorStates[groundFighter])) {
            key = hitCount;
        } else {
            // "cameraX + 176 << 10" is (cameraX + 176) << 10, because + binds tighter. With
            // cameraX = 20, the target must lie strictly between 20480 and 200704, and within 10
            // px in front of the actor.
            if ((actorStates[groundFighter][18] & 2) != 0 && (actorStates[groundFighter][18] & 4) == 0 && cameraX << 10 < targetX && targetX < cameraX + 176 << 10 && (facing == -1 && x - 10240 <= targetX || facing == 1 && x + 10240 >= targetX)) {
                actor[45] = 5;
            }

            if (actor[45] == 5) {
                // The dead zone is 5 px on each axis. Inside it on both axes, pursuit ends and
                // slot 49 is cleared.
                if (x + 5120 <= targetX) {
                    key = dirRight;
                    if (y + 5120 <= targetY) {
                        key = passThrough(key, dirDown);
                    } else if (y - 5120 >= targetY) {
                        key = passThrough(key, comboCount2);
                    }
                } else if (x - 5120 >= targetX) {
                    key = dirLeft;
                    if (y + 5120 <= targetY) {
                        key = passThrough(key, dirDown);
                    } else if (y - 5120 >= targetY) {
                        key = passThrough(key, comboCount2);
                    }
                } else if (y + 5120 <= targetY) {
                    key = dirDown;
                } else if (y - 5120 >= targetY) {
                    key = comboCount2;
                } else {
                    actor[45] = 0;
                    actor[49] = 0;
                }
            }
        }

        return key;
    }

    /**
     * Ids 58..63: even ids strike with bonusTimer (step 3), odd ids with comboCount (step 5). Each
     * pair queues 1, 2 or 3 strikes. The first key is returned at once. Unknown ids return 0 with
     * an empty queue, but mode 7 is still set.
     */
    private final int loadRepeatedStrike(int[] actor) {
        int key = 0;
        actor[46] = 0;
        actor[47] = 0;
        actor[48] = 0;
        switch (actor[50]) {
            case 58:
            case 60:
            case 62:
                key = bonusTimer;
                break;
            case 59:
            case 61:
            case 63:
                key = comboCount;
        }

        switch (actor[50]) {
            case 58:
                actor[46] = 3;
                break;
            case 59:
                actor[46] = 5;
                break;
            case 60:
                actor[46] = 3;
                actor[47] = 3;
                break;
            case 61:
                actor[46] = 5;
                actor[47] = 5;
                break;
            case 62:
                actor[46] = 3;
                actor[47] = 3;
                actor[48] = 3;
                break;
            case 63:
                actor[46] = 5;
                actor[47] = 5;
                actor[48] = 5;
        }

        actor[45] = 7;
        return key;
    }

    /**
     * Acts only when bit 1 of slot 42 is clear and slot 21 is negative. Step values 4, 6 and 8
     * never yield a key here.
     */
    private final int followUpKey(int[] actor) {
        int key = 0;
        int anim = actor[6];
        if ((actor[42] & 1) == 0 && actor[21] < 0) {
            if (anim != 25 && anim != 26 && anim != 27 && anim != 28 && anim != 29 && anim != 30 && anim != 31 && anim != 32 && anim != 33 && anim != 34) {
                if (actor[17] == 0) {
                    actor[45] = 0;
                }
            } else {
                switch (actor[46]) {
                    case 0:
                        actor[45] = 0;
                        break;
                    case 3:
                        // A step fires only when its bit in slot 52 is set (3→1, 5→2, 7→4), slot
                        // 53 is 0 and slot 54 is positive.
                        if ((actor[52] & 1) != 0 && actor[53] == 0 && actor[54] > 0) {
                            key = bonusTimer;
                        }
                        break;
                    case 5:
                        if ((actor[52] & 2) != 0 && actor[53] == 0 && actor[54] > 0) {
                            key = comboCount;
                        }
                        break;
                    case 7:
                        if ((actor[52] & 4) != 0 && actor[53] == 0 && actor[54] > 0) {
                            key = grabFlag;
                        }
                }
            }
        }

        // The queue advances only on a nonzero key, so a step whose key field holds 0 never
        // advances.
        if (key != 0) {
            actor[46] = actor[47];
            actor[47] = actor[48];
            actor[48] = 0;
        }

        return key;
    }

    /**
     * Columns 5 and 6 of the row for slot 11 are chances out of 256. For example, 64 gives 25%.
     */
    private final int roamKey(int[] actor, int[] other) {
        int key = 0;
        short attackChance = behaviorParams[actor[11]][5];
        short scanChance = behaviorParams[actor[11]][6];
        actor[19] = 0;
        if (actor[10] == 0) {
            // Pick a random direction mask without opposing directions.
            do {
                // ">>> 1" keeps the value non-negative, so % 16 gives 0..15. Masks holding both
                // left and right (3) or both bits 4 and 8 (12) are redrawn, leaving 9 of 16. A
                // mask of 0 yields no key and leaves slot 10 at 0, so the next call draws again.
                actor[10] = (random.nextInt() >>> 1) % 16;
            } while((actor[10] & 3) == 3 || (actor[10] & 12) == 12);

            if ((actor[10] & 1) != 0) {
                key = passThrough(0, dirLeft);
            }

            if ((actor[10] & 2) != 0) {
                key = passThrough(key, dirRight);
            }

            if ((actor[10] & 4) != 0) {
                key = passThrough(key, comboCount2);
            }

            if ((actor[10] & 8) != 0) {
                key = passThrough(key, dirDown);
            }
        } else {
            // Reuses the key stored in slot 16 while a direction is held.
            key = actor[16];
        }

        // Ids 9 and 10 skip both the scan and the attack rolls.
        if (actor[50] != 9 && actor[50] != 10) {
            // The scan runs only while slot 29 is 0. It widens each box by 20 times slots 2 and 4
            // of the other actor.
            if (0 == actor[29] && (random.nextInt() >>> 1) % 256 < scanChance) {
                int otherX = other[0];
                int otherY = other[1];
                int marginX = other[2] * 20;
                int marginY = other[4] * 20;

                int next;
                // Besides isValid, a -1 slot ends the walk explicitly.
                for(int slot = actors.head(); actors.isValid(slot); slot = next) {
                    next = actors.nextOf(slot);
                    int index = slot;
                    if (slot == -1) {
                        break;
                    }

                    // Only mask-512 entries with a non-negative slot 3 count, and the first
                    // overlap wins.
                    if (actors.getMask(index) == 512 && actorStates[index][3] >= 0) {
                        int baseX = actorStates[index][1];
                        int baseY = actorStates[index][2];
                        int left = baseX + actorStates[index][9];
                        int top = baseY + actorStates[index][10];
                        int width = actorStates[index][11];
                        int height = actorStates[index][12];
                        if (otherX > left - marginX && otherX < left + width + marginX && otherY > top - marginY && otherY < top + height + marginY) {
                            actor[10] = 0;
                            if (otherX < left) {
                                actor[10] |= 2;
                            } else if (left + width < otherX) {
                                actor[10] |= 1;
                            }

                            // With no horizontal choice, or when the other actor is more than 10
                            // px below the box, bit 4 is added.
                            if (actor[10] == 0) {
                                actor[10] |= 4;
                            } else if (top + height + 10240 < otherY) {
                                actor[10] |= 4;
                            }
                            break;
                        }
                    }
                }

                // The key is rebuilt from slot 10 even when no box matched. Slot 19 records it.
                key = 0;
                if ((actor[10] & 1) != 0) {
                    key = passThrough(0, dirLeft);
                }

                if ((actor[10] & 2) != 0) {
                    key = passThrough(key, dirRight);
                }

                if ((actor[10] & 4) != 0) {
                    key = passThrough(key, comboCount2);
                }

                if ((actor[10] & 8) != 0) {
                    key = passThrough(key, dirDown);
                }

                actor[19] = key;
            }

            if (actor[29] > 0) {
                int anim;
                // While slot 29 is positive, bonusTimer is pressed only early in anims 39/43 (slot
                // 34 < 20) or 40/44 (slot 34 < 10). The random roll is skipped then.
                if (((anim = actor[6]) == 39 || anim == 43) && actor[34] < 20 || (anim == 40 || anim == 44) && actor[34] < 10) {
                    key = bonusTimer;
                }
            } else if ((random.nextInt() >>> 1) % 256 < attackChance) {
                key = bonusTimer;
            }
        }

        return key;
    }

    /**
     * Writes the next frame into slot 9 from slot 8. On wrap it resets to 0 and takes the next
     * state from levelData for the finished anim.
     */
    private final void advanceAnimation(int index) {
        int[] state = this.actorStates[index];
        int character = state[11];
        int anim = state[6];
        int frame = state[8];
        int[] other;
        // Any index other than leftActor gets leftActor as its opponent.
        if (index == this.leftActor) {
            other = this.actorStates[this.rightActor];
        } else {
            other = this.actorStates[this.leftActor];
        }

        state[9] = frame + 1;
        if (state[9] >= this.animFrames[character][anim].length) {
            state[9] = 0;
            state[7] = this.levelData[anim];
            switch (anim) {
                case 16:
                case 17:
                case 18:
                    // Bit 8 wins over bit 16 when both are set. Only the used bit is cleared (-9
                    // clears 8, -17 clears 16).
                    if ((state[42] & 8) != 0) {
                        state[42] &= -9;
                        state[7] = 17;
                    } else if ((state[42] & 16) != 0) {
                        state[42] &= -17;
                        state[7] = 18;
                    }

                    this.setTrackIndex(2);
                    this.queueAttack(1);
                    this.spawnEffect(64, index);
                    break;
                case 19:
                    if ((state[42] & 0x20) != 0) {
                        state[7] = 19;
                        // The opponent restarts state 23 from frame 0 unless its anim is already
                        // 23.
                        if (other[6] != 23) {
                            other[9] = 0;
                            other[7] = 23;
                            if ((other[42] & 2) != 0) {
                                this.attachCarrier();
                            }
                        }
                    } else {
                        state[36] = 10;
                    }
                    break;
                case 20:
                    if (state[32] > 0) {
                        state[7] = 4;
                        state[36] = 0;
                    } else {
                        state[36] = 10;
                    }
                    break;
                case 22:
                    // Slot 27 grows toward 100 and is clamped there. For example, 95 + 16 becomes
                    // 100, and slot 28 is then set to 360.
                    if (state[27] < 100) {
                        state[27] += this.stepForDistance();
                        state[30] = 20;
                        if (state[27] >= 100) {
                            state[27] = 100;
                            state[28] = 360;
                        }
                    }
                    break;
                case 23:
                    // Holds the last frame instead of wrapping.
                    state[9] = frame;
                    break;
                case 24:
                    state[42] |= 2;
                    // Clears bit 2 on groundFighter and links it back to this actor through its
                    // slot 8.
                    this.actorStates[this.groundFighter][18] &= -3;
                    this.actorStates[this.groundFighter][8] = index;
                    break;
                case 49:
                    state[28] = 0;
                    state[29] = 0;
                    state[27] = 24;
                    // Resets the slot-12 shift of both fighters and zeroes targetActor slots 1 and
                    // 5, only when its slot 5 was nonzero.
                    if (this.actorStates[this.targetActor][5] != 0) {
                        state[12] = -1;
                        other[12] = -1;
                        this.actorStates[this.targetActor][1] = 0;
                        this.actorStates[this.targetActor][5] = 0;
                    }
            }
        }

    }

    // Smaller step the farther apart the two stored points are.
    private final int stepForDistance() {
        int fromX = this.actorStates[this.targetActor][15];
        int fromY = this.actorStates[this.targetActor][16];
        int toX = this.actorStates[this.targetActor][17];
        int toY = this.actorStates[this.targetActor][18];
        int dx = fromX - toX >= 0 ? fromX - toX : -(fromX - toX);
        int dy = fromY - toY >= 0 ? fromY - toY : -(fromY - toY);
        int distanceSquared;
        // Each axis is converted to whole pixels before squaring, which keeps the products within
        // int. Limits: 400 is 20 px and 1600 is 40 px. For example, 30 px apart gives 900, which
        // returns 11.
        if ((distanceSquared = (dx >> 10) * (dx >> 10) + (dy >> 10) * (dy >> 10)) <= 400) {
            return 16;
        } else {
            return distanceSquared <= 1600 ? 11 : 8;
        }
    }

    private final void setEntityPositions(int index, int[] from, int[] to) {
        // An index of -1 is ignored.
        if (-1 != index) {
            this.actorStates[index][15] = from[0];
            this.actorStates[index][16] = from[1];
            this.actorStates[index][17] = to[0];
            this.actorStates[index][18] = to[1];
        }
    }

    /**
     * Each frame entry is {cell, offsetX, offsetY}. offsetX is mirrored by facing, and the image
     * index after a cell's base is its mirrored copy. cameraX is subtracted while cameraY is
     * added.
     */
    private final void drawEntity(Graphics graphics, int index) {
        int character = this.actorStates[index][11];
        int frame = this.actorStates[index][8];
        int anim = this.actorStates[index][6];
        int facing = this.actorStates[index][5];
        int x = this.actorStates[index][0] >> 10;
        int y = (this.actorStates[index][1] >> 10) + this.actorStates[this.targetActor][12];
        byte cell = this.animFrames[character][anim][frame][0];
        int offsetX = this.animFrames[character][anim][frame][1] * facing;
        byte offsetY = this.animFrames[character][anim][frame][2];
        int image = this.frameData[character][cell][0];
        if (facing != 1) {
            ++image;
        }

        this.sprites[character].drawCell(graphics, image, 0, x + offsetX - cameraX, y + offsetY + cameraY);
        if ((this.actorStates[index][42] & 2) != 0) {
            // Carried image index = slot 9 × 4, +2 without hitbox 2, +1 when mirrored. For
            // example, slot 9 = 2, facing -1, no hitbox gives 8 + 2 + 1 = 11.
            int heldImage = this.actorStates[this.groundFighter][9] * 4;
            if (this.hasHitbox(this.actorStates[index], 2)) {
                heldImage += 0;
            } else {
                heldImage += 2;
            }

            if (1 != facing) {
                ++heldImage;
            }

            x += offsetX;
            y += offsetY;
            // Drawing also writes groundFighter slots 3, 4 and 12. These stay current only while
            // the carrier is drawn each frame.
            this.actorStates[this.groundFighter][3] = this.frameData[character][cell][1] * facing;
            this.actorStates[this.groundFighter][4] = this.frameData[character][cell][2];
            this.actorStates[this.groundFighter][12] = facing;
            x += this.actorStates[this.groundFighter][3];
            y += this.actorStates[this.groundFighter][4];
            this.animator.drawCell(graphics, heldImage, this.actorStates[this.groundFighter][7], x - cameraX, y + cameraY);
            // Slot 3 then gains half of slot 10 after the draw, so it no longer equals the offset
            // just used.
            this.actorStates[this.groundFighter][3] += (this.actorStates[this.groundFighter][10] >> 1) * facing;
        }

    }
}
