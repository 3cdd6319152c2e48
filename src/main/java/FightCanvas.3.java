import com.hellomoto.fullscreen.FullCn;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Game canvas: menus, loading screens and status rendering.
public final class FightCanvas extends FullCn implements Runnable, PlayerListener {

    private DefJamFight game;
    private Random random = new Random();

    private final int CANVAS_W;
    private static int cameraX = 0;
    private static int counter = 0;
    private static int cameraY = 0;
    private static int pageIndex = 0;
    private static int levelIndex = 0;
    private static int frameCounter = 0;
    private static int menuCount;
    private static int counter2;
    private static int phase = 1;
    private int actorHealth = 100;
    private String[] labels;
    private Sprite[] sprites = new Sprite[5];

    private static byte[][][][] animFrames = new byte[5][58][][];

    private Image spriteSheet;
    private Graphics bufferGraphics;
    private static Sprite cursor;

    private static byte[][][] frameData3 = new byte[5][][];

    private boolean busy = false;
    private boolean unlockedOption = false;
    private boolean demoMode = false;
    private static int activeLevel;
    private int pendingAction = 0;
    private static int keyState;
    private static int heldKeys;
    private static int heldKeys2;
    private static int heldKeys3;
    private static int cursorRow;
    private static int cursorCol;
    public ActorTable actors;
    private static int[][] actorStates = (int[][]) null;
    private static int activeActor = -1;
    private static int leftActor = -1;
    private static int rightActor = -1;
    private static int altIndex = -1;

    private static int armIndex = -1;
    private boolean fireHeld;
    private static Image menuBanner;
    private static byte[][] menuMap;
    private Sprite cursor2;
    private int lastTick;
    private int frameTimer;

    private static int countAb = 0;
    public static int progress = 0;
    private static int countAc = 0;

    private static boolean confirmFlag = true;
    private int armUsageBits;
    private int armUsageBitsB;

    /**
     * Sets state 14 for the given actor and records 14 in the active actor's row. activeActor must
     * already be a valid row.
     */
    private final void setupFighter(int actor) {
        this.actors.setState(actor, 14);
        this.actors.setMode(actor, 4);
        this.actors.setFlags(actor, 0);
        this.actors.setCounter(actor, 0);
        // Must run before the next line. resetStats clears slot [1], so when actor equals
        // activeActor the recorded state would otherwise be wiped.
        this.resetStats(actor);
        this.actorHealth = 100;
        this.actorStates[activeActor][1] = 14;
    }

    /**
     * Row layout used by the menu code: [0] selection, [1] previous selection, [2]..[4]
     * split-label animation, [6..13] one flag per item (1 = shown). Rows need at least 14 entries.
     */
    private void resetStats(int actor) {
        this.actorStates[actor][0] = 0;
        this.actorStates[actor][1] = 0;
        for (int slot = 0; slot < 8; ++slot) {
            this.actorStates[actor][6 + slot] = 1;
        }
        // These are the start positions of the two label halves that drawItemList draws. [3] = -88
        // shifts the left half half a screen left of centre; [4] = 176 puts the right half at the
        // right edge of the 176 px screen.
        this.actorStates[actor][2] = 0;
        this.actorStates[actor][3] = -88;
        this.actorStates[actor][4] = 176;
    }

    private final void setupFighterAlt(int actor) {
        this.actors.setState(actor, 107);
        this.actors.setMode(actor, 33);
        this.actors.setFlags(actor, 0);
        this.actors.setCounter(actor, 0);
        this.resetStats(actor);
        this.actorHealth = 100;
        this.actorStates[activeActor][1] = 107;
    }

    /**
     * Confirm (mask 0x20410 without bit 0x400) opens the URI held in app property
     * MoreGames_WAP_URI. Back (0x40000) resets input, switches to track 4 and goes to 13 via
     * createAndSelect.
     */
    private final void openMoreGames(int actor) {
        if ((keyState & 0x20410) != 0
            && (keyState & 0x400) == 0) {
            // In demo mode confirm does nothing.
            if (!demoMode) {
                boolean platformRequest;
                int n = 0;

                // Failures leave the menu open. ConnectionNotFoundException is ignored and
                // NullPointerException just returns.
                try {
                    // platformRequest returns true when the MIDlet has to exit before the request
                    // can be served, so the app is destroyed only in that case.
                    if (platformRequest = ((MIDlet) this.game)
                        .platformRequest(((MIDlet) this.game)
                            .getAppProperty("MoreGames_WAP_URI")))
                        ((MIDlet) this.game).notifyDestroyed();
                }
                catch (ConnectionNotFoundException e1) {
                }
                catch (NullPointerException e1) {
                    return;
                }
            }
            return;
        }
        if ((keyState & 0x40000) != 0) {
            this.resetInputState();
            this.setTrackIndex(4);
            this.createAndSelect(actor, 13);
            return;
        }
    }

    /**
     * In demo mode one wrapped text block replaces the six option lines, which sit 15 px apart.
     */
    private final void drawTitleMenu(Graphics graphics,
        int n) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        this.drawTiledBackground(graphics);
        this.drawCenteredString(graphics, this.labels[21], 8);
        if (this.demoMode) {
            this.drawWrappedLines(graphics, this.labels[164], 19, 36, 137,
                11, false);
        } else {
            this.drawCenteredString(graphics, this.labels[157], 35);
            this.drawCenteredString(graphics, this.labels[158], 50);
            this.drawCenteredString(graphics, this.labels[159], 65);
            this.drawCenteredString(graphics, this.labels[160], 80);
            this.drawCenteredString(graphics, this.labels[161], 95);
            this.drawCenteredString(graphics, this.labels[162], 110);
        }
    }

    /**
     * Eight items with wrap-around. Index 3 is always skipped, and 6 is skipped unless
     * unlockedOption is set. Each loop repeats until the index lands on a selectable item.
     */
    private final void updateMenuSelection(int actor) {
        boolean bl = false;
        this.actorStates[actor][1] = this.actorStates[actor][0];
        if ((keyState & 0x84) != 0) {
            // Stepping back: 4 passes 3 and lands on 2. 0 becomes -1 and wraps to 7. With 6
            // locked, 7 passes 6 and lands on 5.
            actorStates[actor][0]--;
            while (bl == false) {
                bl = true;
                if (!this.unlockedOption && this.actorStates[actor][0] == 6) {
                    this.actorStates[actor][0]--;
                    bl = false;
                }
                if (this.actorStates[actor][0] == 3) {
                    this.actorStates[actor][0]--;
                    bl = false;
                }
                if (this.actorStates[actor][0] >= 0) continue;
                this.actorStates[actor][0] = 7;
            }
        } else if ((keyState & 0x2008) != 0) {
            // Stepping forward: 2 skips 3 to 4, 5 skips a locked 6 to 7, and 7 wraps to 0.
            actorStates[actor][0]++;
            while (bl == false) {
                bl = true;
                if (this.actorStates[actor][0] == 3) {
                    this.actorStates[actor][0]++;
                    bl = false;
                }
                if (!this.unlockedOption && this.actorStates[actor][0] == 6) {
                    this.actorStates[actor][0]++;
                    bl = false;
                }
                if (this.actorStates[actor][0] < 8) continue;
                this.actorStates[actor][0] = 0;
            }
        } else {
            if ((keyState & 0x20410) != 0) {
                switch (this.actorStates[actor][0]) {
                    case 0: {
                        this.createAndSelect(actor, 19);
                        return;
                    }
                    case 1: {
                        this.setTrackIndex(1);
                        this.fireHeld = false;
                        this.createAndSelect(actor, 44);
                        return;
                    }
                    case 2: {
                        this.setTrackIndex(1);
                        this.createAndSelect(actor, 39);
                        return;
                    }
                    case 3: {
                        this.setTrackIndex(1);
                        return;
                    }
                    case 4: {
                        this.setTrackIndex(1);
                        this.fireHeld = true;
                        this.createAndSelect(actor, 44);
                        return;
                    }
                    case 5: {
                        this.createAndSelect(actor, 15);
                        return;
                    }
                    case 6: {
                        this.createAndSelect(actor, 106);
                        return;
                    }
                    case 7: {
                        this.setTrackIndex(1);
                        this.createAndSelect(actor, 73);
                        return;
                    }
                }
                return;
            }
            if ((keyState & 0x40000) != 0) {
                this.setTrackIndex(4);
                this.createAndSelect(actor, 73);
                return;
            }
        }
        // A changed selection restarts the split-label animation from its off-screen start values.
        if (this.actorStates[actor][1] != this.actorStates[actor][0]) {
            this.actorStates[actor][2] = 0;
            this.actorStates[actor][3] = -88;
            this.actorStates[actor][4] = 176;
        }
        this.updateMarquee(actor, 2, 4, 3, 5);
    }

    /**
     * Shown items are drawn 16 px apart from y = 50, skipping the same indices the selection code
     * skips. An item whose flag in slot 6 + index is not 1 takes no row.
     */
    private final void drawItemList(Graphics graphics, int actor) {
        int n = 0;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        this.drawTiledBackground(graphics);
        this.drawShakingCursor(graphics, actor, 5);
        n = 50;

        for (int slot = 0; slot < 8; ++slot) {
            if (!unlockedOption && slot == 6) {
                slot++;
            }
            if (slot == 3) {
                slot++;
            }
            if (this.actorStates[actor][6 + slot] != 1) continue;
            if (slot == this.actorStates[actor][0]) {
                this.cursor2.drawSequence(graphics, 0, 30, n - 6);
            }
            // While slot [2] is not 3, the selected label is drawn as two halves. [3] offsets the
            // left half from its centred x, and [4] is the right half's absolute x. Example: a 60
            // px label centres at 58, so with [3] = -88 its left half starts at -30.
            if (slot == this.actorStates[actor][0]
                && this.actorStates[actor][2] != 3) {
                int n2 = this.measureString(labels[15 + slot]);
                drawGlyphString(graphics,
                    labels[15 + slot], this.actorStates[actor][3]
                        + (176 - n2 >> 1),
                     n, 0, 0, n2 >> 1, 9);
                drawGlyphString(graphics, labels[15 + slot],
                    this.actorStates[actor][4], n, n2 >> 1, 0, n2 >> 1, 9);
            } else {
                this.drawCenteredString(graphics, labels[15 + slot], n);
            }
            n += 16;
        }
    }

    /**
     * Rows of 22 px tiles start 8 px above the screen, so the first row is clipped at the top and
     * the last at y = 204.
     */
    private final void drawTiledBackground(Graphics graphics) {
        for (int n = 0; n < menuMap.length; ++n) {
            int n2 = -8 + n * 22;
            int tileH = 22;
            int tileYOfs = 0;
            int screenY = n2;
            // Example: the first row has n2 = -8. It is drawn at y = 0 with height 14, reading the
            // source 8 px down inside the tile.
            if (n2 < 0) {
                // off-screen above: shrink and source-shift the tile
                int off = 0 - n2;
                screenY = 0;
                tileH = 22 - off;
                tileYOfs = 22 - tileH;
            }
            if (204 < screenY + tileH) {
                tileH -= screenY + tileH - 204;
            }
            for (int m = 0; m < menuMap[n].length; ++m) {
                // Example: id 11 reads the tile at source x = 44, y = 22.
                byte id = menuMap[n][m];
                // source tile index: id as 9-wide grid, 22px cells
                drawClippedImage(graphics, menuBanner, 0 + m * 22, screenY,
                    id % 9 * 22,
                    id / 9 * 22 + tileYOfs,
                    22, tileH);
            }
        }
    }

    /**
     * Draws the cursor with a decaying shake. Slot [n][n2] is a countdown that drops by 1 per
     * draw. Even values push the cursor down and right, odd values up and left, with a random 0 or
     * 1 px horizontal jitter. Example: 4 gives a y offset of +3 and 3 gives -3; at 0 the cursor
     * sits at (28, 4).
     */
    private final void drawShakingCursor(Graphics graphics,
        int n, int n2) {
        int n3 = 0;
        int n4 = 0;
        if (this.actorStates[n][n2] > 0) {
            int n5 = this.actorStates[n][n2] + 1 >> 1;
            if ((this.actorStates[n][n2] & 1) == 0) {
                // The unsigned shift clears the sign bit, so the remainder is never negative.
                n3 = (this.random.nextInt() >>> 1) % 2;
                n4 = n5 + 1;
            } else {
                n3 = -((this.random.nextInt() >>> 1) % 2);
                n4 = -(n5 + 1);
            }
            int[] nArray = this.actorStates[n];
            int n6 = n2;
            nArray[n6] = nArray[n6] - 1;
        }
        cursor.drawSequence(graphics, 0, 28 + n3, 4 + n4);
    }

    private final void setupSimpleActor(int actor) {
        this.actors.setState(actor, 12);
        this.actors.setMode(actor, 3);
        this.actors.setFlags(actor, 0);
        this.actors.setCounter(actor, 0);
        this.actorStates[activeActor][1] = 12;
    }

    /**
     * Confirm and back both go to 13. confirmFlag records which one was pressed.
     */
    private final void handleConfirmInput(int actor) {
        if ((keyState & 0x20410) != 0) {
            confirmFlag = true;
            this.createAndSelect(actor, 13);
            return;
        }
        if ((keyState & 0x40000) != 0) {
            confirmFlag = false;
            this.createAndSelect(actor, 13);
        }
    }

    private final void drawHelpScreen(
        Graphics graphics, int n) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        this.drawCenteredString(graphics, this.labels[14], 102);
    }

    /**
     * Page viewer: [0] current page, [2] page count (6), [3] blink tick, [4] arrow offset.
     */
    private final void setupSelectionScreen(int actor) {
        this.setTrackIndex(0);
        this.actors.setState(actor, 16);
        this.actors.setMode(actor, 5);
        this.actors.setFlags(actor, 0);
        this.actors.setCounter(actor, 0);
        this.actorStates[actor][0] = 0;
        this.actorStates[actor][2] = 6;
        this.actorStates[actor][4] = 0;
        this.actorStates[actor][3] = 0;
        this.actorStates[activeActor][1] = 16;
    }

    private final void updateSelectionIndex(int actor) {
        this.actorStates[actor][1] = this.actorStates[actor][0];
        if ((keyState & 0x40000) != 0) {
            this.setTrackIndex(4);
            this.createAndSelect(actor, 13);
            return;
        }
        // 0x802 moves to the next page and 0x201 to the previous. The result is clamped to
        // 0..[2]-1, so pages do not wrap.
        if ((keyState & 0x802) != 0) {
            int[] nArray = this.actorStates[actor];
            int n = 0;
            nArray[n] = nArray[n] + 1;
        } else if ((keyState & 0x201) != 0) {
            int[] nArray = this.actorStates[actor];
            int n = 0;
            nArray[n] = nArray[n] - 1;
        }
        if (this.actorStates[actor][0] < 0) {
            this.actorStates[actor][0] = 0;
        }
        if (this.actorStates[actor][0] >= this.actorStates[actor][2]) {
            this.actorStates[actor][0] = this.actorStates[actor][2] - 1;
        }
        // The tick reaches 2 on every second call, then resets and flips the offset between 0 and
        // 5.
        int[] nArray = this.actorStates[actor];
        int n = 3;
        nArray[n] = nArray[n] + 1;
        if (this.actorStates[actor][3] % 2 == 0) {
            this.actorStates[actor][4] = (this.actorStates[actor][4] + 5) % 10;
            this.actorStates[actor][3] = 0;
        }
    }

    /**
     * Each arrow appears only when a page exists in that direction. Both arrows move inward by the
     * offset in slot [4].
     */
    private final void drawMessagePage(Graphics graphics,
        int n) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        this.drawTiledBackground(graphics);
        this.drawCenteredString(graphics, this.labels[20], 8);
        if (this.actorStates[n][0] > 0) {
            this.drawStringAt(graphics, this.labels[120],
                0 + this.actorStates[n][4], 8);
        }
        if (this.actorStates[n][0] < this.actorStates[n][2] - 1) {
            this.drawStringAt(graphics, this.labels[121],
                176 - this.measureString(this.labels[121])
                    - this.actorStates[n][4],
                8);
        }
        StringBuffer stringBuffer = new StringBuffer();
        String string = this.labels[122 + this.actorStates[n][0]];
        // Any '0' followed by '.' starts a five-character token: this character plus the four
        // skipped. The token is replaced by the game version and a line break.
        for (int n2 = 0; n2 < string.length(); ++n2) {
            char c;
            if ((c = string.charAt(n2)) == '0'
                && n2 + 1 < string.length()
                && string.charAt(n2 + 1) == '.') {
                stringBuffer.append(this.game.version);
                stringBuffer.append("\n");
                n2 += 4;
                continue;
            }
            stringBuffer.append(c);
        }
        this.drawWrappedLines(graphics, stringBuffer.toString(), 19, 26,
            137, 11, false);
    }

    /**
     * Replaces every non-overlapping occurrence of string2, scanning left to right. string2 must
     * be non-empty, since an empty pattern is found at the same index on every pass.
     */
    private String replaceAll(String string, String string2,
        String string3) {
        StringBuffer stringBuffer = new StringBuffer();
        int n = 0;
        int n2 = 0;
        while ((n2 = string.indexOf(string2, n)) >= 0) {
            stringBuffer.append(string.substring(n, n2));
            stringBuffer.append(string3);
            n = n2 + string2.length();
        }
        stringBuffer.append(string.substring(n, string.length()));
        return stringBuffer.toString();
    }

    /**
     * Ten horizontal lines run from y = n + 9 up to y = n. Each channel gets 30 darker per line
     * and is clamped at 0. Example: the bottom line is (255, 119, 0), the fifth is (135, 0, 0) and
     * the top one is black.
     */
    private final void drawGradientBar(Graphics graphics,
        int n) {
        for (int n2 = 0; n2 <= 9; ++n2) {
            int red = 255 - n2 * 30;
            int green = 119 - n2 * 30;
            int blue = 0 - n2 * 30;
            graphics.setColor(
                red < 0 ? 0 : red,
                green < 0 ? 0 : green,
                blue < 0 ? 0 : blue);
            graphics.drawLine(11, n + 9 - n2, 165, n + 9 - n2);
        }
    }

    /**
     * Sets state 20 and the animation start values. Also releases the entries held in altIndex and
     * armIndex when they are set.
     */
    private final void initPlayerRoster(int actor) {
        this.actors.setState(actor, 20);
        this.actors.setMode(actor, 6);
        this.actors.setFlags(actor, 0);
        this.actors.setCounter(actor, 0);
        this.actorStates[actor][0] = 0;
        this.actorStates[actor][0] = 0;
        this.actorStates[actor][1] = 0;
        this.actorStates[actor][2] = 0;
        this.actorStates[actor][3] = -88;
        this.actorStates[actor][4] = 176;
        this.actorHealth = 100;
        this.actorStates[activeActor][1] = 20;
        if (-1 != altIndex) {
            this.releaseEntry(altIndex);
        }
        if (-1 != armIndex) {
            this.releaseEntry(armIndex);
        }
    }

    /**
     * Three options with wrap-around. While busy, the active row records 21 for option 1 and 20
     * otherwise, and confirming option 1 does nothing.
     */
    private final void updateMainMenu(int actor) {
        if (this.busy) {
            if (this.actorStates[actor][0] == 1) {
                this.actorStates[activeActor][1] = 21;
            } else {
                this.actorStates[activeActor][1] = 20;
            }
        }
        this.actorStates[actor][1] = this.actorStates[actor][0];
        if ((keyState & 0x84) != 0) {
            // (x - 1 + 5 - 2) % 3 equals (x + 2) % 3, a backward step that stays non-negative: 0
            // becomes 2 and 2 becomes 1.
            this.actorStates[actor][0] = (this.actorStates[actor][0] - 1 + 5 - 2) % 3;
        } else if ((keyState & 0x2008) != 0) {
            this.actorStates[actor][0] = (1 + this.actorStates[actor][0]) % 3;
        } else {
            if ((keyState & 0x20410) != 0) {
                switch (this.actorStates[actor][0]) {
                    case 0: {
                        this.createAndSelect(actor, 33);
                        return;
                    }
                    case 1: {
                        if (this.busy) break;
                        this.createEntry(24);
                        this.createAndSelect(actor, 33);
                        return;
                    }
                    case 2: {
                        this.createEntry(104);
                        this.createAndSelect(actor, 37);
                        return;
                    }
                    case 3: {
                        this.createAndSelect(actor, 39);
                        return;
                    }
                    case 4: {
                        this.createAndSelect(actor, 44);
                        return;
                    }
                }
                return;
            }
            if ((keyState & 0x40000) != 0) {
                this.setTrackIndex(4);
                this.createAndSelect(actor, 13);
                return;
            }
        }
        if (this.actorStates[actor][1] != this.actorStates[actor][0]) {
            this.actorStates[actor][2] = 0;
            this.actorStates[actor][3] = -88;
            this.actorStates[actor][4] = 176;
        }
        this.updateMarquee(actor, 2, 4, 3, 5);
    }

    /**
     * Draws rows 0, 1 and 2, 18 px apart from y = 58, and returns on reaching 3. n2 counts drawn
     * rows and picks labels from 26 onward.
     */
    private final void drawCharacterGrid(Graphics graphics,
        int n) {
        int n2 = 0;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        this.drawTiledBackground(graphics);
        this.drawShakingCursor(graphics, n, 5);
        int n3 = 58;

        for (int n4 = 0; n4 < 5; ++n4) {
            if (n4 == 4) {
                n4++;
            }
            if (n4 == 3) {
                return;
            }

            if (n4 == this.actorStates[n][0]) {
                this.cursor2.drawSequence(graphics, 0, 30, n3 - 6);
            }
            if (n4 == this.actorStates[n][0]
                && this.actorStates[n][2] != 3) {
                int charWidth = this.measureString(labels[26 + n2]);
                drawGlyphString(graphics, labels[26 + n2],
                    this.actorStates[n][3] + (176 - charWidth >> 1),
                    n3, 0, 0, charWidth >> 1, 9);
                drawGlyphString(graphics, labels[26 + n2],
                        this.actorStates[n][4], n3, charWidth >> 1, 0,
                        charWidth >> 1, 9);
            } else {
                this.drawCenteredString(graphics, labels[26 + n2], n3);
            }
            n3 += 18;
            n2++;
        }
        return;
    }

    private final void initPanel(int actor) {
        this.actors.setState(actor, 23);
        this.actors.setMode(actor, 1);
        this.actors.setFlags(actor, 0);
        this.actors.setCounter(actor, 0);
        this.actorStates[activeActor][1] = 23;
        this.setEntryValue(actor, 2, 1);
    }

    /**
     * Runs one step per call. countAc is the step counter, shared with loadChapterSequence, and
     * must be 0 at the start. Calls after step 2 do nothing.
     */
    private final void runPhaseSequence(int actor) {
        switch (countAc) {
            case 0: {
                this.releaseResources();
                // Parsed as (10000 - progress) >> 1, so progress moves halfway to 10000: 2000
                // becomes 6000.
                progress += 10000 - progress >> 1;
                countAc++;
                return;
            }
            case 1: {
                progress = 10000;
                countAc++;
                return;
            }
            case 2: {
                this.hideLoading();
                this.setEntryValue(actor, 1, 2);
                this.createAndSelect(actor, 24);
                countAc++;
                return;
            }
        }
    }

    private final void initDataRow(int actor) {
        this.actors.setState(actor, 25);
        this.actors.setMode(actor, 0);
        this.actors.setFlags(actor, 1024);
        this.actors.setCounter(actor, 0);
        this.actorStates[actor][2] = 0;
        this.actorStates[actor][1] = 0;
        this.actorStates[activeActor][1] = 25;
    }

    /**
     * Fills the altIndex row. Slots from [3] list indices 0..4, first those whose bit is set in
     * armUsageBits, then those whose bit is clear. The first group leaves out lastTick and, unless
     * lastTick is 0, index 0. Slots [7..10] get four values of 0 or 1 from armUsageBitsB.
     */
    private final void shuffleTeams(int actor) {
        int n5;
        int n2;
        int[] nArray = this.actorStates[altIndex];

        int n = 3;
        int n3 = 0;
        int n4 = 0;
        for (n5 = 0; n5 < 5; ++n5) {
            if (1 != (this.armUsageBits >> n5 & 1)
                || n5 == this.lastTick
                || this.lastTick != 0 && n5 == 0) continue;
            nArray[n] = n5;
            n++;
            n4++;
        }
        for (n5 = 0; n5 < 5; ++n5) {
            if (0 != (this.armUsageBits >> n5 & 1)) continue;
            nArray[n] = n5;
            n++;
            n3++;
        }
        if (this.lastTick != 0) {
            nArray[n] = 0;
        }
        int n6 = 0;
        n2 = 32 + (this.random.nextInt() >>> 1) % 2;
        // Each group is shuffled on its own by 32 or 33 adjacent swaps. The swap index is at most
        // group size minus 2, so no entry crosses into the other group. A group with fewer than
        // two entries is left unchanged.
        for (n5 = 0; n5 < n2; ++n5) {
            if (n4 < 2) break;
            n6 = (this.random.nextInt() >>> 1) % (n4 - 1);
            int n7 = nArray[3 + n6 + 1];
            nArray[3 + n6 + 1] = nArray[3 + n6];
            nArray[3 + n6] = n7;
        }
        n6 = 0;
        // % 1 is always 0, so this group gets exactly 32 swaps.
        n2 = 32 + (this.random.nextInt() >>> 1) % 1;
        for (n5 = 0; n5 < n2; ++n5) {
            if (n3 < 2) break;
            n6 = (this.random.nextInt() >>> 1) % (n3 - 1);
            int n8 = nArray[3 + n4 + n6 + 1];
            nArray[3 + n4 + n6 + 1] = nArray[3 + n4 + n6];
            nArray[3 + n4 + n6] = n8;
        }
        boolean[] blArray = new boolean[2];
        int n9 = 0;
        int n10 = 0;
        int n11 = 0;
        n5 = 7;
        int n12 = 0;
        while (true) {
            if (n12 < 2) {
                blArray[n12] = false;
                if (1 == (this.armUsageBitsB >> n12 & 1)) {
                    n10++;
                } else {
                    n9++;
                }
                ++n12;
                continue;
            }
            // The first picks use the set bits of armUsageBitsB, each once, then the clear bits.
            // Every later pick differs from the previous slot, so with two values they alternate.
            // Example: bits 0b01 give 0, 1, 0, 1.
            for (n12 = 0; n12 < 4; ++n12) {
                if (n5 - 7 < n10) {
                    do {
                        n6 = (this.random.nextInt() >>> 1) % 2;
                    } while (1 != (this.armUsageBitsB >> n6 & 1)
                        || false != blArray[n6]);
                    nArray[n5] = n6;
                    blArray[n6] = true;
                    ++n5;
                    continue;
                }
                if (n5 - 7 < n10 + n9) {
                    do {
                        n6 = (this.random.nextInt() >>> 1) % 2;
                    } while (0 != (this.armUsageBitsB >> n6 & 1)
                        || false != blArray[n6]);
                    nArray[n5] = n6;
                    blArray[n6] = true;
                    ++n5;
                    continue;
                }
                if ((n5 - 7) % 2 == 0) {
                    for (int n13 = 0; n13 < 2; ++n13) {
                        blArray[n13] = false;
                    }
                }
                do {
                    n6 = (this.random.nextInt() >>> 1) % 2;
                } while (n6 == nArray[n5 - 1]
                    || false != blArray[n6]);
                nArray[n5] = n6;
                blArray[n6] = true;
                ++n5;
            }
            return;
        }
    }

    private final void initVersus(int actor) {
        this.actors.setState(actor, 27);
        this.actors.setMode(actor, 1);
        this.actors.setFlags(actor, 0);
        this.actors.setCounter(actor, 0);
        this.actorStates[activeActor][1] = 27;
        this.setEntryValue(actor, 2, 1);
    }

    /**
     * Loads the chosen stage over several calls. The stage in [altIndex][1] selects countAb from
     * slot 7 + stage and frameTimer from slot 3 + stage.
     */
    private final void loadChapterSequence(int actor) {
        int stage;
        stage = this.actorStates[altIndex][1];
        try {
            switch (countAc) {
                case 0: {
                    countAb = this.actorStates[altIndex][7 + stage];
                    frameTimer = this.actorStates[altIndex][3 + stage];
                    this.releaseResources();
                    progress = 2000;
                    countAc++;
                    break;
                }
                case 1: {
                    progress = 4000;
                    countAc++;
                    break;
                }
                case 2: {
                    // Draws the stage background into a 144x58 image, then loads "/chN.res" with N
                    // = frameTimer (2 gives "/ch2.res"). frameTimer must be 0..4 to index sprites.
                    this.spriteSheet = Image.createImage(144, 58);
                    this.bufferGraphics = this.spriteSheet.getGraphics();
                    this.bufferGraphics.setColor(0, 0, 0);
                    this.bufferGraphics.fillRect(0, 0, 144, 58);
                    System.gc();
                    drawStageBackground(this.bufferGraphics, countAb,
                        0, 0, 64, 32, 144, 58);
                    final int n = frameTimer;
                    ResourceLoader.load(
                        new StringBuffer().append("/ch").append(n).append(".res")
                            .toString(), 10);
                    this.sprites[n] = null;
                    // Spins until the loader returns the sprite, blocking the calling thread
                    // meanwhile.
                    while (this.sprites[n] == null) {
                        this.sprites[n] = ResourceLoader.getCurrent();
                    }
                    progress = 6000;
                    ++countAc;
                    break;
                }
                case 3: {
                    this.loadMenuResource();
                    progress = 10000;
                    ++countAc;
                    break;
                }
                case 4: {
                    this.hideLoading();
                    this.setEntryValue(actor, 1, 2);
                    this.createAndSelect(actor, 28);
                    this.setTrackIndex(0);
                    ++countAc;
                    break;
                }
            }
            return;
        }
        catch (Throwable throwable) {
            // Any Throwable, including one from the image allocation, returns before countAc
            // advances, so the same step runs again on the next call.
            return;
        }
    }

    /**
     * Records 29 in the active row, or 30 when the stage index is non-zero.
     */
    private final void initStatsScreen(int actor) {
        this.actors.setState(actor, 29);
        this.actors.setMode(actor, 7);
        this.actors.setFlags(actor, 0);
        this.actors.setCounter(actor, 0);
        this.actorStates[actor][1] = 0;
        this.actorStates[actor][2] = 0;
        this.actorStates[activeActor][1] = 29;
        if (0 != this.actorStates[altIndex][1]) {
            this.actorStates[activeActor][1] = 30;
        }
    }

    /**
     * Confirm creates the two fighters, storing lastTick and frameTimer in slot [11] of each. Back
     * is handled only on stage 0, where this actor's flags go into slot [0] of the entry created
     * for 60.
     */
    private final void handleMenuEvent(int actor) {
        if ((keyState & 0x20410) != 0) {
            leftActor = this.createEntry(1);
            rightActor = this.createEntry(3);
            this.actorStates[leftActor][11] = this.lastTick;
            this.actorStates[rightActor][11] = this.frameTimer;
            this.setActorActive(leftActor);
            this.setActorActive(rightActor);
            this.createAndSelect(actor, 49);
            return;
        }
        if ((keyState & 0x40000) != 0) {
            if (0 == this.actorStates[altIndex][1]) {
                int dataValue = this.actors.getFlags(actor);
                int idx2 = this.createAndSelect(actor, 60);

                this.actorStates[idx2][0] = dataValue;
            }
            return;
        }
        this.advanceFrame4(actor);
    }

    /**
     * Advances the frame in [1] and wraps it at the length of sequence [2] of the current stage's
     * animation.
     */
    private final void advanceFrame4(int actor) {
        int stage = this.frameTimer;
        int frame = this.actorStates[actor][2];

        this.actorStates[actor][1]++;
        if (this.actorStates[actor][1] >= animFrames[stage][frame].length) {
            this.actorStates[actor][1] = 0;
        }
    }

    private final void drawStatusScreen(Graphics graphics,
            int n) {
        int stage = this.frameTimer;
        int frame = this.actorStates[n][1];
        int frameIndex = this.actorStates[n][2];
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        this.drawTiledBackground(graphics);
        if (this.actorStates[altIndex][1] != 0) {
            this.drawCenteredString(graphics, this.labels[31], 2);
        } else {
            this.drawCenteredString(graphics, this.labels[34], 2);
        }
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        
        graphics.setColor(206,198,174);
        graphics.fillRect(0,14,176,150);


        graphics.setColor(255,120,0);
        drawRoundedFrame(graphics,0,14,176,150,2);
        graphics.setColor(255,120,0);
        graphics.fillRect(16,18, measureString(labels[32])+4,13);
        graphics.fillRect(16,64, measureString(labels[33])+4,13);
        drawStringAt(graphics,labels[32],18,20);
        drawStringAt(graphics,labels[83+stage],18,38);
        drawStringAt(graphics,labels[33],18,66);
        this.drawCenteredString(graphics, this.labels[78+countAb], 140);
        // Slot [2] of the altIndex row is shown scaled by 100/1000 with integer division: 1234
        // shows as 123.
        this.drawCenteredString(graphics, new StringBuffer()
            .append(this.labels[108])
            .append(formatNumber(this.actorStates[altIndex][2] * 100 / 1000, 4))
            .toString(), 151);
        drawClippedImage(graphics, this.spriteSheet,
            16, 80, 0, 0, 144, 58);
        int n6 = 0;
        int n7 = 0;
        drawGradientBorder(graphics,16,80,144,58,2);
        // Uses the same stage, sequence and frame indices as advanceFrame4, so both must read
        // frameTimer for the same stage.
        drawSprite(graphics, this.sprites[stage],
                animFrames[stage][frameIndex][frame],
                stage, -1, 128, 62);
    }
}
