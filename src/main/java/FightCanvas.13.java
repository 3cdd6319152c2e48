import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class FightCanvas extends FullCn implements Runnable, PlayerListener {

    private DefJamFight engine;

    private final int viewHeight;

    /** Camera offset X. */
    private static int cameraX = 0;

    private static int counter = 0;

    /** Camera offset Y. */
    private static int cameraY = 0;

    /** Map tile data. */
    private static byte[][] mapTiles;

    private static int phase = 1;

    private String[] labels;
    private SpriteData[] sprites = new SpriteData[5];
    private static byte[][][] frameData2 = new byte[5][][];
    private static byte[][][][] animFrames = new byte[5][58][][];
    private SpriteData[] sprites2 = new SpriteData[5];
    private SpriteData[] effects = new SpriteData[4];
    private static int[][][][] fightStats = new int[2][3][5][3];
    private static int[] bonusValues = new int[3];
    private static short[][] behaviorParams;
    private static short[][][] frameData = new short[5][][];
    private static byte[][] paletteData = null;
    private static byte[][][] frameData3 = new byte[5][][];
    public byte[] animTable;
    public Graphics screenGraphics;
    public Image bufferImage;
    private static byte[] decodedBytes;
    private int pendingAction = 0;

    private static boolean inputLocked = false;

    public int selectedIndex = -1;

    private static int keyState;

    private static int heldKeys;

    private static int heldKeys2;

    private static int heldKeys3;

    private static int cursorRow;

    private static int cursorCol;

    private static int extraReleased;

    private int choiceIndex;

    private static int bonusTimer;

    private static int comboCount;

    private static int dirLeft;

    private static int dirRight;

    private static int comboCount2;

    private static int leftActor = -1;

    private static int rightActor = -1;

    private static int activeActor = -1;

    public SlotList actors;

    /**
     * Fighters keep a fixed-point x/y in columns 0 and 1, a scale in 5, anim and frame in 6 and 8,
     * a sheet in 11 and a y offset in 12. Effect entries keep state, parent, frame counter and
     * pixel position instead.
     */
    private static int[][] actorStates = null;

    private static byte[][] menuMap;
    /** Loading progress (10000 = complete). */
    public static int progress = 0;

    /** Loading in progress flag. */
    private static boolean loading = false;

    private FullCn loadingScreen;
    private static boolean confirmFlag = true;
    private static int prevMenuA = -1;
    private static int currentTrack = -1;
    private long playStartTime;
    private static boolean musicPlaying = false;
    private Player musicPlayer;
    private Player soundPlayer;
    private byte[][] midiTracks;
    private int menuIndex;
    private int armUsageBits;
    private int armUsageBitsB;
    public boolean finished;

    public static boolean exitRequested = false;

    private final void initJump(int actor) {
        actorStates[actor][0] = 2;
        actors.setMask(actor, 16);
        actors.setData(actor, 97);
        actors.setSlot(actor, 29);
        actors.setPriorityKey(actor, 196608);
        actorStates[actor][2] = 0;
        actorStates[actor][3] = 0;
    }

    private final void initFall(int actor) {
        actorStates[actor][0] = 1;
        actors.setMask(actor, 32);
        actors.setData(actor, 99);
        actors.setSlot(actor, 29);
        actors.setPriorityKey(actor, 131072);
        actorStates[actor][3] = 0;
    }

    private final void advanceFrame3(int actor) {
        int state = actorStates[actor][0];
        // state indexes effects, so it must be 0..3. An entry is released once its last frame has
        // been shown.
        if (effects[state].isFrameEnd(0, actorStates[actor][3])) {
            releaseEntry(actor);
        } else {
            // The high 16 bits set the layer and the low 16 bits are the y pixel, so entries sort
            // by depth within a layer. For example, y = 120 gives 65656. initJump uses 3 << 16
            // (196608) and initFall uses 2 << 16 (131072).
            actors.setPriorityKey(actor, 65536 + (actorStates[actor][5] & 0xFFFF));
            actorStates[actor][3]++;
        }
    }

    private final void tickAnimation(int actor) {
        int state = actorStates[actor][0];
        if (effects[state].isFrameEnd(0, actorStates[actor][3])) {
            releaseEntry(actor);
        } else {
            actorStates[actor][3]++;
        }
    }

    private final void updateWalk(int actor) {
        int[] parent = actorStates[actorStates[actor][1]];
        byte[] frame = animFrames[parent[11]][actorStates[actor][6]][actorStates[actor][7]];
        byte cell = frame[0];
        // Frame offsets are shifted into the same fixed-point form as parent positions, with 10
        // fractional bits.
        int offsetX = frame[1] << 10;
        int offsetY = frame[2] << 10;
        byte[] seq = frameData2[parent[11]][cell];
        int scale = parent[5];
        // Scale multiplies only the horizontal offsets; vertical offsets are never scaled.
        int posX = parent[0] + offsetX * scale;
        int posY = parent[1] + offsetY;
        // Gives pixel coordinates. For example, a parent x of 51200 (50 px) plus frame[1] = 3
        // (3072) at scale 1 gives 53, plus seq[1].
        actorStates[actor][4] = (posX >> 10) + (seq[1] * scale);
        actorStates[actor][5] = (posY >> 10) + seq[2];

        int state = actorStates[actor][0];
        if (effects[state].isFrameEnd(0, actorStates[actor][3])) {
            releaseEntry(actor);
        } else {
            actorStates[actor][3]++;
        }
    }

    private final void drawActor(Graphics graphics, int actor) {
        int state = actorStates[actor][0];
        // Requires activeActor to be set, because it indexes actorStates[activeActor]. x moves
        // against cameraX, while y adds cameraY and the active actor's offset in column 12.
        effects[state].drawCell(graphics, actorStates[actor][2], actorStates[actor][3], actorStates[actor][4] - cameraX, actorStates[actor][5] + cameraY + actorStates[activeActor][12]);
    }

    private final void resetSprite(int actor) {
        actors.setData(actor, 101);
        actors.setSlot(actor, 30);
        actors.setMask(actor, 0);
        actors.setPriorityKey(actor, 2);
    }

    private final void checkReady(int actor) {
        // When no actor is active, a pending entry is released instead of being kept.
        if (-1 == activeActor) {
            releaseEntry(actor);
        }
    }

    private final void drawBars(Graphics graphics, int actor) {
        if (-1 == activeActor) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Centers the map horizontally on the 176-pixel-wide screen, with 16-pixel tiles. For
        // example, 10 columns take 160 px, so clipLeft = (176 - 160) / 2 = 8 and the clip is 160
        // wide.
        int clipLeft = (176 - (mapTiles[0].length << 4)) >> 1;
        graphics.setClip(clipLeft, 42, 176 - (clipLeft << 1), viewHeight);
        drawLabel(graphics, leftActor);
        drawLabel(graphics, rightActor);
        // Restores the caller's clip so later drawing is not confined to the map area.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Draws a dark ellipse under each cell of the actor's current frame. */
    private final void drawLabel(Graphics graphics, int actor) {
        int sheet = actorStates[actor][11];
        int frameIdx = actorStates[actor][8];
        int anim = actorStates[actor][6];
        int scale = actorStates[actor][5];
        int baseX = actorStates[actor][0] >> 10;
        int baseY = (actorStates[actor][1] >> 10) + actorStates[activeActor][12];
        byte cell = animFrames[sheet][anim][frameIdx][0];
        int dx = animFrames[sheet][anim][frameIdx][1] * scale;
        byte frameY = animFrames[sheet][anim][frameIdx][2];
        int cellIndex = frameData2[sheet][cell][0];
        // Any scale other than 1 uses the next cell index.
        if (1 != scale) {
            cellIndex++;
        }

        int[][] cells = sprites[sheet].getCellRects(cellIndex, 0, baseX + dx - cameraX, baseY + frameY + cameraY);

        // Finds the lowest bottom edge among the frame's cells; rows are {x, y, w, h}. Needs at
        // least one cell.
        int maxBottom = cells[0][1] + cells[0][3];
        for (int i = 1; i < cells.length; i++) {
            if (maxBottom < cells[i][1] + cells[i][3]) {
                maxBottom = cells[i][1] + cells[i][3];
            }
        }

        for (int i = 0; i < cells.length; i++) {
            int gap = maxBottom - (cells[i][1] + cells[i][3]);
            // Cells ending higher than the lowest edge get their ellipse lifted by one pixel per
            // 16 of gap. For example, a 32-pixel gap lifts it by 2.
            int extraHeight = gap / 16;
            // Half the cell width plus frameY / 4, then doubled. For example, width 20 and frameY
            // 8 give (10 + 2) * 2 = 24. A height of 32 gives (4 + 0) * 2 = 8.
            int labelW = ((cells[i][2] >> 1) + (frameY / 4)) * 2;
            int labelH = ((cells[i][3] / 8) + (frameY / 16)) * 2;
            int labelX = cells[i][0] + ((cells[i][2] - labelW) >> 1);
            int labelY = baseY + cameraY - extraHeight - (labelH >> 1) - 2;

            graphics.setColor(64, 64, 64);
            // Minimums are applied after labelX is computed, so a clamped ellipse grows to the
            // right of the centered position.
            if (labelH < 4) {
                labelH = 4;
            }
            if (labelW < 6) {
                labelW = 6;
            }
            graphics.fillArc(labelX, labelY, labelW, labelH, 0, 360);
        }
    }

    private final void ensureDisplay() {
        // Switches back to this canvas only once loading reports 10000, no exit is pending, and
        // another screen is showing.
        if (!loading && 10000 == progress && !exitRequested && Display.getDisplay(engine).getCurrent() != this) {
            Display.getDisplay(engine).setCurrent(this);
        }
    }

    public final FullCn getLoadingScreen() {
        if (null == loadingScreen) {
            loadingScreen = new FullCn() {

                private final FightCanvas canvas;

                {
                    canvas = FightCanvas.this;
                    setFullScreenMode(true);
                }

                public final void paint(Graphics graphics) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 176, 204);
                    if (FightCanvas.getRecordNames(canvas) != null) {
                        FightCanvas.drawText(canvas, graphics, FightCanvas.getRecordNames(canvas)[0], 189);
                    }
                    int loadProgress = FightCanvas.getLoadProgress();
                    int lx = 0;
                    int ly = 0;
                    int lh = 0;
                    // Maps progress 0..10000 onto the 157-pixel bar inside the outline. For
                    // example, 5000 gives 78.
                    int lw = (157 * loadProgress) / 10000;
                    graphics.setColor(255, 255, 255);
                    graphics.drawRect(9, 163, 158, 12);
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(10, 165, lw, 10);
                }
            };
        }
        return loadingScreen;
    }

    private final void showLoading() {
        Display.getDisplay(engine).setCurrent(getLoadingScreen());
        stopMusic();
        System.gc();
        loading = true;
    }

    private final void hideLoading() {
        loading = false;
        stopMusic();
    }

    /**
     * Resource layout: an int count, then count int sizes, then all track bytes concatenated. Only
     * the first 6 tracks are split out, so count must be at least 6.
     */
    private final void loadMidi() throws Throwable {
        DataInputStream dataStream = new DataInputStream(
                 getClass().getResourceAsStream(
                         "/mid.res"));
        int count = dataStream.readInt();
        int total = 0;
        int[] sizes = new int[count];
        for (int idx = 0; idx < sizes.length; idx++) {
            sizes[idx] = dataStream.readInt();
            total += sizes[idx];
        }
        byte[] midiBytes = new byte[total];
        dataStream.read(midiBytes);
        dataStream.close();
        System.gc();

        setMidiData(midiBytes);
        int value = 0;
        for (int idx = 0; idx < 6; idx++) {
                int size = sizes[idx];
                midiTracks[idx] = new byte[size];
                for (int i = 0; i < size; i++) {
                    value = readMidiByte();
                    // A -1 means the data ran out before the declared size.
                    if (value == -1) {
                        throw new Exception("Error : MID loading failure.");
                    }
                    midiTracks[idx][i] = (byte) value;
                }
            System.gc();
        }
        System.gc();

        // Track 1 becomes the sound player; if creation fails, soundPlayer stays null and no error
        // is reported.
        try {
            soundPlayer = Manager.createPlayer(
                    new ByteArrayInputStream(midiTracks[1]), "audio/midi");
        } catch (Exception ex) {
            return;
        }
    }

    private final void playTrack(int track) {
        // Repeating the current track is a no-op. currentTrack is updated before creation, so
        // after a failure the same track is not retried.
        if (track == currentTrack) {
            return;
        }
        currentTrack = track;
        // Only track 0 sets musicPlaying, which playerUpdate requires before looping.
        if (track == 0) {
            musicPlaying = true;
        }
        try {
            closePlayer();
            musicPlayer = Manager.createPlayer(
                    new ByteArrayInputStream(midiTracks[track]), "audio/midi");
            musicPlayer.addPlayerListener(this);
            // The player is only prefetched here; starting it is left to the caller.
            musicPlayer.prefetch();
        } catch (Exception ex) {
            System.err.println(ex);
        }
    }

    private final void setTrackIndex(int index) {
        // Values above 5 are ignored.
        if (index <= 5) {
            prevMenuA = index;
        }
    }

    private final void stopMusic() {
        musicPlaying = false;
        try {
            // menuIndex picks which player to act on: 1 stops the music player, 0 deallocates the
            // sound player.
            if (menuIndex == 1 && musicPlayer != null) {
                musicPlayer.stop();
            }
            if (menuIndex == 0 && soundPlayer != null) {
                soundPlayer.deallocate();
            }
        } catch (Exception ex) {
            stopMusic();
        }
    }

    private final synchronized void closePlayer() {
        if (musicPlayer != null) {
            musicPlayer.close();
        }
        musicPlayer = null;
        System.gc();
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // Loops the music by restarting at end of media, but only while confirmFlag and
        // musicPlaying hold and prevMenuA is 0. Start failures are ignored.
        if (event.equals("endOfMedia") && confirmFlag && musicPlaying
            && prevMenuA == 0) {
            try {
                player.start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Record layout: 2 * 3 * 5 * 3 = 90 stat ints, 3 bonus ints, then two arm-usage ints, 95 ints
     * (380 bytes) in all. The order must match saveFightData.
     */
    private final void loadFightData() throws Throwable {
        int i = 0, j = 0, k = 0, l = 0;
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;

        byteArrayInputStream = readRecord(labels[117], 1);

        if (byteArrayInputStream != null) {
            dataInputStream = new DataInputStream(byteArrayInputStream);
            for (i = 0; i < 2; i++) {
                for (j = 0; j < 3; j++) {
                    for (k = 0; k < 5; k++) {
                        for (l = 0; l < 3; l++) {
                            fightStats[i][j][k][l] = dataInputStream.readInt();
                        }
                    }
                }
            }
            for (int m = 0; m < 3; m++) {
                bonusValues[m] = dataInputStream.readInt();
            }
            armUsageBits = dataInputStream.readInt();
            armUsageBitsB = dataInputStream.readInt();
            dataInputStream.close();
            byteArrayInputStream.close();
            System.gc();
        } else {
            // Without a saved record, every stat starts at {10000, -1, 0} and bonuses at 0. The
            // arm-usage bits keep their current values.
            for (i = 0; i < 2; i++) {
                for (j = 0; j < 3; j++) {
                    for (k = 0; k < 5; k++) {
                        if (0 == i) {
                            fightStats[i][j][k][0] = 10000;
                        } else {
                            fightStats[i][j][k][0] = 10000;
                        }
                        fightStats[i][j][k][1] = -1;
                        fightStats[i][j][k][2] = 0;
                    }
                }
            }
            for (int n = 0; n < 3; n++) {
                bonusValues[n] = 0;
            }
        }
        System.gc();
    }

    /**
     * finished is cleared first, even if the save then fails. Write errors are swallowed.
     */
    private final void saveFightData() {
        finished = false;
        try {
            DataOutputStream dataOutputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;

            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(
                    byteArrayOutputStream);

            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 3; j++) {
                    for (int k = 0; k < 5; k++) {
                        for (int l = 0; l < 3; l++) {
                            dataOutputStream.writeInt(fightStats[i][j][k][l]);
                        }
                    }
                }
            }

            for (int i = 0; i < 3; i++) {
                dataOutputStream.writeInt(bonusValues[i]);
            }
            dataOutputStream.writeInt(armUsageBits);
            dataOutputStream.writeInt(armUsageBitsB);

            writeRecord(labels[117], 1, byteArrayOutputStream);

            dataOutputStream.close();
            byteArrayOutputStream.close();
            System.gc();
            System.gc();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * One int holding phase; it defaults to 1 when no record exists.
     */
    private void loadSoundMode() throws Throwable {
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;

        byteArrayInputStream = readRecord(labels[118], 1);
        if (byteArrayInputStream != null) {
            dataInputStream = new DataInputStream(byteArrayInputStream);
            phase = dataInputStream.readInt();
            dataInputStream.close();
            byteArrayInputStream.close();
        } else {
            phase = 1;
        }
    }

    private void saveSoundMode() {
        try {
            DataOutputStream dataOutputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;

            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(
                    byteArrayOutputStream);

            dataOutputStream.writeInt(phase);

            dataOutputStream.close();

            writeRecord(labels[118], 1, byteArrayOutputStream);

            byteArrayOutputStream.close();
            System.gc();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Opens without creating, so it returns null when the store or the record is missing or
     * unreadable. Callers treat null as "use defaults".
     */
    private final ByteArrayInputStream readRecord(String name, int id) {
        RecordStore RS = null;
        ByteArrayInputStream bin = null;
        try {
            RS = RecordStore.openRecordStore(name, false);
            byte[] data = RS.getRecord(id);
            bin = new ByteArrayInputStream(data);
            RS.closeRecordStore();
        } catch (Exception exception) {
            try {
                if (RS != null) {
                    RS.closeRecordStore();
                }
            } catch (Exception exception2) {
            }
            bin = null;
        }
        return bin;
    }

    private final boolean writeRecord(String name, int id,
            ByteArrayOutputStream bout) {
        RecordStore RS = null;
        try {
            RS = RecordStore.openRecordStore(name, true);
            // Record IDs start at 1 and setRecord needs an existing ID, so empty records are added
            // until id exists.
            while (RS.getNumRecords() < id) {
                RS.addRecord(null, 0, 0);
            }
            RS.setRecord(id, bout.toByteArray(), 0, bout.size());
            RS.closeRecordStore();
            RS = null;
            System.gc();
            return true;
        } catch (Exception exception) {
            try {
                if (RS != null) {
                    RS.closeRecordStore();
                }
            } catch (Exception exception2) {
            }
            System.gc();
            // Failure is reported only through the return value.
            return false;
        }
    }

    /**
     * Any startup exception is shown to the user as an alert.
     */
    private void runGame() {
        try {
            Launcher.start();
        } catch (Exception ex) {
            System.out.println(ex);
            Alert alert = new Alert("Error");
            alert.setString(ex.getMessage());
            Display.getDisplay(engine).setCurrent(alert);
        }
    }

    /**
     * These static helpers let the anonymous loading screen and other classes reach private
     * members.
     */
    public static final String[] getRecordNames(FightCanvas canvas) {
        return canvas.labels;
    }

    public static final void drawText(FightCanvas canvas, Graphics graphics, String text, int y) {
        canvas.drawTextAt(graphics, text, y);
    }

    public static final boolean getConfirmFlag() {
        return confirmFlag;
    }

    public static final boolean isInputLocked() {
        return inputLocked;
    }

    public static final int getPrevMenuA() {
        return prevMenuA;
    }

    public static final void accessStopMusic(FightCanvas canvas) {
        canvas.stopMusic();
    }

    public static final Player getSoundPlayer(FightCanvas canvas) {
        return canvas.soundPlayer;
    }

    public static final int setPrevMenuA(int index) {
        prevMenuA = index;
        return index;
    }

    public static final int setMenuIndex(FightCanvas canvas, int index) {
        canvas.menuIndex = index;
        return index;
    }

    public static final void accessPlayTrack(FightCanvas canvas, int track) {
        canvas.playTrack(track);
    }

    public static final long setPlayStartTime(FightCanvas canvas, long time) {
        canvas.playStartTime = time;
        return time;
    }

    public static final Player getMusicPlayer(FightCanvas canvas) {
        return canvas.musicPlayer;
    }

    public static final int getCurrentTrack() {
        return currentTrack;
    }

    public static final long getPlayStartTime(FightCanvas canvas) {
        return canvas.playStartTime;
    }
}
