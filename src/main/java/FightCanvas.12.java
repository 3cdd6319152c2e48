import com.hellomoto.fullscreen.FullCn;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends FullCn implements Runnable, PlayerListener {
    private DefJamFight engine;
    private Random      random = new Random();

    private final int viewHeight;

    private static int cameraY = 0;

    private static int oy = 0;

    private static byte[][] mapTiles;

    private int actorHealth = 100;

    private static byte[][][] frameData2 = new byte[5][][];

    private static byte[][][] collisionBoxes = new byte[5][][];

    /**
     * Indexed by character [11], action [6], then frame [8], for 5 characters of 58 actions each.
     */
    private static byte[][][][] animFrames = new byte[5][58][][];

    private SpriteData sprites;

    private Image canvasImage;

    private SpriteData[] sprites2 = new SpriteData[5];

    private SpriteData[] effects = new SpriteData[4];

    private static Image[] images;

    private static byte[] rawBytes = null;

    private static byte[][] paletteData = (byte[][]) null;

    private static byte[][][] frameTables = new byte[5][][];

    private static short[][] hitData = (short[][]) null;

    private static short[][] objectPlacements = (short[][]) null;

    private static int[] valueTable;

    private static byte[][] byteTable;

    private static int sharedIndex;

    private int instanceState = 0;

    private static int keyState;

    private static int auxState;

    private static int auxMode;

    private static int auxLevel;

    private static int exemptTag;

    private static int auxCount;

    public SlotList actors;

    /**
     * Rows share slot indices with actors. Positions are fixed point at 1024 units per pixel.
     */
    private static int[][] actorStates = (int[][]) null;

    private static int activeActor = -1;

    private static int leftActor = -1;

    private static int rightActor = -1;

    private static int stageActor = -1;

    private static int groundFighter = -1;

    private static int armIndex = -1;

    private boolean hasExtraOffset;

    private final boolean checkAttackHit(int actor1, int actor2, int actor3) {
        boolean result = false;
        int[] ai = this.actorStates[actor1];
        int[] player = this.actorStates[actor2];
        int[] ai2 = this.actorStates[actor3];

        boolean result2 = computeOverlap(player, ai); 
        if (result2) {
            int overlap = 0;
            // With player[59] set the push is always vertical. Otherwise it is horizontal, unless
            // |ai[17]| exceeds |ai[18]| and bit 0x4 of player[10] is set.
            if (0 != player[59]) {
                player[1] = player[1] + ai[18];
                // After a vertical move the draw key is rebuilt as 65536 plus the low 16 bits of
                // the pixel y. That stays below the 1<<18 used by overlay entries.
                int p = 65536 + (player[1]>>10 & 0xffff);
                this.actors.setPriorityKey(actor2, p);
            }
            else if ((((ai[17] >= 0) ? ai[17] : -ai[17]) < ((ai[18] >= 0) ? ai[18] : -ai[18]) && (player[10] & 3) != 0)
                    || ((ai[17] >= 0) ? ai[17] : -ai[17]) <= ((ai[18] >= 0) ? ai[18] : -ai[18])
                    || (player[10] & 4) == 0) {
                player[0] = player[0] + ai[17];
            }
            else {
                player[1] = player[1] + ai[18];
                int p = 65536 + (player[1]>>10 & 0xffff);
                this.actors.setPriorityKey(actor2, p);
            }
            // In these actions the third actor is kept 12 px (12288 units) ahead of player along
            // its facing, at the same y.
            if (player[6] == 39 || player[6] == 40
                    || player[6] == 43 || player[6] == 44
                    || player[6] == 12 || player[6] == 14) {
                ai2[0] = player[0] + 12288 * player[5]; 
                ai2[1] = player[1];
            }
            // A hit counts only when player[12] differs from exemptTag and player is in one of
            // three cases. These are action 9, 10 or 11, action 16 with nonzero [22], or any
            // action with |[22]| of at least 5 px (5120 units).
            if (player[12] != exemptTag
                    && (player[6] == 9 || player[6] == 10 || player[6] == 11
                            || (player[6] == 16 && player[22] != 0)
                            || (((player[22] >= 0) ? player[22]
                                    : -player[22]) >= 5120))) {
                result = true;
                ai[16] = player[10];
                // applyHit credits energy to the third actor and damages player, using the amounts
                // in ai[13], ai[14] and ai[15].
                applyHit(ai2, player, ai[13], ai[14], ai[15]); 
            }
        }
        return result;
    }

    /**
     * Tests obj1's current frame hit box against obj2's box, placed at obj2[1], obj2[2] with
     * offsets [9], [10] and size [11], [12]. On overlap it leaves the push-out amounts in obj2[17]
     * and obj2[18].
     */
    private final boolean computeOverlap(int[] obj1, int[] obj2) {
        int actionIndex = obj1[6];

        // The box is chosen by character [11], action [6] and frame [8]. Frame byte 1 is an x
        // offset in pixels, mirrored by facing [5]; byte 5 indexes collisionBoxes.
        byte[][] array = this.animFrames[obj1[11]][obj1[6]];
        int frameIndex = obj1[8];

        byte[] array2 = array[frameIndex];
        byte b = array2[5];
        int ox = array2[1] << 10;

        byte[][] array3 = this.collisionBoxes[obj1[11]];
        byte b2 = b;
        byte[] hitBox = array3[b2];

        int direction = obj1[5];
        int tiggersignal = obj1[22];
        int x1 = obj1[0] + ox * direction;

        int y1 = obj1[1];

        int x2 = obj2[1];

        int y2 = obj2[2];

        // A zero width or height means the frame has no hit box. obj2[17] and obj2[18] are then
        // left as they were.
        if (hitBox[3] == 0 || hitBox[5] == 0) {
            return false;
        }
        // positiveSignalX1 为左边界，negativeSignalX2 为右边界
        int positiveSignalX1;
        int negativeSignalX2;
        // Facing -1 mirrors the box: the offset lies left of x1, so the right edge is computed
        // first and the width subtracted. This keeps the left edge below the right one.
        if (direction == -1) {
            negativeSignalX2 = x1 + (hitBox[0] << 10) * direction;
            positiveSignalX1 = negativeSignalX2 + (hitBox[3] << 10) * direction;
        }
        else {
            positiveSignalX1 = x1 + (hitBox[0] << 10) * direction;
            negativeSignalX2 = positiveSignalX1 + (hitBox[3] << 10) * direction;
        }
        // When the box's x differs from obj1[58], the edge trailing the motion moves back by the
        // distance travelled and forward by half the box width. So only moves longer than half the
        // width widen the box. Example: a 10 px box moved 8 px right has its left edge shifted
        // 8192 - 5120 = 3072 units left.
        switch (x1 - obj1[58]) {
            case 0:
                break;
            default:
                if (x1 - obj1[58] > 0) {
                    positiveSignalX1 = positiveSignalX1 - (x1 - obj1[58]) + (int)(hitBox[3] << 9);
                }
                else {
                    negativeSignalX2 = negativeSignalX2 - (x1 - obj1[58]) - (int)(hitBox[3] << 9);
                }
                break;
        }
        int positiveSignalX2 = x2 + obj2[9];
        int negativeSignalX1 = positiveSignalX2 + obj2[11];

        // obj2[17] becomes the signed horizontal push-out, and the smaller overlap wins. A
        // negative value is the overlap past obj1's right edge; a positive one is the overlap past
        // its left edge.
        if (negativeSignalX2 > positiveSignalX2 && negativeSignalX1 > positiveSignalX1) {
            if (negativeSignalX2 - positiveSignalX2 < negativeSignalX1 - positiveSignalX1) {
                obj2[17] = -(negativeSignalX2 - positiveSignalX2);
                // For actions 5 to 8, 15 and 16 the push is forced opposite in sign to obj1[22].
                // That takes the other overlap even when it is the larger one.
                if (tiggersignal * obj2[17] > 0 && (actionIndex == 5 || actionIndex == 6 || actionIndex == 7 || actionIndex == 8
                        || actionIndex == 15 || actionIndex == 16)) {
                    obj2[17] = negativeSignalX1 - positiveSignalX1;
                }
            }
            else {
                obj2[17] = negativeSignalX1 - positiveSignalX1;
                if (tiggersignal * obj2[17] > 0 && (actionIndex == 5 || actionIndex == 6 || actionIndex == 7 || actionIndex == 8
                        || actionIndex == 15 || actionIndex == 16)) {
                    obj2[17] = -(negativeSignalX2 - positiveSignalX2);
                }
            }
        }
        else {
            obj2[17] = 0;
            return false;
        }

        int positiveSignalX3;
        int negativeSignalX3;
        
        positiveSignalX3 = y1 + (hitBox[2] << 10);
        negativeSignalX3 = positiveSignalX3 + (hitBox[5] << 10);
        
        int positiveSignalX4 = y2 + obj2[10];
        int negativeSignalX4 = positiveSignalX4 + obj2[12];

        // Only the vertical overlap measured from obj1's top is kept, and it is always positive.
        // On a vertical miss, obj2[17] keeps the horizontal value written above.
        if (negativeSignalX3 > positiveSignalX4 && negativeSignalX4 > positiveSignalX3) {
            obj2[18] = negativeSignalX4 - positiveSignalX3;

            return true;
        }
        obj2[18] = 0;

        return false;
    }
    
    private final void applyHit(int[] attacker, int attacked[], int gainedhp, int gainedrp, int gainedep) {

        // This health percent is taken before damage, so the bracket chosen below reflects the
        // pre-hit value. [23] must be nonzero.
        int v1 = attacked[24] * 100 / attacked[23];

        final int hitPause = 3;
        attacker[21] = hitPause;
        attacked[21] = hitPause;

        final int selfobjectgainedep = 20;
        // Energy [27] is capped at 100. Filling it starts a 360 count in [28]; each hit taken
        // drains 20 from it, which is 18 hits.
        if (attacker[27] < 100) {
            attacker[27] += gainedep;

            attacker[30] = selfobjectgainedep;
            if (attacker[27] >= 100) {
                attacker[27] = 100;
                attacker[28] = 360;
            }
        }

        attacker[39]++;

        attacked[22] = 0;
        attacked[40] = 0;

        // A positive [28] or [29] absorbs the energy loss. Each hit drains 20 from it, and
        // emptying it resets energy to 36 or 24. Only with both at zero does energy drop by half
        // of gainedep, floored at 24.
        if (attacked[28] > 0) {
            attacked[28] -= selfobjectgainedep;
            if (attacked[28] <= 0) {
                attacked[28] = 0;
                attacked[27] = 36;
            }
        } 
        else if (attacked[29] > 0) {
            attacked[29] -= selfobjectgainedep;
            if (attacked[29] <= 0) {
                attacked[29] = 0;
                attacked[27] = 24;
            }
        }
        else {
            attacked[27] -= gainedep >> 1;
            attacked[30] = selfobjectgainedep;
            if (attacked[27] < 24) {
                attacked[27] = 24;
            }
        }

        attacked[25] -= gainedhp*3;

        /** 扣血，至少保留上限的1% */
        attacked[24] -= gainedhp;
        if (attacked[25] < 0) {
            attacked[25] = 0;
        }
        // The floor uses integer division: a maximum of 1000 keeps at least 10, while a maximum
        // under 100 allows 0.
        if (attacked[24] < attacked[23]/100) {
            attacked[24] = attacked[23]/100;
        }

        // While [32] is positive, no buildup is added. Example: at 40 percent health a gainedrp of
        // 70 adds 70 - 30 = 40 to [31].
        if (attacked[32] <= 0) {
            attacked[32] = 0;

            int decReduceDamage;
            if (v1 < 30) {
                decReduceDamage = 10;
            }
            else if (v1 < 50) {
                decReduceDamage = 30;
            }
            else {
                decReduceDamage = 50;
            }

            /** 累计值达到600时清零，并设置 attacked[32] = 30 */
            if (0 < gainedrp - decReduceDamage) {
                attacked[31] += gainedrp - decReduceDamage;
            }
            if (attacked[31] >= 600) {
                attacked[31] = 0;
                attacked[32] = 30;
            }
            
        }

        // Frames [8], [9] are reset and action [6], [7] set to 16 before finishAttack reports the
        // hit.
        attacked[8] = 0;
        attacked[9] = 0;
        attacked[6] = 16;
        attacked[7] = 16;
        clearStance(attacked);

        this.finishAttack(attacked);
    }

    private final void finishAttack(int attacked[]) {
        // The effect goes to leftActor when the damaged actor's character [11] matches
        // leftActor's. If both fighters use the same character, it always goes left.
        if (attacked[11] == actorStates[leftActor][11]) {
            spawnEffect(32, leftActor);
        } else {
            spawnEffect(32, rightActor);
        }

        queueAttack(0);
    }

    private final boolean checkThrowOverlap(int[] ai, int[] player) {
        int x = ai[0];
        int y = ai[1];

        int x2 = player[1];
        int y2 = player[2];

        // A grab needs bit 0x2 set and bit 0x4 clear in ai[18].
        if ((ai[18] & 0x2) == 0) {
            return false;
        }
        if ((ai[18] & 0x4) != 0) {
            return false;
        }
        // The grab box is 20 px wide and 10 px tall, centred on ai's position (plus or minus 10240
        // and 5120 units).
        int positiveSignalX1 = x - 10240;
        int negativeSignalX1 = positiveSignalX1 + 20480;
        int positiveSignalX2 = x2 + player[9];
        int negativeSignalX2 = positiveSignalX2 + player[11];
        if (negativeSignalX1 <= positiveSignalX2 || negativeSignalX2 <= positiveSignalX1) {
            return false;
        }
        // player[17] takes the smaller horizontal push-out, negative toward the left. It stays
        // written even if the vertical test then fails.
        if (negativeSignalX1 - positiveSignalX2 < negativeSignalX2 - positiveSignalX1) {
            player[17] = (positiveSignalX2 - negativeSignalX1);
        }
        else {
            player[17] = (negativeSignalX2 - positiveSignalX1);
        }

        int positiveSignalX3 = y - 5120;
        int negativeSignalX3 = positiveSignalX3 + 10240;
        int positiveSignalX4 = y2 + player[10];
        int negativeSignalX4 = positiveSignalX4 + player[12];
        if (negativeSignalX3 <= positiveSignalX4 || negativeSignalX4 <= positiveSignalX3) {
            return false;
        }

        player[18] = (negativeSignalX4 - positiveSignalX3);

        return true;
    }

    private final void drawSprite(Graphics graphics, int actorId) {
        int spriteId = this.actorStates[actorId][3];

        if (spriteId < 0) {
            return;
        }

        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();

        // Clipped to the stage band: 176 px wide, starting at stage [12] with height stage [13].
        graphics.setClip(0, this.actorStates[stageActor][12], 176, this.actorStates[stageActor][13]);

        int x = this.actorStates[actorId][1] >> 10;
        int y = this.actorStates[actorId][2] >> 10;

        y += this.actorStates[stageActor][12];
        x += this.actorStates[stageActor][8] - cameraY;
        y += this.actorStates[stageActor][9] + oy;

        // Exceptions from drawCell are caught so the clip is still restored below.
        try {
            this.sprites2[spriteId].drawCell(graphics, this.actorStates[actorId][4], this.actorStates[actorId][5], x, y);
        }
        catch (Exception e) {
        }
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    private final void initMenuEntity(int actor) {
        this.actors.setData(actor, 82);

        this.actors.setSlot(actor, 24);
        this.actors.setMask(actor, 8);
        // 1<<18 is larger than any key of 65536 plus a 16-bit y.
        this.actors.setPriorityKey(actor, 262144); // 1<<18

        this.actorStates[leftActor][32] = 0;
        this.actorStates[rightActor][32] = 0;

        this.actorStates[leftActor][21] = 4;
        this.actorStates[rightActor][21] = 4;

        this.actorStates[actor][0] = 0;
        this.actorStates[actor][1] = 0;

        this.actorStates[actor][2] = -104;
        this.actorStates[actor][3] = 88;
        /** 每帧偏移量 */
        this.actorStates[actor][4] = 11;

        actorHealth = 100*3;

        this.actorStates[activeActor][1] = 82;
    }

    private final void updateSelectionState(int menuActor) {
        this.actorStates[leftActor][12] = 0;
        this.actorStates[rightActor][12] = 0;
        switch (this.actorStates[menuActor][1]) {
            case 0: {
                this.actorStates[menuActor][0]++;
                if (this.actorStates[menuActor][0] > 25) {
                    actorHealth = 100;
                    this.actorStates[menuActor][1] = 1;
                }

                break;
            }

            // From -104 and 88 in steps of 11, [3] reaches 0 after 8 ticks with [2] at -16. The
            // snap below therefore matches the arrival exactly.
            case 1: {
                this.actorStates[menuActor][2] = this.actorStates[menuActor][2] + this.actorStates[menuActor][4];
                this.actorStates[menuActor][3] = this.actorStates[menuActor][3] - this.actorStates[menuActor][4];

                if (this.actorStates[menuActor][3] <= 0) {
                    setTrackIndex(1);

                    this.actorStates[menuActor][2] = -16;
                    this.actorStates[menuActor][3] = 0;
                    this.actorStates[menuActor][1] = 2;

                }

                break;
            }

            // Phases 2 and 3 bounce: two ticks out by 2, then back until [3] is 0.
            case 2: {
                this.actorStates[menuActor][2] -= 2;
                this.actorStates[menuActor][3] += 2;
                if (this.actorStates[menuActor][3] >= 4) {
                    this.actorStates[menuActor][1] = 3;

                    break;
                }

                break;
            }

            case 3: {
                this.actorStates[menuActor][2] -= -2;
                this.actorStates[menuActor][3] -= 2;

                if (this.actorStates[menuActor][3] <= 0) {
                    this.actorStates[menuActor][0] = 0;
                    this.actorStates[menuActor][1] = 4;
                }
                break;
            }

            // 倒计时
            case 4: {
                this.actorStates[menuActor][0]++;
                if (this.actorStates[menuActor][0] > 30) {
                    if (-1 != armIndex) {
                        this.actorStates[menuActor][1] = 5;
                        this.actorStates[armIndex][0] = 4;
                        break;
                    }
                    createEntry(83);
                    break;
                }
                break;
            }

            // 等待按键，释放其余实体
            case 5: {
                if ((this.keyState & 0x7FFFF) == 0) {
                    break;
                }
                // Every used slot is released except those with mask 4, before entry 9 is created.
                for (int n4 = 0; n4 < this.actorStates.length; ++n4) {
                    if (this.actors.getMask(n4) != 0) {
                        if (this.actors.getMask(n4) != 4) {
                            releaseEntry(n4);
                        }
                    }
                }
                createEntry(9);
                break;
            }
        }
    }

    private final void drawFighterBars(Graphics graphics, int sp) {
        if (this.actorStates[sp][1] == 0) {
            return;
        }
        if (this.actorStates[sp][1] == 5) {
            return;
        }

        // 88 is half the 176 px width, so bar offsets count from screen centre.
        this.effects[0].drawSequence(graphics, 2, 88 + this.actorStates[sp][2], 85);

        this.effects[0].drawSequence(graphics, 3, 88 + this.actorStates[sp][3], 87);
    }

    private final void initHitEntity(int index) {
        this.actors.setData(index, 89);

        this.actors.setSlot(index, 26);
        this.actors.setMask(index, 8);
        this.actors.setPriorityKey(index, 262144);

        this.actorStates[index][0] = 0;
        this.actorStates[index][1] = 0;
    }

    private final void updateHitEffect(int actor) {
        // [0] passes 49 after 25 ticks and then holds for 20. After that it clears [33] of the
        // actor indexed by [2] and releases this entry.
        if (this.actorStates[actor][0] < 49) {
            this.actorStates[actor][0] += 2;
            if (this.actorStates[actor][0] >= 49) {
                this.actorStates[actor][1] = 20;
            }
        }
        if (this.actorStates[actor][1] > 0) {
            this.actorStates[actor][1]--;
            if (this.actorStates[actor][1] == 0) {
                this.actorStates[this.actorStates[actor][2]][33] = -1;

                releaseEntry(actor);
            }
        }
    }

    private final void drawTurnMarker(Graphics graphics, int sp) {
        int v1 = this.actorStates[sp][0];
        int x = 0;
        int idx = 0;

        if (leftActor == this.actorStates[sp][2]) {
            x = -47 + v1;
        }
        else {
            x = 174 - v1;
        }

        this.effects[0].drawSequence(graphics, 4, x, 51);
    }

    private final void initSpecialEntity(int entry) {
        this.actors.setData(entry, 91);

        this.actors.setSlot(entry, 27);
        this.actors.setMask(entry, 8);
        this.actors.setPriorityKey(entry, 262144);

        this.actorStates[entry][0] = -114;
        this.actorStates[entry][1] = 0;

        this.actorStates[entry][3] = 106;
        this.actorStates[entry][4] = 0;
    }

    /**
     * Phase 0 slides [0] from -114 to 0 at 10 per tick, clamping the overshoot, which takes 12
     * ticks. It then pauses 5 ticks and slides out to 114.
     */
    private final void updateSpecialEntity(int entry) {
        if (0 == this.actorStates[entry][4]) {
            if (this.actorStates[entry][0] < 0) {
                this.actorStates[entry][0] = this.actorStates[entry][0] + 10;
                if (this.actorStates[entry][0] >= 0) {
                    this.actorStates[entry][0] = 0;
                    this.actorStates[entry][1] = 5;
                }
            }
            else if (this.actorStates[entry][1] > 0) {
                this.actorStates[entry][1]--;
            }
            else {
                this.actorStates[entry][0] = this.actorStates[entry][0] + 10;
                if (this.actorStates[entry][0] >= 114) {
                    // Leaving clears stage [1] and bit 0 of both fighters' [42]. It also gives the
                    // owner [2] a 360 count in [29] at 20 per hit; phase 1 waits for that to reach
                    // 0.
                    this.actorStates[stageActor][1] = 0;

                    this.actorStates[leftActor][42] &= -2;
                    this.actorStates[rightActor][42] &= -2;
                    this.actorStates[this.actorStates[entry][2]][29] = 360;

                    this.actorStates[entry][4] = 1;
                }
            }
            if (this.actorStates[entry][3] > 0) {
                this.actorStates[entry][3]--;
            }
        }
        else {
            int eeee = this.actorStates[entry][2];
            int naturalpower = this.actorStates[eeee][29];
            if (0 == naturalpower) {
            	releaseEntry(entry);
            }
        }
    }

    private final void drawSpecialEntity(Graphics graphics, int entry) {
        int offset = this.actorStates[entry][0];
        int blink = this.actorStates[entry][3];
        if (-1 == stageActor) {
            return;
        }
        int x;
        int y;
        if (0 == this.actorStates[entry][4]) {
            int top = this.actorStates[stageActor][12] + this.actorStates[stageActor][9];
            graphics.setColor(255, 0, 0);
            // 隔帧绘制
            if (blink % 2 < 1) {
                int oldClipX = graphics.getClipX();
                int oldClipY = graphics.getClipY();
                int oldClipW = graphics.getClipWidth();
                int oldClipH = graphics.getClipHeight();
                // The shift applies to the whole difference, which centres the map: 10 tiles (160
                // px) give left 8 and a 160 px clip.
                int left = 176 - mapTiles[0].length * 16 >> 1;
                graphics.setClip(left, 42, 176 - left * 2, viewHeight);
                fillArea(graphics, 0, top, 176, this.actorStates[stageActor][13]);
                graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            }
            if (this.actorStates[entry][2] == leftActor) {
                x = 62 + offset;
            }
            else {
                x = 62 - offset;
            }
            y = 100;
        }
        else {
            y = 43;
            if (this.actorStates[entry][2] == leftActor) {
                x = 2;
            }
            else {
                x = 121;
            }
        }
        this.effects[0].drawSequence(graphics, 5, x, y);
    }

    private final void initSpawnEntity(int entry) {
        this.actors.setData(entry, 93);

        this.actors.setSlot(entry, 28);
        this.actors.setMask(entry, 256);
        this.actors.setPriorityKey(entry, 65536); //1<<16

        // The >>> 1 makes the random value non-negative, so the cooldown lands between 300 and
        // 2999 ticks.
        this.actorStates[entry][6] = 300 + (this.random.nextInt() >>> 1) % 2700;
    }

    private final void updateSpawnEntity(int entry) {
        // Bit 0x1 of [18] marks a waiting item; bit 0x2 marks a placed one, which drawSpawnEntity
        // shows.
        if ((this.actorStates[entry][18] & 0x1) != 0) {
            /**cooldown whether finished*/
            if ((this.actorStates[entry][6] > 0) && 0 == this.actorStates[stageActor][1]) {
                // The cooldown only runs while stage [1] is 0.
                this.actorStates[entry][6]--;
            }
            else if (0 >= this.actorStates[entry][6]) {
                if (-1 != armIndex) {
                	this.actorStates[entry][9] = 0;
                }
                else {
                    this.actorStates[entry][9] = (this.random.nextInt() >>> 1) % 2;
                }
                this.actorStates[entry][10] = paletteData[this.actorStates[entry][9]][3];
                this.actorStates[entry][11] = paletteData[this.actorStates[entry][9]][4];

                /**obtain the bounding rectangle parameter of items*/
                int entry_10 = this.actorStates[entry][10];
                int entry_11 = this.actorStates[entry][11];
                int v5 = entry_10;
                    int v4;
                    if (-1 != armIndex) {
                        v4 = 145;
                        v5 = 100;
                    }
                    else {
                        // x is drawn from [w, 16*cols - w) and y from [viewHeight - 72 + h,
                        // viewHeight - h), where w and h are [10] and [11]. The map must be wider
                        // than 2w and 72 must exceed 2h; a zero divisor throws
                        // ArithmeticException.
                        v4 = v5 + (this.random.nextInt() >>> 1) % (16*mapTiles[0].length - (v5 << 1));
                        v5 = viewHeight - 72 + entry_11 + (this.random.nextInt() >>> 1) % (72 - (entry_11 << 1));
                    }
                    // Items appear only outside the visible 176 px window at cameraY, widened by
                    // the item width, unless armIndex is set.
                    if (((cameraY - entry_10 > v4) || (v4 > cameraY + 176 + entry_10)) || (-1 != armIndex)) {
                        /**Skip this tick if the item rectangle overlaps any map object*/
                        int v7 = 0;
                        while (v7 < objectPlacements.length) {
                        	int objid = objectPlacements[v7][0];

                        	int objx = objectPlacements[v7][1];
                        	int objy = objectPlacements[v7][2];
                        	int hitX = objx + hitData[objid][4];
                            int hitY = objy + hitData[objid][5];
                            int hitW = (short)hitData[objid][6];
                            int hitH = (short)hitData[objid][7];

                            // Returning keeps bit 0x1 set, so placement is retried next tick with
                            // new random values.
                            if ((v4 > hitX - entry_10) && (v4 < hitX + hitW + entry_10) && (v5 > hitY - entry_11) && (v5 < hitY + hitH + entry_11)) {
                                return;
                            }
                            ++v7;
                        }
                        this.actorStates[entry][18] &= -2;
                        this.actorStates[entry][18] |= 2;
                        // Positions are stored as fixed point, 1024 units per pixel.
                        this.actorStates[entry][0] = v4 << 10;
                        this.actorStates[entry][1] = v5 << 10;

                        this.actorStates[entry][14] = paletteData[this.actorStates[entry][9]][5];
                        this.actorStates[entry][14] = paletteData[this.actorStates[entry][9]][6];

                        this.actorStates[entry][15] = paletteData[this.actorStates[entry][9]][0];
                        this.actorStates[entry][16] = paletteData[this.actorStates[entry][9]][1];
                        this.actorStates[entry][17] = paletteData[this.actorStates[entry][9]][2];

                        if (0 == (this.random.nextInt() >>> 1) % 2) {
                            this.actorStates[entry][12] = 1;
                        }
                        else {
                            this.actorStates[entry][12] = -1;
                        }
                    }
            }
        }
        // [2] halves toward 0 each tick, truncating: 40 goes 20, 10, 5, 2, 1, 0 in six ticks.
        // Landing with bit 0x4 set starts a 13-tick countdown in [5].
        if (((this.actorStates[entry][2] >= 0) ? this.actorStates[entry][2] : -this.actorStates[entry][2]) > 0) {
        	this.actorStates[entry][2] /= 2;
            if (0 == this.actorStates[entry][2]) {
                if ((this.actorStates[entry][18] & 0x4) != 0) {
                    this.actorStates[entry][5] = 13;
                }
            }
        }
        if (this.actorStates[entry][5] > 0) {
            this.actorStates[entry][5]--;
            if (0 >= this.actorStates[entry][5]) {
                // When [5] runs out, groundFighter's [18] is set to 1 and a new cooldown starts.
                this.actorStates[this.groundFighter][18] = 1;

                this.actorStates[entry][6] = (300 + (this.random.nextInt() >>> 1) % 2700);
            }
        }
        this.actorStates[entry][7]++;

        // 每种物品占4个动画序列，朝向不为1时用下一个
            int frameId = this.actorStates[entry][9] * 4;
            if (1 != this.actorStates[entry][12]) {
                frameId++;
            }
        if (this.sprites.isFrameEnd(frameId, this.actorStates[entry][7])) {
            this.actorStates[entry][7] = 0;
        }

        int p = 65536 + (this.actorStates[entry][1] >> 10 & 0xffff);
        this.actors.setPriorityKey(entry, p);
    }

    private final void drawSpawnEntity(Graphics graphics, int entry) {
        if ((this.actorStates[entry][18] & 0x2) == 0) {
            return;
        }
        // During the countdown the item is hidden whenever [5] % 4 is 3 (at 11, 7 and 3), which
        // makes it blink.
        if (this.actorStates[entry][5] % 4 > 2) {
            return;
        }
        int frameId = this.actorStates[entry][9] * 4;
        if (1 != this.actorStates[entry][12]) {
            frameId++;
        }

        int x = this.actorStates[entry][0] >> 10;
        int y = this.actorStates[entry][1] >> 10;

        y += this.actorStates[entry][2] + this.actorStates[stageActor][12];
        // x is shifted by half the width against facing [12]. y is shifted by half the height,
        // plus the bounce [2] and the stage top.
        x = x - (this.actorStates[entry][10] >> 1) * this.actorStates[entry][12];
        y = y + (this.actorStates[entry][11] >> 1);

        this.sprites.drawCell(graphics, frameId, this.actorStates[entry][7], x - cameraY, y + oy);
    }

    private final void attachCarrier() {
        int[] ground = this.actorStates[groundFighter];
        int[] carrier = this.actorStates[ground[8]];

        carrier[42] &= -3;

        ground[18] |= 2;
        ground[0] = carrier[0];
        ground[1] = carrier[1];

        // The offset ground[3] is in pixels and is not mirrored by facing.
        ground[0] += ground[3]<<10;
        ground[2] = ground[4];
    }

    /**
     * sense, field2, field1 and a4c are column indices. Phase 0 closes field1 to 0 and field2 to
     * 88 at 24 per tick. Phase 1 overshoots by 8 to -8 and 96, and phase 2 settles back by 3 in
     * three ticks. Phase 3 is idle.
     */
    private final void stepStateMachine(int actor, int sense, int field2, int field1, int a4c) {
        if (this.actorStates[actor][sense] == 0) {
            this.actorStates[actor][field1] += 24;
            this.actorStates[actor][field2] -= 24;

            if (this.actorStates[actor][field1] >= 0) {
                this.actorStates[actor][field1] = 0;
            }
            if (this.actorStates[actor][field2] <= 88) {
                this.actorStates[actor][field2] = 88;
            }
            if (this.actorStates[actor][field1] == 0 && this.actorStates[actor][field2] == 88) {
                setTrackIndex(1);

                this.actorStates[actor][a4c] = 4;
                this.actorStates[actor][sense] = 1;
            }
        }
        else if (this.actorStates[actor][sense] == 1) {
            this.actorStates[actor][field1] -= 8;
            this.actorStates[actor][field2] += 8;
            if (this.actorStates[actor][field1] <= -8 && this.actorStates[actor][field2] >= 96) {
                this.actorStates[actor][sense] = 2;
            }
        }
        else if (this.actorStates[actor][sense] == 2) {
            this.actorStates[actor][field1] += 3;
            this.actorStates[actor][field2] -= 3;
            if (this.actorStates[actor][field1] >= 0) {
                this.actorStates[actor][field1] = 0;
            }
            if (this.actorStates[actor][field2] <= 88) {
                this.actorStates[actor][field2] = 88;
            }
            if (this.actorStates[actor][field1] == 0 && this.actorStates[actor][field2] == 88) {
                this.actorStates[actor][sense] = 3;
            }
        }
    }

    /**
     * 根据角色当前动作帧的位置生成特效实体
     */
    private final void spawnEffect(int f, int entry) {
        int ledge = 0;

        int[] ai = actorStates[entry];

        int actorid = ai[11];

        int actionid = ai[6];

        int frameid = ai[8];

        // Frame byte 0 indexes frameData2, and bytes 1 and 2 are anchor offsets in pixels. Only x
        // is mirrored by facing [5].
        byte[] frame = animFrames[actorid][actionid][frameid];

        byte hisIndex = frame[0];

        int w = frame[1];
        w <<= 10;
        int h = frame[2];
        h <<= 10;
        
        byte[] attackbox = frameData2[actorid][hisIndex];

        int direction = ai[5];
        int x2 = ai[0] + w * direction;
        int y2 = ai[1] + h;

        int index;
        if (f == 64) {
        	index = -1;
            // Entry 94 is only created on even stage [2] values. A result of -1 is treated as no
            // entry.
            if (this.actorStates[stageActor][2] % 2 == 0) {
                index = createEntry(94);
            }
            if (index != -1) {
                this.actorStates[index][4] = x2 >> 10;
                this.actorStates[index][5] = y2 >> 10;
            }
        }
        else if (f == 16) {
            ledge = createEntry(96);
            if (ledge != -1) {
                this.actorStates[ledge][1] = entry;
                // hasExtraOffset places the effect 7 px lower.
                if (this.hasExtraOffset) {
                    this.actorStates[ledge][4] = attackbox[1] * direction + (x2 >> 10);
                    this.actorStates[ledge][5] = attackbox[2] + ((y2 >> 10) + 7);
                    this.actorStates[ledge][5] = attackbox[2] + ((y2 >> 10) + 7);
                }
                else {
                    this.actorStates[ledge][4] = attackbox[1] * direction + (x2 >> 10);

                    this.actorStates[ledge][5] = attackbox[2] + (y2 >> 10);
                }
            }
        }
        else if (f == 32) {
            ledge = createEntry(98);
            if (ledge != -1) {
                this.actorStates[ledge][1] = entry;
                this.actorStates[ledge][4] = attackbox[1] * direction + (x2 >> 10);
                this.actorStates[ledge][5] = attackbox[2] + (y2 >> 10);

                int mbbresult = this.actorStates[entry][0];
                int mbbthat = 0;
                if (entry == leftActor) {
                    mbbthat = actorStates[rightActor][0];
                } else {
                    mbbthat = actorStates[leftActor][0];
                }

                // [2] records the side: 0 when this actor's x is less than the other fighter's, 1
                // otherwise, including ties. Any entry other than leftActor is compared against
                // leftActor.
                if (mbbresult < mbbthat) {
                    this.actorStates[ledge][2] = 0;
                }
                else {
                    this.actorStates[ledge][2] = 1;
                }

                this.actorStates[ledge][6] = this.actorStates[entry][6];
                this.actorStates[ledge][7] = this.actorStates[entry][8];
            }
        }
    }

    private final void initReadyEntity(int entry) {
        this.actorStates[entry][0] = 3;
        this.actors.setMask(entry, 64);
        this.actors.setData(entry, 95);
        this.actors.setSlot(entry, 29);
        this.actors.setPriorityKey(entry, 65536);

        this.actorStates[entry][2] = 0;
        this.actorStates[entry][3] = 0;
    }

}
