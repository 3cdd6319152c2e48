import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * High-level canvas/controller implementation.
 */
public final class FightCanvas extends FullCn
        implements Runnable, PlayerListener {
    // ---- Fields ----

    private DefJamFight engine;
    private Random random = new Random();
    private final int canvasWidth;
    private final int viewHeight;

    private static int cameraX = 0;
    private static int counter = 0;
    private static int cameraY = 0;

    private static int pageIndex = 0;

    private static int levelIndex = 0;

    private static int frameCounter = 0;
    private static byte[][] mapTiles;

    private static int menuCount = 0;
    private static int counter2 = 0;
    private static int phase = 1;

    private int actorHealth = 100;
    private String[] labels;
    private String currentText;

    private SpriteData[] sprites = new SpriteData[5];
    private static byte[][][] frameData2 = new byte[5][][];
    private static byte[][][] frameTable = new byte[5][][];

    private static byte[][][][] animFrames = new byte[5][58][][];

    private SpriteData animator;

    private Image bgImage;
    private Image spriteSheet;

    private Graphics bufferGraphics;
    private SpriteData[] sprites2 = new SpriteData[5];
    private int[] objectLoaded = new int[5];

    private static Image fontImage;

    private static Image fightHudImage;
    private static Image cardImage;
    private static Image iconImage;

    private SpriteData[] effects = new SpriteData[4];

    private static Image[] imageCache;

    private static long lastTickTime;

    private static SpriteData cursor;
    private static int[][][][] fightStats = new int[2][3][5][3];
    private static int[] bonusValues = new int[3];
    private static short[][] behaviorParams;
    private static short[][][] frameData = new short[5][][];
    private static byte[] levelData;
    private static byte[][] paletteData;
    private static byte[][][] frameData3 = new byte[5][][];
    private static short[][] hitData;
    private static short[][] objectPlacements;
    private static int[] glyphLengths;
    private static byte[][] animTable2;

    private String[] dialogText;
    public byte[] animTable;
    private boolean busy = false;
    private boolean needsRedraw = false;

    public Graphics screenGraphics;
    public Image bufferImage;

    private boolean fullHealth = false;

    private boolean unlockedOption = false;
    private boolean demoMode = false;

    private static int readPos;
    private static byte[] decodedBytes;

    private int pendingAction = 0;
    private static boolean pendingRestart = false;
    private static boolean inputLocked = false;
    public int selectedIndex = -1;

    public int rightX = 0;
    public int leftX = 122;
    public int buttonY = 189;

    private static int keyState;
    private static int heldKeys;
    private static int heldKeys2;
    private static int heldKeys3;
    private static int cursorRow;
    private static int cursorCol;
    private static int extraReleased;

    private int choiceIndex = 0;

    private static int bonusTimer;
    private static int comboCount;
    private static int blockFlag;
    private static int grabFlag;
    private static int hitCount;
    private static int hitCount2;
    private static int bonus;
    private static int attackFlag;
    private static int dirLeft;
    private static int dirRight;
    private static int comboCount2;
    private static int dirDown;
    private static int maskN;
    private static int activeActor = -1;
    private static int leftActor = -1;
    private static int rightActor = -1;
    private static int selectedSlot = -1;

    private static int groundFighter = -1;
    private static int altIndex = -1;
    private static int armIndex = -1;

    public SlotList slotList;
    private static int[][] actorStates;

    private static int loopCounter;
    private static int savedSide;
    private static int savedSide2;
    private static int savedFlags;

    private boolean fireHeld = false;

    private static Image menuBanner;

    private static byte[][] menuMap;
    private SpriteData cursor2;

    public boolean confirmPending = false;

    private boolean menuActive = true;
    private boolean canContinue = false;
    public boolean usedLastAction = false;
    private String lastDrawnText = new String(" ");

    private boolean hasSave = false;
    private int lastTick = -1;
    private int frameTimer = -1;
    private int[] barValues = new int[5];
    private int[] barMaxValues = new int[5];

    private static boolean introDone = false;
    private static int stepCounter = 0;

    public static int progress = 0;

    private static int tickCounter = 0;

    private boolean idleLong = false;
    private boolean idleShort = false;

    public static long roundStartTime;

    private boolean roundOver = false;
    private boolean hasExtraOffset = false;
    private static boolean loading = false;

    private LoadingCanvas loadingScreen = null;

    private static boolean canRender = true;
    private static int prevMenuA = -1;

    private static int currentTrack = -1;

    private long playStartTime = 0L;

    private static boolean musicPlaying = false;
    private Player musicPlayer;

    private Player soundPlayer;

    private byte[][] midiTracks = new byte[5 + 1][];

    private int menuIndex = 0;

    public Thread soundThread;

    private int menuRows;
    private int menuColumns;

    public boolean suspended;
    public static boolean soundSuspended = false;

    // ---- Constructor ----

    public FightCanvas(DefJamFight engine) {

        final Command menuSelect = new Command("   ", Command.ITEM, 0);
        final Command backToGame = new Command("   ", Command.EXIT, 1);

        choiceIndex = 0;

        // Background loop that starts queued tracks and restarts the looping track
        soundThread = new Thread(new Runnable() {
            public final void run() {
                while (true) {
                    if (FightCanvas.isSoundEnabled() && !FightCanvas.isSoundPaused()
                            && FightCanvas.getPendingTrack() != -1) {
                        try {
                            if (FightCanvas.getPendingTrack() == 1) {
                                FightCanvas.stopPlayers(FightCanvas.this);
                                FightCanvas.getMusicPlayer(FightCanvas.this).start();
                                FightCanvas.setPendingTrack(-1);
                                FightCanvas.setActivePlayer(FightCanvas.this, 0);
                            } else {
                                FightCanvas.stopPlayers(FightCanvas.this);
                                FightCanvas.loadTrack(FightCanvas.this, FightCanvas.getPendingTrack());
                                if (FightCanvas.getPendingTrack() == 0) {
                                    FightCanvas.setPlayStartTime(FightCanvas.this, System.currentTimeMillis());
                                }
                                FightCanvas.getSoundPlayer(FightCanvas.this).start();
                                FightCanvas.setPendingTrack(-1);
                                FightCanvas.setActivePlayer(FightCanvas.this, 1);
                            }
                        } catch (Exception e) {
                        }
                    } else if (FightCanvas.isSoundEnabled() && !FightCanvas.isSoundPaused()
                            && FightCanvas.getCurrentTrack() == 0
                            && FightCanvas.getPlayStartTime(FightCanvas.this) != 0L
                            && System.currentTimeMillis() - FightCanvas.getPlayStartTime(FightCanvas.this) > 34000L) {
                        // Track 0 is looped by hand: once it has played for more than 34000 ms it
                        // is reloaded and started again.
                        try {
                            FightCanvas.loadTrack(FightCanvas.this, 0);
                            FightCanvas.setPlayStartTime(FightCanvas.this, System.currentTimeMillis());
                            FightCanvas.getSoundPlayer(FightCanvas.this).start();
                        } catch (Exception e) {
                        }
                    }
                    try {
                        Thread.sleep(140L);
                    } catch (Exception e) {
                    }
                }
            }
        });

        new String();
        new String("BEST_TIME");
        menuRows = 7;
        menuColumns = 7;
        suspended = false;

        this.setFullScreenMode(true);
        this.engine = engine;
        try {

            // unlockedOption is set only when MoreGames_Impl is "wap", "wapstatic" or "static", in
            // any letter case. A missing attribute makes getAppProperty return null, and the
            // resulting exception leaves the option false.
            if (((MIDlet) engine).getAppProperty("MoreGames_Impl")
                    .toLowerCase().equals("wap")
                    || ((MIDlet) engine).getAppProperty("MoreGames_Impl")
                            .toLowerCase().equals("wapstatic")
                    || ((MIDlet) engine).getAppProperty("MoreGames_Impl")
                            .toLowerCase().equals("static")) {
                unlockedOption = true;
            } else {
                unlockedOption = false;
            }

            // The "wap" mode also needs a MoreGames_WAP_URI of at least 9 characters.
            if (unlockedOption
                    && ((MIDlet) engine).getAppProperty("MoreGames_Impl")
                            .toLowerCase().equals("wap")
                    && ((((MIDlet) engine).getAppProperty("MoreGames_WAP_URI") == null) || (((MIDlet) engine)
                            .getAppProperty("MoreGames_WAP_URI")
                            .toLowerCase().length() < 9))) {
                unlockedOption = false;
            } else {
                if (unlockedOption) {
                    unlockedOption = true;
                }
            }
        } catch (Exception ee) {
            unlockedOption = false;
        }

        try {

            // demoMode is set for "static", and for "wapstatic" when the URI is missing or shorter
            // than 4 characters. An exception in this block also sets it.
            if (unlockedOption
                    && ((MIDlet) engine).getAppProperty("MoreGames_Impl")
                            .toLowerCase().equals("static")) {
                demoMode = true;
            } else if (unlockedOption
                    && ((((MIDlet) engine).getAppProperty("MoreGames_WAP_URI") == null) || (((MIDlet) engine)
                            .getAppProperty("MoreGames_WAP_URI")
                            .toLowerCase().length() < 4))
                    && ((MIDlet) engine).getAppProperty("MoreGames_Impl")
                            .toLowerCase().equals("wapstatic")) {
                demoMode = true;
            } else {
                demoMode = false;
            }

        } catch (Exception ee) {
            System.out.println("Catch  more games!!!!");
            demoMode = true;
        }

        try {

            imageCache = new Image[2];
            fightHudImage = Image.createImage("/title.png");
            cardImage = Image.createImage("/gameName.png");
            iconImage = Image.createImage("/ESRB_T_logo.png");
            imageCache[0] = Image.createImage("/logo.png");
            imageCache[1] = Image.createImage("/logo2.png");

        } catch (Exception ex) {
        }

        int i;
        // The empty loop only computes a value. It stops at the first multiple of 16 above 176, so
        // canvasWidth ends up as 192, not the 176-pixel width that paint draws to.
        for (i = 0; i <= 176; i += 16) {
        }

        canvasWidth = i;
        viewHeight = 160;
    }

    public final void saveOptions() {

        ByteArrayOutputStream snd = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(snd);

        try {
            // The options record holds only phase, written as one 4-byte big-endian int.
            ds.writeInt(phase);
        } catch (Exception e) {
            System.out.println("Exception write data!!!");
        }

        byte arr[] = snd.toByteArray();
        RecordStore rc = null;
        try {
            rc = RecordStore.openRecordStore("DGFOPTIONS", true);

            // Record 1 holds the options. If it does not exist yet, setRecord throws
            // InvalidRecordIDException and the record is added instead; in a fresh store that
            // first record gets ID 1.
            rc.setRecord(1, arr, 0, arr.length);

        } catch (InvalidRecordIDException e) {
            try {
                rc.addRecord(arr, 0, arr.length);
            } catch (Exception ee) {
                System.out.println("Exception " + ee);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rc != null) {
                    rc.closeRecordStore();
                }
            } catch (Exception ex) {
                System.out.println("Exception " + ex);
            }
        }
    }

    public final void loadOptions() {

        DataInputStream in = null;
        try {
            byte arr[] = null;
            RecordStore rs;
            rs = RecordStore.openRecordStore("DGFOPTIONS", true);

            arr = rs.getRecord(1);

            in = new DataInputStream(new ByteArrayInputStream(arr));

            // If the store or record is missing, the exception is swallowed and phase keeps its
            // default of 1.
            phase = in.readInt();

            rs.closeRecordStore();

        } catch (Exception e) {
        }
    }

    public final void init() throws Throwable {

        // Options are loaded first so phase is restored before any other setup.
        loadOptions();

        String demo = "off";

        try {
            demo = ((MIDlet) engine).getAppProperty("DemoPlay");
        } catch (Exception e) {
        }

        if (engine.cheatEnabled != null && engine.cheatEnabled.equals("true")) {
            fullHealth = true;
        }

        // DemoPlay "on" in the application properties sets busy; a missing attribute leaves it
        // unset.
        if (demo != null && demo.equals("on")) {
            busy = true;
        }

        final Display display = Display.getDisplay(engine);

        display.setCurrent(this);

        lastTickTime = System.currentTimeMillis();

        slotList = new SlotList(this);
        resetInputState();
        loadFonts();

        for (int index = 0; index < objectLoaded.length; index++) {
            objectLoaded[index] = 0;
        }

        final int numActor = slotList.getCount();
        // Each slot gets one row of 62 ints.
        actorStates = new int[numActor][62];

        for (int actorIndex = 0; actorIndex < actorStates.length; actorIndex++) {
            for (int property = 0; property < actorStates[actorIndex].length; property++) {
                actorStates[actorIndex][property] = 0;
            }
        }

        // The entry created from 56 becomes the active actor.
        activeActor = createEntry(56);
        createEntry(5);
        System.gc();
    }

    private final void loadArrays() throws Throwable {

        final DataInputStream din = new DataInputStream(this.getClass()
                .getResourceAsStream("/array.res"));

        // The file starts with a count of 32-bit segment sizes. Their sum is the size of the data
        // block that follows, which is read in one call.
        final int[] headers = new int[din.readInt()];
        int totalBytes = 0;

        for (int headerIndex = 0; headerIndex < headers.length; headerIndex++) {
            headers[headerIndex] = din.readInt();
            totalBytes += headers[headerIndex];
        }

        final byte[] allData = new byte[totalBytes];
        din.read(allData);
        din.close();
        System.gc();

        setReadData(allData);
        // Every table in these resource files has the same layout: an unsigned 16-bit row count,
        // an unsigned 16-bit column count, one byte that is read and ignored, then rows x cols
        // values. Tables are read back to back, so the order here must match the file exactly; one
        // skipped field shifts every later table.
        final int rows = readUnsignedShort();
        final int cols = readUnsignedShort();
        readUnsignedByte();

        FightCanvas.behaviorParams = new short[rows][cols];
        for (int j = 0; j < rows; j++) {
            for (int k = 0; k < cols; k++) {
                FightCanvas.behaviorParams[j][k] = (short) readShort();
            }
        }

        final int len = readUnsignedShort();
        readUnsignedShort();
        readUnsignedByte();

        FightCanvas.levelData = new byte[len];
        for (int j = 0; j < len; j++) {
            FightCanvas.levelData[j] = (byte) readUnsignedByte();
        }

        final int rows2 = readUnsignedShort();
        final int cols2 = readUnsignedShort();
        readUnsignedByte();
        FightCanvas.paletteData = new byte[rows2][cols2];
        for (int j = 0; j < rows2; j++) {
            for (int k = 0; k < cols2; k++) {
                FightCanvas.paletteData[j][k] = (byte) readUnsignedByte();
            }
        }
        System.gc();

        // Each of the five channels reads its own file, array_ch00.res through array_ch04.res, and
        // always with the extra table.
        for (int channelIndex = 0; channelIndex < 5; channelIndex++) {
            loadChannel(channelIndex, true);
        }

        System.gc();

        final DataInputStream din2 = new DataInputStream(this.getClass()
                .getResourceAsStream("/objdata.res"));

        final int[] header2 = new int[din2.readInt()];
        int b2 = 0;

        for (int q = 0; q < header2.length; q++) {

            header2[q] = din2.readInt();
            b2 += header2[q];
        }

        final byte[] objData = new byte[b2];
        din2.read(objData);
        din2.close();
        System.gc();

        setReadData(objData);

        final int rows3 = readUnsignedShort();
        final int cols3 = readUnsignedShort();
        readUnsignedByte();
        FightCanvas.hitData = new short[rows3][cols3];
        for (int j = 0; j < rows3; j++) {
            for (int k = 0; k < cols3; k++) {
                FightCanvas.hitData[j][k] = (short) readShort();
            }
        }
        System.gc();
    }

    private final void loadFonts() throws Throwable {

        final DataInputStream din = new DataInputStream(this.getClass()
                .getResourceAsStream("/font.res"));

        final int[] header = new int[din.readInt()];

        for (int headerIndex = 0; headerIndex < header.length; headerIndex++) {
            header[headerIndex] = din.readInt();
        }

        // header[0] is the byte count of the embedded font PNG. The other header entries are read
        // only to move past them.
        final byte[] fontData = new byte[header[0]];
        for (int q = 0; q < fontData.length; q++) {
            fontData[q] = (byte) din.read();
        }

        fontImage = Image.createImage(fontData, 0, header[0]);
        System.gc();

        final int sections = din.readUnsignedShort();
        FightCanvas.glyphLengths = new int[sections];
        FightCanvas.animTable2 = new byte[sections][];

        for (int sectionIndex = 0; sectionIndex < sections; sectionIndex++) {
            // Each section length is a single byte, so a section holds at most 255 entries.
            final int len = din.read();
            FightCanvas.glyphLengths[sectionIndex] = len;
            FightCanvas.animTable2[sectionIndex] = new byte[len];
            for (int i = 0; i < len; i++) {
                FightCanvas.animTable2[sectionIndex][i] = (byte) din.read();
            }
        }
        din.close();
        System.gc();
    }

    /**
     * All table readers share this one static cursor and buffer, so two loaders must never run
     * interleaved. Each call restarts reading at offset 0 of the new data.
     */
    private static void setReadData(byte[] data) {
        readPos = 0;
        decodedBytes = data;
    }

    private static int readUnsignedByte() {
        return decodedBytes[readPos++] & 0xff;
    }

    // Signed big-endian 16-bit value
    private static int readShort() {
        // The high byte is not masked, so its sign carries into the result: bytes FF 38 give -200.
        // Java evaluates the left operand first, so the high byte is always read before the low
        // one.
        return (decodedBytes[readPos++] << 8) + (decodedBytes[readPos++] & 0xff);
    }

    public static final int readUnsignedShort() {
        // Both bytes are masked, so FF 38 gives 65336. Tables holding signed values must use
        // readShort instead.
        return ((decodedBytes[readPos++] & 0xff) << 8) + (decodedBytes[readPos++] & 0xff);
    }

    private final void loadText() throws Throwable {

        currentText = ".res";

        final DataInputStream din = new DataInputStream(this.getClass()
                .getResourceAsStream("/text" + currentText));

        final int[] header = new int[din.readInt()];
        int totalBytes = 0;

        for (int headerIndex = 0; headerIndex < header.length; headerIndex++) {
            header[headerIndex] = din.readInt();
            totalBytes += header[headerIndex];
        }

        final byte[] seqData = new byte[totalBytes];
        din.read(seqData);
        din.close();
        System.gc();

        setReadData(seqData);
        final int labelCount = readUnsignedShort();
        readUnsignedShort();
        readUnsignedByte();

        labels = new String[labelCount];

        for (int j = 0; j < labels.length; j++) {
            final int len = readUnsignedShort();
            final byte[] data2 = new byte[len];
            for (int k = 0; k < len; k++) {
                data2[k] = (byte) readUnsignedByte();
            }
            labels[j] = new String(data2, "UTF-8");
        }

        String mv;
        try {
            mv = ((MIDlet) engine).getAppProperty("MIDlet-Version");
        } catch (Exception ex) {
            mv = "1.0.0";
        }

        // This needs at least 123 labels. The "@version" placeholder in label 122 takes the
        // MIDlet-Version attribute; "1.0.0" is used only when reading the attribute throws.
        labels[122] = replaceAll(labels[122], "@version", mv);

        System.gc();
    }

    private final void loadTutorial() throws Throwable {

        final DataInputStream din = new DataInputStream(this.getClass()
                .getResourceAsStream("/tutorialtext" + currentText));

        // Unlike the other loaders, this one reads straight from the stream. The segment sizes are
        // only skipped.
        final int[] header = new int[din.readInt()];
        for (int q = 0; q < header.length; q++) {
            header[q] = din.readInt();
        }

        final int rows = din.readUnsignedShort();
        din.readUnsignedShort();
        din.read();

        dialogText = new String[rows];

        for (int j = 0; j < dialogText.length; j++) {
            final int len = din.readUnsignedShort();
            final byte[] data2 = new byte[len];
            for (int q = 0; q < len; q++) {
                data2[q] = (byte) din.read();
            }

            dialogText[j] = new String(data2, "UTF-8");
        }

        final int rows3 = din.readUnsignedShort();
        din.readUnsignedShort();
        din.read();
        animTable = new byte[rows3];
        for (int row = 0; row < animTable.length; row++) {
            animTable[row] = (byte) din.read();
        }

        din.close();
        System.gc();

    }

    private final void loadChannel(int channelIndex, boolean extra)
            throws Throwable {
        final DataInputStream din = new DataInputStream(this.getClass()
                .getResourceAsStream(
                        "/array_ch" + padNumber(channelIndex, 2) + ".res"));

        final int[] header = new int[din.readInt()];
        int totalBytes = 0;

        for (int headerIndex = 0; headerIndex < header.length; headerIndex++) {
            header[headerIndex] = din.readInt();
            totalBytes += header[headerIndex];
        }

        final byte[] seqData = new byte[totalBytes];
        din.read(seqData);
        din.close();
        System.gc();

        setReadData(seqData);
        int rows2 = readUnsignedShort();
        int cols2 = readUnsignedShort();
        readUnsignedByte();

        FightCanvas.frameData2[channelIndex] = new byte[rows2][cols2];
        for (int rowIndex = 0; rowIndex < rows2; rowIndex++) {
            for (int colIndex = 0; colIndex < cols2; colIndex++) {
                FightCanvas.frameData2[channelIndex][rowIndex][colIndex] = (byte) readUnsignedByte();
            }
        }

        int rows3 = readUnsignedShort();
        int cols3 = readUnsignedShort();
        readUnsignedByte();

        FightCanvas.frameTable[channelIndex] = new byte[rows3][cols3];
        for (int rowIndex = 0; rowIndex < rows3; rowIndex++) {
            for (int colIndex = 0; colIndex < cols3; colIndex++) {
                FightCanvas.frameTable[channelIndex][rowIndex][colIndex] = (byte) readUnsignedByte();
            }
        }

        // Each channel file holds exactly 58 animation tables, matching the second dimension of
        // animFrames.
        for (int animIndex = 0; animIndex < 58; animIndex++) {

            int rows = readUnsignedShort();
            int cols = readUnsignedShort();
            readUnsignedByte();

            FightCanvas.animFrames[channelIndex][animIndex] = new byte[rows][cols];
            for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
                for (int colIndex = 0; colIndex < cols; colIndex++) {
                    FightCanvas.animFrames[channelIndex][animIndex][rowIndex][colIndex] = (byte) readUnsignedByte();
                }
            }

        }

        int rows4 = readUnsignedShort();
        int cols4 = readUnsignedShort();
        readUnsignedByte();

        FightCanvas.frameData[channelIndex] = new short[rows4][cols4];

        for (int j = 0; j < rows4; j++) {
            for (int k = 0; k < cols4; k++) {
                FightCanvas.frameData[channelIndex][j][k] = (short) readShort();
            }
        }

        // The trailing byte table is read only when extra is true. Reading it from a file that
        // lacks it runs past the end of the buffer.
        if (extra) {
            rows4 = readUnsignedShort();
            cols4 = readUnsignedShort();
            readUnsignedByte();

            FightCanvas.frameData3[channelIndex] = new byte[rows4][cols4];

            for (int j = 0; j < rows4; j++) {
                for (int k = 0; k < cols4; k++) {
                    FightCanvas.frameData3[channelIndex][j][k] = (byte) readUnsignedByte();
                }
            }

        }
        System.gc();
    }

    public final void run() {
        try {
            int running = 1;
            init();
            long lastFrame = 0L;
            soundThread.start();
            while (running != 0) {
                // roundOver is cleared only when handleRoundEnd runs, and that happens only within
                // 3000 ms of roundStartTime.
                if (roundOver && System.currentTimeMillis() - roundStartTime <= 3000L) {
                    handleRoundEnd();
                    roundOver = false;
                }
                long now;
                // actorHealth is used here as the minimum number of milliseconds between frames,
                // 100 by default. While loading, a frame runs on every pass with no wait.
                if ((now = System.currentTimeMillis()) - lastFrame > actorHealth || true == loading) {
                    pendingAction++;
                    // Every fifth frame forces a garbage collection.
                    if (pendingAction >= 5) {
                        System.gc();
                        pendingAction = 0;
                    }
                    lastFrame = now;
                    processInput();
                    // tick always returns true, so the loop ends only when something throws.
                    if (!tick()) {
                        running = 0;
                    }
                    // During loading, the loading screen is repainted and flushed synchronously
                    // instead of this canvas.
                    if (loading && null != loadingScreen) {
                        ((FullCn) loadingScreen).repaint();
                        ((FullCn) loadingScreen).serviceRepaints();
                    } else {
                        this.repaint();
                    }
                }
                Thread.sleep(1L);
            }
        } catch (Throwable e) {
        }
        ((MIDlet) engine).notifyDestroyed();
        // This runs after notifyDestroyed, however the loop ended.
        saveOptions();
    }

    private final boolean tick() {
        updateLogic();
        handleRestart();
        updateTimers();
        slotList.update();
        slotList.refresh();
        return true;
    }

    // Integer square root (Newton's method)
    private final int isqrt(int value) {
        // Zero and negative input return 0.
        if (value <= 0) {
            return 0;
        }
        int guess = 1;
        int rest = value;
        // Doubling guess while halving rest gives a starting guess at or above the root. For
        // example, 10 goes 1/10, 2/5, 4/2 and starts at 4.
        for (; guess < rest; guess <<= 1, rest >>= 1) {
        }
        int previous;
        do {
            previous = guess;
        } while ((guess = value / guess + guess >> 1) < previous);
        return previous;
    }

    public final void requestRestart() {
        // The restart is only flagged here. handleRestart carries it out on the next tick, on the
        // game loop thread.
        pendingRestart = true;
        resetInputState();
    }

    private final void handleRestart() {
        if (pendingRestart) {
            if (busy) {
                needsRedraw = true;
            }
            if (-1 != selectedSlot) {
                // The selected slot is flagged through state entry 7.
                actorStates[selectedSlot][7] = 1;
            }
            pendingRestart = false;
            inputLocked = false;
            // Track 0 is requested again only if music was playing and selectedIndex is 0.
            if (selectedIndex == 0 && musicPlaying) {
                playMusic(0);
            }
            pendingRestart = false;
            inputLocked = false;
        }
    }

    // Left-pads with zeros, or cuts from the left, to exactly the given length
    private static final String padNumber(int value, int length) {
        String s;
        // For example, padNumber(3, 2) gives "03" and padNumber(123, 2) gives "23".
        for (s = Integer.toString(value); s.length() < length; s = "0" + s) {
        }
        for (; s.length() > length; s = s.substring(1, s.length())) {
        }
        return s;
    }

    public final void paint(final Graphics g) {

        try {

            // Splash screens are drawn as long as imageCache is set. The game view is drawn only
            // once imageCache is null and actorStates exists.
            if (null != imageCache) {

                g.setColor(0x00, 0x00, 0x00);
                g.fillRect(0, 0, 176, 0xCC);

                // The two logos are stacked with a 6-pixel gap, and the pair is centred on the 176
                // x 204 screen. With heights 40 and 30, the block is 76 high, the first logo sits
                // at y 65 and the second at 6 + 65 + 40 = 111.
                final int actorH = imageCache[0].getHeight()
                        + imageCache[1].getHeight() + 6;

                final int logoYA = ((0xCC - actorH) >> 1) + 1;
                final int logoXA = (176 - imageCache[0].getWidth()) >> 1;
                final int logoXA2 = (176 - imageCache[1].getWidth()) >> 1;

                final int logoYA2 = 6 + logoYA + imageCache[0].getHeight();

                final int fightHudImageY = ((0xCC - fightHudImage
                        .getHeight()) >> 1) + 1;
                final int fightHudImageX = (176 - fightHudImage
                        .getWidth()) >> 1;

                final int gameNameY = ((0xCC - cardImage
                        .getHeight()) >> 1) + 1;
                final int gameNameX = (176 - cardImage
                        .getWidth()) >> 1;

                // idleLong shows the game name 20 pixels above centre with the rating logo at the
                // bottom left; idleShort shows the title; otherwise the two logos are shown.
                if (idleLong) {
                    if (cardImage != null) {
                        g.drawImage(cardImage, gameNameX, gameNameY - 20,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    if (iconImage != null) {
                        g.drawImage(iconImage, 0, 0xCC - iconImage.getHeight(),
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else if (idleShort) {
                    if (fightHudImage != null) {
                        g.drawImage(fightHudImage, fightHudImageX,
                                fightHudImageY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    if (imageCache[0] != null) {
                        g.drawImage(imageCache[0], logoXA,
                                logoYA, Graphics.TOP | Graphics.LEFT);
                    }
                    if (imageCache[1] != null) {
                        g.drawImage(imageCache[1], logoXA2,
                                logoYA2, Graphics.TOP | Graphics.LEFT);
                    }
                }

            } else if (null != actorStates) {
                slotList.draw(g);
            }

        }

        catch (Exception ex) {
            System.out.println("Exception in paint:" + ex);
            ex.printStackTrace();
        }

    }

}
