import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.Alert;
import javax.microedition.media.Manager;

/**
 * High-level canvas/controller implementation.
 */
public final class FightCanvas extends FullCn
        implements Runnable, PlayerListener {
    // ---- Fields ----

    private DefJamFight gameMidlet;
    private Random random = new Random();
    private final int ringWidth;
    private final int viewHeight;

    private static int cameraX = 0;
    private static int prevCameraX = 0;
    private static int cameraY = 0;

    private static int prevCameraY = 0;

    private static int ringSplitX = 0;

    private static int ringSrcY = 0;
    private static byte[][] mapTiles;

    private static int difficultySetting = 0;
    private static int aiLevel = 0;
    private static int keyLayout = 1;

    private int frameIntervalMs = 100;
    private String[] labels;
    private String textFileExt;

    private SpriteData[] fighterSprites = new SpriteData[5];
    private static byte[][][] frameCells = new byte[5][][];
    private static byte[][][] collisionBoxes = new byte[5][][];

    private static byte[][][][] animFrames = new byte[5][58][][];

    private SpriteData itemSprite;

    private Image bgImage;
    private Image venueImage;

    private Graphics venueGraphics;
    private SpriteData[] objectSprites = new SpriteData[5];
    private int[] objectLoaded = new int[5];

    private static Image fontImage;

    private static Image titleImage;
    private static Image gameNameImage;
    private static Image ratingLogoImage;

    private SpriteData[] effects = new SpriteData[4];

    private static Image[] logoImages;

    private static long splashStartTime;

    private static SpriteData titleSprite;
    private static int[][][][] recordTables = new int[2][3][5][3];
    private static int[] lastFightTimes = new int[3];
    private static short[][] fighterParams;
    private static short[][][] attackData = new short[5][][];
    private static byte[] nextAnims;
    private static byte[][] itemParams;
    private static byte[][][] aiChoices = new byte[5][][];
    private static short[][] objectKinds;
    private static short[][] objectPlacements;
    private static int[] glyphLengths;
    private static byte[][] glyphBytes;

    private String[] dialogText;
    public byte[] stepTextIndex;
    private boolean demoPlay = false;
    private boolean needsRedraw = false;

    public Graphics scrollTextGraphics;
    public Image scrollTextImage;

    private boolean cheatEnabled = false;

    private boolean moreGamesEnabled = false;
    private boolean moreGamesTextOnly = false;

    private static int readPos;
    private static byte[] readBuffer;

    private int gcFrameCount = 0;
    private static boolean pendingRestart = false;
    private static boolean inputLocked = false;
    public int selectedIndex = -1;

    public int backButtonX = 0;
    public int confirmButtonX = 122;
    public int buttonY = 189;

    private static int keysPressed;
    private static int keysReleased;
    private static int keysHeld;
    private static int keysPressedTwice;
    private static int tickPresses;
    private static int tickRepresses;
    private static int tickReleases;

    private int keysDownCount = 0;

    private static int punchKey;
    private static int kickKey;
    private static int blockKey;
    private static int grabKey;
    private static int pickUpKey;
    private static int specialKey;
    private static int pauseKey;
    private static int dirAny;
    private static int dirLeft;
    private static int dirRight;
    private static int dirUp;
    private static int dirDown;
    private static int aiSpecialKey;
    private static int screenActor = -1;
    private static int leftActor = -1;
    private static int rightActor = -1;
    private static int fightActor = -1;

    private static int itemActor = -1;
    private static int storyActor = -1;
    private static int tutorialActor = -1;

    public SlotList actors;
    private static int[][] actorStates;

    private static int savedFightTime;
    private static int savedLeftFighter;
    private static int savedRightFighter;
    private static int savedFlags;

    private boolean inHelpMenu = false;

    private static Image menuTileImage;

    private static byte[][] menuMap;
    private SpriteData menuCursor;

    public boolean confirmPending = false;

    private boolean showPageArrows = true;
    private boolean resetPromptShown = false;
    public boolean raiseNextWrappedText = false;
    private String lastDrawnText = new String(" ");

    private boolean pauseHelpShown = false;
    private int leftCharacter = -1;
    private int rightCharacter = -1;
    private int[] barValues = new int[5];
    private int[] barMaxValues = new int[5];

    private static boolean initialLoadDone = false;
    private static int currentVenue = 0;

    public static int progress = 0;

    private static int loadStep = 0;

    private boolean showGameNameSplash = false;
    private boolean showTitleSplash = false;

    public static long roundStartTime;

    private boolean roundOver = false;
    private boolean hasExtraOffset = false;
    private static boolean loading = false;

    private FullCn loadingScreen = null;

    private static boolean soundEnabled = true;
    private static int queuedTrack = -1;

    private static int currentTrack = -1;

    private long playStartTime = 0L;

    private static boolean musicPlaying = false;
    private Player musicPlayer;

    private Player soundPlayer;

    private byte[][] midiTracks = new byte[5 + 1][];

    private int activePlayerKind = 0;

    public Thread soundThread;

   private int unlockedFighters;
   private int unlockedVenues;
   public boolean recordsCleared;

	public static boolean exitRequested = false;

    private static final int AI_DELAY      = 49;
    private static final int CUR_CHOICE     = 50;
    private static final int CHARGE_KEY    = 17;
    private static final int PREV_KEYS    = 16;
    private static final int CHARGE_TICKS   = 18;
    private static final int AI_MODE      = 45;
    /**
     * Positive values mean the fighter's special power is running; it counts down from 360.
     */
    private static final int SPECIAL_POWER_TICKS = 29;

    /**
     * Width of the visible window in pixels. Map tiles are 16 pixels wide.
     */
    private static final int MAP_WIN_WIDTH = 176;
    private static final int MOVE_LEFT = 1;
    private static final int MOVE_RIGHT = 2;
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
    private static final int SPECIAL_METER_FULL = 100;
    private static final int SPECIAL_EFFECT_ENTRY = 90;
    private static final int LIFT_UP_ANIMATION = 49;

    // ---- Constructor ----

    public FightCanvas(DefJamFight gameMidlet) {

        keysDownCount = 0;

        // Background loop that starts queued tracks and restarts the looping track
        soundThread = new Thread(new Runnable() {
            public final void run() {
                while (true) {
                    if (soundEnabled && !inputLocked
                            && queuedTrack != -1) {
                        try {
                            if (queuedTrack == 1) {
                                stopMusic();
                                soundPlayer.start();
                                queuedTrack = -1;
                                activePlayerKind = 0;
                            } else {
                                stopMusic();
                                playTrack(queuedTrack);
                                if (queuedTrack == 0) {
                                    playStartTime = System.currentTimeMillis();
                                }
                                musicPlayer.start();
                                queuedTrack = -1;
                                activePlayerKind = 1;
                            }
                        } catch (Exception e) {
                        }
                    } else if (soundEnabled && !inputLocked
                            && currentTrack == 0
                            && playStartTime != 0L
                            && System.currentTimeMillis() - playStartTime > 34000L) {
                        // Track 0 is looped by hand: once it has played for more than 34000 ms it
                        // is reloaded and started again.
                        try {
                            playTrack(0);
                            playStartTime = System.currentTimeMillis();
                            musicPlayer.start();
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

        this.setFullScreenMode(true);
        this.gameMidlet = gameMidlet;
        try {

            // moreGamesEnabled is set only when MoreGames_Impl is "wap", "wapstatic" or "static", in
            // any letter case. A missing attribute makes getAppProperty return null, and the
            // resulting exception leaves the option false.
            if (gameMidlet.getAppProperty("MoreGames_Impl")
                    .toLowerCase().equals("wap")
                    || gameMidlet.getAppProperty("MoreGames_Impl")
                            .toLowerCase().equals("wapstatic")
                    || gameMidlet.getAppProperty("MoreGames_Impl")
                            .toLowerCase().equals("static")) {
                moreGamesEnabled = true;
            } else {
                moreGamesEnabled = false;
            }

            // The "wap" mode also needs a MoreGames_WAP_URI of at least 9 characters.
            if (moreGamesEnabled
                    && gameMidlet.getAppProperty("MoreGames_Impl")
                            .toLowerCase().equals("wap")
                    && ((gameMidlet.getAppProperty("MoreGames_WAP_URI") == null) || (gameMidlet
                            .getAppProperty("MoreGames_WAP_URI")
                            .toLowerCase().length() < 9))) {
                moreGamesEnabled = false;
            } else {
                if (moreGamesEnabled) {
                    moreGamesEnabled = true;
                }
            }
        } catch (Exception ee) {
            moreGamesEnabled = false;
        }

        try {

            // moreGamesTextOnly is set for "static", and for "wapstatic" when the URI is missing or shorter
            // than 4 characters. An exception in this block also sets it.
            if (moreGamesEnabled
                    && gameMidlet.getAppProperty("MoreGames_Impl")
                            .toLowerCase().equals("static")) {
                moreGamesTextOnly = true;
            } else if (moreGamesEnabled
                    && ((gameMidlet.getAppProperty("MoreGames_WAP_URI") == null) || (gameMidlet
                            .getAppProperty("MoreGames_WAP_URI")
                            .toLowerCase().length() < 4))
                    && gameMidlet.getAppProperty("MoreGames_Impl")
                            .toLowerCase().equals("wapstatic")) {
                moreGamesTextOnly = true;
            } else {
                moreGamesTextOnly = false;
            }

        } catch (Exception ee) {
            System.out.println("Catch  more games!!!!");
            moreGamesTextOnly = true;
        }

        try {

            logoImages = new Image[2];
            titleImage = Image.createImage("/title.png");
            gameNameImage = Image.createImage("/gameName.png");
            ratingLogoImage = Image.createImage("/ESRB_T_logo.png");
            logoImages[0] = Image.createImage("/logo.png");
            logoImages[1] = Image.createImage("/logo2.png");

        } catch (Exception ex) {
        }

        int i;
        // The empty loop only computes a value. It stops at the first multiple of 16 above 176, so
        // ringWidth ends up as 192, not the 176-pixel width that paint draws to.
        for (i = 0; i <= 176; i += 16) {
        }

        ringWidth = i;
        viewHeight = 160;
    }

    public final void saveOptions() {

        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);

        try {
            // The options record holds only keyLayout, written as one 4-byte big-endian int.
            dataOut.writeInt(keyLayout);
        } catch (Exception e) {
            System.out.println("Exception write data!!!");
        }

        byte recordBytes[] = bytesOut.toByteArray();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("DGFOPTIONS", true);

            // Record 1 holds the options. If it does not exist yet, setRecord throws
            // InvalidRecordIDException and the record is added instead; in a fresh store that
            // first record gets ID 1.
            store.setRecord(1, recordBytes, 0, recordBytes.length);

        } catch (InvalidRecordIDException e) {
            try {
                store.addRecord(recordBytes, 0, recordBytes.length);
            } catch (Exception ee) {
                System.out.println("Exception " + ee);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
                System.out.println("Exception " + ex);
            }
        }
    }

    public final void loadOptions() {

        DataInputStream in = null;
        RecordStore store = null;
        try {
            byte recordBytes[] = null;
            store = RecordStore.openRecordStore("DGFOPTIONS", true);

            recordBytes = store.getRecord(1);

            in = new DataInputStream(new ByteArrayInputStream(recordBytes));

            // If the store or record is missing, the exception is swallowed and keyLayout keeps its
            // default of 1.
            keyLayout = in.readInt();

            store.closeRecordStore();

        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
                // the store did not open, or is closed already
            }
        }
    }

    public final void init() throws Throwable {

        // Options are loaded first so keyLayout is restored before any other setup.
        loadOptions();

        String demo = "off";

        try {
            demo = gameMidlet.getAppProperty("DemoPlay");
        } catch (Exception e) {
        }

        if (gameMidlet.cheatSetting != null && gameMidlet.cheatSetting.equals("true")) {
            cheatEnabled = true;
        }

        // DemoPlay "on" in the application properties sets demoPlay; a missing attribute leaves it
        // unset.
        if (demo != null && demo.equals("on")) {
            demoPlay = true;
        }

        final Display display = Display.getDisplay(gameMidlet);

        display.setCurrent(this);

        splashStartTime = System.currentTimeMillis();

        actors = new SlotList(this);
        resetInputState();
        loadFonts();

        for (int index = 0; index < objectLoaded.length; index++) {
            objectLoaded[index] = 0;
        }

        final int numActor = actors.initNodes();
        // Each slot gets one row of 62 ints.
        actorStates = new int[numActor][62];

        for (int actorIndex = 0; actorIndex < actorStates.length; actorIndex++) {
            for (int property = 0; property < actorStates[actorIndex].length; property++) {
                actorStates[actorIndex][property] = 0;
            }
        }

        // The entry created from 56 becomes the active actor.
        screenActor = createEntry(56);
        createEntry(5);
        System.gc();
    }

    private final void loadArrays() throws Throwable {

        final DataInputStream arrayIn = new DataInputStream(this.getClass()
                .getResourceAsStream("/array.res"));

        // The file starts with a count of 32-bit segment sizes. Their sum is the size of the data
        // block that follows, which is read in one call.
        final int[] headers = new int[arrayIn.readInt()];
        int totalBytes = 0;

        for (int headerIndex = 0; headerIndex < headers.length; headerIndex++) {
            headers[headerIndex] = arrayIn.readInt();
            totalBytes += headers[headerIndex];
        }

        final byte[] allData = new byte[totalBytes];
        arrayIn.readFully(allData);
        arrayIn.close();
        System.gc();

        setReadData(allData);
        // Every table in these resource files has the same layout: an unsigned 16-bit row count,
        // an unsigned 16-bit column count, one byte that is read and ignored, then rows x cols
        // values. Tables are read back to back, so the order here must match the file exactly; one
        // skipped field shifts every later table.
        final int rows = readUnsignedShort();
        final int cols = readUnsignedShort();
        readUnsignedByte();

        FightCanvas.fighterParams = new short[rows][cols];
        for (int j = 0; j < rows; j++) {
            for (int k = 0; k < cols; k++) {
                FightCanvas.fighterParams[j][k] = (short) readShort();
            }
        }

        final int len = readUnsignedShort();
        readUnsignedShort();
        readUnsignedByte();

        FightCanvas.nextAnims = new byte[len];
        for (int j = 0; j < len; j++) {
            FightCanvas.nextAnims[j] = (byte) readUnsignedByte();
        }

        final int itemRows = readUnsignedShort();
        final int itemCols = readUnsignedShort();
        readUnsignedByte();
        FightCanvas.itemParams = new byte[itemRows][itemCols];
        for (int j = 0; j < itemRows; j++) {
            for (int k = 0; k < itemCols; k++) {
                FightCanvas.itemParams[j][k] = (byte) readUnsignedByte();
            }
        }
        System.gc();

        // Each of the five channels reads its own file, array_ch00.res through array_ch04.res, and
        // always with the extra table.
        for (int channelIndex = 0; channelIndex < 5; channelIndex++) {
            loadChannel(channelIndex, true);
        }

        System.gc();

        final DataInputStream objDataIn = new DataInputStream(this.getClass()
                .getResourceAsStream("/objdata.res"));

        final int[] objHeaders = new int[objDataIn.readInt()];
        int objTotalBytes = 0;

        for (int q = 0; q < objHeaders.length; q++) {

            objHeaders[q] = objDataIn.readInt();
            objTotalBytes += objHeaders[q];
        }

        final byte[] objData = new byte[objTotalBytes];
        objDataIn.readFully(objData);
        objDataIn.close();
        System.gc();

        setReadData(objData);

        final int kindRows = readUnsignedShort();
        final int kindCols = readUnsignedShort();
        readUnsignedByte();
        FightCanvas.objectKinds = new short[kindRows][kindCols];
        for (int j = 0; j < kindRows; j++) {
            for (int k = 0; k < kindCols; k++) {
                FightCanvas.objectKinds[j][k] = (short) readShort();
            }
        }
        System.gc();
    }

    private final void loadFonts() throws Throwable {

        final DataInputStream fontIn = new DataInputStream(this.getClass()
                .getResourceAsStream("/font.res"));

        final int[] header = new int[fontIn.readInt()];

        for (int headerIndex = 0; headerIndex < header.length; headerIndex++) {
            header[headerIndex] = fontIn.readInt();
        }

        // header[0] is the byte count of the embedded font PNG. The other header entries are read
        // only to move past them.
        final byte[] fontData = new byte[header[0]];
        for (int q = 0; q < fontData.length; q++) {
            fontData[q] = (byte) fontIn.read();
        }

        fontImage = Image.createImage(fontData, 0, header[0]);
        System.gc();

        final int sections = fontIn.readUnsignedShort();
        FightCanvas.glyphLengths = new int[sections];
        FightCanvas.glyphBytes = new byte[sections][];

        for (int sectionIndex = 0; sectionIndex < sections; sectionIndex++) {
            // Each section length is a single byte, so a section holds at most 255 entries.
            final int len = fontIn.read();
            FightCanvas.glyphLengths[sectionIndex] = len;
            FightCanvas.glyphBytes[sectionIndex] = new byte[len];
            for (int i = 0; i < len; i++) {
                FightCanvas.glyphBytes[sectionIndex][i] = (byte) fontIn.read();
            }
        }
        fontIn.close();
        System.gc();
    }

    /**
     * All table readers share this one static cursor and buffer, so two loaders must never run
     * interleaved. Each call restarts reading at offset 0 of the new data.
     */
    private static void setReadData(byte[] data) {
        readPos = 0;
        readBuffer = data;
    }

    private static int readUnsignedByte() {
        return readBuffer[readPos++] & 0xff;
    }

    // Signed big-endian 16-bit value
    private static int readShort() {
        // The high byte is not masked, so its sign carries into the result: bytes FF 38 give -200.
        // Java evaluates the left operand first, so the high byte is always read before the low
        // one.
        return (readBuffer[readPos++] << 8) + (readBuffer[readPos++] & 0xff);
    }

    public static final int readUnsignedShort() {
        // Both bytes are masked, so FF 38 gives 65336. Tables holding signed values must use
        // readShort instead.
        return ((readBuffer[readPos++] & 0xff) << 8) + (readBuffer[readPos++] & 0xff);
    }

    private final void loadText() throws Throwable {

        textFileExt = ".res";

        final DataInputStream textIn = new DataInputStream(this.getClass()
                .getResourceAsStream("/text" + textFileExt));

        final int[] header = new int[textIn.readInt()];
        int totalBytes = 0;

        for (int headerIndex = 0; headerIndex < header.length; headerIndex++) {
            header[headerIndex] = textIn.readInt();
            totalBytes += header[headerIndex];
        }

        final byte[] textData = new byte[totalBytes];
        textIn.readFully(textData);
        textIn.close();
        System.gc();

        setReadData(textData);
        final int labelCount = readUnsignedShort();
        readUnsignedShort();
        readUnsignedByte();

        labels = new String[labelCount];

        for (int j = 0; j < labels.length; j++) {
            final int len = readUnsignedShort();
            final byte[] labelBytes = new byte[len];
            for (int k = 0; k < len; k++) {
                labelBytes[k] = (byte) readUnsignedByte();
            }
            labels[j] = new String(labelBytes, "UTF-8");
        }

        String midletVersion;
        try {
            midletVersion = gameMidlet.getAppProperty("MIDlet-Version");
        } catch (Exception ex) {
            midletVersion = "1.0.0";
        }

        // This needs at least 123 labels. The "@version" placeholder in label 122 takes the
        // MIDlet-Version attribute; "1.0.0" is used only when reading the attribute throws.
        labels[122] = replaceAll(labels[122], "@version", midletVersion);

        System.gc();
    }

    private final void loadTutorial() throws Throwable {

        final DataInputStream tutorialIn = new DataInputStream(this.getClass()
                .getResourceAsStream("/tutorialtext" + textFileExt));

        // Unlike the other loaders, this one reads straight from the stream. The segment sizes are
        // only skipped.
        final int[] header = new int[tutorialIn.readInt()];
        for (int q = 0; q < header.length; q++) {
            header[q] = tutorialIn.readInt();
        }

        final int lineCount = tutorialIn.readUnsignedShort();
        tutorialIn.readUnsignedShort();
        tutorialIn.read();

        dialogText = new String[lineCount];

        for (int j = 0; j < dialogText.length; j++) {
            final int len = tutorialIn.readUnsignedShort();
            final byte[] lineBytes = new byte[len];
            for (int q = 0; q < len; q++) {
                lineBytes[q] = (byte) tutorialIn.read();
            }

            dialogText[j] = new String(lineBytes, "UTF-8");
        }

        final int stepCount = tutorialIn.readUnsignedShort();
        tutorialIn.readUnsignedShort();
        tutorialIn.read();
        stepTextIndex = new byte[stepCount];
        for (int row = 0; row < stepTextIndex.length; row++) {
            stepTextIndex[row] = (byte) tutorialIn.read();
        }

        tutorialIn.close();
        System.gc();

    }

    private final void loadChannel(int channelIndex, boolean extra)
            throws Throwable {
        final DataInputStream channelIn = new DataInputStream(this.getClass()
                .getResourceAsStream(
                        "/array_ch" + padNumber(channelIndex, 2) + ".res"));

        final int[] header = new int[channelIn.readInt()];
        int totalBytes = 0;

        for (int headerIndex = 0; headerIndex < header.length; headerIndex++) {
            header[headerIndex] = channelIn.readInt();
            totalBytes += header[headerIndex];
        }

        final byte[] channelData = new byte[totalBytes];
        channelIn.readFully(channelData);
        channelIn.close();
        System.gc();

        setReadData(channelData);
        int cellRows = readUnsignedShort();
        int cellCols = readUnsignedShort();
        readUnsignedByte();

        FightCanvas.frameCells[channelIndex] = new byte[cellRows][cellCols];
        for (int rowIndex = 0; rowIndex < cellRows; rowIndex++) {
            for (int colIndex = 0; colIndex < cellCols; colIndex++) {
                FightCanvas.frameCells[channelIndex][rowIndex][colIndex] = (byte) readUnsignedByte();
            }
        }

        int boxRows = readUnsignedShort();
        int boxCols = readUnsignedShort();
        readUnsignedByte();

        FightCanvas.collisionBoxes[channelIndex] = new byte[boxRows][boxCols];
        for (int rowIndex = 0; rowIndex < boxRows; rowIndex++) {
            for (int colIndex = 0; colIndex < boxCols; colIndex++) {
                FightCanvas.collisionBoxes[channelIndex][rowIndex][colIndex] = (byte) readUnsignedByte();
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

        int tableRows = readUnsignedShort();
        int tableCols = readUnsignedShort();
        readUnsignedByte();

        FightCanvas.attackData[channelIndex] = new short[tableRows][tableCols];

        for (int j = 0; j < tableRows; j++) {
            for (int k = 0; k < tableCols; k++) {
                FightCanvas.attackData[channelIndex][j][k] = (short) readShort();
            }
        }

        // The trailing byte table is read only when extra is true. Reading it from a file that
        // lacks it runs past the end of the buffer.
        if (extra) {
            tableRows = readUnsignedShort();
            tableCols = readUnsignedShort();
            readUnsignedByte();

            FightCanvas.aiChoices[channelIndex] = new byte[tableRows][tableCols];

            for (int j = 0; j < tableRows; j++) {
                for (int k = 0; k < tableCols; k++) {
                    FightCanvas.aiChoices[channelIndex][j][k] = (byte) readUnsignedByte();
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
                // frameIntervalMs is used here as the minimum number of milliseconds between frames,
                // 100 by default. While loading, a frame runs on every pass with no wait.
                if ((now = System.currentTimeMillis()) - lastFrame > frameIntervalMs || true == loading) {
                    gcFrameCount++;
                    // Every fifth frame forces a garbage collection.
                    if (gcFrameCount >= 5) {
                        System.gc();
                        gcFrameCount = 0;
                    }
                    lastFrame = now;
                    updateKeyState();
                    // tick always returns true, so the loop ends only when something throws.
                    if (!tick()) {
                        running = 0;
                    }
                    // During loading, the loading screen is repainted and flushed synchronously
                    // instead of this canvas.
                    if (loading && null != loadingScreen) {
                        loadingScreen.repaint();
                        loadingScreen.serviceRepaints();
                    } else {
                        this.repaint();
                    }
                }
                Thread.sleep(1L);
            }
        } catch (Throwable e) {
        }
        // The options are saved before notifyDestroyed, however the loop ended.
        saveOptions();
        gameMidlet.notifyDestroyed();
    }

    private final boolean tick() {
        ensureDisplay();
        handleRestart();
        updateTimers();
        actors.flushIds();
        actors.sortDrawOrder();
        return true;
    }

    // Nothing is left to advance here: each entry's handler keeps its own timers.
    private final void updateTimers() {
    }

    // Called once when the carried item breaks (applyHitStun sets roundOver): track 3 is the
    // one loaded track that nothing else requests.
    private final void handleRoundEnd() {
        setTrackIndex(3);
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
            if (demoPlay) {
                needsRedraw = true;
            }
            if (-1 != fightActor) {
                // The selected slot is flagged through state entry 7.
                actorStates[fightActor][7] = 1;
            }
            pendingRestart = false;
            inputLocked = false;
            // Track 0 is requested again only if music was playing and selectedIndex is 0.
            if (selectedIndex == 0 && musicPlaying) {
                setTrackIndex(0);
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

            // Splash screens are drawn as long as logoImages is set. The game view is drawn only
            // once logoImages is null and actorStates exists.
            if (null != logoImages) {

                g.setColor(0x00, 0x00, 0x00);
                g.fillRect(0, 0, 176, 0xCC);

                // The two logos are stacked with a 6-pixel gap, and the pair is centred on the 176
                // x 204 screen. With heights 40 and 30, the block is 76 high, the first logo sits
                // at y 65 and the second at 6 + 65 + 40 = 111.
                final int logoBlockHeight = logoImages[0].getHeight()
                        + logoImages[1].getHeight() + 6;

                final int firstLogoY = ((0xCC - logoBlockHeight) >> 1) + 1;
                final int firstLogoX = (176 - logoImages[0].getWidth()) >> 1;
                final int secondLogoX = (176 - logoImages[1].getWidth()) >> 1;

                final int secondLogoY = 6 + firstLogoY + logoImages[0].getHeight();

                final int titleY = ((0xCC - titleImage
                        .getHeight()) >> 1) + 1;
                final int titleX = (176 - titleImage
                        .getWidth()) >> 1;

                final int gameNameY = ((0xCC - gameNameImage
                        .getHeight()) >> 1) + 1;
                final int gameNameX = (176 - gameNameImage
                        .getWidth()) >> 1;

                // showGameNameSplash shows the game name 20 pixels above centre with the rating logo at the
                // bottom left; showTitleSplash shows the title; otherwise the two logos are shown.
                if (showGameNameSplash) {
                    if (gameNameImage != null) {
                        g.drawImage(gameNameImage, gameNameX, gameNameY - 20,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    if (ratingLogoImage != null) {
                        g.drawImage(ratingLogoImage, 0, 0xCC - ratingLogoImage.getHeight(),
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else if (showTitleSplash) {
                    if (titleImage != null) {
                        g.drawImage(titleImage, titleX,
                                titleY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    if (logoImages[0] != null) {
                        g.drawImage(logoImages[0], firstLogoX,
                                firstLogoY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (logoImages[1] != null) {
                        g.drawImage(logoImages[1], secondLogoX,
                                secondLogoY, Graphics.TOP | Graphics.LEFT);
                    }
                }

            } else if (null != actorStates) {
                actors.draw(g);
            }

        }

        catch (Exception ex) {
            System.out.println("Exception in paint:" + ex);
            ex.printStackTrace();
        }

    }


   
   private final void drawClippedImage(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      graphics.setClip(x, y, width, height);
      // Shifts the image so the source rectangle lands on (x, y); anchor 20 is TOP | LEFT. The
      // clip is then reset to the full 176x204 screen.
      graphics.drawImage(image, x - srcX, y - srcY, 20);
      graphics.setClip(0, 0, 176, 204);
   }

   private final int measureString(String text) {
      // Width in pixels is 8 per character plus 1, e.g. "MENU" gives 33. Characters are counted,
      // not glyphs.
      return text.length() * 8 + 1;
   }

   private final int measureBytes(byte[] bytes) {
      return this.measureString(new String(bytes));
   }

   private final void drawBytesAt(Graphics graphics, byte[] bytes, int x, int y) {
      drawGlyphText(graphics, bytes, x, y, 0, 0, this.measureBytes(bytes), 9);
   }

   private final void drawStringAt(Graphics graphics, String text, int x, int y) {
      this.drawBytesAt(graphics, text.getBytes(), x, y);
   }

   private final void drawCenteredString(Graphics graphics, String text, int y) {
      // 88 is half of the 176-pixel screen width, so "MENU" (33 wide) starts at 88 - 16 = 72.
      this.drawBytesAt(graphics, text.getBytes(), 88 - (this.measureString(text) >> 1), y);
   }

   // Draws text with the bitmap font: glyphs are 9x9 cells, 18 per row in the font image,
   // and a glyph may stand for a sequence of several bytes.
   private final void drawGlyphText(Graphics graphics, byte[] bytes, int x, int y, int offX, int offY, int clipW, int clipH) {
      int index = 0;
      int penX = x - offX;

      while (true) {
         if (index < bytes.length) {
            // A zero byte ends the text even before the end of the array.
            if (bytes[index] != 0) {
               if (bytes[index] == 32) {
                  index++;
                  penX += 8;
                  continue;
               }

               // The byte '@' (64) is overwritten with a space in the caller's array. Unlike a
               // plain space, it is then looked up and drawn as a glyph.
               if (bytes[index] == 64) {
                  bytes[index] = 32;
               }

               int glyphIndex = 0;

               while (true) {
                  if (glyphIndex < glyphBytes.length) {
                     int matchLen;
                     // The first table entry whose whole byte sequence matches at index wins, so
                     // an entry that is a prefix of a longer one must come after it. An entry of
                     // length 0 matches any byte.
                     for(matchLen = 0; matchLen < glyphLengths[glyphIndex] && glyphBytes[glyphIndex][matchLen] == bytes[index + matchLen]; ++matchLen) {
                     }

                     if (matchLen != glyphLengths[glyphIndex]) {
                        ++glyphIndex;
                        continue;
                     }

                     // penOffset is the glyph's right edge measured from x. With offX = 4 the
                     // first glyph starts at x - 4, so penOffset = 5, skipX = 4 and tileW = 5: its
                     // 4 leftmost columns are skipped and the rest is drawn at x. A glyph that
                     // starts beyond clipW gets width 0.
                     int penOffset = (penX + 9) - x;
                     int srcLeft = penOffset < 0 ? 0 : penOffset;
                     int skipX = srcLeft < 9 ? 9 - srcLeft : 0;
                     int tileW;
                     if (srcLeft > clipW) {
                        tileW = srcLeft - 9 > clipW ? 0 : 9 - srcLeft % clipW;
                     } else {
                        tileW = srcLeft < 9 ? srcLeft : 9;
                     }

                     int tileH = clipH < 9 ? clipH : 9;
                     // Glyph n sits in font column n % 18 and row n / 18, each cell 9 pixels
                     // square. Glyph 20 is at (18, 9) plus offY. The pen moves only 8, so
                     // neighbouring glyphs overlap by one column.
                     this.drawClippedImage(graphics, fontImage, penX + skipX, y, glyphIndex % 18 * 9 + skipX, glyphIndex / 18 * 9 + offY, tileW, tileH);
                     if (glyphLengths[glyphIndex] > 0) {
                        index += glyphLengths[glyphIndex] - 1;
                     }
                  }

                  // An unmatched byte leaves a blank 8-pixel gap. A matched glyph consumes its
                  // whole byte sequence.
                  ++index;
                  penX += 8;
                  break;
               }

               continue;
            }
         }

         return;
      }
   }

   private final void drawGlyphString(Graphics graphics, String text, int x, int y, int offX, int offY, int clipW, int clipH) {
      this.drawGlyphText(graphics, text.getBytes(), x, y, offX, offY, clipW, clipH);
   }
   private final void drawTwoButtons(Graphics graphics, String left, String right) {
      // A null label hides that button. Each button is a 54x15 outline around a 52x13 fill, with
      // the label centred inside; a 17-pixel label starts 18 pixels in. The left label goes at
      // confirmButtonX (122) and the right one at backButtonX (0).
      graphics.setColor(255, 255, 255);
      if (left != null) {
         graphics.drawRect(this.confirmButtonX, this.buttonY, 53, 14);
      }

      if (right != null) {
         graphics.drawRect(this.backButtonX, this.buttonY, 53, 14);
      }

      graphics.setColor(59, 40, 29);
      if (left != null) {
         graphics.fillRect(this.confirmButtonX + 1, this.buttonY + 1, 52, 13);
      }

      if (right != null) {
         graphics.fillRect(this.backButtonX + 1, this.buttonY + 1, 52, 13);
      }

      if (left != null) {
         this.drawBytesAt(graphics, left.getBytes(), this.confirmButtonX + (54 - this.measureString(left) >> 1), this.buttonY + 3);
      }

      if (right != null) {
         this.drawBytesAt(graphics, right.getBytes(), this.backButtonX + (54 - this.measureString(right) >> 1), this.buttonY + 3);
      }
   }

   private final void drawRoundedFrame(Graphics graphics, int x, int y, int w, int h, int radius) {
      // Draws radius nested outlines, each one pixel further in. The horizontal lines stop one
      // pixel short of each end, so the corner pixels are drawn only by the vertical lines.
      for(int pass = 0; pass < radius; ++pass) {
         int innerW = w - (pass << 1);
         int innerH = h - (pass << 1);
         graphics.drawLine(x + pass, y + pass, x + pass, y + pass + innerH);
         graphics.drawLine(x + pass + innerW, y + pass, x + pass + innerW, y + pass + innerH);
         graphics.drawLine(x + pass + 1, y + pass, x + pass + 1 + (innerW - 2), y + pass);
         graphics.drawLine(x + pass + 1, y + pass + innerH, x + pass + 1 + (innerW - 2), y + pass + innerH);
      }

   }

   // Fills the rectangle with diagonal hatching lines two pixels apart.
   private final void drawDiamondFrame(Graphics graphics, int x, int y, int w, int h) {
      // The lines run at 45 degrees; the two branches differ only in which side is longer, and the
      // shorter side bounds each line.
      if (w >= h) {
         for(int pass = (w - h >> 1) - 1; pass >= 0; --pass) {
            graphics.drawLine(x + (pass << 1), y, x + h + (pass << 1), y + h);
         }

         for(int pass = (h >> 1) - 1; pass >= 0; --pass) {
            graphics.drawLine(x, y + (pass << 1), x + h - (pass << 1), y + h);
            graphics.drawLine(x + w - h - (w + h) % 2 + (pass << 1), y, x + w - (w + h) % 2, y + h - (pass << 1));
         }
      } else {
         for(int pass = (w >> 1) - 1; pass >= 0; --pass) {
            graphics.drawLine(x + (pass << 1), y, x + w, y + w - (pass << 1));
            graphics.drawLine(x, y + h - w - (w + h) % 2 + (pass << 1), x + w - (pass << 1), y + h - (w + h) % 2);
         }

         for(int pass = (h - w >> 1) - 1; pass >= 0; --pass) {
            graphics.drawLine(x, y + (pass << 1), x + w, y + w + (pass << 1));
         }
      }

   }

   private final void drawGradientBorder(Graphics graphics, int x, int y, int w, int h, int levels) {
      int right = x + w;
      int bottom = y + h;

      // Each level draws one ring and moves one pixel in. Top and left are dark and get lighter by
      // 15 per level; bottom and right are light and get darker by 20 per level. Only the
      // innermost ring gets the extra boost, clamped to 0..255. With levels = 3 the innermost dark
      // red is 40 + 45 + 30 = 115, and its light red is min(226 + 60, 255) - 40 = 215.
      for(int level = 0; level < levels; ++level) {
         int lightBoost;
         int darkBoost;
         if (levels - 1 == level) {
            lightBoost = levels * 20;
            darkBoost = levels * 15;
         } else {
            lightBoost = 0;
            darkBoost = 0;
         }

         graphics.setColor(40 + darkBoost + level * 15 > 255 ? 255 : 40 + darkBoost + level * 15, 27 + darkBoost + level * 15 > 255 ? 255 : 27 + darkBoost + level * 15, 18 + darkBoost + level * 15 > 255 ? 255 : 18 + darkBoost + level * 15);
         graphics.drawLine(x, y, x, bottom);
         graphics.drawLine(x, y, right, y);
         int red = 226 + lightBoost > 255 ? 255 : 226 + lightBoost;
         int green = 206 + lightBoost > 255 ? 255 : 206 + lightBoost;
         int blue = 181 + lightBoost > 255 ? 255 : 181 + lightBoost;
         graphics.setColor(red - level * 20 < 0 ? 0 : red - level * 20, green - level * 20 < 0 ? 0 : green - level * 20, blue - level * 20 < 0 ? 0 : blue - level * 20);
         graphics.drawLine(right, y + 1, right, bottom);
         graphics.drawLine(x + 1, bottom, right, bottom);
         ++x;
         ++y;
         --right;
         --bottom;
      }

      // After the loop, x, y, right and bottom sit just inside the rings. These two diagonals fill
      // the top-left and bottom-right corners across all levels.
      graphics.setColor(90, 77, 68);
      graphics.drawLine(x - 1, y - 1, x - levels, y - levels);
      graphics.setColor(176, 156, 131);
      graphics.drawLine(right + 1, bottom + 1, right + levels, bottom + levels);
   }

   public final void resetInputState() {
      keysPressed = 0;
      keysHeld = 0;
      keysReleased = 0;
      keysPressedTwice = 0;
      tickPresses = 0;
      tickRepresses = 0;
      tickReleases = 0;
   }

   public final void KEYPRESSED(int keyCode) {
      // -8 shares the bit of soft key 21.
      if (keyCode == -8) {
         keyCode = 21;
      }

      // keysDownCount counts keys down: it goes up on press and down on release.
      ++this.keysDownCount;
      int mask = this.keyCodeToMask(0, keyCode);
      // A second press of a key already pressed in this tick goes to tickRepresses and cancels any
      // release recorded for it, so a quick press-release-press still reads as held.
      if ((tickPresses & mask) != 0) {
         tickRepresses |= mask;
         tickReleases &= ~tickRepresses;
      } else {
         tickPresses |= mask;
      }

   }

   public final void KEYRELEASED(int keyCode) {
      if (keyCode == -8) {
         keyCode = 21;
      }

      --this.keysDownCount;
      tickReleases |= this.keyCodeToMask(0, keyCode);
   }

   // Turns the key events gathered since the last tick into the per-frame key bit masks.
   private final void updateKeyState() {
      // keysDownCount counts presses minus releases. Below zero the events are out of step, so every
      // mask is cleared.
      if (this.keysDownCount < 0) {
         this.keysDownCount = 0;
         this.resetInputState();
      }

      // keysPressed gets the keys pressed this tick that were not already held, and keysHeld keeps
      // them until a release arrives. keysReleased collects the keys released this tick plus the keys
      // pressed twice within it.
      keysPressed = ~keysHeld & tickPresses;
      keysHeld = (keysHeld | keysPressed) & ~tickReleases;
      keysReleased = tickPresses & tickRepresses | tickReleases;
      keysPressedTwice = tickRepresses;
      tickPresses = 0;
      tickRepresses = 0;
      // Each tick starts with both soft key bits (131072 | 262144) marked as released. A soft key
      // therefore shows up in keysPressed on the tick it is pressed but never stays in keysHeld,
      // unless it was pressed twice within that tick.
      tickReleases = 393216;
   }

   // Maps a key code (type 0) or a soft key number (type 1) to its key bit.
   private final int keyCodeToMask(int type, int keyCode) {
      if (type == 0) {
         // Digits 0-9 map to 32 << digit, e.g. '5' (53) gives 1024. '#' gives 32768, '*' 65536,
         // and the soft keys 131072 and 262144. Other keys fall back to game actions: LEFT 1,
         // RIGHT 2, UP 4, DOWN 8, FIRE 16. A key with no mapping gives 0.
         switch (keyCode) {
            case -22:
            case 22:
               return 131072;
            case -21:
            case 21:
               return 262144;
            case -8:
               return 262144;
            case 35:
               return 32768;
            case 42:
               return 65536;
            case 48:
               return 32;
            case 49:
               return 64;
            case 50:
               return 128;
            case 51:
               return 256;
            case 52:
               return 512;
            case 53:
               return 1024;
            case 54:
               return 2048;
            case 55:
               return 4096;
            case 56:
               return 8192;
            case 57:
               return 16384;
            default:
               switch (this.getGameAction(keyCode)) {
                  case 1:
                     return 4;
                  case 2:
                     return 1;
                  case 5:
                     return 2;
                  case 6:
                     return 8;
                  case 8:
                     return 16;
               }
         }
      } else if (type == 1) {
         switch (keyCode) {
            case 0:
               return 262144;
            case 1:
               return 131072;
         }
      }

      return 0;
   }

   private final void initLevelFlags(int mode) {
      this.saveKeyLayout();
      // Each mask joins a game-action bit with keypad digit bits. In the four direction masks mode
      // 1 uses the digit one below mode 0. For example, dirLeft is 1 | 1024 (digit 5) in mode 0
      // and 1 | 512 (digit 4) in mode 1. specialKey and aiSpecialKey pair digit 0 with '*' in mode 0 and
      // with '#' in mode 1.
      if (mode == 0) {
         punchKey = 512;
         kickKey = 64;
         grabKey = 4096;
         blockKey = 32768;
         specialKey = 65568;
         aiSpecialKey = 65568;
         pickUpKey = 4096;
         pauseKey = 131072;
         dirLeft = 1025;
         dirRight = 2050;
         dirUp = 388;
         dirDown = 24584;
      } else {
         punchKey = 2048;
         kickKey = 256;
         grabKey = 16384;
         blockKey = 65536;
         specialKey = 32800;
         aiSpecialKey = 32800;
         pickUpKey = 16384;
         pauseKey = 131072;
         dirLeft = 513;
         dirRight = 1026;
         dirUp = 196;
         dirDown = 12296;
      }

      // dirAny is the union of the four direction masks.
      dirAny = dirLeft | dirRight | dirUp | dirDown;
   }

   private final int passThrough(int index, int value) {
      return index | value;
   }

   private final int createEntry(int updateCode) {
      int slot = this.actors.allocNode(updateCode);

      // The row is zeroed before the entry's action first runs, so set-up code starts from zeros.
      // Cached indices are refreshed afterwards because that action may set masks.
      for(int j = 0; j < actorStates[slot].length; ++j) {
         actorStates[slot][j] = 0;
      }

      this.dispatchAction(slot);
      this.refreshIndices();
      return slot;
   }

   private final void releaseEntry(int index) {
      this.actors.freeNode(index);
      // The cache is refreshed after every free as well as after every allocation.
      this.refreshIndices();
   }

   private final void retagOtherEntries(int keepId, int oldKind, int newKind) {
      // The active actor's kind is saved and put back, so retagging the others leaves it as it
      // was.
      int savedKind = this.actors.getKind(screenActor);
      this.actors.retagOthers(keepId, oldKind, newKind);
      this.actors.setKind(screenActor, savedKind);
   }

   public final void dispatchAction(int entry) {
      // Nothing runs while inputLocked is set or the entry is not running, and unlisted codes do
      // nothing. The codes that call resetLoading do so before their set-up.
      if (!inputLocked && this.actors.isRunning(entry)) {
         switch (this.actors.getUpdateCode(entry)) {
            case 0:
               this.discardEntry(entry);
               break;
            case 1:
               this.initPlayerFighter(entry);
               break;
            case 2:
               this.updateActorInput(entry);
               break;
            case 3:
               this.initCpuFighter(entry);
               break;
            case 4:
               this.updateActorMove(entry);
               break;
            case 5:
               this.initSplash(entry);
               break;
            case 6:
               this.updateSplash(entry);
               break;
            case 7:
               this.resetLoading();
               this.beginInitialLoad(entry);
               break;
            case 8:
               this.stepInitialLoad(entry);
               break;
            case 9:
               this.resetLoading();
               this.beginTitleLoad(entry);
               break;
            case 10:
               this.stepTitleLoad(entry);
               break;
            case 11:
               this.initSoundPrompt(entry);
               break;
            case 12:
               this.handleSoundPrompt(entry);
               break;
            case 13:
               this.initTopMenu(entry);
               break;
            case 14:
               this.updateMenuSelection(entry);
               break;
            case 15:
               this.setupSelectionScreen(entry);
               break;
            case 16:
               this.updateSelectionIndex(entry);
               break;
            case 17:
               this.resetLoading();
               this.beginRosterLoad(entry);
               break;
            case 18:
               this.stepRosterLoad(entry);
               break;
            case 19:
               this.initPlayerRoster(entry);
               break;
            case 20:
               this.updateMainMenu(entry);
               break;
            case 22:
               this.resetLoading();
               this.initPanel(entry);
               break;
            case 23:
               this.runPhaseSequence(entry);
               break;
            case 24:
               this.initDataRow(entry);
               break;
            case 26:
               this.resetLoading();
               this.initVersus(entry);
               break;
            case 27:
               this.loadChapterSequence(entry);
               break;
            case 28:
               this.initStatsScreen(entry);
               break;
            case 29:
               this.handleMenuEvent(entry);
               break;
            case 31:
               this.initUnlockScreen(entry);
               break;
            case 32:
               this.handleSelect(entry);
               break;
            case 33:
               this.initMenu(entry);
               break;
            case 34:
               this.handleMenuKey(entry);
               break;
            case 35:
               this.resetLoading();
               this.initHelp(entry);
               break;
            case 36:
               this.updateLoading(entry);
               break;
            case 37:
               this.initSlot(entry);
               break;
            case 38:
               this.handleToggle(entry);
               break;
            case 39:
               this.resetLoading();
               this.initConfirm(entry);
               break;
            case 40:
               this.loadResources(entry);
               break;
            case 41:
               this.initRecord(entry);
               break;
            case 42:
               this.handleStep(entry);
               break;
            case 44:
               this.resetLoading();
               this.beginTitleMenuLoad(entry);
               break;
            case 45:
               this.stepTitleMenuLoad(entry);
               break;
            case 46:
               this.initTitle(entry);
               break;
            case 47:
               this.handleMainMenu(entry);
               break;
            case 48:
               this.updateRecords(entry);
               break;
            case 49:
               this.resetLoading();
               this.beginFightLoad(entry);
               break;
            case 50:
               this.stepLoadAssets(entry);
               break;
            case 51:
               this.initFight(entry);
               break;
            case 52:
               this.updateFighters(entry);
               break;
            case 53:
               this.initPauseMenu(entry);
               break;
            case 54:
               this.updatePauseMenu(entry);
               break;
            case 56:
               this.setupEntry(entry);
               break;
            case 57:
            case 58:
            case 59:
            case 66:
            case 67:
            case 72:
            case 87:
            default:
               break;
            case 60:
               this.resetLoading();
               this.beginSelectLoad(entry);
               break;
            case 61:
               this.stepSelectLoad(entry);
               break;
            case 62:
               this.initPlayerSelect(entry);
               break;
            case 63:
               this.updatePlayerSelect(entry);
               break;
            case 64:
               this.initOpponentSelect(entry);
               break;
            case 65:
               this.updateOpponentSelect(entry);
               break;
            case 68:
               this.resetLoading();
               this.beginVenueSelectLoad(entry);
               break;
            case 69:
               this.stepVenueSelectLoad(entry);
               break;
            case 70:
               this.initVenueSelect(entry);
               break;
            case 71:
               this.updateVenueSelect(entry);
               break;
            case 73:
               this.initExitConfirm(entry);
               break;
            case 74:
               this.updateExitConfirm(entry);
               break;
            case 75:
               this.initExitNotice(entry);
               break;
            case 76:
               this.updateExitNotice(entry);
               break;
            case 77:
               this.initBarsOpening(entry);
               break;
            case 78:
               this.advanceBarsOpening(entry);
               break;
            case 79:
               this.initRoundIntro(entry);
               break;
            case 80:
               this.stepRoundIntro(entry);
               break;
            case 81:
               this.initKnockoutBanner(entry);
               break;
            case 82:
               this.updateKnockoutBanner(entry);
               break;
            case 83:
               this.resetLoading();
               this.beginResultLoad(entry);
               break;
            case 84:
               this.stepResultLoad(entry);
               break;
            case 85:
               this.initResultScreen(entry);
               break;
            case 86:
               this.updateResultScreen(entry);
               break;
            case 88:
               this.initLowHealthBanner(entry);
               break;
            case 89:
               this.updateLowHealthBanner(entry);
               break;
            case 90:
               this.initSpecialEntity(entry);
               break;
            case 91:
               this.updateSpecialEntity(entry);
               break;
            case 92:
               this.initSpawnEntity(entry);
               break;
            case 93:
               this.updateSpawnEntity(entry);
               break;
            case 94:
               this.initDustEffect(entry);
               break;
            case 95:
               this.advanceDustEffect(entry);
               break;
            case 96:
               this.initImpactEffect(entry);
               break;
            case 97:
               this.advanceImpactEffect(entry);
               break;
            case 98:
               this.initAttachedEffect(entry);
               break;
            case 99:
               this.advanceAttachedEffect(entry);
               break;
            case 100:
               this.initShadows(entry);
               break;
            case 101:
               this.updateShadows(entry);
               break;
            case 102:
               this.initStageObject(entry);
               break;
            case 103:
               this.advanceStageObject(entry);
               break;
            case 104:
               this.initTutorial(entry);
               break;
            case 105:
               this.updateTutorial(entry);
               break;
            case 106:
               this.initMoreGames(entry);
               break;
            case 107:
               this.openMoreGames(entry);
         }

      }
   }

   public final void paintEntry(Graphics graphics, int slot) {
      // A slot of -2 is skipped. While a fightActor exists and its column 5 or 6 is nonzero,
      // entries whose mask is above 128 are not painted.
      if (slot != -2) {
         if (!inputLocked && this.actors.isRunning(slot)) {
            if (fightActor == -1 || actorStates[fightActor][6] == 0) {
               if (fightActor != -1 && actorStates[fightActor][5] != 0) {
                  if (this.actors.getMask(slot) > 128) {
                     return;
                  }
               }
            } else if (this.actors.getMask(slot) > 128) {
               return;
            }

            switch (this.actors.getDrawCode(slot)) {
               case 1:
                  this.drawLoadingBar(graphics, slot);
                  break;
               case 2:
                  this.drawEntity(graphics, slot);
                  break;
               case 3:
                  this.drawSoundPrompt(graphics, slot);
                  break;
               case 4:
                  this.drawItemList(graphics, slot);
                  break;
               case 5:
                  this.drawMessagePage(graphics, slot);
                  break;
               case 6:
                  this.drawCharacterGrid(graphics, slot);
                  break;
               case 7:
                  this.drawStatusScreen(graphics, slot);
                  break;
               case 8:
                  this.drawPanel(graphics, slot);
                  break;
               case 9:
                  this.drawMenuItems(graphics, slot);
                  break;
               case 10:
                  this.drawSetup(graphics, slot);
                  break;
               case 11:
                  this.drawStats(graphics, slot);
                  break;
               case 12:
                  this.drawOptions(graphics, slot);
                  break;
               case 13:
                  this.drawMenuText(graphics, slot);
                  break;
               case 14:
                  this.drawBackground(graphics, slot);
                  break;
               case 15:
                  this.drawPauseMenu(graphics, slot);
                  break;
               case 16:
                  this.drawBorderFrame(graphics, slot);
                  break;
               case 17:
                  this.drawSubMenu(graphics, slot);
                  break;
               case 18:
                  this.paintBottomBar(graphics, slot);
                  break;
               case 19:
                  this.drawFighterDetail(graphics, slot);
                  break;
               case 20:
                  this.drawVenueSelect(graphics, slot);
                  break;
               case 21:
                  this.drawExitConfirm(graphics, slot);
                  break;
               case 22:
                  this.drawBlackBars(graphics, slot);
                  break;
               case 23:
                  this.drawRoundIntro(graphics, slot);
                  break;
               case 24:
                  this.drawKnockoutBanner(graphics, slot);
                  break;
               case 25:
                  this.drawResultScreen(graphics, slot);
                  break;
               case 26:
                  this.drawLowHealthBanner(graphics, slot);
                  break;
               case 27:
                  this.drawSpecialEntity(graphics, slot);
                  break;
               case 28:
                  this.drawSpawnEntity(graphics, slot);
                  break;
               case 29:
                  this.drawEffect(graphics, slot);
                  break;
               case 30:
                  this.drawShadows(graphics, slot);
                  break;
               case 31:
                  this.drawStageObject(graphics, slot);
                  break;
               case 32:
                  this.raiseNextWrappedText = true;
                  this.drawTutorialPanel(graphics, slot);
                  break;
               case 33:
                  this.drawMoreGames(graphics, slot);
            }

         }
      }
   }

   private final int createAndSelect(int entry, int updateCode) {
      // Key state is cleared first so keys held on the old screen do not reach the new entry.
      this.resetInputState();
      this.releaseEntry(entry);
      int created = this.createEntry(updateCode);
      return created;
   }

   private final void discardEntry(int index) {
      this.releaseEntry(index);
   }

   private void refreshIndices() {
      // These cached slot lookups by mask bit must be rerun after every allocation or free.
      leftActor = this.actors.findByMask(1);
      rightActor = this.actors.findByMask(2);
      screenActor = this.actors.findByMask(4);
      fightActor = this.actors.findByMask(128);
      itemActor = this.actors.findByMask(256);
      storyActor = this.actors.findByMask(1024);
      tutorialActor = this.actors.findByMask(2048);
   }

   private final void setupEntry(int slot) {
      // Data 57 has no action in dispatchAction, and slot 18 paints the soft key bar. Mask 4 is
      // the bit refreshIndices looks up for screenActor.
      this.actors.setUpdateCode(slot, 57);
      this.actors.setDrawCode(slot, 18);
      this.actors.setMask(slot, 4);
      this.actors.setPriorityKey(slot, 327680);
   }

   // Draws the soft key labels at the bottom of the screen for the current screen state.
   private final void paintBottomBar(Graphics graphics, int slot) {
      graphics.setClip(0, 0, 176, 204);
      // Column 1 of the state row selects which labels are shown. The bottom 17 rows are blacked
      // out unless no fightActor exists or the code is 84.
      if (fightActor != -1 && 84 != actorStates[slot][1]) {
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 187, 176, 17);
      }

      switch (actorStates[slot][1]) {
         case 12:
         case 55:
         case 74:
            if (this.pauseHelpShown) {
               this.drawTwoButtons(graphics, null, this.labels[3]);
            } else {
               this.drawTwoButtons(graphics, this.labels[4], this.labels[5]);
            }
            break;
         case 14:
            this.drawTwoButtons(graphics, this.labels[2], this.labels[22]);
            break;
         case 16:
            this.drawTwoButtons(graphics, null, this.labels[3]);
            break;
         case 20:
         case 34:
         case 38:
         case 63:
         case 65:
         case 71:
            this.drawTwoButtons(graphics, this.labels[2], this.labels[3]);
            break;
         case 21:
         case 66:
         case 67:
         case 72:
            this.drawTwoButtons(graphics, null, this.labels[3]);
            break;
         case 29:
            this.drawTwoButtons(graphics, this.labels[1], this.labels[3]);
            break;
         case 30:
            this.drawTwoButtons(graphics, this.labels[1], null);
            break;
         case 32:
            this.drawTwoButtons(graphics, this.labels[1], null);
            break;
         case 42:
            if (!this.demoPlay) {
               this.drawTwoButtons(graphics, this.labels[13], this.labels[3]);
            } else {
               this.drawTwoButtons(graphics, null, this.labels[3]);
            }
            break;
         case 43:
            this.drawTwoButtons(graphics, this.labels[13], this.labels[62]);
            break;
         case 47:
            if (this.confirmPending) {
               this.drawTwoButtons(graphics, this.labels[4], this.labels[5]);
            } else {
               this.drawTwoButtons(graphics, this.labels[2], this.labels[3]);
            }
            break;
         case 48:
            if (!this.recordsCleared && this.resetPromptShown) {
               this.drawTwoButtons(graphics, this.labels[4], this.labels[5]);
            } else {
               this.drawTwoButtons(graphics, null, this.labels[3]);
            }
            break;
         case 52:
            this.drawTwoButtons(graphics, this.labels[10], null);
            break;
         case 54:
            this.drawTwoButtons(graphics, this.labels[2], this.labels[11]);
            break;
         case 86:
            // While demoPlay is set, no buttons are drawn for this state.
            if (!this.demoPlay) {
               this.drawTwoButtons(graphics, this.labels[4], this.labels[5]);
            }
            break;
         case 87:
            this.drawTwoButtons(graphics, this.labels[1], null);
            break;
         case 107:
            if (this.moreGamesTextOnly) {
               this.drawTwoButtons(graphics, null, this.labels[3]);
            } else {
               this.drawTwoButtons(graphics, this.labels[4], this.labels[5]);
            }
            break;
         default:
            this.drawTwoButtons(graphics, null, null);
      }

      graphics.setClip(0, 0, 176, 204);
   }

// Game canvas: menus, loading screens and status rendering.


    /**
     * Sets state 14 for the given actor and records 14 in the active actor's row. screenActor must
     * already be a valid row.
     */
    private final void initTopMenu(int actor) {
        this.actors.setUpdateCode(actor, 14);
        this.actors.setDrawCode(actor, 4);
        this.actors.setMask(actor, 0);
        this.actors.setPriorityKey(actor, 0);
        // Must run before the next line. resetStats clears slot [1], so when actor equals
        // screenActor the recorded state would otherwise be wiped.
        this.resetStats(actor);
        this.frameIntervalMs = 100;
        this.actorStates[screenActor][1] = 14;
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

    private final void initMoreGames(int actor) {
        this.actors.setUpdateCode(actor, 107);
        this.actors.setDrawCode(actor, 33);
        this.actors.setMask(actor, 0);
        this.actors.setPriorityKey(actor, 0);
        this.resetStats(actor);
        this.frameIntervalMs = 100;
        this.actorStates[screenActor][1] = 107;
    }

    /**
     * Confirm (mask 0x20410 without bit 0x400) opens the URI held in app property
     * MoreGames_WAP_URI. Back (0x40000) resets input, switches to track 4 and goes to 13 via
     * createAndSelect.
     */
    private final void openMoreGames(int actor) {
        if ((keysPressed & 0x20410) != 0
            && (keysPressed & 0x400) == 0) {
            // In demo mode confirm does nothing.
            if (!moreGamesTextOnly) {
                boolean mustExit;

                // Failures leave the menu open. ConnectionNotFoundException is ignored and
                // NullPointerException just returns.
                try {
                    // platformRequest returns true when the MIDlet has to exit before the request
                    // can be served, so the app is destroyed only in that case.
                    if (mustExit = this.gameMidlet
                        .platformRequest(this.gameMidlet
                            .getAppProperty("MoreGames_WAP_URI")))
                        this.gameMidlet.notifyDestroyed();
                }
                catch (ConnectionNotFoundException e1) {
                }
                catch (NullPointerException e1) {
                    return;
                }
            }
            return;
        }
        if ((keysPressed & 0x40000) != 0) {
            this.resetInputState();
            this.setTrackIndex(4);
            this.createAndSelect(actor, 13);
            return;
        }
    }

    /**
     * In demo mode one wrapped text block replaces the six option lines, which sit 15 px apart.
     */
    private final void drawMoreGames(Graphics graphics,
        int actor) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        this.drawTiledBackground(graphics);
        this.drawCenteredString(graphics, this.labels[21], 8);
        if (this.moreGamesTextOnly) {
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
     * moreGamesEnabled is set. Each loop repeats until the index lands on a selectable item.
     */
    private final void updateMenuSelection(int actor) {
        boolean settled = false;
        this.actorStates[actor][1] = this.actorStates[actor][0];
        if ((keysPressed & 0x84) != 0) {
            // Stepping back: 4 passes 3 and lands on 2. 0 becomes -1 and wraps to 7. With 6
            // locked, 7 passes 6 and lands on 5.
            actorStates[actor][0]--;
            while (settled == false) {
                settled = true;
                if (!this.moreGamesEnabled && this.actorStates[actor][0] == 6) {
                    this.actorStates[actor][0]--;
                    settled = false;
                }
                if (this.actorStates[actor][0] == 3) {
                    this.actorStates[actor][0]--;
                    settled = false;
                }
                if (this.actorStates[actor][0] >= 0) continue;
                this.actorStates[actor][0] = 7;
            }
        } else if ((keysPressed & 0x2008) != 0) {
            // Stepping forward: 2 skips 3 to 4, 5 skips a locked 6 to 7, and 7 wraps to 0.
            actorStates[actor][0]++;
            while (settled == false) {
                settled = true;
                if (this.actorStates[actor][0] == 3) {
                    this.actorStates[actor][0]++;
                    settled = false;
                }
                if (!this.moreGamesEnabled && this.actorStates[actor][0] == 6) {
                    this.actorStates[actor][0]++;
                    settled = false;
                }
                if (this.actorStates[actor][0] < 8) continue;
                this.actorStates[actor][0] = 0;
            }
        } else {
            if ((keysPressed & 0x20410) != 0) {
                switch (this.actorStates[actor][0]) {
                    case 0: {
                        this.createAndSelect(actor, 19);
                        return;
                    }
                    case 1: {
                        this.setTrackIndex(1);
                        this.inHelpMenu = false;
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
                        this.inHelpMenu = true;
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
            if ((keysPressed & 0x40000) != 0) {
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
        this.stepLabelSlide(actor, 2, 4, 3, 5);
    }

    /**
     * Shown items are drawn 16 px apart from y = 50, skipping the same indices the selection code
     * skips. An item whose flag in slot 6 + index is not 1 takes no row.
     */
    private final void drawItemList(Graphics graphics, int actor) {
        int y = 0;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        this.drawTiledBackground(graphics);
        this.drawShakingCursor(graphics, actor, 5);
        y = 50;

        for (int slot = 0; slot < 8; ++slot) {
            if (!moreGamesEnabled && slot == 6) {
                slot++;
            }
            if (slot == 3) {
                slot++;
            }
            if (this.actorStates[actor][6 + slot] != 1) continue;
            if (slot == this.actorStates[actor][0]) {
                this.menuCursor.drawSequence(graphics, 0, 30, y - 6);
            }
            // While slot [2] is not 3, the selected label is drawn as two halves. [3] offsets the
            // left half from its centred x, and [4] is the right half's absolute x. Example: a 60
            // px label centres at 58, so with [3] = -88 its left half starts at -30.
            if (slot == this.actorStates[actor][0]
                && this.actorStates[actor][2] != 3) {
                int labelWidth = this.measureString(labels[15 + slot]);
                drawGlyphString(graphics,
                    labels[15 + slot], this.actorStates[actor][3]
                        + (176 - labelWidth >> 1),
                     y, 0, 0, labelWidth >> 1, 9);
                drawGlyphString(graphics, labels[15 + slot],
                    this.actorStates[actor][4], y, labelWidth >> 1, 0, labelWidth >> 1, 9);
            } else {
                this.drawCenteredString(graphics, labels[15 + slot], y);
            }
            y += 16;
        }
    }

    /**
     * Rows of 22 px tiles start 8 px above the screen, so the first row is clipped at the top and
     * the last at y = 204.
     */
    private final void drawTiledBackground(Graphics graphics) {
        for (int row = 0; row < menuMap.length; ++row) {
            int rowY = -8 + row * 22;
            int tileH = 22;
            int tileYOfs = 0;
            int screenY = rowY;
            // Example: the first row has rowY = -8. It is drawn at y = 0 with height 14, reading the
            // source 8 px down inside the tile.
            if (rowY < 0) {
                // off-screen above: shrink and source-shift the tile
                int off = 0 - rowY;
                screenY = 0;
                tileH = 22 - off;
                tileYOfs = 22 - tileH;
            }
            if (204 < screenY + tileH) {
                tileH -= screenY + tileH - 204;
            }
            for (int column = 0; column < menuMap[row].length; ++column) {
                // Example: id 11 reads the tile at source x = 44, y = 22.
                byte id = menuMap[row][column];
                // source tile index: id as 9-wide grid, 22px cells
                drawClippedImage(graphics, menuTileImage, 0 + column * 22, screenY,
                    id % 9 * 22,
                    id / 9 * 22 + tileYOfs,
                    22, tileH);
            }
        }
    }

    /**
     * Draws the cursor with a decaying shake. Slot [actor][shakeColumn] is a countdown that drops by 1 per
     * draw. Even values push the cursor down and right, odd values up and left, with a random 0 or
     * 1 px horizontal jitter. Example: 4 gives a y offset of +3 and 3 gives -3; at 0 the cursor
     * sits at (28, 4).
     */
    private final void drawShakingCursor(Graphics graphics,
        int actor, int shakeColumn) {
        int jitterX = 0;
        int offsetY = 0;
        if (this.actorStates[actor][shakeColumn] > 0) {
            int amplitude = this.actorStates[actor][shakeColumn] + 1 >> 1;
            if ((this.actorStates[actor][shakeColumn] & 1) == 0) {
                // The unsigned shift clears the sign bit, so the remainder is never negative.
                jitterX = (this.random.nextInt() >>> 1) % 2;
                offsetY = amplitude + 1;
            } else {
                jitterX = -((this.random.nextInt() >>> 1) % 2);
                offsetY = -(amplitude + 1);
            }
            int[] row = this.actorStates[actor];
            int column = shakeColumn;
            row[column] = row[column] - 1;
        }
        titleSprite.drawSequence(graphics, 0, 28 + jitterX, 4 + offsetY);
    }

    private final void initSoundPrompt(int actor) {
        this.actors.setUpdateCode(actor, 12);
        this.actors.setDrawCode(actor, 3);
        this.actors.setMask(actor, 0);
        this.actors.setPriorityKey(actor, 0);
        this.actorStates[screenActor][1] = 12;
    }

    /**
     * Confirm and back both go to 13. soundEnabled records which one was pressed.
     */
    private final void handleSoundPrompt(int actor) {
        if ((keysPressed & 0x20410) != 0) {
            soundEnabled = true;
            this.createAndSelect(actor, 13);
            return;
        }
        if ((keysPressed & 0x40000) != 0) {
            soundEnabled = false;
            this.createAndSelect(actor, 13);
        }
    }

    private final void drawSoundPrompt(
        Graphics graphics, int actor) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        this.drawCenteredString(graphics, this.labels[14], 102);
    }

    /**
     * Page viewer: [0] current page, [2] page count (6), [3] blink tick, [4] arrow offset.
     */
    private final void setupSelectionScreen(int actor) {
        this.setTrackIndex(0);
        this.actors.setUpdateCode(actor, 16);
        this.actors.setDrawCode(actor, 5);
        this.actors.setMask(actor, 0);
        this.actors.setPriorityKey(actor, 0);
        this.actorStates[actor][0] = 0;
        this.actorStates[actor][2] = 6;
        this.actorStates[actor][4] = 0;
        this.actorStates[actor][3] = 0;
        this.actorStates[screenActor][1] = 16;
    }

    private final void updateSelectionIndex(int actor) {
        this.actorStates[actor][1] = this.actorStates[actor][0];
        if ((keysPressed & 0x40000) != 0) {
            this.setTrackIndex(4);
            this.createAndSelect(actor, 13);
            return;
        }
        // 0x802 moves to the next page and 0x201 to the previous. The result is clamped to
        // 0..[2]-1, so pages do not wrap.
        if ((keysPressed & 0x802) != 0) {
            int[] row = this.actorStates[actor];
            int column = 0;
            row[column] = row[column] + 1;
        } else if ((keysPressed & 0x201) != 0) {
            int[] row = this.actorStates[actor];
            int column = 0;
            row[column] = row[column] - 1;
        }
        if (this.actorStates[actor][0] < 0) {
            this.actorStates[actor][0] = 0;
        }
        if (this.actorStates[actor][0] >= this.actorStates[actor][2]) {
            this.actorStates[actor][0] = this.actorStates[actor][2] - 1;
        }
        // The tick reaches 2 on every second call, then resets and flips the offset between 0 and
        // 5.
        int[] row = this.actorStates[actor];
        int column = 3;
        row[column] = row[column] + 1;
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
        int actor) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        this.drawTiledBackground(graphics);
        this.drawCenteredString(graphics, this.labels[20], 8);
        if (this.actorStates[actor][0] > 0) {
            this.drawStringAt(graphics, this.labels[120],
                0 + this.actorStates[actor][4], 8);
        }
        if (this.actorStates[actor][0] < this.actorStates[actor][2] - 1) {
            this.drawStringAt(graphics, this.labels[121],
                176 - this.measureString(this.labels[121])
                    - this.actorStates[actor][4],
                8);
        }
        StringBuffer stringBuffer = new StringBuffer();
        String pageText = this.labels[122 + this.actorStates[actor][0]];
        // Any '0' followed by '.' starts a five-character token: this character plus the four
        // skipped. The token is replaced by the game version and a line break.
        for (int charIndex = 0; charIndex < pageText.length(); ++charIndex) {
            char c;
            if ((c = pageText.charAt(charIndex)) == '0'
                && charIndex + 1 < pageText.length()
                && pageText.charAt(charIndex + 1) == '.') {
                stringBuffer.append(this.gameMidlet.version);
                stringBuffer.append("\n");
                charIndex += 4;
                continue;
            }
            stringBuffer.append(c);
        }
        this.drawWrappedLines(graphics, stringBuffer.toString(), 19, 26,
            137, 11, false);
    }

    /**
     * Replaces every non-overlapping occurrence of pattern, scanning left to right. pattern must
     * be non-empty, since an empty pattern is found at the same index on every pass.
     */
    private String replaceAll(String text, String pattern,
        String replacement) {
        StringBuffer stringBuffer = new StringBuffer();
        int start = 0;
        int found = 0;
        while ((found = text.indexOf(pattern, start)) >= 0) {
            stringBuffer.append(text.substring(start, found));
            stringBuffer.append(replacement);
            start = found + pattern.length();
        }
        stringBuffer.append(text.substring(start, text.length()));
        return stringBuffer.toString();
    }

    /**
     * Ten horizontal lines run from y + 9 up to y. Each channel gets 30 darker per line
     * and is clamped at 0. Example: the bottom line is (255, 119, 0), the fifth is (135, 0, 0) and
     * the top one is black.
     */
    private final void drawGradientBar(Graphics graphics,
        int y) {
        for (int line = 0; line <= 9; ++line) {
            int red = 255 - line * 30;
            int green = 119 - line * 30;
            int blue = 0 - line * 30;
            graphics.setColor(
                red < 0 ? 0 : red,
                green < 0 ? 0 : green,
                blue < 0 ? 0 : blue);
            graphics.drawLine(11, y + 9 - line, 165, y + 9 - line);
        }
    }

    /**
     * Sets state 20 and the animation start values. Also releases the entries held in storyActor and
     * tutorialActor when they are set.
     */
    private final void initPlayerRoster(int actor) {
        this.actors.setUpdateCode(actor, 20);
        this.actors.setDrawCode(actor, 6);
        this.actors.setMask(actor, 0);
        this.actors.setPriorityKey(actor, 0);
        this.actorStates[actor][0] = 0;
        this.actorStates[actor][0] = 0;
        this.actorStates[actor][1] = 0;
        this.actorStates[actor][2] = 0;
        this.actorStates[actor][3] = -88;
        this.actorStates[actor][4] = 176;
        this.frameIntervalMs = 100;
        this.actorStates[screenActor][1] = 20;
        if (-1 != storyActor) {
            this.releaseEntry(storyActor);
        }
        if (-1 != tutorialActor) {
            this.releaseEntry(tutorialActor);
        }
    }

    /**
     * Three options with wrap-around. While demoPlay is set, the active row records 21 for option 1 and 20
     * otherwise, and confirming option 1 does nothing.
     */
    private final void updateMainMenu(int actor) {
        if (this.demoPlay) {
            if (this.actorStates[actor][0] == 1) {
                this.actorStates[screenActor][1] = 21;
            } else {
                this.actorStates[screenActor][1] = 20;
            }
        }
        this.actorStates[actor][1] = this.actorStates[actor][0];
        if ((keysPressed & 0x84) != 0) {
            // (x - 1 + 5 - 2) % 3 equals (x + 2) % 3, a backward step that stays non-negative: 0
            // becomes 2 and 2 becomes 1.
            this.actorStates[actor][0] = (this.actorStates[actor][0] - 1 + 5 - 2) % 3;
        } else if ((keysPressed & 0x2008) != 0) {
            this.actorStates[actor][0] = (1 + this.actorStates[actor][0]) % 3;
        } else {
            if ((keysPressed & 0x20410) != 0) {
                switch (this.actorStates[actor][0]) {
                    case 0: {
                        this.createAndSelect(actor, 33);
                        return;
                    }
                    case 1: {
                        if (this.demoPlay) break;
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
            if ((keysPressed & 0x40000) != 0) {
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
        this.stepLabelSlide(actor, 2, 4, 3, 5);
    }

    /**
     * Draws rows 0, 1 and 2, 18 px apart from y = 58, and returns on reaching 3. labelIndex counts drawn
     * rows and picks labels from 26 onward.
     */
    private final void drawCharacterGrid(Graphics graphics,
        int actor) {
        int labelIndex = 0;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        this.drawTiledBackground(graphics);
        this.drawShakingCursor(graphics, actor, 5);
        int y = 58;

        for (int item = 0; item < 5; ++item) {
            if (item == 4) {
                item++;
            }
            if (item == 3) {
                return;
            }

            if (item == this.actorStates[actor][0]) {
                this.menuCursor.drawSequence(graphics, 0, 30, y - 6);
            }
            if (item == this.actorStates[actor][0]
                && this.actorStates[actor][2] != 3) {
                int labelWidth = this.measureString(labels[26 + labelIndex]);
                drawGlyphString(graphics, labels[26 + labelIndex],
                    this.actorStates[actor][3] + (176 - labelWidth >> 1),
                    y, 0, 0, labelWidth >> 1, 9);
                drawGlyphString(graphics, labels[26 + labelIndex],
                        this.actorStates[actor][4], y, labelWidth >> 1, 0,
                        labelWidth >> 1, 9);
            } else {
                this.drawCenteredString(graphics, labels[26 + labelIndex], y);
            }
            y += 18;
            labelIndex++;
        }
        return;
    }

    private final void initPanel(int actor) {
        this.actors.setUpdateCode(actor, 23);
        this.actors.setDrawCode(actor, 1);
        this.actors.setMask(actor, 0);
        this.actors.setPriorityKey(actor, 0);
        this.actorStates[screenActor][1] = 23;
        this.retagOtherEntries(actor, 2, 1);
    }

    /**
     * Runs one step per call. loadStep is the step counter, shared with loadChapterSequence, and
     * must be 0 at the start. Calls after step 2 do nothing.
     */
    private final void runPhaseSequence(int actor) {
        switch (loadStep) {
            case 0: {
                this.releaseResources();
                // Parsed as (10000 - progress) >> 1, so progress moves halfway to 10000: 2000
                // becomes 6000.
                progress += 10000 - progress >> 1;
                loadStep++;
                return;
            }
            case 1: {
                progress = 10000;
                loadStep++;
                return;
            }
            case 2: {
                this.hideLoading();
                this.retagOtherEntries(actor, 1, 2);
                this.createAndSelect(actor, 24);
                loadStep++;
                return;
            }
        }
    }

    private final void initDataRow(int actor) {
        this.actors.setUpdateCode(actor, 25);
        this.actors.setDrawCode(actor, 0);
        this.actors.setMask(actor, 1024);
        this.actors.setPriorityKey(actor, 0);
        this.actorStates[actor][2] = 0;
        this.actorStates[actor][1] = 0;
        this.actorStates[screenActor][1] = 25;
    }

    /**
     * Fills the storyActor row. Slots from [3] list indices 0..4, first those whose bit is set in
     * unlockedFighters, then those whose bit is clear. The first group leaves out leftCharacter and, unless
     * leftCharacter is 0, index 0. Slots [7..10] get four values of 0 or 1 from unlockedVenues.
     */
    private final void shuffleTeams(int actor) {
        int index;
        int swapCount;
        int[] order = this.actorStates[storyActor];

        int writePos = 3;
        int clearCount = 0;
        int setCount = 0;
        for (index = 0; index < 5; ++index) {
            if (1 != (this.unlockedFighters >> index & 1)
                || index == this.leftCharacter
                || this.leftCharacter != 0 && index == 0) continue;
            order[writePos] = index;
            writePos++;
            setCount++;
        }
        for (index = 0; index < 5; ++index) {
            if (0 != (this.unlockedFighters >> index & 1)) continue;
            order[writePos] = index;
            writePos++;
            clearCount++;
        }
        if (this.leftCharacter != 0) {
            order[writePos] = 0;
        }
        int pick = 0;
        swapCount = 32 + (this.random.nextInt() >>> 1) % 2;
        // Each group is shuffled on its own by 32 or 33 adjacent swaps. The swap index is at most
        // group size minus 2, so no entry crosses into the other group. A group with fewer than
        // two entries is left unchanged.
        for (index = 0; index < swapCount; ++index) {
            if (setCount < 2) break;
            pick = (this.random.nextInt() >>> 1) % (setCount - 1);
            int swapTemp = order[3 + pick + 1];
            order[3 + pick + 1] = order[3 + pick];
            order[3 + pick] = swapTemp;
        }
        pick = 0;
        // % 1 is always 0, so this group gets exactly 32 swaps.
        swapCount = 32 + (this.random.nextInt() >>> 1) % 1;
        for (index = 0; index < swapCount; ++index) {
            if (clearCount < 2) break;
            pick = (this.random.nextInt() >>> 1) % (clearCount - 1);
            int swapTemp = order[3 + setCount + pick + 1];
            order[3 + setCount + pick + 1] = order[3 + setCount + pick];
            order[3 + setCount + pick] = swapTemp;
        }
        boolean[] used = new boolean[2];
        int clearBitCount = 0;
        int setBitCount = 0;
        index = 7;
        int bit = 0;
        while (true) {
            if (bit < 2) {
                used[bit] = false;
                if (1 == (this.unlockedVenues >> bit & 1)) {
                    setBitCount++;
                } else {
                    clearBitCount++;
                }
                ++bit;
                continue;
            }
            // The first picks use the set bits of unlockedVenues, each once, then the clear bits.
            // Every later pick differs from the previous slot, so with two values they alternate.
            // Example: bits 0b01 give 0, 1, 0, 1.
            for (bit = 0; bit < 4; ++bit) {
                if (index - 7 < setBitCount) {
                    do {
                        pick = (this.random.nextInt() >>> 1) % 2;
                    } while (1 != (this.unlockedVenues >> pick & 1)
                        || false != used[pick]);
                    order[index] = pick;
                    used[pick] = true;
                    ++index;
                    continue;
                }
                if (index - 7 < setBitCount + clearBitCount) {
                    do {
                        pick = (this.random.nextInt() >>> 1) % 2;
                    } while (0 != (this.unlockedVenues >> pick & 1)
                        || false != used[pick]);
                    order[index] = pick;
                    used[pick] = true;
                    ++index;
                    continue;
                }
                if ((index - 7) % 2 == 0) {
                    for (int venue = 0; venue < 2; ++venue) {
                        used[venue] = false;
                    }
                }
                do {
                    pick = (this.random.nextInt() >>> 1) % 2;
                } while (pick == order[index - 1]
                    || false != used[pick]);
                order[index] = pick;
                used[pick] = true;
                ++index;
            }
            return;
        }
    }

    private final void initVersus(int actor) {
        this.actors.setUpdateCode(actor, 27);
        this.actors.setDrawCode(actor, 1);
        this.actors.setMask(actor, 0);
        this.actors.setPriorityKey(actor, 0);
        this.actorStates[screenActor][1] = 27;
        this.retagOtherEntries(actor, 2, 1);
    }

    /**
     * Loads the chosen stage over several calls. The stage in [storyActor][1] selects currentVenue from
     * slot 7 + stage and rightCharacter from slot 3 + stage.
     */
    private final void loadChapterSequence(int actor) {
        int stage;
        stage = this.actorStates[storyActor][1];
        try {
            switch (loadStep) {
                case 0: {
                    currentVenue = this.actorStates[storyActor][7 + stage];
                    rightCharacter = this.actorStates[storyActor][3 + stage];
                    this.releaseResources();
                    progress = 2000;
                    loadStep++;
                    break;
                }
                case 1: {
                    progress = 4000;
                    loadStep++;
                    break;
                }
                case 2: {
                    // Draws the stage background into a 144x58 image, then loads "/chN.res" with N
                    // = rightCharacter (2 gives "/ch2.res"). rightCharacter must be 0..4 to index fighterSprites.
                    this.venueImage = Image.createImage(144, 58);
                    this.venueGraphics = this.venueImage.getGraphics();
                    this.venueGraphics.setColor(0, 0, 0);
                    this.venueGraphics.fillRect(0, 0, 144, 58);
                    System.gc();
                    drawVenueLayer(this.venueGraphics, currentVenue,
                        0, 0, 64, 32, 144, 58);
                    final int character = rightCharacter;
                    ResourceLoader.load(
                        new StringBuffer().append("/ch").append(character).append(".res")
                            .toString(), 10);
                    this.fighterSprites[character] = null;
                    // Spins until the loader returns the sprite, blocking the calling thread
                    // meanwhile.
                    while (this.fighterSprites[character] == null) {
                        this.fighterSprites[character] = ResourceLoader.getCurrent();
                    }
                    progress = 6000;
                    ++loadStep;
                    break;
                }
                case 3: {
                    this.loadMenuResource();
                    progress = 10000;
                    ++loadStep;
                    break;
                }
                case 4: {
                    this.hideLoading();
                    this.retagOtherEntries(actor, 1, 2);
                    this.createAndSelect(actor, 28);
                    this.setTrackIndex(0);
                    ++loadStep;
                    break;
                }
            }
            return;
        }
        catch (Throwable throwable) {
            // Any Throwable, including one from the image allocation, returns before loadStep
            // advances, so the same step runs again on the next call.
            return;
        }
    }

    /**
     * Records 29 in the active row, or 30 when the stage index is non-zero.
     */
    private final void initStatsScreen(int actor) {
        this.actors.setUpdateCode(actor, 29);
        this.actors.setDrawCode(actor, 7);
        this.actors.setMask(actor, 0);
        this.actors.setPriorityKey(actor, 0);
        this.actorStates[actor][1] = 0;
        this.actorStates[actor][2] = 0;
        this.actorStates[screenActor][1] = 29;
        if (0 != this.actorStates[storyActor][1]) {
            this.actorStates[screenActor][1] = 30;
        }
    }

    /**
     * Confirm creates the two fighters, storing leftCharacter and rightCharacter in slot [11] of each. Back
     * is handled only on stage 0, where this actor's update code goes into slot [0] of the entry created
     * for 60.
     */
    private final void handleMenuEvent(int actor) {
        if ((keysPressed & 0x20410) != 0) {
            leftActor = this.createEntry(1);
            rightActor = this.createEntry(3);
            this.actorStates[leftActor][11] = this.leftCharacter;
            this.actorStates[rightActor][11] = this.rightCharacter;
            this.loadActorStats(leftActor);
            this.loadActorStats(rightActor);
            this.createAndSelect(actor, 49);
            return;
        }
        if ((keysPressed & 0x40000) != 0) {
            if (0 == this.actorStates[storyActor][1]) {
                int callerCode = this.actors.getUpdateCode(actor);
                int loaderEntry = this.createAndSelect(actor, 60);

                this.actorStates[loaderEntry][0] = callerCode;
            }
            return;
        }
        this.advancePreviewFrame(actor);
    }

    /**
     * Advances the frame in [1] and wraps it at the length of sequence [2] of the right fighter's
     * animation.
     */
    private final void advancePreviewFrame(int actor) {
        int character = this.rightCharacter;
        int anim = this.actorStates[actor][2];

        this.actorStates[actor][1]++;
        if (this.actorStates[actor][1] >= animFrames[character][anim].length) {
            this.actorStates[actor][1] = 0;
        }
    }

    private final void drawStatusScreen(Graphics graphics,
            int actor) {
        int character = this.rightCharacter;
        int frame = this.actorStates[actor][1];
        int anim = this.actorStates[actor][2];
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 204);
        this.drawTiledBackground(graphics);
        if (this.actorStates[storyActor][1] != 0) {
            this.drawCenteredString(graphics, this.labels[31], 2);
        } else {
            this.drawCenteredString(graphics, this.labels[34], 2);
        }
        
        graphics.setColor(206,198,174);
        graphics.fillRect(0,14,176,150);


        graphics.setColor(255,120,0);
        drawRoundedFrame(graphics,0,14,176,150,2);
        graphics.setColor(255,120,0);
        graphics.fillRect(16,18, measureString(labels[32])+4,13);
        graphics.fillRect(16,64, measureString(labels[33])+4,13);
        drawStringAt(graphics,labels[32],18,20);
        drawStringAt(graphics,labels[83+character],18,38);
        drawStringAt(graphics,labels[33],18,66);
        this.drawCenteredString(graphics, this.labels[78+currentVenue], 140);
        // Slot [2] of the storyActor row is shown scaled by 100/1000 with integer division: 1234
        // shows as 123.
        this.drawCenteredString(graphics, new StringBuffer()
            .append(this.labels[108])
            .append(padNumber(this.actorStates[storyActor][2] * 100 / 1000, 4))
            .toString(), 151);
        drawClippedImage(graphics, this.venueImage,
            16, 80, 0, 0, 144, 58);
        drawGradientBorder(graphics,16,80,144,58,2);
        // Uses the same character, sequence and frame indices as advancePreviewFrame, so both must read
        // rightCharacter for the same fighter.
        drawSpriteFrame(graphics, this.fighterSprites[character],
                animFrames[character][anim][frame],
                character, -1, 128, 62);
    }



	private final void initUnlockScreen(int actor)
	{
		this.actors.setUpdateCode(actor, 32);
		this.actors.setDrawCode(actor, 8);
		this.actors.setMask(actor, 0);
		this.actors.setPriorityKey(actor, 0);

		this.frameIntervalMs = 100;

		this.actorStates[screenActor][1] = 32;

		// Both fields are preset to -1. If unlockReward does not run or leaves them at -1, the entry
		// quits.
		this.actorStates[actor][0] = (-1);
		this.actorStates[actor][1] = (-1);
		if ((storyActor != -1) && (this.actorStates[storyActor][1] == 4) && (difficultySetting >= 1)) {
			unlockReward(actor);

			saveFightData();
		}

		if ((this.actorStates[actor][0] == -1) && (this.actorStates[actor][1] == -1)) {
			retagOtherEntries(actor, 1, 2);
			// Player 1's state becomes 87 with a second player and 86 without one.
			if (storyActor != -1)
				this.actorStates[screenActor][1] = 87;
			else {
				this.actorStates[screenActor][1] = 86;
			}
			releaseEntry(actor);
		} else {
			saveFightData();
		}
	}

	private final void handleSelect(int entryId)
	{
		if ((keysPressed & 0x20410) != 0) {
			setTrackIndex(1);
			retagOtherEntries(entryId, 1, 2);
			if (-1 != storyActor)
				this.actorStates[screenActor][1] = 87;
			else {
				this.actorStates[screenActor][1] = 86;
			}
			releaseEntry(entryId);
		}
	}

	private final void drawPanel(Graphics g, int entryId)
	{
		// The screen is 176 by 204. It is cleared to black before the background is tiled.
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		drawTiledBackground(g);
		drawCenteredString(g, this.labels[99], 6);
		drawFighterCard(g, entryId, 0, 24, 176, 118);
	}

	private final void initMenu(int actor)
	{
		this.actors.setUpdateCode(actor, 34);
		this.actors.setDrawCode(actor, 9);
		this.actors.setMask(actor, 0);
		this.actors.setPriorityKey(actor, 0);

		// The selection starts on the middle of three entries, with the slide-in offsets matching
		// those used in resetStats.
		this.actorStates[actor][0] = 1;
		this.actorStates[actor][1] = 1;
		this.actorStates[actor][2] = 0;
		this.actorStates[actor][3] = -88;
		this.actorStates[actor][4] = 176;
		this.frameIntervalMs = 100;

		this.actorStates[screenActor][1] = 34;
	}

	private final void handleMenuKey(int actor)
	{
		this.actorStates[actor][1] = this.actorStates[actor][0];
		if ((keysPressed & 0x84) != 0) {
			// Adding 3 before % keeps the index from going negative, since Java's % takes the sign
			// of the dividend. For example, 0 moves to 2.
			this.actorStates[actor][0] = ((this.actorStates[actor][0] - 1 + 3) % 3);
		} else if ((keysPressed & 0x2008) != 0) {
			this.actorStates[actor][0] = ((this.actorStates[actor][0] + 1) % 3);
		} else if ((keysPressed & 0x20410) != 0) {
			setTrackIndex(1);
			difficultySetting = this.actorStates[actor][0];
			// the starting stage depends on the chosen entry and on whether a second player is present
			if (storyActor != -1) {
				switch (this.actorStates[actor][0]) {
				case 0:
					aiLevel = 0;
					break;
				case 1:
					aiLevel = 3;
					break;
				case 2:
					aiLevel = 5;
					break;
				}
			} else {
				switch (this.actorStates[actor][0]) {
				case 0:
					aiLevel = 0;
					break;
				case 1:
					aiLevel = 4;
					break;
				case 2:
					aiLevel = 8;
					break;
				}
			}
			createAndSelect(actor, 37);
			return;
		} else if ((keysPressed & 0x40000) != 0) {
			setTrackIndex(4);
			createAndSelect(actor, 19);
			return;
		}
		// When the selection changes, the halves restart their slide. The left half starts 88 px
		// left of its centred spot, and the right half starts at x 176, off screen.
		if (this.actorStates[actor][1] != this.actorStates[actor][0]) {
			this.actorStates[actor][2] = 0;
			this.actorStates[actor][3] = -88;
			this.actorStates[actor][4] = 176;
		}
		stepLabelSlide(actor, 2, 4, 3, 5);
	}

	private final void drawMenuItems(Graphics g, int actor)
	{
		int y = 56;

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		drawTiledBackground(g);
		drawShakingCursor(g, actor, 5);

		for (int i = 0; i < 3; i++) {
			if (i == this.actorStates[actor][0]) {
				this.menuCursor.drawSequence(g, 0, 30, y - 6);
			}
			// While [2] is not 3, the label is drawn as two halves at the offsets in [3] and [4].
			// Otherwise it is drawn whole and centred. (176 - labelWidth) >> 1 centres it; for example,
			// labelWidth 60 gives x 58.
			if ((i == this.actorStates[actor][0]) && (this.actorStates[actor][2] != 3)) {
				int labelWidth = measureString(this.labels[35 + i]);
				drawGlyphString(g, this.labels[35 + i], this.actorStates[actor][3] + (176 - labelWidth >> 1), y, 0, 0, labelWidth >> 1, 9);

				drawGlyphString(g, this.labels[35 + i], this.actorStates[actor][4], y, labelWidth >> 1, 0, labelWidth >> 1, 9);
			}
			else {
				drawCenteredString(g, this.labels[35 + i], y);
			}
			y += 20;
		}
	}

	private final void initHelp(int actor)
	{
		this.actors.setUpdateCode(actor, 36);
		this.actors.setDrawCode(actor, 1);
		this.actors.setMask(actor, 0);
		this.actors.setPriorityKey(actor, 0);

		this.actorStates[screenActor][1] = 36;
		retagOtherEntries(actor, 2, 1);
	}

	private final void updateLoading(int actor)
	{
		// Each call runs one loading step and then advances loadStep. An exception leaves loadStep
		// unchanged, so the same step runs again on the next call. Case 2 never increments
		// loadStep, so it repeats until the entry changes.
		try {
			switch (loadStep) {
			case 0:
				releaseResources();
				playTrack(1);
				// The shift binds looser than the subtraction, so this moves progress halfway
				// toward 10000: from 0 it becomes 5000, and from 4000 it becomes 7000.
				progress += 10000 - progress >> 1;
				loadStep++;
				break;
			case 1:
				loadTitleResource();
				progress = 10000;
				loadStep++;
				break;
			case 2:
				hideLoading();
				retagOtherEntries(actor, 1, 2);
				createAndSelect(actor, 37);
				break;
			}
		} catch (Throwable e) {
		}
	}

	private final void initSlot(int actor)
	{
		this.actors.setUpdateCode(actor, 38);
		this.actors.setDrawCode(actor, 10);
		this.actors.setMask(actor, 0);
		this.actors.setPriorityKey(actor, 0);

		this.actorStates[screenActor][1] = 38;
		this.actorStates[actor][0] = keyLayout;
	}

	private final void handleToggle(int actor)
	{
		if ((keysPressed & 0x84) != 0) {
			// This screen has two entries and wraps both ways.
			this.actorStates[actor][0] = ((this.actorStates[actor][0] - 1 + 2) % 2);
		} else if ((keysPressed & 0x2008) != 0) {
			this.actorStates[actor][0] = ((this.actorStates[actor][0] + 1) % 2);
		} else if ((keysPressed & 0x20410) != 0) {
			keyLayout = this.actorStates[actor][0];
			initLevelFlags(keyLayout);
			// The update code is read before createAndSelect runs and is handed to the returned entry in
			// its field 0.
			int callerCode = this.actors.getUpdateCode(actor);
			int loaderEntry = createAndSelect(actor, 60);
			this.actorStates[loaderEntry][0] = callerCode;
			return;
		} else if ((keysPressed & 0x40000) != 0) {
			setTrackIndex(4);
			// Back goes to entry 19 when tutorialActor exists, and to 33 otherwise.
			if (-1 != tutorialActor)
				createAndSelect(actor, 19);
			else
				createAndSelect(actor, 33);
			return; }
	}

	private final void drawSetup(Graphics g, int actor)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		drawTiledBackground(g);
		drawCenteredString(g, this.labels[38], 34);
		drawCenteredString(g, this.labels[39], 56);
		int cursorY = 0;

		// Value 1 puts the arrow at y 86, beside the text at 92. Any other value puts it at y 118,
		// beside the text at 124.
		if (this.actorStates[actor][0] == 1)
			cursorY = 86;
		else cursorY = 118;
		this.menuCursor.drawSequence(g, 0, 30, cursorY);
		drawCenteredString(g, this.labels[41], 92);
		drawCenteredString(g, this.labels[40], 124);
	}

	private final void initConfirm(int actor)
	{
		this.actors.setUpdateCode(actor, 40);
		this.actors.setDrawCode(actor, 1);
		this.actors.setMask(actor, 0);
		this.actors.setPriorityKey(actor, 0);

		this.actorStates[screenActor][1] = 40;
		retagOtherEntries(actor, 2, 1);
	}

	private final void loadResources(int actor)
	{
		try {
			switch (loadStep) {
			case 0:
				releaseResources();
				// progress counts loading out of 10000. Each step sets a fixed point on
				// that scale.
				progress = 1000;
				loadStep++;
				break;
			case 1:
				setTrackIndex(1);
				progress = 4000;
				loadStep++;
				break;
			case 2:
				loadMenuResource();
				progress = 8000;
				loadStep++;
				break;
			case 3:
			{
				// the resource starts with a table of chunk sizes; only the first chunk is read
				DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/effect.res"));
				// The resource starts with an int count, then that many int sizes, then the chunk
				// bytes. Only sizes[0] bytes are read. With a count of zero, sizes[0] throws, and
				// the step is retried on the next call.
				int[] sizes = new int[stream.readInt()];
				for (int j = 0; j < sizes.length; j++) {
					sizes[j] = stream.readInt();
				}
				byte[] data = new byte[sizes[0]];
				for (int j = 0; j < data.length; j++) {
					data[j] = (byte) stream.read();
				}
				this.effects[0] = new SpriteData(data, false);
				System.gc();
				stream.close();
				System.gc();
				progress = 10000;
				loadStep++;
				break;
			}
			case 4:
				hideLoading();
				retagOtherEntries(actor, 1, 2);
				createAndSelect(actor, 41);
				loadStep++;
				break;
			}
		} catch (Throwable e) {
		}
	}

	private final void initRecord(int actor)
	{
		this.actors.setUpdateCode(actor, 42);
		this.actors.setDrawCode(actor, 11);
		this.actors.setMask(actor, 0);
		this.actors.setPriorityKey(actor, 0);
		if (-1 != storyActor) {
			this.actorStates[actor][0] = 1;
			this.actorStates[actor][1] = difficultySetting;
			this.actorStates[screenActor][1] = 43;
		}
		else {
			this.actorStates[actor][0] = 0;
			this.actorStates[actor][1] = 1;
			this.actorStates[screenActor][1] = 42;
		}
		this.actorStates[actor][2] = 0;
		this.actorStates[actor][3] = 0;
		this.actorStates[actor][4] = 0;
	}

	private final void handleStep(int entryId)
	{
		int mode = this.actorStates[entryId][0];
		int difficulty = this.actorStates[entryId][1];
		// remember which tables have been viewed
		this.actorStates[entryId][4] |= 1 << mode * 3 + difficulty;

		if ((keysPressed & 0x802) != 0)
			this.actorStates[entryId][1] = ((this.actorStates[entryId][1] + 1) % 3);
		else if ((keysPressed & 0x201) != 0)
			this.actorStates[entryId][1] = ((this.actorStates[entryId][1] + 3 - 1) % 3);
		else if ((keysPressed & 0x20410) != 0) {
			// Select flips the table row between 0 and 1, but only while demoPlay is false.
			if (!this.demoPlay) {
				setTrackIndex(1);
				this.actorStates[entryId][0] += 1;
				this.actorStates[entryId][0] %= 2;
			}
		} else if ((keysPressed & 0x40000) != 0) {
			setTrackIndex(4); int modeIndex = 0;

			// On exit, every table viewed on this screen has the flag in [2] of all five rows
			// cleared, and then the tables are saved.
			while (modeIndex < 2) {
				for (int j = 0; j < 3; j++) {
					if ((this.actorStates[entryId][4] >> modeIndex * 3 + j & 1) != 0)
						for (int k = 0; k < 5; k++) {
							recordTables[modeIndex][j][k][2] = 0;
						}
				}
				modeIndex++;
			}

			saveFightData();

			if (storyActor != -1) {
				createAndSelect(entryId, 9);
			}
			else {
				createAndSelect(entryId, 9);
			}
			return;
		}

		this.actorStates[entryId][2] += 1;

		// Every 4 ticks [3] toggles between 0 and 5. This offsets the side arrows drawn in
		// drawStats.
		if (this.actorStates[entryId][2] % 4 == 0) {
			this.actorStates[entryId][3] += 5;
			this.actorStates[entryId][3] %= 10;

			this.actorStates[entryId][2] = 0;
		}
	}

	private final void drawStats(Graphics g, int entryId)
	{
		int mode = this.actorStates[entryId][0]; int difficulty = this.actorStates[entryId][1];

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		drawTiledBackground(g);
		drawCenteredString(g, this.labels[42], 6);

		g.setColor(255, 120, 0);
		g.fillRect(44, 22, 88, 16);

		g.setColor(206, 198, 174);
		g.fillRect(44, 44, 88, 16);
		g.setColor(255, 120, 0);
		drawRoundedFrame(g, 44, 44, 88, 16, 2);

		g.setColor(206, 198, 174);
		g.fillRect(8, 66, 160, 96);

		g.setColor(255, 120, 0);
		drawRoundedFrame(g, 8, 66, 160, 96, 2);

		drawCenteredString(g, this.labels[26 + mode], 25);
		drawCenteredString(g, this.labels[35 + difficulty], 48);
		drawStringAt(g, this.labels[72], 13 - this.actorStates[entryId][3], 48);

		drawStringAt(g, this.labels[73], 163 - measureString(this.labels[73]) + this.actorStates[entryId][3], 48);
		int x;
		for (int i = 0; i < 5; i++) {
			// A row whose flag [2] is 1 shows a sprite in place of its rank label. A name index of
			// -1 marks an empty row.
			if (1 == recordTables[mode][difficulty][i][2]) {
				this.effects[0].drawSequence(g, 6, 14, 74 + 18 * i);
			}
			else if (recordTables[mode][difficulty][i][1] != -1) {
				x = 14;
				drawStringAt(g, this.labels[43 + i], x, 74 + 18 * i);
			}

			if (recordTables[mode][difficulty][i][1] != -1) {
				drawStringAt(g, this.labels[83 + recordTables[mode][difficulty][i][1]], 44, 74 + 18 * i);
				// The stored score is shown divided by 10 with integer division, so the reset
				// value 10000 shows as 1000.
				drawStringAt(g, padNumber(recordTables[mode][difficulty][i][0] * 100 / 1000, 4), 130, 74 + 18 * i);
			}
		}
	}

	private final void initTitle(int actor)
	{
		this.actors.setUpdateCode(actor, 47);
		this.actors.setDrawCode(actor, 12);
		this.actors.setMask(actor, 0);
		this.actors.setPriorityKey(actor, 0);

		this.actorStates[actor][0] = 0;

		this.frameIntervalMs = 100;

		this.actorStates[screenActor][1] = 47;

		this.actorStates[actor][2] = 0;
		this.actorStates[actor][1] = 0;

		if (this.inHelpMenu)
			this.actorStates[actor][0] = 4;
		else
			this.actorStates[actor][0] = 0;
	}

	private final void handleMainMenu(int actor)
	{
		this.showPageArrows = true;
		int first;
		int last;

		if (this.inHelpMenu) {
			first = 4;
			last = 7;
		} else {
			first = 0;
			last = 3;
		}

		if ((keysPressed & 0x84) != 0) {
			// In the help menu (inHelpMenu) the entries run 4 to 6, and last is exclusive here. Going up from
			// 4 wraps to 6, and going down from 6 wraps to 4.
			if (this.inHelpMenu) {
				this.actorStates[actor][0] -= 1;
				if (this.actorStates[actor][0] < 4) {
					this.actorStates[actor][0] = last - 1;
					return;
				}
			} else {
				this.actorStates[actor][0] -= 1;
				// skip entries that are not selectable
				boolean done = false;
				while (!done) {
					done = true;
					if ((this.actorStates[actor][0] == 2) && (!gameMidlet.subscriptionEnabled)) {
						this.actorStates[actor][0] -= 1;
						done = false;
					}
					if (this.actorStates[actor][0] == 1) {
						this.actorStates[actor][0] -= 1;
						done = false;
					}
					if (this.actorStates[actor][0] < first) {
						this.actorStates[actor][0] = last;
						done = false;
					}
				}
			}
		} else if ((keysPressed & 0x2008) != 0) {
			if (this.inHelpMenu) {
				this.actorStates[actor][0] += 1;
				if (this.actorStates[actor][0] >= last) {
					this.actorStates[actor][0] = first;
					return;
				}
			} else {
				this.actorStates[actor][0] += 1;
				boolean done = false;
				while (!done) {
					done = true;
					if ((this.actorStates[actor][0] == 2) && (!gameMidlet.subscriptionEnabled)) {
						this.actorStates[actor][0] += 1;
						done = false;
					}
					if (this.actorStates[actor][0] == 1) {
						this.actorStates[actor][0] += 1;
						done = false;
					}
					if (this.actorStates[actor][0] > last) {
						this.actorStates[actor][0] = first;
						done = false;
					}
				}
			}
		} else if ((keysPressed & 0x20410) != 0) {
			setTrackIndex(1);
			switch (this.actorStates[actor][0])
			{
			case 0:
				soundEnabled = (!soundEnabled);
				break;
			case 1:
				// The first select only raises the confirmation. A second select runs the game,
				// and back clears the confirmation instead of leaving the menu.
				if (this.confirmPending) {
					exitRequested = true;
					createAndSelect(actor, 44);
					this.confirmPending = false;
					runGame();
					break;
				}
				this.confirmPending = true;
				return;
			case 2:
				this.showPageArrows = false;
				if (this.confirmPending) {
					exitRequested = true;
					createAndSelect(actor, 44);
					this.confirmPending = false;
					runGame();
					break;
				}
				this.confirmPending = true;
				return;
			case 4:
				// [6] is the page count for the chosen help topic, used to clamp [4] in
				// updateRecords.
				this.actorStates[actor][6] = 9;
				setTrackIndex(0);
				break;
			case 5:
				setTrackIndex(0);
				this.actorStates[actor][6] = 9;
				break;
			case 6:
				this.actorStates[actor][6] = 7;
				setTrackIndex(0);
				break;
			}
			if (this.actorStates[actor][0] != 0) {
				this.actorStates[actor][4] = 0;
				this.actors.setUpdateCode(actor, 48);
				this.actors.setDrawCode(actor, 13);

				this.actorStates[screenActor][1] = 48;
				return;
			}
		} else if ((keysPressed & 0x40000) != 0) {
			if (this.confirmPending) {
				this.confirmPending = false;
				return;
			}
			setTrackIndex(4);
			retagOtherEntries(actor, 1, 2);
			createAndSelect(actor, 9);
		}
	}

	private final void drawOptions(Graphics g, int actor)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		drawTiledBackground(g);

		if (!this.inHelpMenu)
		{
			int hiddenRows = 0;

			if (this.confirmPending) {
				drawWrappedText(g, "WOULD YOU LIKE TO CANCEL SUBSCRIPTION?  <APPLICATION WILL BE CLOSED>   EXIT THE GAME?", 15, 58, 145, true);
				return;
			}

			// hiddenRows counts the hidden entries below the selection, so the arrow lands on the
			// visible row. For example, with subscriptionEnabled false, index 3 maps to row 1, so y = 58 + 29
			// - 6 = 81.
			if (this.actorStates[actor][0] >= 2) {
				if (gameMidlet.subscriptionEnabled == false) hiddenRows++;
			}
			if (this.actorStates[actor][0] >= 1) hiddenRows++;

			this.menuCursor.drawSequence(g, 0, 30, 58 + 29 * (this.actorStates[actor][0] - hiddenRows) - 6);
			drawCenteredString(g, new StringBuffer().append(this.labels[48]).append(soundEnabled ? this.labels[49] : this.labels[50]).toString(), 58);

			if (gameMidlet.subscriptionEnabled == true) {
				drawCenteredString(g, this.labels[51], 87);
				drawCenteredString(g, this.labels[52], 116);
			}
			else {
				drawCenteredString(g, this.labels[52], 87);
			}
		}
		else
		{
			// Help menu entries 4 to 6 map to rows at y 58, 87 and 116. The arrow sits 6 px above the
			// text.
			this.menuCursor.drawSequence(g, 0, 30, 29 + 29 * (this.actorStates[actor][0] - 3) - 6);
			drawCenteredString(g, new StringBuffer().append(this.labels[54]).append(this.labels[55]).toString(), 58);
			drawCenteredString(g, new StringBuffer().append(this.labels[54]).append(this.labels[56]).toString(), 87);
			drawCenteredString(g, new StringBuffer().append(this.labels[54]).append(this.labels[57]).toString(), 116);
		}
	}

	private final void updateRecords(int entryId)
	{
		// [5] keeps the page shown before this tick's input.
		this.actorStates[entryId][5] = this.actorStates[entryId][4];

		if ((keysPressed & 0x40000) != 0) {
			setTrackIndex(4);
			this.actors.setUpdateCode(entryId, 47);
			this.actors.setDrawCode(entryId, 12);

			this.actorStates[screenActor][1] = 47;
		}
		if ((!this.recordsCleared) && (this.actorStates[entryId][0] == 3) && ((keysPressed & 0x20410) != 0)) {
			// on the reset page only: wipe every record store and reset the record tables
			try {
				String[] storeNames = RecordStore.listRecordStores();

				for (int storeIndex = 0; storeIndex < storeNames.length; storeIndex++) {
					// Each deletion has its own catch, so one failing store does not stop the
					// others from being deleted.
					try {
						RecordStore.deleteRecordStore(storeNames[storeIndex]);
					}
					catch (RecordStoreException re) {
					}
				}
			}
			catch (Exception e) {
			}
			// An empty row has name index -1 and score 10000.
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 3; j++) {
					for (int k = 0; k < 5; k++) {
						recordTables[i][j][k][1] = (-1);
						recordTables[i][j][k][0] = 10000;
					}
				}

			}

			saveFightData();
			// recordsCleared blocks the wipe from running again while it stays set.
			this.recordsCleared = true;
			for (int i = 0; i < 3; i++) {
				lastFightTimes[i] = 0;
			}

			setTrackIndex(1);
			this.actors.setUpdateCode(entryId, 48);
			this.actors.setDrawCode(entryId, 13);
		} else if ((keysPressed & 0x802) != 0) {
			this.actorStates[entryId][4] += 1;
		}
		else if ((keysPressed & 0x201) != 0)
			this.actorStates[entryId][4] -= 1;
		// The page [4] is clamped to the range 0 to [6] - 1.
		if (this.actorStates[entryId][4] < 0)
			this.actorStates[entryId][4] = 0;
		if (this.actorStates[entryId][4] >= this.actorStates[entryId][6])
			this.actorStates[entryId][4] = (this.actorStates[entryId][6] - 1);
		this.actorStates[entryId][1] += 1;

		// Every 2 ticks [2] toggles between 0 and 5 to bob the page arrows.
		if (this.actorStates[entryId][1] % 2 == 0) {
			this.actorStates[entryId][2] += 5;
			this.actorStates[entryId][2] %= 10;

			this.actorStates[entryId][1] = 0;
		}
	}

	private final void drawMenuText(Graphics g, int entryId)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		drawTiledBackground(g);

		// Entry value 3 is the reset screen. Its text depends on whether the wipe has already run.
		if ((this.actorStates[entryId][0] == 3) && (!this.recordsCleared)) {
			this.resetPromptShown = true;

			drawCenteredString(g, this.labels[153], 53);
			drawCenteredString(g, this.labels[154], 68);
		}
		else if ((this.actorStates[entryId][0] == 3) && (this.recordsCleared))
		{
			this.resetPromptShown = false;

			drawCenteredString(g, this.labels[155], 53);
			drawCenteredString(g, this.labels[156], 68);
		}
		else if (this.actorStates[entryId][0] == 4) {
			this.resetPromptShown = false;

			drawCenteredString(g, this.labels[55], 8);
		}
		else if (this.actorStates[entryId][0] == 5) {
			this.resetPromptShown = false;

			drawCenteredString(g, this.labels[56], 8);
		}
		else if (this.actorStates[entryId][0] == 6) {
			this.resetPromptShown = false;

			drawCenteredString(g, this.labels[57], 8);
		}

		if ((this.actorStates[entryId][4] > 0) && (this.showPageArrows)) {
			drawStringAt(g, this.labels[120], 12 + this.actorStates[entryId][2], 8);
		}

		if ((this.actorStates[entryId][4] < this.actorStates[entryId][6] - 1) && (this.showPageArrows)) {
			drawStringAt(g, this.labels[121], 176 - measureString(this.labels[121]) - 12 - this.actorStates[entryId][2], 8);
		}

		switch (this.actorStates[entryId][0]) {
		case 4:
			// The topic bases are 9 apart, matching at most 9 pages: 128 to 136, 137 to 145, and
			// from 146 on.
			drawWrappedText(g, this.labels[128 + this.actorStates[entryId][4]], 15, 39, 145, false);
			break;
		case 5:
			drawWrappedText(g, this.labels[137 + this.actorStates[entryId][4]], 15, 39, 145, false);
			break;
		case 6:
			drawWrappedText(g, this.labels[146 + this.actorStates[entryId][4]], 15, 39, 145, false);
		}
	}

	private final int drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, boolean centered)
	{
		return drawWrappedLines(g, text, x, y, maxWidth, 10, centered);
	}

	private final int drawWrappedLines(Graphics g, String text, int x, int y, int maxWidth, int lineHeight, boolean centered)
	{
		int charWidth = 9;
		int length = text.length();
		int originalX = x;

		// The upward shift uses a fixed 9 px per character as its estimate. It is applied at most
		// once per setting of raiseNextWrappedText, because the flag is cleared straight after.
		if ((length * charWidth > maxWidth) && (this.raiseNextWrappedText))
			y -= charWidth + 2;
		this.raiseNextWrappedText = false;

		for (int from = 0; from + 1 <= length; ) {
			int pos;
			int finalPos = from + 1;
			// lines break at spaces, dots, slashes, closing parentheses and newlines
			for (pos = from + 1; measureString(text.substring(from, pos)) <= maxWidth; pos++) {
				if ((pos >= length) || (text.charAt(pos - 1) == '\n')) {
					finalPos = pos;
					break;
				}
				if ((text.charAt(pos) == ' ') || (text.charAt(pos) == '.') || (text.charAt(pos) == '/') || (text.charAt(pos) == ')')) {
					finalPos = pos + 1;
				}
			}
			// A newline ends the line but is not drawn.
			if (text.charAt(finalPos - 1) == '\n') {
				if (centered)
					drawCenteredString(g, text.substring(from, finalPos - 1), y);
				else {
					drawStringAt(g, text.substring(from, finalPos - 1), originalX, y);
				}
			}
			else if (centered)
				drawCenteredString(g, text.substring(from, finalPos), y);
			else {
				drawStringAt(g, text.substring(from, finalPos), originalX, y);
			}
			y += lineHeight;
			from = finalPos;
		}
		// Returns the y just below the last drawn line.
		return y;
	}

	private final void initTutorial(int actor)
	{
		this.actors.setUpdateCode(actor, 105);
		this.actors.setDrawCode(actor, 32);
		this.actors.setMask(actor, 2048);
		this.actors.setPriorityKey(actor, 262144);

		this.actorStates[actor][3] = 0;
		this.actorStates[actor][2] = this.actorStates[actor][3];
		this.actorStates[actor][5] = 0;
		this.actorStates[actor][4] = this.actorStates[actor][5];

		this.actorStates[actor][0] = 0;

		this.actorStates[actor][14] = 0;

		this.actorStates[actor][23] = 30;
		this.actorStates[actor][24] = 0;

		this.actorStates[actor][18] = 0;
		this.actorStates[actor][19] = 0;

		this.actorStates[actor][9] = 0;
		this.actorStates[actor][10] = 0;

		this.actorStates[actor][11] = 0;
		this.actorStates[actor][12] = 0;

		this.actorStates[actor][13] = 0;

		this.actorStates[actor][1] = 0;
	}



	/**
	 * Returns while the slot is inactive or any of the four shared indices is still -1.
	 */
	private final void updateTutorial(int actor) {
        if (0 == actorStates[actor][0]) {
            return;
        }

        if (-1 == fightActor || -1 == itemActor || -1 == leftActor
                || -1 == rightActor) {
            return;
        }
        int[] fightState = actorStates[fightActor];
        int[] tutorialState;
        (tutorialState = actorStates[actor])[2] = tutorialState[3];
        tutorialState[4] = tutorialState[5];
        tutorialState[3] = actorStates[leftActor][6];
        tutorialState[5] = actorStates[rightActor][6];
        tutorialState[6] = tutorialState[7];
        tutorialState[7] = actorStates[rightActor][24];
        // Snapshot of [22] taken before isTutorialStepDone, which may rewrite [22] in steps 16, 17
        // and 21. The check below compares against it.
        tutorialState[8] = tutorialState[22];
        // Round flow: 1 sets up the step and goes to 2. 2 waits for isTutorialStepDone, then goes
        // to 3. 3 runs the bar timer, then moves [14] to the next step and returns to 1.
        switch (tutorialState[0]) {
            default:
                break;
            case 1:
                startTutorialStep(actor);
                tutorialState[0] = 2;
                break;
            case 2:
                if (isTutorialStepDone(actor)) {
                    tutorialState[0] = 3;
                    tutorialState[18] = 1;
                    tutorialState[19] = 0;
                    actorStates[leftActor][12] = 0;
                    actorStates[rightActor][12] = 0;
                    fightState[1] = 1;
                }
                // The text variant changed this tick, so restart the scroll offset that
                // drawScrollingText reads from index 24.
                if (tutorialState[8] != tutorialState[22]) {
                    tutorialState[24] = 0;
                }
                break;
            case 3:
                if (updateStepBanner(actor)) {
                    tutorialState[14]++;
                    tutorialState[0] = 1;
                    tutorialState[24] = 0;
                    actorStates[leftActor][12] = -1;
                    actorStates[rightActor][12] = -1;
                    fightState[1] = 0;
                }
        }
        // Step 21 forces leftActor's [27] to 100, which is the value step 20 waits for.
        if (0 != actorStates[actor][11] && 100 != actorStates[leftActor][27]) {
            actorStates[leftActor][27] = 100;
            actorStates[leftActor][28] = 360;
        }
        // Refill rightActor's [25] by a twentieth of [23] per tick, first up to [24] and then up
        // to [23]. For example, [23] = 200 adds 10 per tick. [9] latches when [25] reaches 0 and
        // clears once [25] is full.
        if (0 == tutorialState[12]) {
            int[] rightState = actorStates[rightActor];
            if (0 >= rightState[25]) {
                tutorialState[9] = 1;
            }
            if (0 != tutorialState[9]) {
                if (rightState[25] < rightState[24]) {
                    rightState[25] += rightState[23] / 20;
                    if (rightState[25] > rightState[24]) {
                        rightState[25] = rightState[24];
                    }
                } else {
                    rightState[25] += rightState[23] / 20;
                    if (rightState[25] > rightState[23]) {
                        rightState[25] = rightState[23];
                        tutorialState[9] = 0;
                    }
                    // Above [24], [24] follows [25] so the two stay equal while filling to [23].
                    rightState[24] = rightState[25];
                }
            }
        }
        // With [10] clear, bit 0 of itemActor's [18] gets its [6] set to 300, and without that
        // bit [18] is forced to 1. With [10] set, [6] is zeroed.
        if (0 == tutorialState[10]) {
            if ((actorStates[itemActor][18] & 0x1) != 0) {
                actorStates[itemActor][6] = 300;
            } else {
                actorStates[itemActor][18] = 1;
            }
        } else if ((actorStates[itemActor][18] & 0x1) != 0) {
            actorStates[itemActor][6] = 0;
        }
        // After setStartPosition, fightActor's [12]+[13] is 42+145 = 187, so hiddenOffset = 187-142+21 = 66
        // and the offset moves 22 per tick.
        int hiddenOffset = fightState[12] + fightState[13] - 142 + 9 + 12;
        // In state 2 the HUD offset [23] slides toward 0 and [24] counts scroll ticks. In every
        // other state it slides back out to hiddenOffset, clamped at both ends.
        if (2 == tutorialState[0]) {
            if (actorStates[actor][23] > 0) {
                actorStates[actor][23] -= hiddenOffset / 3;
            }
            if (actorStates[actor][23] < 0) {
                actorStates[actor][23] = 0;
            }
            tutorialState[24]++;
        } else {
            if (actorStates[actor][23] < hiddenOffset) {
                actorStates[actor][23] += hiddenOffset / 3;
            }
            if (actorStates[actor][23] > hiddenOffset) {
                actorStates[actor][23] = hiddenOffset;
            }
        }
    }

	private final void drawTutorialPanel(Graphics g, int actor) {
        if (0 == actorStates[actor][0]) {
            return;
        }
        if (0 == actorStates[actor][1]) {
            return;
        }
        if (-1 == fightActor || -1 == itemActor || -1 == leftActor
                || -1 == rightActor) {
            return;
        }
        int x = 0,
         y = 0;
        dialogText[actorStates[actor][21]].length();
        // "- -23" adds 23, placing the title 165 pixels plus the slide offset down.
        drawWrappedLines(g, dialogText[actorStates[actor][21]], 8, 142 + actorStates[actor][23]
                - -23, 171, 9, false);
        g.setColor(0);
        g.fillRect(0, (153 + actorStates[actor][23]) - -23 - 2, 176, 29);
        drawScrollingText(g, actor, dialogText[actorStates[actor][22] + keyLayout], 8,
                (153 + actorStates[actor][23]) - -23, 161, 7, 24);
        if (4 == actorStates[actor][0]) {
            drawWrappedLines(g, dialogText[76], 0, 58, 176, 22, true);
            drawCenteredString(g, dialogText[77], 77 + 62);
        }
        if (3 == actorStates[actor][0]) {
            drawStepBanner(g, actor, dialogText[75], 0, 112, 176, actorStates[actor][19]
                    >> 10);
        }
    }

	private final void drawStepBanner(Graphics g, int actor, String text, int x, int y, int w,
			int height) {
        g.setColor(255, 0, 0);
        // A red bar height pixels tall, centred on y.
        g.fillRect(x, y - (height >> 1), w, height);
        if (2 == actorStates[actor][18]) {
            drawCenteredString(g, text, y - 4);
        }
    }

	// Text wider than the clip area scrolls using a cached off-screen image.
	private final void drawScrollingText(Graphics g, int actor, String text, int x, int y,
			int clipWidth, int charWidth, int offsetIdx) {
        int textWidth = measureString(text);
        int offset = actorStates[actor][offsetIdx];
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
                g.drawImage(scrollTextImage, x - offX, y, 0);
            } else {
                scrollTextImage = null;
                scrollTextGraphics = null;
                try {
                    scrollTextImage = Image.createImage(textWidth + 25, 9);
                    scrollTextGraphics = scrollTextImage.getGraphics();
                } catch (Exception exception) {
                }
                scrollTextGraphics.setColor(0);
                scrollTextGraphics.fillRect(0, 0, textWidth + 25, 9);
                drawStringAt(scrollTextGraphics, text, x, 0);
            }
            lastDrawnText = text;
        }
        // Wrap the offset once the text has scrolled 16 pixels past the image end. For example,
        // charWidth 7 and textWidth 200 need 241 pixels, so the reset comes at offset 49.
        if ((offset - (15 - 0) + 1) * charWidth >= textWidth + 25 + 16) {
            actorStates[actor][offsetIdx] = 0;
        }
    }

	private final void startTutorialStep(int id) {
        int[] fightState = actorStates[fightActor];
        actorStates[id][10] = 0;
        actorStates[id][11] = 0;
        actorStates[id][12] = 0;
        actorStates[id][13] = 0;
        actorStates[id][15] = 0;
        actorStates[id][17] = 0;
        actorStates[id][16] = 0;
        actorStates[itemActor][18] = 1;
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
        actorStates[id][21] = stepTextIndex[actorStates[id][14]];
        actorStates[id][22] = actorStates[id][21] + 1;
        // Computed from fightActor's [12]/[13] before setStartPosition rewrites them, so it uses the
        // earlier values.
        actorStates[id][23] = fightState[12] + fightState[13]
                - 142 + 9;
        setStartPosition(fightActor);
        renderStageTiles(fightActor);
        setActorBounds(fightActor, actorStates[leftActor],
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
		for (int placementIndex = 0; placementIndex < objectPlacements.length; placementIndex++) {
			spawnStageObject(objectPlacements[placementIndex]);
		}
        // drawTutorialPanel draws nothing until [1] is nonzero.
        actorStates[id][1] = 1;
    }

	/**
	 * Clears both fighters but keeps [0], [1] and [11]. Both rows are cleared using leftActor's
	 * length, so both rows must be the same length.
	 */
	private final void resetFighters() {
        int savedLeftChar = actorStates[leftActor][11];
        int savedRightChar = actorStates[rightActor][11];
        int savedLeftX = actorStates[leftActor][0];
        int savedLeftY = actorStates[leftActor][1];
        int savedRightX = actorStates[rightActor][0];
        int savedRightY = actorStates[rightActor][1];
		for (int i = 0; i < actorStates[leftActor].length; i++) {
			actorStates[leftActor][i] = 0;
			actorStates[rightActor][i] = 0;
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
        actorStates[leftActor][11] = savedLeftChar;
        actorStates[rightActor][11] = savedRightChar;
		loadActorStats(leftActor);
		loadActorStats(rightActor);
        // Restored after loadActorStats, so anything it writes to [0]/[1] is replaced.
        actorStates[leftActor][0] = savedLeftX;
        actorStates[leftActor][1] = savedLeftY;
        actorStates[rightActor][0] = savedRightX;
        actorStates[rightActor][1] = savedRightY;
        actorStates[leftActor][12] = -1;
        actorStates[rightActor][12] = -1;
    }

	/**
	 * Per-step completion test. Most cases look for "X == [2] && X != [3]", meaning leftActor's
	 * [6] left state X this tick. [15], [16] and [17] are per-step counters that startTutorialStep
	 * clears.
	 */
	private final boolean isTutorialStepDone(int actor) {
		int[] tutorialState;
        switch ((tutorialState = actorStates[actor])[14]) {
            case 0:
                if (actorStates[actor][15] >= 3) {
                    return true;
                }
                // Count ticks spent in state 2. A stay of more than 5 ticks counts as one
                // repetition, and three repetitions finish the step.
                if (tutorialState[2] == 2) {
                    actorStates[actor][17]++;
                }
                if (tutorialState[2] == 2 && tutorialState[3] != 2) {
                    if (actorStates[actor][17] > 5) {
                        actorStates[actor][15]++;
                    }
                    actorStates[actor][17] = 0;
                }
                break;
            case 1:
                if (25 == tutorialState[2] && 25 != tutorialState[3]) {
                    return true;
                }
                break;
            case 2:
                // Once state 26 has been entered, [16] stays set. The step ends on the first tick
                // outside 26 to 28.
                if (tutorialState[3] != 26 && tutorialState[3] != 27
                        && tutorialState[3] != 28 && 0 != actorStates[actor][16]) {
                    return true;
                }
                if (26 == tutorialState[3]) {
                    actorStates[actor][16] = 1;
                }
                break;
            case 3:
                if (30 == tutorialState[2] && 30 != tutorialState[3]) {
                    return true;
                }
                break;
            case 4:
                if (tutorialState[3] != 31 && tutorialState[3] != 32
                        && tutorialState[3] != 33 && 0 != actorStates[actor][16]) {
                    return true;
                }
                if (31 == tutorialState[3]) {
                    actorStates[actor][16] = 1;
                }
                break;
            case 5:
                if (29 == tutorialState[2] && 29 != tutorialState[3]) {
                    return true;
                }
                break;
            case 6:
                if (34 == tutorialState[2] && 34 != tutorialState[3]) {
                    return true;
                }
                break;
            case 7:
                if (39 == tutorialState[3]) {
                    return true;
                }
                break;
            case 8:
                if (41 == tutorialState[2] && 41 != tutorialState[3]) {
                    return true;
                }
                break;
            case 9:
                if (40 == tutorialState[3]) {
                    return true;
                }
                break;
            case 10:
                if (42 == tutorialState[2] && 42 != tutorialState[3]) {
                    return true;
                }
                break;
            case 11:
                if ((39 == tutorialState[2] || 40 == tutorialState[2]
                        || 43 == tutorialState[2] || 44 == tutorialState[2])
                        && (39 != tutorialState[3] && 40 != tutorialState[3]
                                && 43 != tutorialState[3] && 44 != tutorialState[3]
                                && 41 != tutorialState[3]
                                && 42 != tutorialState[3]
                                && 45 != tutorialState[3]
                                && 46 != tutorialState[3]
                                && 47 != tutorialState[3]
                                && 48 != tutorialState[3]
                                && 49 != tutorialState[3])
                        && 0 != actorStates[leftActor][34]) {
                    return true;
                }
                break;
            case 12:
                if (actorStates[actor][15] >= 3) {
                    return true;
                }
                if (43 == tutorialState[2] || 44 == tutorialState[2]) {
                    actorStates[actor][17]++;
                }
                if ((43 == tutorialState[2] && 43 != tutorialState[3])
                        || (44 == tutorialState[2] && 44 != tutorialState[3])) {
                    if (actorStates[actor][17] > 5) {
                        actorStates[actor][15]++;
                    }
                    actorStates[actor][17] = 0;
                }
                break;
            case 13:
                if (actorStates[actor][15] >= 3) {
                    return true;
                }
                if ((45 == tutorialState[2] && 45 != tutorialState[3])
                        || (46 == tutorialState[2] && 46 != tutorialState[3])
                        || (47 == tutorialState[2] && 47 != tutorialState[3])
                        || (48 == tutorialState[2] && 48 != tutorialState[3])) {
                    actorStates[actor][15]++;
                }
                break;
            case 14:
                if (actorStates[actor][15] >= 1) {
                    return true;
                }
                // Here [6]/[7] are rightActor's previous and current [24], so this counts a drop
                // in it while leftActor is in 45 to 48.
                if ((45 == tutorialState[3] || 46 == tutorialState[3]
                        || 47 == tutorialState[3] || 48 == tutorialState[3])
                        && tutorialState[6] > tutorialState[7]) {
                    actorStates[actor][15]++;
                }
                break;
            case 15:
                if (24 == tutorialState[2] && 24 != tutorialState[3]) {
                    return true;
                }
                break;
            case 16:
                if (35 == tutorialState[2] && 35 != tutorialState[3]) {
                    return true;
                }
                // Bit 1 of leftActor's [42] picks the alternate text at stepTextIndex offset +3
                // instead of +1.
                if ((actorStates[leftActor][42] & 0x2) == 0) {
                    tutorialState[22] = stepTextIndex[16] + 1;
                    break;
                }
                tutorialState[22] = stepTextIndex[16] + 3;
                break;
            case 17:
                if (36 == tutorialState[2] && 36 != tutorialState[3]) {
                    return true;
                }
                if ((actorStates[leftActor][42] & 0x2) == 0) {
                    tutorialState[22] = stepTextIndex[17] + 1;
                    break;
                }
                tutorialState[22] = stepTextIndex[17] + 3;
                break;
            case 18:
                if (actorStates[actor][15] >= 5) {
                    return true;
                }
                if (tutorialState[3] == 3) {
                    actorStates[actor][15]++;
                }
                break;
            case 19:
                if (22 == tutorialState[2] && 22 != tutorialState[3]) {
                    return true;
                }
                break;
            case 20:
                if (100 == actorStates[leftActor][27]) {
                    return true;
                }
                break;
            case 21:
                if (49 == tutorialState[3]) {
                    actorStates[actor][11] = 0;
                }
                if (49 == tutorialState[2] && 49 != tutorialState[3]) {
                    return true;
                }
                if (0 != actorStates[leftActor][29]) {
                    tutorialState[22] = stepTextIndex[21] + 3;
                    break;
                }
                tutorialState[22] = stepTextIndex[21] + 1;
        }
        return false;
    }

	/**
	 * Bar timer. Mode 1 grows [19] by 3481 per tick and clamps at 17408 on the sixth tick, which
	 * is 17 pixels after >>10. Mode 2 holds until any key in the low 19 bits or more than 10
	 * ticks. Mode 3 shrinks and returns true on the sixth tick, when 17408 - 6*3481 goes negative.
	 * Mode 0 does nothing.
	 */
	private final boolean updateStepBanner(int actor) {
        int mode = actorStates[actor][18];
        if (0 == mode) {
            return false;
        }
        if (1 == mode) {
            actorStates[actor][19] += 3481;
            if (actorStates[actor][19] > 17408) {
                actorStates[actor][19] = 17408;
                actorStates[actor][18] = 2;
                actorStates[actor][20] = 0;
            }
        } else if (2 == mode) {
            actorStates[actor][20]++;
            if ((keysPressed & 0x7ffff) != 0 || actorStates[actor][20] > 10) {
                actorStates[actor][18] = 3;
            }
        } else if (3 == mode) {
            actorStates[actor][19] -= 3481;
            if (actorStates[actor][19] < 0) {
                actorStates[actor][18] = 0;
                return true;
            }
        }
        return false;
    }

	private final void initFight(int id) {
        actors.setUpdateCode(id, 52);
		actors.setDrawCode(id, 14);
		actors.setMask(id, 128);
		actors.setPriorityKey(id, 1);
        frameIntervalMs = 100;
		for (int placementIndex = 0; placementIndex < objectPlacements.length; placementIndex++) {
			spawnStageObject(objectPlacements[placementIndex]);
		}
		// The starting [0] is taken from storyActor's [2] when storyActor is set, otherwise 0.
		if (-1 != storyActor) {
			actorStates[id][0] = actorStates[storyActor][2];
		} else {
			actorStates[id][0] = 0;
		}
        actorStates[id][1] = 1;
        actorStates[id][10] = 0;
        actorStates[id][8] = 0;
        actorStates[id][9] = 0;
        setStartPosition(id);
        renderStageTiles(id);
        setActorBounds(id, actorStates[leftActor], actorStates[rightActor]);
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
	private final void renderStageTiles(int id) {
        if (-1 == id) return;
        int tileColumn = 0,
         tileRow = 0;
        // Centre the map: even-rounded width in pixels minus 176, halved. For example, 15 columns
        // gives (224-176)>>1 = 24.
        cameraX = (mapTiles[0].length - mapTiles[0].length % 2) * 16 - 176 >> 1;
        ringSplitX = ringWidth - ((cameraX < 0) ? 0 : cameraX) % ringWidth;
        // Rows drawn are viewHeight/16 rounded up.
        for (int k = 0; k < viewHeight / 16
                + ((viewHeight % 16 > 0) ? 1 : 0); k++) {
            int drawn = 0;
            for (int l = 0; l < ringWidth / 16; l++) {
                if (l + cameraX / 16 < 0)
                    continue;
                if (l + cameraX / 16 >= mapTiles[k].length)
                    break;
                int offsetX = (drawn * 16 + ringWidth - ringSplitX) % ringWidth;
                if (cameraX + mapTiles[0].length % 2 * 16 < 0) {
                    offsetX -= cameraX
                            + (mapTiles[0].length % 2 * 16 >> 1);
                }
                if (ringSplitX % 16 != 0)
                    offsetX -= 16 - ringSplitX % 16;
                // A tile value selects a 16x16 cell in bgImage, with column = value % cells per
                // row and row = value / cells per row.
                tileColumn = mapTiles[k][l + cameraX / 16]
                        % (bgImage.getWidth() / 16);
                tileRow = mapTiles[k][l + cameraX / 16]
                        / (bgImage.getWidth() / 16);
                drawClippedImage(venueGraphics, bgImage, offsetX, k * 16,
                        tileColumn * 16, tileRow * 16, 16, 16);
                drawn++;
            }
        }
        // Odd-width maps get half a tile more (24 becomes 32 for 15 columns), applied only after
        // drawing. prevCameraX keeps this value.
        cameraX += mapTiles[0].length % 2 * 16 >> 1;
        prevCameraX = cameraX;
        ringSplitX = ringWidth - ((cameraX < 0) ? 0 : cameraX) % ringWidth;
    }

	private final void startScreenShake(int axis) {
        // Requests two shake units on the fightActor entry. axis 0 shakes [8], any other value [9].
        actorStates[fightActor][10] = 2;
        actorStates[fightActor][11] = axis;
    }

	private final void updateFighters(int id) {
        boolean leftHit = false;
        boolean rightHit = false;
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
        for (int next; actors.isValid(i); i = next) {
            next = actors.nextOf(i);
            if (103 == actors.getUpdateCode(i)) {
                updateStageObject(i);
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
                leftHit = boxesOverlap(actorStates[leftActor], 2,
                        actorStates[rightActor], 1);
            }
            if (actorStates[rightActor][21] < 0
                    && actorStates[rightActor][6] != 37
                    && actorStates[rightActor][6] != 38) {
                rightHit = boxesOverlap(actorStates[rightActor], 2,
                        actorStates[leftActor], 1);
            }
            if (leftHit && actorStates[leftActor][35] == 0) {
                applyHitStun(actorStates[leftActor], actorStates[rightActor]);
                applyHitEffects(actorStates[leftActor], actorStates[rightActor]);
            }
            if (rightHit && actorStates[rightActor][35] == 0) {
                applyHitStun(actorStates[rightActor], actorStates[leftActor]);
                applyHitEffects(actorStates[rightActor], actorStates[leftActor]);
            }
            if (leftHit && actorStates[leftActor][35] == 0) {
                applyMoveFlags(actorStates[leftActor], actorStates[rightActor]);
                applyAttackFlags(leftActor, rightActor);
            }
            if (rightHit && actorStates[rightActor][35] == 0) {
                applyMoveFlags(actorStates[rightActor], actorStates[leftActor]);
                applyAttackFlags(rightActor, leftActor);
            }
            // States 37/38 hit only on their first tick or when [7] is 0, and only if the target's
            // [36] is 0.
            if ((actorStates[leftActor][6] == 37
                    || actorStates[leftActor][6] == 38)
                    && (actorStates[leftActor][6] == actorStates[leftActor][7] || actorStates[leftActor][7] == 0)
                    && boxesOverlap(actorStates[leftActor], 2,
                            actorStates[rightActor], 0)
                    && actorStates[rightActor][36] == 0) {
                knockBack(actorStates[leftActor], actorStates[rightActor]);
            }
            if ((actorStates[rightActor][6] == 37
                    || actorStates[rightActor][6] == 38)
                    && (actorStates[rightActor][6] == actorStates[rightActor][7] || actorStates[rightActor][7] == 0)
                    && boxesOverlap(actorStates[rightActor], 2,
                            actorStates[leftActor], 0)
                    && actorStates[leftActor][36] == 0) {
                knockBack(actorStates[rightActor], actorStates[leftActor]);
            }
        }
        scrollCamera(id);
        // While [1] is 0, [0] counts ticks up to 99996. With demoPlay set, more than 300 ticks
        // releases every entry from index 2 and stops here.
        if (actorStates[id][1] == 0) {
            if (actorStates[id][0] < 99996) {
                actorStates[id][0]++;
            }
            if (demoPlay && actorStates[id][0] > 300) {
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
        updateFighterDrawOrder(leftActor);
        updateFighterDrawOrder(rightActor);
        actorStates[leftActor][60] = actorStates[leftActor][1];
        actorStates[rightActor][60] = actorStates[rightActor][1];
    }

	/**
	 * Draw order comes from the integer part of [1] (10 fraction bits), plus 65536, plus the
	 * frame's byte at index 6. For example, [1] = 102400 gives 100 + 65536 before the frame term.
	 */
	private final void updateFighterDrawOrder(int id) {
        int[] state;
        int character = (state = actorStates[id])[11];
        int anim = state[6];
        int frame = state[8];
        int priority = 0;
        int depth = state[1];
		depth >>= 10;
        depth &= 0xffff;
        priority = depth;
        priority += 0x10000;
		actors.setPriorityKey(id, priority + animFrames[character][anim][frame][6]);
    }


	
	private final void scrollCamera(int actor) {
		int rightOffset,leftOffset;				
        FightCanvas.prevCameraX = cameraX;

        prevCameraY = cameraY;
        if(mapTiles[0].length * 16> 176 ) {
	        leftOffset=getOffsetX(leftActor);
			rightOffset=getOffsetX(rightActor);
			
			// Offsets are signed distances past the edge margins, negative on the left. If both
			// fighters are out on the same side, the camera takes the larger signed value. If they
			// are out on opposite sides, it does not move horizontally.
			if(leftOffset * rightOffset > 0) {
				cameraX += leftOffset >= rightOffset ? leftOffset : rightOffset;
			} else if(leftOffset * rightOffset == 0){
				// Tries the left fighter's correction, halving it (12, 6, 3, 1) until the move no
				// longer pushes the right fighter out on the other side. Each rejected try
				// restores prevCameraX, and reaching 0 leaves the camera unmoved. getOffsetX reads
				// cameraX, so cameraX must be changed before that check.
				for (; leftOffset != 0; leftOffset /= 2) {
					cameraX += leftOffset;
					if(leftOffset*getOffsetX(rightActor)>=0) break;
					cameraX = FightCanvas.prevCameraX;
				}
				for (; rightOffset != 0; rightOffset /= 2) {
					cameraX += rightOffset;
					if(rightOffset*getOffsetX(leftActor)>=0) break;
					cameraX = FightCanvas.prevCameraX;
				}
			}
	        if (cameraX < 0) {
	            cameraX = 0;
	        }
	        // Keeps the view inside the stage. For a 20-tile (320 px) stage, cameraX stays within
	        // 0..143.
	        if (cameraX >= mapTiles[0].length * 16 - 176) {
	            cameraX = mapTiles[0].length * 16 - 176 - 1;
	        }
        }
        
        leftOffset=getOffsetY(leftActor);
		rightOffset=getOffsetY(rightActor);
				
		// Uses the halving search unless both fighters are out the same way. In that case it takes
		// the smaller signed value.
		if(leftOffset * rightOffset <= 0)
		{	
			for (; leftOffset != 0; leftOffset /= 2) {
				cameraY += leftOffset;
				if((leftOffset*getOffsetY(rightActor))>=0) break;
				cameraY = prevCameraY;
			}
			for (; rightOffset != 0; rightOffset /= 2) {
				cameraY += rightOffset;
				if((rightOffset*getOffsetY(leftActor))>=0) break;
				cameraY = prevCameraY;
			}
		} else {
			cameraY += leftOffset >= rightOffset ? rightOffset : leftOffset;
		}
		leftOffset =  (cameraY - prevCameraY);
         
		// limit the vertical scroll speed
		if(( leftOffset < 0 ? -leftOffset : leftOffset  ) > 5) {
			// Caps the vertical move at 5 pixels per call, so a wanted jump from 0 to -12 becomes
			// -5.
			if(cameraY > prevCameraY) {
				cameraY = prevCameraY + 5;
			} else {
				cameraY = prevCameraY - 5;
			}
		}
        
        // These three clamps run in this order, so the last one (view bottom at 145 or more) wins
        // whenever they conflict.
        if( cameraY  > 0) {
			cameraY = 0;
		}
        
        rightOffset = 187 - actorStates[fightActor][12];
		if( cameraY  < rightOffset - 160) {
			cameraY = rightOffset - 160; 
		}
			
        if( cameraY + viewHeight < 145) {
			cameraY = 145 - viewHeight;
		}        
        
        // The back buffer is a ring ringWidth pixels wide. ringSplitX is where the view's left
        // edge falls, counted back from the ring's end, in 1..ringWidth. For example,
        // ringWidth 192 and cameraX 200 give 192 - 8 = 184. A negative cameraX counts as 0.
        ringSplitX = ringWidth - (cameraX < 0? 0 : cameraX) % ringWidth;
        ringSrcY = -cameraY;

        // redraw the tile column that scrolled into view
		if(mapTiles[0].length * 16 >= 176 && cameraX/16 != FightCanvas.prevCameraX/16) {
			int column = cameraX < 0 ?- cameraX : cameraX;
			if(cameraX - FightCanvas.prevCameraX > 0) {
				// Moving right, the new column is the one at world x cameraX + 176. Its ring slot
				// is ((ringWidth + 176 - ringSplitX) % ringWidth) / 16.
				leftOffset = (ringWidth + (176 - ringSplitX)) % ringWidth/16;
				
				// The row count rounds viewHeight up to whole tiles, so 150 gives 10 rows.
				for (int y = 0; y < (viewHeight/16 + (viewHeight % 16 > 0 ? 1 : 0));y++) {
	            	// Tile ids index a tileset 12 tiles wide, so id 29 is column 5, row 2.
	            	int tileX=mapTiles[y][(column+176)/16]%12;
	            	int tileY=mapTiles[y][(column + 176)/16]/12;            	
	            	drawClippedImage(venueGraphics,bgImage, leftOffset*16,y*16, tileX *16,tileY*16, 16,16);
	            }
			} else {
				leftOffset= (ringWidth - ringSplitX)/16;
				
				for (int y = 0; y < (viewHeight/16 + (viewHeight % 16 > 0 ? 1 : 0));y++) {
	            	int tileX=mapTiles[y][column/16]%12;
	            	int tileY=mapTiles[y][column/16]/12;            	
	            	drawClippedImage(venueGraphics,bgImage, leftOffset*16,y*16, tileX *16,tileY*16, 16,16);
	            }
			}
		}
	}         
	
	private final int getOffsetX(int actorId) {
		int offset = 0;		
		int pos;
        if ( actorId != -1) {
				// Positions are fixed point with 10 fraction bits, so >> 10 gives pixels.
				pos = actorStates[actorId][0]>>10;
				// Distance past a 22-pixel margin (16 + 6) inside either view edge: negative on
				// the left, 0 inside. For example, cameraX 100 and pos 110 give -12.
				offset = pos < cameraX + 16 + 6 ? pos - (cameraX + 16 + 6) : (pos > cameraX + 176 - (16 + 6)? pos - (cameraX + 176 - (16 + 6)) : 0);
		}
		
		return offset;
	}      
	
	private final int getOffsetY(int actorId) {
		int offset = 0;
		if (actorId != -1) {
			int yPos = actorStates[actorId][1] >> 10;
			int otherY;
            // Needs both leftActor and rightActor set, because the other fighter is read without a -1
            // check.
            if ( actorId == leftActor) {
				otherY = actorStates[rightActor][1] >> 10;
			} else {
				otherY = actorStates[leftActor][1] >> 10;
			}
			
			// offs is minus the vertical gap between the fighters, so the allowed band rises by
			// that gap.
			int offs = yPos - otherY >=0 ?otherY-yPos: yPos-otherY;
			// Signed distance of the actor's y plus fightActor's [12] outside a 6-pixel screen band
			// (165..171, shifted by offs and cameraY).
			offset = (yPos + actorStates[fightActor][12] )< 165 + offs - cameraY ?
											(165 + offs - cameraY - (yPos + actorStates[fightActor][12])) : 
												( ( yPos + actorStates[fightActor][12] ) > 171 + offs - cameraY ?
														( 171 + offs - cameraY - ( yPos + actorStates[fightActor][12] ) ) : 0);			
					
		}
		return offset;
	}    

	private final void drawBackground(Graphics g, int actorId) {

        int offsetY = (actorStates[actorId][12] + actorStates[actorId][9]);
        
        if (actorStates[actorId][6] > 0) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();

            // Margin that centres a narrow stage: 8 tiles (128 px) give 24, so the clip is x 24,
            // width 128. The fill stays below the 42-pixel HUD, and the old clip is restored so
            // the HUD is not cut.
            int widthDiff = (176 - mapTiles[0].length * 16) >> 1;
            
            g.setClip(widthDiff, 42, 176 - (widthDiff << 1), viewHeight);
            g.setColor(0xFF, 0xFF, 0xFF);
            g.fillRect(0, offsetY, 176, actorStates[actorId][13]);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        } else if (actorStates[actorId][5] != 0) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();

            int widthDiff = (176 - mapTiles[0].length * 16) >> 1;
            
            g.setClip(widthDiff, 42, 176 - (widthDiff << 1), viewHeight);
            g.setColor(0x00, 0x00, 0x00);
            g.fillRect(0, offsetY, 176, actorStates[fightActor][13]);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        } else {
            // first, clear..

            g.setColor(0, 0, 0);
            g.fillRect(0, 42, 176, 162);

            // The visible strip may wrap past the ring's end, and then it is drawn in two pieces.
            // The ring from 0 is placed ringSplitX pixels in, and the ring's last ringSplitX pixels
            // go at the left edge. When ringSplitX is 176 or more, one piece covers the view.
            if (176 - ringSplitX > 0) {
                drawClippedImage(g, venueImage, actorStates[actorId][8] + ringSplitX, offsetY, 0, ringSrcY,
                                   176, actorStates[actorId][13]);
                drawClippedImage(g, venueImage, actorStates[actorId][8], offsetY, ringWidth - ringSplitX, ringSrcY,
                                   ringSplitX, actorStates[actorId][13]);
            } else {
                drawClippedImage(g, venueImage, actorStates[actorId][8], offsetY, ringWidth - ringSplitX, ringSrcY,
                				176, actorStates[actorId][13]);
            }
        }

        drawHud(g, actorId);
    }

    private final void drawHud(Graphics g, int actorId) {
        int[] fightState = actorStates[actorId];
        // fightState[7] asks for the full HUD frame and is cleared at the end, so later calls redraw
        // only the bars.
        int fullRedraw = fightState[7];
        int elapsedTicks = fightState[0];
        int timer = fightState[2];

        int mode = (-1 != storyActor) ? 1 : 0;

        // first, clear..
        
        if (fullRedraw != 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 42);
            
            if (-1 == tutorialActor) {
	            // Divides by 10, so 12345 shows as 1234.
	            int bestTime = recordTables[mode][difficultySetting][0][0] * 100 / 1000;

	            String str =  labels[97] + padNumber(bestTime, 4);
    	        drawCenteredString(g, str, 2);
            }
            
            int character;
            
            character = actorStates[leftActor][11];
            drawStringAt(g, labels[83 + character], 2, 14);
            character = actorStates[rightActor][11];
            drawStringAt(g, labels[83 + character], 174 - measureString(labels[83 + character]), 14);
        }
        
        boolean redrawTime = ((fullRedraw > 0) || ((elapsedTicks * 1000 % 100 == 0) ? true : false));
        
        if (redrawTime) {
	        if (fullRedraw == 0) {
	            g.setColor(0, 0, 0);
	            g.fillRect(70, 28, 36, 9);
	        }
	
	        int shownTime = elapsedTicks * 100 / 1000;
	        drawCenteredString(g, padNumber(shownTime, 4), 28);
        }
        
        if (fullRedraw > 0) {
        
	        // bg color
    	    g.setColor(0xE4, 0xD7, 0xB5);
    	    g.fillRect(2, 26, 64, 8);
        	g.fillRect(110, 26, 64, 8);
    	    g.fillRect(2, 34, 42, 6);
	        g.fillRect(132, 34, 42, 6);
        }
        
        // preparing drawing the HUD
        
        g.setColor(105, 99, 82);

        // The empty tracks repaint every call, erasing last frame's fills.
        g.fillRect(4, 28, 60, 4);
        g.fillRect(112, 28, 60, 4);
        g.fillRect(4, 34, 38, 4);
        g.fillRect(134, 34, 38, 4);
        
        // Pins only the left fighter's two health values to its maximum.
        if (cheatEnabled) {
            actorStates[leftActor][24] = actorStates[leftActor][23];
            actorStates[leftActor][25] = actorStates[leftActor][23];
        }
        
        // draw left fighter's bars
        
        int actorHp = actorStates[leftActor][24];
        int actorMaxHp = actorStates[leftActor][23];
        int actorCurrentHp = actorStates[leftActor][25];

        int actorSpecial = actorStates[leftActor][27];

        // Below one eighth of maximum, the bar turns red and cycles three shades, two ticks each.
        // Draw order matters: first the [24] bar, then the previous value from fightState[3] in white,
        // then the current [25] value on top. The white part therefore shows only what was lost
        // since the last draw. actorMaxHp must be nonzero.
        if (actorCurrentHp < (actorMaxHp >> 3)) {
            g.setColor(149, 78, 78);
            g.fillRect(4, 28, 60 * actorHp / actorMaxHp, 4);

            if (fightState[3] != actorStates[leftActor][25]) {
                g.setColor(255, 255, 255);
                g.fillRect(4, 28, 60 * fightState[3] / actorMaxHp, 4);
            }
            
            if (timer % 6 < 2) {
                g.setColor(203, 87, 87);
            } else if (timer % 6 < 4) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(245, 118, 118);
            }
            g.fillRect(4, 28, 60 * actorCurrentHp / actorMaxHp, 4);
        } else {
            g.setColor(85, 164, 107);        	
            g.fillRect(4, 28, 60 * actorHp / actorMaxHp, 4);

            if (fightState[3] != actorStates[leftActor][25]) {
                g.setColor(255, 255, 255);
                g.fillRect(4, 28, 60 * fightState[3] / actorMaxHp, 4);
            }
            
            g.setColor(91, 233, 131);
            
            g.fillRect(4, 28, 60 * actorCurrentHp / actorMaxHp, 4);
        }


        // A full special meter (100) flashes white for two ticks out of every four.
        if ((actorSpecial >= 100) && ((timer % 4) >= 2)) {
            g.setColor(0xFF, 0xFF, 0xFF);
        } else {
            g.setColor(255, 228, 0);
        }

        g.fillRect(4, 34, 38 * actorSpecial / 100, 4);

        // draw right fighter's bars

        actorHp = actorStates[rightActor][24];
        actorMaxHp = actorStates[rightActor][23];
        actorCurrentHp = actorStates[rightActor][25];

        actorSpecial = actorStates[rightActor][27];

        if (actorCurrentHp < (actorMaxHp >> 3)) {
            g.setColor(149, 78, 78);
            // Right bars end at x 172, mirroring the left ones that start at 4. A full 60-pixel
            // bar starts at 112.
            g.fillRect(174 - (60 * actorHp / actorMaxHp) - 2, 28, 60 * actorHp / actorMaxHp, 4);

            if (fightState[4] != actorStates[rightActor][25]) {
                g.setColor(255, 255, 255);
                g.fillRect(174 - (60 * fightState[4] / actorMaxHp) - 2, 28, 60 * fightState[4] / actorMaxHp, 4);
            }
            
            if (timer % 6 < 2) {
                g.setColor(203, 87, 87);
            } else if (timer % 6 < 4) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(245, 118, 118);
            }
            g.fillRect(174 - (60 * actorCurrentHp / actorMaxHp) - 2, 28, 60 * actorCurrentHp / actorMaxHp, 4);
        } else {
            g.setColor(85, 164, 107);
            g.fillRect(174 - (60 * actorHp / actorMaxHp) - 2, 28, 60 * actorHp / actorMaxHp, 4);

            if (fightState[4] != actorStates[rightActor][25]) {
                g.setColor(255, 255, 255);
                g.fillRect(174 - (60 * fightState[4] / actorMaxHp) - 2, 28, 60 * fightState[4] / actorMaxHp, 4);
            }

            g.setColor(91, 233, 131);

            g.fillRect(174 - (60 * actorCurrentHp / actorMaxHp) - 2, 28, 60 * actorCurrentHp / actorMaxHp, 4);
        }

        if ((actorSpecial >= 100) && ((timer % 4) >= 2)) {
            g.setColor(0xFF, 0xFF, 0xFF);
        } else {
            g.setColor(255, 228, 0);
        }
        g.fillRect(174 - (38 * actorSpecial / 100) - 2, 34, 38 * actorSpecial / 100, 4);

        // Stores this frame's health so the next white segment shows only new damage.
        fightState[3] = actorStates[leftActor][25];
        fightState[4] = actorStates[rightActor][25];
        
        fightState[7] = 0;
    }

    //
    // main menu -------------------------------------------
    //

    private final void initPauseMenu(int actor) {

		actors.setUpdateCode(actor, 54);
        actors.setDrawCode(actor, 15);
        
		actors.setMask(actor, 0);
		actors.setPriorityKey(actor, 0);

		actorStates[actor][0] = 0; // current option

        frameIntervalMs = 100;
        
		actorStates[screenActor][1] = 54;
		
		retagOtherEntries(actor, 2, 1);
		
		keysPressed = 0;
	}

    private final void updatePauseMenu(int actor) {
		if (actorStates[screenActor][1] == 54) {
	        if ((keysPressed & 0x84) != 0) 
			{
	            // Adding 4 modulo 5 steps up with wrap-around, so option 0 goes to 4.
	            actorStates[actor][0] = (actorStates[actor][0] - 1 + 6 - 1) % 5;
				return;
			} else 
				if ( (keysPressed & 0x2008)!= 0)
				{
				    actorStates[actor][0] = (actorStates[actor][0] + 1) % 5;
					return;
				} else
					if ( (keysPressed & 0x20410)!= 0)
					{
						setTrackIndex(1);
						switch(actorStates[actor][0]) {
							case 0:
								// Option 0 and the back key leave the menu the same way; keep them
								// in step.
								SlotList.cancelled = true;
								retagOtherEntries(actor, 1, 2); 
								frameIntervalMs = 100;
								actorStates[fightActor][7] = 1;
								actorStates[screenActor][1] = 52;
								
								releaseEntry(actor);
								break;
							case 1:
								soundEnabled = !soundEnabled;
								break;
							case 2:								
								if( 0 == keyLayout) {
									keyLayout = 1;
								} else {  
									keyLayout = 0;
								}
								initLevelFlags(keyLayout);
								break;	
							case 3:
								pauseHelpShown = true;
								// Option 3 opens a 9-page text view (labels[137]..labels[145]). Option 4
								// opens the confirm screen without pages.
								actorStates[actor][6] = 9;
								actors.setDrawCode(actor, 17);
								actorStates[screenActor][1] = 55;
								break;
							case 4:
								setTrackIndex(4);
								actors.setDrawCode(actor, 17);
								actorStates[screenActor][1] = 55;
								break;	
							default:
								break;
						}
						return;
					} else		
					if ((0 != (keysPressed & 0x40000))) 
					{
						SlotList.cancelled = true;
						retagOtherEntries(actor, 1, 2);
					    frameIntervalMs = 100;
					    actorStates[fightActor][7] = 1;
						actorStates[screenActor][1] = 52;
						releaseEntry(actor);
						return;	
					}
		} else if (actorStates[screenActor][1] == 55) {
			if( pauseHelpShown) {
				if ( ( keysPressed & 0x40000) != 0)
				{
					setTrackIndex(4);
					actors.setDrawCode(actor, 15);
					actorStates[screenActor][1] = 54;
					pauseHelpShown = false;
					return;
				} else
				if ( ( keysPressed & 0x201) != 0)
				{
					actorStates[actor][4]--;
					if(actorStates[actor][4] < 0) {
						actorStates[actor][4] = 0;
						return;
					}
				} else
				if ( ( keysPressed & 0x802)!= 0)
				{
					actorStates[actor][4]++;
					if(actorStates[actor][4] >= actorStates[actor][6]) {
						actorStates[actor][4] = actorStates[actor][6] - 1;
						return;
					}
				}
			} else {
				if ( ( keysPressed & 0x20410)!= 0)
				{	
					setTrackIndex(1);
					createAndSelect(fightActor, 9);
					int next;
					// The next entry is fetched before the current one is released, so the walk
					// survives the release.
					for( int id = actors.head(); actors.isValid(id);  id = next) {
						next = actors.nextOf(id);
						if(actors.hasMask(id,3067,true))
							releaseEntry(id);						
					} 
					retagOtherEntries(actor, 1, 2);
					releaseEntry( actor );		
					return;
				} else
				if ((0 != (keysPressed & 0x40000))) 
				{
					setTrackIndex(4);
					actors.setDrawCode(actor, 15);
					actorStates[screenActor][1] = 54;
					return;	
				}
			}			
		
		} else {
			// In any other menu state, confirm ends the MIDlet and back returns to the options
			// menu.
			if ( ( keysPressed & 0x20410) != 0)
			{
				gameMidlet.notifyDestroyed();
                return;
			}
			if ( 0 != (keysPressed & 0x40000)) 
			{
				setTrackIndex(4);
				actors.setDrawCode(actor, 15);
				actorStates[screenActor][1] = 54;
			}
		}
	}
	
	private final void drawPauseMenu(Graphics g, int actor) {
        int[] menuState;

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 204);

		int barY = 27;
        
        g.setColor(239, 231, 189);
		g.drawRect(6, 8, 176 - 12, 204 - 54);
        g.drawRect(7, 9, 176 - 12 - 2, 204 - 54 - 2);

        menuState = actorStates[actor];

        int option = menuState[0];

        // The highlight must stay in step with the text rows, which start at 27 and are 25 pixels
        // apart.
        barY += option * 25;
        
        drawGradientBar(g, barY);
        
        String str = labels[58];
        drawCenteredString(g, str, 27);
		
		str = labels[48] + (soundEnabled ? labels[49]: labels[50]);
        drawCenteredString(g, str, 52);		

        drawCenteredString(g, labels[ 59 + keyLayout ], 77);		

		drawCenteredString(g, labels[ 61 ], 102);
        
        drawCenteredString(g, labels[ 62 ], 127);
    }
	

    private final void drawSubMenu(Graphics g, int actor) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 204);

		if(pauseHelpShown) {
			String str = labels[56];
			
			drawCenteredString(g, str, 8);

			// Arrows show only when there is a page in that direction. [2] nudges them sideways.
			if (actorStates[actor][4] > 0) {
				str = labels[120];
				drawStringAt(g, str, 12 + actorStates[actor][2], 8);
			}
			if (actorStates[actor][4] < actorStates[actor][6] - 1) {
				str = labels[121];
				int w = measureString(str);
				drawStringAt(g, str, 176 - w - 12 - actorStates[actor][2], 8);
			}

			str = labels[ 137 + actorStates[actor][4] ];

			drawWrappedText(g, str, 15, 39, 145, false);
		} else {
			String str = labels[63];
			drawCenteredString(g, str, 65);
			
			str = labels[64];
			drawCenteredString(g, str, 93);
		}
	}
	
    private final void initPlayerSelect(int actor) {
		actors.setUpdateCode(actor, 63);
        actors.setDrawCode(actor, 19);
		actors.setMask(actor, 0);
		actors.setPriorityKey(actor, 0);

		leftCharacter = 1;
		rightCharacter = -1;

		actorStates[actor][5] = 0; // animation delay
		actorStates[actor][4] = 25; // animation
		actorStates[actor][2] = 0; // image scroll
		actorStates[actor][8] = 0; // selection confirmed

        frameIntervalMs = 100;
		
		actorStates[screenActor][1] = 63;
		
		ResourceLoader.load("/ch"+leftCharacter+".res", 5);
			
	}

    private final void updatePlayerSelect(int actor) {

		// Records the fighter before this call's keys, so a change triggers a reload below.
		actorStates[actor][3] = leftCharacter;

        if (actorStates[actor][8] == 1) {

            // After confirming, waits two more calls before moving on.
            if (actorStates[actor][9] >= 2) {

                if (-1 != storyActor) {
                    if (0 == actorStates[storyActor][1]) {
                        shuffleTeams(actor);
                    }
                    createAndSelect(actor, 26);
                    return;
                }

                actors.setUpdateCode(actor, 64);
                return;
            } else {
                
                actorStates[actor][9] += 1;
            }
        } else if (( keysPressed & 0x201) != 0)
		{
			leftCharacter--;
        } else if (( keysPressed & 0x802)!= 0) 
		{
			leftCharacter++;
		} else if (( keysPressed & 0x20410)!= 0 ) 
									{                	

            // While demoPlay is set, only fighter 1 can be chosen. Otherwise a fighter needs cheatEnabled or
            // its bit in unlockedFighters.
            if (!demoPlay || 1 == leftCharacter) {
                if (cheatEnabled || (!cheatEnabled && 1 == ((unlockedFighters >> leftCharacter) & 1))) {
			// The opponent defaults to whichever of fighters 1 and 2 was not taken.
			if( 1 == leftCharacter) {
				rightCharacter = 2;
			} else {
				rightCharacter = 1;
			}					
                actorStates[actor][8] = 1;
                actorStates[actor][9] = 0;
                }
            }
			
        }  else if (( keysPressed & 0x40000)!= 0) {
			createAndSelect(actor, 35);
			return;
		}
		// Wraps to 0..4. This must run before the unlockedFighters shift below.
		if( leftCharacter < 0) leftCharacter = 4;
			else if ( leftCharacter > 4) leftCharacter = 0;
		 					
		if( demoPlay) {
			if( leftCharacter != 1) {
				// 66 marks the shown fighter as locked and 63 as selectable.
				actorStates[screenActor][1] = 66;
			} else {			
				actorStates[screenActor][1] = 63;
			}
		} else if (!cheatEnabled && (0 == ((unlockedFighters >> leftCharacter) & 1))) {
			actorStates[screenActor][1] = 66;
		} else {			
			actorStates[screenActor][1] = 63;
		}						

		// select
		
        if (leftCharacter != actorStates[actor][3]) {
			ResourceLoader.load("/ch"+leftCharacter+".res", 5);
			
			actorStates[actor][2] = 0;
        } else if ((0 == actorStates[actor][2]) && (null != ResourceLoader.getCurrent())) {
            actorStates[actor][5] = 0; // animation delay
            actorStates[actor][4] = 25; // animation
            actorStates[actor][2] = 1; // image scroll
        } else {
			advanceSelectPortrait(actor);
		}
	}			

    
    private final void initOpponentSelect(int actor) {
		actors.setUpdateCode(actor, 65);
        actors.setDrawCode(actor, 19);
		actors.setMask(actor, 0);
		actors.setPriorityKey(actor, 65536);

		actorStates[actor][5] = 0; // animation delay
		actorStates[actor][4] = 25; // animation
		actorStates[actor][2] = 0; // image scroll
		actorStates[actor][8] = 0; // selection confirmed
		
		actorStates[screenActor][1] = 65;
		
		ResourceLoader.load("/ch"+rightCharacter+".res", 5);
			
	}

    private final void updateOpponentSelect(int actor) {

		actorStates[actor][3] = rightCharacter;

        if (actorStates[actor][8] == 1) {

            if (actorStates[actor][9] >= 2) {

                if (-1 != tutorialActor) {

					// A fight starts with stage, round and pending action reset and both fighter
					// entries created.
					difficultySetting = 0;
					aiLevel = 0;
					currentVenue = 0;
                    leftActor = createEntry(1);
					rightActor = createEntry(3);
									
					actorStates[leftActor][11] = leftCharacter;
					actorStates[rightActor][11] = rightCharacter;

					loadActorStats(leftActor);
					loadActorStats(rightActor);

					createAndSelect(actor, 49);
					return;
                }

                createAndSelect(actor, 68);
                return;

            } else {

                actorStates[actor][9] += 1;

            }
		} else if (( keysPressed & 0x201) != 0)
		{
			rightCharacter--;
        } else if (( keysPressed & 0x802)!= 0) 
		{						
			rightCharacter++;
		} else if (( keysPressed & 0x20410)!= 0 ) 
									{                	

            if (!demoPlay || 2 == rightCharacter) {
                // The right fighter must differ from the left unless cheatEnabled is set. While
                // demoPlay is set, only fighter 2 can be chosen.
                if (cheatEnabled || (!cheatEnabled && rightCharacter != leftCharacter && 1 == ((unlockedFighters >> rightCharacter) & 1))) {
                actorStates[actor][8] = 1;
                actorStates[actor][9] = 0;
                }
            }
        }else if (( keysPressed & 0x40000)!= 0)
		{
			actors.setUpdateCode(actor, 62);
			return;
		}
		if( rightCharacter < 0) rightCharacter = 4;
			else if ( rightCharacter > 4) rightCharacter = 0;
		
		if( demoPlay) {
			if( rightCharacter != 2) {
				actorStates[screenActor][1] = 67;
			} else {			
				actorStates[screenActor][1] = 65;
			}
		} else if (!cheatEnabled && ((0 == ((unlockedFighters >> rightCharacter) & 1)) || (rightCharacter == leftCharacter)) ) {
			actorStates[screenActor][1] = 67;
		} else {			
			actorStates[screenActor][1] = 65;
		}						

		// select
		
        if (rightCharacter != actorStates[actor][3]) {
			
			ResourceLoader.load("/ch"+rightCharacter+".res", 5);
			
			actorStates[actor][2] = 0;
        } else if ((0 == actorStates[actor][2]) && (null != ResourceLoader.getCurrent())) {
            actorStates[actor][5] = 0; // animation delay
            actorStates[actor][4] = 25; // animation
            actorStates[actor][2] = 1; // image scroll
        } else {
			advanceSelectPortrait(actor);
		}
	}			
    

    private final void advanceSelectPortrait(int actor) {
        int character;
		int anim = actorStates[actor][4];
		
        if (actors.getUpdateCode(actor) == 63) {
            character = leftCharacter;
        } else if (actors.getUpdateCode(actor) == 65) {
            character = rightCharacter;
        } else {
            return;
        }
                
        actorStates[actor][5] += 1;
        
        // Sequence 25 plays once, then 30 once, then 0 loops. Any other sequence restarts itself.
        if (actorStates[actor][5] >= animFrames[character][anim].length) {
            actorStates[actor][5] = 0;

            if (anim == 25) {
                actorStates[actor][4] = 30;
            } else if (anim == 30) {
                actorStates[actor][4] = 0;
            }
        }
        
        actorStates[actor][6] += 1;
        if ((actorStates[actor][6] % 2) == 0) {
            // Every second call, [7] toggles between 0 and 5.
            actorStates[actor][7] = (actorStates[actor][7] + 5) % 10; 
            actorStates[actor][6] = 0;
        }
    }

// ---------------------------------------------------------------
// FightCanvas
//
// Main game canvas.
//


	private final void unlockReward(int actorIndex) {
		int fighterUnlocks = 0;
		int venueUnlocks = 0;

		for (int idx = 0; idx < 5; idx++) {
			// The mask 7 excludes bits 0 to 2, so only slots 3 and 4 of unlockedFighters are counted
			// here.
			if ((7 >> idx & 1) == 0 && (unlockedFighters >> idx & 1) == 1) {
				fighterUnlocks++;
			}
		}
		for (int idx = 0; idx < 2; idx++) {
			if ((7 >> idx & 1) == 0 && (unlockedVenues >> idx & 1) == 1) {
				venueUnlocks++;
			}
		}

		// Fighters are preferred while their unlock count does not exceed the venues'; if every slot in the
		// chosen pool is taken, the other pool is tried, and if both are full the actor's entry is
		// left unchanged.
		if (fighterUnlocks <= venueUnlocks) {
			int slot = 5;
			for (int idx = 0; idx < 5; idx++) {
				if ((unlockedFighters >> idx & 1) == 0) {
					slot = idx;
					actorStates[actorIndex][0] = slot;
					unlockedFighters |= 1 << slot;
					break;
				}
			}
			// Slot stays 5 only when bits 0 to 4 of unlockedFighters are all set.
			if (slot == 5) {
				for (int idx = 0; idx < 2; idx++) {
					if ((unlockedVenues >> idx & 1) == 0) {
						actorStates[actorIndex][1] = idx;
						unlockedVenues |= 1 << idx;
						break;
					}
				}
			}
		} else {
			int slot = 2;
			for (int idx = 0; idx < 2; idx++) {
				if ((unlockedVenues >> idx & 1) == 0) {
					slot = idx;
					actorStates[actorIndex][1] = slot;
					unlockedVenues |= 1 << slot;
					break;
				}
			}
			if (slot == 2) {
				for (int idx = 0; idx < 5; idx++) {
					if ((unlockedFighters >> idx & 1) == 0) {
						actorStates[actorIndex][0] = idx;
						unlockedFighters |= 1 << idx;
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

	private final void initExitNotice(int actorIndex) {
		actors.setUpdateCode(actorIndex, 76);
		actors.setDrawCode(actorIndex, 16);
		actors.setMask(actorIndex, 0);
		actors.setPriorityKey(actorIndex, 0);
		actorStates[actorIndex][0] = 0;
		needsRedraw = true;
	}

	private final void updateExitNotice(int actorIndex) {
		actorStates[actorIndex][0]++;
		// The app exits after 150 ticks, or after 50 if any key is down.
		if (actorStates[actorIndex][0] > 150 || (actorStates[actorIndex][0] > 50 && keysPressed != 0)) {
			gameMidlet.notifyDestroyed();
		}
	}

	private final void drawBorderFrame(Graphics graphics, int unusedArg) {
		// The frame is drawn only once per request; initExitNotice sets the flag again.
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

	private final void beginInitialLoad(int actorIndex) {
		actors.setUpdateCode(actorIndex, 8);
		actors.setDrawCode(actorIndex, 1);
		actors.setMask(actorIndex, 0);
		actors.setPriorityKey(actorIndex, 0);
		// The state code is stored on screenActor, not on the index passed in.
		actorStates[screenActor][1] = 8;
		retagOtherEntries(actorIndex, 2, 1);
	}

	/**
	 * Loading runs one step per call so the loading bar can be redrawn between steps. A step that
	 * throws does not advance loadStep and is tried again on the next call. initialLoadDone makes this
	 * sequence run only once.
	 */
	private final void stepInitialLoad(int actorIndex) {
		try {
			if (false == initialLoadDone) {
				switch (loadStep) {
					case 0:
						loadText();
						progress = 2000;
						loadStep++;
						break;
					case 1:
						loadArrays();
						progress = 4000;
						loadStep++;
						break;
					case 2:
						loadMidi();
						progress = 5000;
						loadStep++;
						break;
					case 3:
						loadFightData();
						progress = 7000;
						loadStep++;
						break;
					case 4:
						loadKeyLayout();
						initLevelFlags(keyLayout);
						System.gc();
						progress = 8000;
						beginTitleLoad(actorIndex);
						actorStates[actorIndex][0] = 11;
						loadStep = 0;
						initialLoadDone = true;
						break;
				}
			}
		} catch (Throwable e) {
		}
	}

	private final void beginTitleLoad(int actorIndex) {
		actors.setUpdateCode(actorIndex, 10);
		actors.setDrawCode(actorIndex, 1);
		actors.setMask(actorIndex, 0);
		actors.setPriorityKey(actorIndex, 0);
		actorStates[screenActor][1] = 10;
		actorStates[actorIndex][0] = 13;
		retagOtherEntries(actorIndex, 2, 1);
	}

	private final void stepTitleLoad(int actorIndex) {
		try {
			switch (loadStep) {
				case 0:
					releaseResources();
					// Shift binds looser than minus, so this is (10000 - progress) >> 1: the bar
					// moves half the remaining way, e.g. 8000 becomes 9000.
					progress = progress + (10000 - progress >> 1);
					loadStep++;
					break;
				case 1:
					loadTitleResource();
					progress = 10000;
					loadStep++;
					break;
				case 2:
					hideLoading();
					retagOtherEntries(actorIndex, 1, 2);
					createAndSelect(actorIndex, actorStates[actorIndex][0]);
					loadStep++;
					break;
			}
		} catch (Throwable e) {
		}
	}

	private final void loadTitleResource() throws Throwable {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/title.res"));
		stream.read();
		stream.read();
		stream.read();
		stream.read();
		// The first four bytes are skipped; the next four give the data length, high byte first.
		int dataLen = (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + stream.read();
		byte[] data = new byte[dataLen];
		stream.readFully(data);
		stream.close();
		titleSprite = new SpriteData(data, false);
		System.gc();
		loadMenuResource();
	}

	private final void loadMenuResource() throws Throwable {
		menuTileImage = Image.createImage(240, 60);
		Graphics graphics = menuTileImage.getGraphics();
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/menu.res"));
		// Layout: section count, the size of each section, the banner sprite, a rows by cols map
		// with one padding byte, then the cursor sprite.
		int sectionCount = (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + stream.read();
		int[] sectionSizes = new int[sectionCount];
		for (int idx = 0; idx < sectionSizes.length; idx++) {
			sectionSizes[idx] = (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + stream.read();
		}

		byte[] data;
		data = new byte[sectionSizes[0]];
		stream.readFully(data);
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

		menuCursor = null;
		data = new byte[sectionSizes[2]];
		stream.readFully(data);
		menuCursor = new SpriteData(data, false);
		System.gc();
		stream.close();
		System.gc();
	}

	private final void drawVenueLayer(Graphics graphics, int venueIndex, int destX, int destY, int mapX, int mapY, int width, int height) {
		loadVenueResource(venueIndex);
		int originTileX = mapX / 16;
		int originTileY = mapY / 16;
		// Partial tiles round up, e.g. a width of 40 needs 3 columns.
		int columns = width / 16 + (width % 16 == 0 ? 0 : 1);
		int rows = height / 16 + (height % 16 == 0 ? 0 : 1);

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				int tileX = col + originTileX;
				int tileY = row + originTileY;
				// The tileset is 12 tiles of 16 pixels per row (192 wide), e.g. tile 25 is read
				// from (16, 32).
				int srcTileX = (mapTiles[tileY][tileX] % 12) * 16;
				int srcTileY = (mapTiles[tileY][tileX] / 12) * 16;
				drawClippedImage(graphics, bgImage, col * 16 + destX, row * 16 + destY, srcTileX, srcTileY, 16, 16);
			}
		}

		for (int idx = 0; idx < objectPlacements.length; idx++) {
			int objectKind = objectPlacements[idx][0];
			short effectIndex = objectKinds[objectKind][0];
			// Placements whose effect index is negative have no sprite and are skipped.
			if (effectIndex >= 0) {
				int oldClipX = graphics.getClipX();
				int oldClipY = graphics.getClipY();
				int oldClipW = graphics.getClipWidth();
				int oldClipH = graphics.getClipHeight();
				graphics.setClip(destX, destY, width, height);
				// Object positions are venue coordinates, so they are shifted by the first drawn
				// tile to line up with the grid.
				objectSprites[effectIndex].drawCell(graphics, objectKinds[objectKind][1], 0, destX + objectPlacements[idx][1] - originTileX * 16, destY + objectPlacements[idx][2] - originTileY * 16);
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
				short objectKind = objectPlacements[idx][0];
				short effectIndex = objectKinds[objectKind][0];
				// objectLoaded keeps a sprite shared by several placements from being read twice,
				// so the sprite sections follow the first use of each effect index, starting at
				// section 3.
				if (effectIndex >= 0 && 0 == objectLoaded[effectIndex]) {
					objectLoaded[effectIndex] = 1;
					data = new byte[sectionSizes[3 + sectionIndex]];
					for (int j = 0; j < data.length; j++) {
						data[j] = (byte)stream.read();
					}
					objectSprites[effectIndex] = new SpriteData(data, false);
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

	private final void beginRosterLoad(int actorIndex) {
		actors.setUpdateCode(actorIndex, 18);
		actors.setDrawCode(actorIndex, 1);
		actors.setMask(actorIndex, 0);
		actors.setPriorityKey(actorIndex, 0);
		actorStates[screenActor][1] = 18;
		retagOtherEntries(actorIndex, 2, 1);
	}

	private final void stepRosterLoad(int actorIndex) {
		try {
			switch (loadStep) {
				case 0:
					releaseResources();
					setTrackIndex(1);
					progress = progress + (10000 - progress >> 1);
					loadStep++;
					break;
				case 1:
					loadTitleResource();
					progress = 10000;
					loadStep++;
					break;
				case 2:
					hideLoading();
					retagOtherEntries(actorIndex, 1, 2);
					createAndSelect(actorIndex, 19);
					loadStep++;
					break;
			}
		} catch (Throwable e) {
		}
	}

	private final void beginTitleMenuLoad(int actorIndex) {
		actors.setUpdateCode(actorIndex, 45);
		actors.setDrawCode(actorIndex, 1);
		actors.setMask(actorIndex, 0);
		actors.setPriorityKey(actorIndex, 0);
		actorStates[screenActor][1] = 45;
		retagOtherEntries(actorIndex, 2, 1);
	}

	private final void stepTitleMenuLoad(int actorIndex) {
		try {
			switch (loadStep) {
				case 0:
					releaseResources();
					playTrack(1);
					progress = progress + (10000 - progress >> 1);
					loadStep++;
					break;
				case 1:
					loadMenuResource();
					progress = 10000;
					loadStep++;
					break;
				case 2:
					hideLoading();
					retagOtherEntries(actorIndex, 1, 2);
					createAndSelect(actorIndex, 46);
					loadStep++;
					break;
			}
		} catch (Throwable e) {
		}
	}

	private final void beginFightLoad(int actorIndex) {
		actors.setUpdateCode(actorIndex, 50);
		actors.setDrawCode(actorIndex, 1);
		actors.setMask(actorIndex, 0);
		actors.setPriorityKey(actorIndex, 0);
		actorStates[screenActor][1] = 50;
		retagOtherEntries(actorIndex, 2, 1);
		// Player errors are ignored so the state change still completes.
		try {
			musicPlayer.stop();
			soundPlayer.deallocate();
		} catch (Exception e) {
		}
	}

	private final void stepLoadAssets(int actorIndex) {
		try {
			switch (loadStep) {
				case 0:
					releaseResources();
					progress = 1000;
					loadStep++;
					break;
				case 1:
					stopMusic();
					progress = 2500;
					loadStep++;
					break;
				case 2:
					venueImage = Image.createImage(ringWidth, viewHeight);
					venueGraphics = venueImage.getGraphics();
					venueGraphics.setColor(0, 0, 0);
					venueGraphics.fillRect(0, 0, ringWidth, viewHeight);
					System.gc();
					progress = 3500;
					loadStep++;
					break;
				case 3:
					for (int idx = 0; idx < fighterSprites.length; idx++) {
						// Only the sheets named in column 11 of the left and right actors are
						// loaded; the other entries stay null.
						if (idx == actorStates[leftActor][11] || idx == actorStates[rightActor][11]) {
							ResourceLoader.load("/ch" + idx + ".res", 10);
							fighterSprites[idx] = null;
							// This waits until the loader hands back a sprite for this sheet.
							while (fighterSprites[idx] == null) {
								fighterSprites[idx] = ResourceLoader.getCurrent();
							}
						}
					}
					progress = 5000;
					loadStep++;
					break;
				case 4:
					loadVenueResource(currentVenue);
					progress = 7000;
					loadStep++;
					break;
				case 5:
					// The first int is skipped; the second is the byte length of the arm sprite.
					DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/arm.res"));
					stream.readInt();
					byte[] data = new byte[stream.readInt()];
					for (int idx = 0; idx < data.length; idx++) {
						data[idx] = (byte)stream.read();
					}
					itemSprite = new SpriteData(data, false);
					System.gc();
					stream.close();
					System.gc();
					progress = 8000;
					loadStep++;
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
					loadStep++;
					break;
				case 7:
					// The arm sprite is loaded only once an arm index has been set.
					if (-1 != tutorialActor) {
						loadTutorial();
					}
					progress = 10000;
					loadStep++;
					break;
				case 8:
					hideLoading();
					retagOtherEntries(actorIndex, 1, 2);
					createAndSelect(actorIndex, 51);
					loadStep++;
					break;
			}
		} catch (Throwable e) {
		}
	}

	private final void beginSelectLoad(int actorIndex) {
		actors.setUpdateCode(actorIndex, 61);
		actors.setDrawCode(actorIndex, 1);
		actors.setMask(actorIndex, 0);
		actors.setPriorityKey(actorIndex, 0);
		actorStates[screenActor][1] = 61;
		retagOtherEntries(actorIndex, 2, 1);
	}

	private final void stepSelectLoad(int actorIndex) {
		try {
			switch (loadStep) {
				case 0:
					releaseResources();
					progress = 3000;
					loadStep++;
					break;
				case 1:
					stopMusic();
					progress = 6000;
					loadStep++;
					break;
				case 2:
					loadMenuResource();
					progress = 10000;
					loadStep++;
					break;
				case 3:
					hideLoading();
					retagOtherEntries(actorIndex, 1, 2);
					// The next state depends on whether the actor's counter ended at 71.
					if (71 == actorStates[actorIndex][0]) {
						createAndSelect(actorIndex, 64);
					} else {
						createAndSelect(actorIndex, 62);
					}
					setTrackIndex(0);
					loadStep++;
					break;
			}
		} catch (Throwable e) {
		}
	}

	private final void releaseResources() {
		ResourceLoader.clear();
		stepTextIndex = null;
		dialogText = null;
		venueImage = null;
		venueGraphics = null;
		bgImage = null;
		mapTiles = (byte[][])null;
		menuMap = (byte[][])null;
		menuTileImage = null;
		titleSprite = null;

		// objectLoaded is cleared along with objectSprites; otherwise loadVenueResource would skip
		// reading sprites it thinks are still loaded.
		for (int idx = objectSprites.length - 1; idx >= 0; idx--) {
			objectSprites[idx] = null;
			objectLoaded[idx] = 0;
		}
		for (int idx = fighterSprites.length - 1; idx >= 0; idx--) {
			fighterSprites[idx] = null;
		}

		menuCursor = null;
		itemSprite = null;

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
	private final void resetLoading() {
		stopMusic();
		progress = 0;
		loadStep = 0;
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

	private final void initSplash(int actorIndex) {
		actors.setUpdateCode(actorIndex, 6);
		actors.setDrawCode(actorIndex, -1);
		actors.setMask(actorIndex, 0);
		actorStates[screenActor][1] = 6;
	}

	private final void updateSplash(int actorIndex) {
		// After 4 seconds showTitleSplash is set and after 8 seconds showGameNameSplash; after 12 seconds the
		// actor moves to state 7 and the cached images are dropped.
		if (System.currentTimeMillis() - splashStartTime > 8000L) {
			showGameNameSplash = true;
		}
		if (System.currentTimeMillis() - splashStartTime > 4000L) {
			showTitleSplash = true;
		}
		if (System.currentTimeMillis() - splashStartTime > 12000L) {
			createAndSelect(actorIndex, 7);
			logoImages = null;
			titleImage = null;
			gameNameImage = null;
			ratingLogoImage = null;
			System.gc();
		}
	}

	private final void initBarsOpening(int actorIndex) {
		actors.setUpdateCode(actorIndex, 78);
		actors.setDrawCode(actorIndex, 22);
		actors.setMask(actorIndex, 8);
		actors.setPriorityKey(actorIndex, 262144);
		actorStates[actorIndex][0] = 0;
		actorStates[screenActor][1] = 78;
	}

	private final void advanceBarsOpening(int actorIndex) {
		actorStates[fightActor][7] = 1;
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

	private final void initRoundIntro(int actorIndex) {
		actors.setUpdateCode(actorIndex, 80);
		actors.setDrawCode(actorIndex, 23);
		actors.setMask(actorIndex, 8);
		actors.setPriorityKey(actorIndex, 262144);
		actorStates[actorIndex][0] = 0;
		actorStates[actorIndex][1] = 0;
		actorStates[actorIndex][2] = 42;
		actorStates[actorIndex][3] = 16;
		actorStates[actorIndex][4] = 0;
		actorStates[actorIndex][5] = 42;
		actorStates[actorIndex][6] = 11;
		actorStates[screenActor][1] = 80;
		actorStates[fightActor][7] = 1;
	}



    private final void stepRoundIntro(int actor) {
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
        // After tick 20 leftActor, rightActor, fightActor, itemActor and screenActor are all indexed. None of
        // them may be -1 at that point, or the array access throws.
        if (actorStates[actor][0] >= 20) {
            actorStates[leftActor][12] = -1;
            actorStates[rightActor][12] = -1;
            actorStates[fightActor][1] = 0;
            actorStates[itemActor][18] |= 1;
            actorStates[screenActor][1] = 52;
            releaseEntry(actor);
            if (-1 != tutorialActor) {
                actorStates[tutorialActor][0] = 1;
            }
        } else {
            actorStates[actor][0]++;
        }
    }

    private final void drawRoundIntro(Graphics g, int actor) {
            // Phase 6 hides the first gauge, and phase 0 of [4] hides the second.
            if (actorStates[actor][1] != 6) {
                effects[0].drawSequence(g, 0, 73,
                                      actorStates[actor][2]);
            }

            if (actorStates[actor][4] != 0) {
                effects[0].drawSequence(g, 1, 42,
                                      actorStates[actor][5]);
            }

    }

    private final void initPlayerFighter(int actor) {
        actors.setUpdateCode(actor, 2);
        actors.setDrawCode(actor, 2);
        actors.setMask(actor, 1);
        actors.setPriorityKey(actor, 65536);
        // [5] is the direction read by chooseAction. This actor uses +1 (toward larger X), and
        // initCpuFighter uses -1.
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
        actorStates[actor][2] = fighterParams[behaviorIndex][0];
        actorStates[actor][3] = fighterParams[behaviorIndex][1];
        actorStates[actor][4] = fighterParams[behaviorIndex][2];
        actorStates[actor][23] = fighterParams[behaviorIndex][3];
        actorStates[actor][24] = fighterParams[behaviorIndex][3];
        actorStates[actor][25] = fighterParams[behaviorIndex][3];
        actorStates[actor][26] = fighterParams[behaviorIndex][4];
    }

    private final void setActorBounds(int actor, int[] bounds, int[] otherBounds) {
        if (-1 == actor) {
            return;
        }
        // horizontal centre of the map in pixels
        int midX = mapTiles[0].length * 16 >> 1;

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
        int frameNumber = frameCells[slot][frameKind][0];
        // mirrored frames follow the normal ones
        if (1 != facing) {
            frameNumber++;
        }

        sprite.drawCell(g, frameNumber, 0, x + frame[1] * facing, y + frame[2]);
    }

    private final void updateActorInput(int actor) {
        int[] state = actorStates[actor];
        if (fightActor == -1) {
            return;
        }

        // Input is masked by [12]. stepRoundIntro sets it to -1, which lets every key through, while
        // initPlayerFighter/initCpuFighter set it to 0, which blocks all keys.
        state[13] = keysPressed & state[12];
        state[14] = keysHeld & state[12];
        state[15] = keysReleased & state[12];

        // A press of pauseKey replaces normal movement for this frame. Entry 53 is created
        // and music stops, and stepFighter is not called.
        if ((state[13] & pauseKey) != 0) {
            createEntry(53);
            stopMusic();
        } else {
            stepFighter(actor, state[13], state[14], state[15]);
            // Depth is 65536 plus the integer pixel part of [1]. For example, [1] = 100<<10 gives
            // 65636. The & 65535 keeps the added part below 65536.
            actors.setPriorityKey(actor, 65536 + (actorStates[actor][1] >> 10 & 65535));
        }
    }

    private final void initCpuFighter(int actor) {
        actors.setUpdateCode(actor, 4);
        actors.setDrawCode(actor, 2);
        actors.setMask(actor, 2);
        actors.setPriorityKey(actor, 65536);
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
        if (fightActor == -1) {
            return;
        }

        // While the arm actor exists, the AI presses nothing.
        if (-1 != tutorialActor) {
            state[14] = 0;
        } else {
            state[14] = chooseAction(state,
                                      actorStates[leftActor]);
        }
        // The key words are rebuilt from the AI's chosen keys. [15] gets the keys held last frame
        // and not chosen now, and [16] keeps this frame's keys for that comparison next frame. All
        // three are then limited to the actor's enabled mask in [12].
        state[13] = (state[16] ^ -1) & state[14];
        state[15] = state[16] & (state[14] ^ -1);
        state[16] = state[14];
        state[13] &= state[12];
        state[14] &= state[12];
        state[15] &= state[12];

        stepFighter(actor, state[13], state[14], state[15]);
    }

    // Computer-controlled fighter: returns the key mask to apply this frame.
    private final int chooseAction(int[] self, int[] target) {
        int action = 0;
        int state = self[STATE_ANIM_NEXT];
        int dir = self[STATE_FACE_TO];
        int selfX = self[STATE_X];
        int selfY = self[STATE_Y];
        int targetX = target[0];
        int targetY = target[1];


        if (state != 4 && state != 5 && state != 6 && state != 7 && state != 8 && state != 9
            && state != 10 && state != 11 && state != 12 && state != 13 && state != 14
            && state != 16 && state != 17 && state != 18 && state != 19
            && (state == 41 || state == 42 || state == 49 || self[12] != 0)) {
            // Counter [51] rises by one each frame, up to 60, while the listed conditions are not
            // met, and falls otherwise. Once it passes 40, selectChoiceRow returns row 24. From 0,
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
            self[AI_DELAY] = 2;
            break;
        case 21:
            self[AI_MODE] = 0;
            self[AI_DELAY] = 0;
            break;
        }

        // Difficulty 5 and above adds a reactive guard while the fighter is idle or choosing.
        if (aiLevel >= 5) {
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
                            self[AI_DELAY] = 0;
                            // This early return skips the state overrides and the [27]==100 check
                            // further down. At difficulty 5 and above, a guard against target
                            // moves 25..34 wins over everything else.
                            return (blockKey);
                        }
                    }
                }
            }
        }

        if (((self[AI_MODE] == 0) || (self[AI_MODE] == 2) || (self[AI_MODE] == 3) || (self[AI_MODE] == 6))
            && ((state == 0) || (state == 1) || (state == 2) || (state == 3))) {
            if (self[AI_DELAY] > 0) {
                self[AI_DELAY]--;
            }
            if (self[AI_DELAY] <= 0) {
                byte[] choices = selectChoiceRow(self,
                                               target);

                int roll;
                // Shifting right unsigned clears the sign bit, so the roll is always in 0..99. The
                // bands give choice weights 15,15,10,10,10,8,8,5,5,3,3,2,2,2,1,1, which sum to
                // 100. Every row returned by selectChoiceRow therefore needs at least 16 entries.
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

                self[CUR_CHOICE] = choices[action];
                self[AI_MODE] = 1;

                // reaction delay depends on the difficulty level
                switch (aiLevel) {
                case 0:
                    self[AI_DELAY] = 40 +
                        ((random.nextInt() >>> 1)%10);
                    break;
                case 1:
                    self[AI_DELAY] = 30 +
                        ((random.nextInt() >>> 1)%5);
                    break;
                case 2:
                    self[AI_DELAY] = 25 +
                        ((random.nextInt() >>> 1)%10);
                    break;
                case 3:
                    self[AI_DELAY] = 25 +
                        ((random.nextInt() >>> 1)%5);
                    break;
                case 4:
                    self[AI_DELAY] = 20 +
                        ((random.nextInt() >>> 1) % 10);
                    break;
                case 5:
                    self[AI_DELAY] = 20 +
                        ((random.nextInt() >>> 1) % 5);
                    break;
                case 6:
                    self[AI_DELAY] = 5 +
                        ((random.nextInt() >>> 1) % 10);
                    break;
                case 7:
                    self[AI_DELAY] = 0 +
                        ((random.nextInt() >>> 1) % 10);
                    break;
                case 8:
                    self[AI_DELAY] = 0 +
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
                action = aiSpecialKey;
                self[AI_MODE] = 0;
                self[AI_DELAY] = 0;
                break;
            case 2:
                action = blockKey;
                self[AI_MODE] = 6;
                break;
            case 3:
                if (punchKey == self[CHARGE_KEY]) {
                    action = 0;
                    self[AI_MODE] = 0;
                    break;
                }
                action = punchKey;
                break;
            case 4:
                // Even choices 4, 6, 8 and 10 keep pressing until the key has matched CHARGE_KEY
                // with CHARGE_TICKS at 2 or more. Odd ones stop at the first match.
                if (punchKey == self[CHARGE_KEY]) {
                    if (self[CHARGE_TICKS] >= 2) {
                        action = 0;
                        self[AI_MODE] = 0;
                        break;
                    }
                    action = punchKey;
                    break;
                }
                action = punchKey;
                break;
            case 5:
                if (kickKey == self[CHARGE_KEY]) {
                    action = 0;
                    self[AI_MODE] = 0;
                    break;
                }
                action = kickKey;
                break;
            case 6:
                if (kickKey == self[CHARGE_KEY]) {
                    if (self[CHARGE_TICKS] >= 2) {
                        action = 0;
                        self[AI_MODE] = 0;
                        break;
                    }
                    action = kickKey;
                    break;
                }
                action = kickKey;
                break;
            case 7:
            case 9:
                if (grabKey == self[CHARGE_KEY]) {
                    action = 0;
                    self[AI_MODE] = 0;
                    break;
                }
                action = grabKey;
                break;
            case 8:
            case 10:
                if (grabKey == self[CHARGE_KEY]) {
                    if (self[CHARGE_TICKS] >= 2) {
                        action = 0;
                        self[AI_MODE] = 0;
                        break;
                    }
                    action = grabKey;
                    break;
                }
                action = grabKey;
                break;
            case 11:
                if (selfX < targetX) {
                    action = dirRight;
                    if (((random.nextInt() >>> 1) % 100) <
                        50) {
                        if (selfY + (10 << 10) <
                            targetY) {
                            action = passThrough(action, dirDown);
                        } else if (selfY - (10 << 10) >
                                   targetY) {
                            action = passThrough(action, dirUp);
                        }
                    }
                } else if (selfX > targetX) {
                    action = dirLeft;
                    if (((random.nextInt() >>> 1) % 100) <
                        50) {
                        if (selfY + (10 << 10) <
                            targetY) {
                            action = passThrough(action, dirDown);
                        } else if (selfY - (10 << 10) >
                                   targetY) {
                            action = passThrough(action, dirUp);
                        }
                    }
                }
                if ((0 == self[19]) &&
                    (((random.nextInt() >>> 1) % 100) < 50)) {
                    self[AI_MODE] = 3;
                } else {
                    self[AI_MODE] = 2;
                }
                break;
            case 12:
            case 13:
                {
                    int minY;
                    int maxY;

                    // The limits come from the target actor's [14] and [12]. With both at 0,
                    // limitA is 121<<10 and limitB is 184<<10. The whole sum is shifted because
                    // shift has the lowest precedence here.
                    minY = (actorStates[fightActor][14] - actorStates[fightActor][12] +
                              187) - 72 + 6 << 10;
                    maxY = (actorStates[fightActor][14] -
                              actorStates[fightActor][12] +
                              187) - 3 << 10;

                    if (selfX < targetX) {
                        action = dirLeft;
                        if ((((random.nextInt() >>> 1) % 100)) < 50) {
                            if (targetY - (10 << 10) <=
                                minY) {
                                action = passThrough(action, dirDown);
                            } else if (targetY + (10 << 10) >= maxY ){
                                action = passThrough(action, dirUp);
                            } else if (selfY <= targetY) {
                                action = passThrough(action, dirUp);
                            } else if (selfY > targetY) {
                                action = passThrough(action, dirDown);
                            }
                        }
                    } else if (selfX >= targetX) {
                        action = dirRight;
                        if ((((random.nextInt() >>> 1) % 100)) < 50) {
                            if (targetY - (10 << 10) <=
                                minY) {
                                action = passThrough(action, dirDown);
                            } else if (targetY + (10 << 10) >= maxY ){
                                action = passThrough(action, dirUp);
                            } else if (selfY <= targetY) {
                                action = passThrough(action, dirUp);
                            } else if (selfY > targetY) {
                                action = passThrough(action, dirDown);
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
                    if (176 > mapTiles[0].length * 16) {
                        // Shifting by 9 instead of 10 halves the gap, so each side loses half of
                        // it. For example, a 10-tile (160 px) map leaves a 16 px gap, and each
                        // limit moves in by 8<<10.
                        int margin = 176 - mapTiles[0].length * 16 << 9;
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
                                action = passThrough(action, dirRight);
                            } else if (selfX > maxX - (22 << 10)) {
                                action = passThrough(action, dirLeft);
                            } else if (selfX < targetX) {
                                action = passThrough(action, dirLeft);
                            } else if (selfX > targetX) {
                                action = passThrough(action, dirRight);
                            }
                        }
                    } else if (selfY - (10 << 10) >= targetY) {
                        action = dirUp;
                        if (((random.nextInt() >>> 1) % 100) < 50
                            || (selfX - targetX >= 0 ?
                                selfX - targetX : -(selfX - targetX)) < (6 << 10)) {
                            if (selfX < minX + (22 << 10)) {
                                action = passThrough(action, dirRight);
                            } else if (selfX > maxX - (22 << 10)) {
                                action = passThrough(action, dirLeft);
                            } else if (selfX < targetX) {
                                action = passThrough(action, dirLeft);
                            } else if (selfX > targetX) {
                                action = passThrough(action, dirRight);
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
                    int minY;
                    int maxY;

                    minY = (actorStates[fightActor][14] - actorStates[fightActor][12] +
                              187) - 72 + 6 << 10;
                    // This version adds 3 where cases 12/13 subtract 3, so limitB is 6 px lower on
                    // the same base.
                    maxY = (actorStates[fightActor][14] - actorStates[fightActor][12] +
                              187) + 3 << 10;

                    if (selfY - (15 << 10) <
                        minY) {
                        action = dirDown;
                    } else if (selfY + (15 << 10) > maxY) {
                        action = dirUp;
                    } else if (selfY <= targetY) {
                        action = dirUp;
                    } else {
                        action = dirDown;
                    }

                    if (dirUp == action) {
                        if (((random.nextInt() >>> 1) % 100) < 50) {
                            if (selfX < targetX) {
                                action = passThrough(action, dirLeft);
                            } else if (selfX > targetX) {
                                action = passThrough(action, dirRight);
                            }
                        }
                    } else if (dirDown == action) {
                        if (((random.nextInt() >>> 1) % 100) < 50) {
                            if (selfX < targetX) {
                                action = passThrough(action, dirLeft);
                            } else if (selfX > targetX) {
                                action = passThrough(action, dirRight);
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
                self[AI_DELAY] = 0;
                break;
            case 17:
                self[AI_MODE] = 0;
                // Bit 2 set and bit 4 clear in [18] are both required. stepRoundIntro sets only bit 1.
                if (((actorStates[itemActor][18] &
                      2) != 0) &&
                    ((actorStates[itemActor][18] &
                      4) == 0)) {
                    // The item must be on screen, strictly between the left and right
                    // screen edges.
                    if (((cameraX << 10) <
                         actorStates[itemActor][0]) &&
                        (actorStates[itemActor][0] <
                         ((cameraX + 176) << 10))) {
                        // The item's X must be within 10 px on the side given by dir (-1
                        // or 1). Otherwise mode stays 0 and nothing is pressed.
                        if (!((((dir ==
                                        -1) && ((selfX -
                                                 (10 << 10)) <=
                                                actorStates[itemActor][0])) ||
                               ((dir ==
                                 1) && ((selfX + (10 <<
                                                  10)) >=
                                        actorStates[itemActor][0]))))) {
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
                    loadComboSequence(self);
                    break;
                } else if ((58 <= self[CUR_CHOICE]) &&
                           (self[CUR_CHOICE] <= 63)) {
                    action = loadRepeatedStrike(self);
                    break;
                }
                self[AI_MODE] = 0;
                break;
            }
            // After a move that will be repeated in mode 2 or 3, the next decision waits 5..9
            // frames.
            if ((2 == self[AI_MODE]) ||
                (3 == self[AI_MODE])) {
                self[AI_DELAY] = 5 + ((random.nextInt() >>>
                                        1) % 5);
            }
        } else if (2 == self[AI_MODE]) {
            // Mode 2 repeats the stored keys and clears [19]. Mode 3 repeats them and leaves [19]
            // as it is.
            action = self[PREV_KEYS];
            self[19] = 0;
        } else if (3 == self[AI_MODE]) {
            action = self[PREV_KEYS];
        } else if (4 == self[AI_MODE]) {
            action = nextComboKey(self);
        } else if (5 == self[AI_MODE]) {
            action = pursueTargetKey(self,
                                          target);
        } else if (6 == self[AI_MODE]) {
            action = blockKey;
        } else if (7 == self[AI_MODE]) {
            action = followUpKey(self);
        }

        // Some states override the chosen keys regardless of mode. States 37, 38 and 4 press
        // nothing.
        switch (state) {
        case 39:
        case 40:
        case 43:
        case 44:
            action = roamKey(self, target);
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
        // With [27] at 100 and [28] positive, only specialKey is pressed, and only if nothing was
        // pressed this frame. initPlayerFighter/initCpuFighter set [27] to 24.
        if (self[27] == 100) {
            if (self[28] > 0) {
                if (0 == self[13]) {
                    action = specialKey;
                } else {
                    action = 0;
                }
            }
        }
        return action;
    }

    // Picks the move table row by relative position and distance to the opponent.
    private final byte[] selectChoiceRow(int[] self, int[] target) {
        int character = self[11];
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
        // flagged, 29..32 while self's special power runs, 33..36 for self flag 2, and 0..23 are
        // directional. Each far bucket beyond 30, 60 and 90 px moves one row, or six rows for
        // directional rows.
        int row = 0;

        if (self[51] > 40) {
            return aiChoices[character][24];
        }
        if (((self[42] & 4) == 0) && ((target[42] & 2) == 0) &&
            (target[SPECIAL_POWER_TICKS] <= 0)) {
            if (self[SPECIAL_POWER_TICKS] > 0) {
                row = 29;
                if (distance > (30 << 10)) {
                    row++;
                }
                if (distance > (60 << 10)) {
                    row++;
                }
                if (distance > (90 << 10)) {
                    row++;
                }
                return aiChoices[character][row];
            } else if ((self[42] & 2) != 0) {
                row = 33;
                if (distance > (30 << 10)) {
                    row++;
                }
                if (distance > (60 << 10)) {
                    row++;
                }
                if (distance > (90 << 10)) {
                    row++;
                }
                return aiChoices[character][row];
            } else {
                if ((selfY - targetY >= 0 ?
                     selfY - targetY : -(selfY - targetY)) <
                    (15 << 10)) {
                    if (selfX < targetX) {
                        row = 1;
                    } else {
                        row = 4;
                    }
                } else if (selfY < targetY) {
                    if (selfX < targetX) {
                        row = 2;
                    } else {
                        row = 5;
                    }
                } else if (selfX < targetX) {
                    row = 0;
                } else {
                    row = 3;
                }
                // For example, a target 70 px to the right at the same height gives 1 + 6 + 6 =
                // 13.
                if (distance > 30 << 10) {
                    row += 6;
                }
                if (distance > 60 << 10) {
                    row += 6;
                }
                if (distance > 90 << 10) {
                    row += 6;
                }
                return aiChoices[character][row];
            }
        } else {
            row = 25;
            if (distance > (30 << 10)) {
                row++;
            }
            if (distance > (60 << 10)) {
                row++;
            }
            if (distance > (90 << 10)) {
                row++;
            }
            return aiChoices[character][row];
        }
    }

/**
 * Fight screen logic. Each actor is an int array in actorStates. Positions use 10 fractional bits:
 * x >> 10 gives pixels, so 5120 is 5 px and 10240 is 10 px. The AI mode lives in slot 45: this
 * class sets 4 for a combo, 5 for pursuit, 7 for a repeated strike and 0 for none.
 */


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
     * Returns the key for the current queued step, or 0. Steps 3/4 use punchKey, 5/6 use
     * kickKey and 7/8 use grabKey. An odd step is done once slot 17 equals its key. An even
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
                    if (punchKey == actor[17]) {
                        advance = true;
                    } else {
                        key = punchKey;
                    }
                    break;
                case 4:
                    if (punchKey == actor[17]) {
                        if (actor[18] < 2) {
                            key = punchKey;
                        } else {
                            advance = true;
                        }
                    } else {
                        key = punchKey;
                    }
                    break;
                case 5:
                    if (kickKey == actor[17]) {
                        advance = true;
                    } else {
                        key = kickKey;
                    }
                    break;
                case 6:
                    if (kickKey == actor[17]) {
                        if (actor[18] < 2) {
                            key = kickKey;
                        } else {
                            advance = true;
                        }
                    } else {
                        key = kickKey;
                    }
                    break;
                case 7:
                    if (grabKey == actor[17]) {
                        advance = true;
                    } else {
                        key = grabKey;
                    }
                    break;
                case 8:
                    if (grabKey == actor[17]) {
                        if (actor[18] < 2) {
                            key = grabKey;
                        } else {
                            advance = true;
                        }
                    } else {
                        key = grabKey;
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
        int targetX = actorStates[itemActor][0];
        int targetY = actorStates[itemActor][1];
        int x = actor[0];
        int y = actor[1];
        int facing = actor[5];
        actor[45] = 0;
        if (isHit(actor, opponent, actorStates[itemActor])) {
            key = pickUpKey;
        } else {
            // "cameraX + 176 << 10" is (cameraX + 176) << 10, because + binds tighter. With
            // cameraX = 20, the target must lie strictly between 20480 and 200704, and within 10
            // px in front of the actor.
            if ((actorStates[itemActor][18] & 2) != 0 && (actorStates[itemActor][18] & 4) == 0 && cameraX << 10 < targetX && targetX < cameraX + 176 << 10 && (facing == -1 && x - 10240 <= targetX || facing == 1 && x + 10240 >= targetX)) {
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
                        key = passThrough(key, dirUp);
                    }
                } else if (x - 5120 >= targetX) {
                    key = dirLeft;
                    if (y + 5120 <= targetY) {
                        key = passThrough(key, dirDown);
                    } else if (y - 5120 >= targetY) {
                        key = passThrough(key, dirUp);
                    }
                } else if (y + 5120 <= targetY) {
                    key = dirDown;
                } else if (y - 5120 >= targetY) {
                    key = dirUp;
                } else {
                    actor[45] = 0;
                    actor[49] = 0;
                }
            }
        }

        return key;
    }

    /**
     * Ids 58..63: even ids strike with punchKey (step 3), odd ids with kickKey (step 5). Each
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
                key = punchKey;
                break;
            case 59:
            case 61:
            case 63:
                key = kickKey;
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
                            key = punchKey;
                        }
                        break;
                    case 5:
                        if ((actor[52] & 2) != 0 && actor[53] == 0 && actor[54] > 0) {
                            key = kickKey;
                        }
                        break;
                    case 7:
                        if ((actor[52] & 4) != 0 && actor[53] == 0 && actor[54] > 0) {
                            key = grabKey;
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
        short attackChance = fighterParams[actor[11]][5];
        short scanChance = fighterParams[actor[11]][6];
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
                key = passThrough(key, dirUp);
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
                    key = passThrough(key, dirUp);
                }

                if ((actor[10] & 8) != 0) {
                    key = passThrough(key, dirDown);
                }

                actor[19] = key;
            }

            if (actor[29] > 0) {
                int anim;
                // While slot 29 is positive, punchKey is pressed only early in anims 39/43 (slot
                // 34 < 20) or 40/44 (slot 34 < 10). The random roll is skipped then.
                if (((anim = actor[6]) == 39 || anim == 43) && actor[34] < 20 || (anim == 40 || anim == 44) && actor[34] < 10) {
                    key = punchKey;
                }
            } else if ((random.nextInt() >>> 1) % 256 < attackChance) {
                key = punchKey;
            }
        }

        return key;
    }

    /**
     * Writes the next frame into slot 9 from slot 8. On wrap it resets to 0 and takes the next
     * state from nextAnims for the finished anim.
     */
    private final void advanceFighterFrame(int index) {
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
            state[7] = this.nextAnims[anim];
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
                    this.startScreenShake(1);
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
                                this.dropItem();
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
                    // Clears bit 2 on itemActor and links it back to this actor through its
                    // slot 8.
                    this.actorStates[this.itemActor][18] &= -3;
                    this.actorStates[this.itemActor][8] = index;
                    break;
                case 49:
                    state[28] = 0;
                    state[29] = 0;
                    state[27] = 24;
                    // Resets the slot-12 shift of both fighters and zeroes fightActor slots 1 and
                    // 5, only when its slot 5 was nonzero.
                    if (this.actorStates[this.fightActor][5] != 0) {
                        state[12] = -1;
                        other[12] = -1;
                        this.actorStates[this.fightActor][1] = 0;
                        this.actorStates[this.fightActor][5] = 0;
                    }
            }
        }

    }

    // Smaller step the farther apart the two stored points are.
    private final int stepForDistance() {
        int fromX = this.actorStates[this.fightActor][15];
        int fromY = this.actorStates[this.fightActor][16];
        int toX = this.actorStates[this.fightActor][17];
        int toY = this.actorStates[this.fightActor][18];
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
        int y = (this.actorStates[index][1] >> 10) + this.actorStates[this.fightActor][12];
        byte cell = this.animFrames[character][anim][frame][0];
        int offsetX = this.animFrames[character][anim][frame][1] * facing;
        byte offsetY = this.animFrames[character][anim][frame][2];
        int image = this.frameCells[character][cell][0];
        if (facing != 1) {
            ++image;
        }

        this.fighterSprites[character].drawCell(graphics, image, 0, x + offsetX - cameraX, y + offsetY + cameraY);
        if ((this.actorStates[index][42] & 2) != 0) {
            // Carried image index = slot 9 × 4, +2 without hitbox 2, +1 when mirrored. For
            // example, slot 9 = 2, facing -1, no hitbox gives 8 + 2 + 1 = 11.
            int heldImage = this.actorStates[this.itemActor][9] * 4;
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
            // Drawing also writes itemActor slots 3, 4 and 12. These stay current only while
            // the carrier is drawn each frame.
            this.actorStates[this.itemActor][3] = this.frameCells[character][cell][1] * facing;
            this.actorStates[this.itemActor][4] = this.frameCells[character][cell][2];
            this.actorStates[this.itemActor][12] = facing;
            x += this.actorStates[this.itemActor][3];
            y += this.actorStates[this.itemActor][4];
            this.itemSprite.drawCell(graphics, heldImage, this.actorStates[this.itemActor][7], x - cameraX, y + cameraY);
            // Slot 3 then gains half of slot 10 after the draw, so it no longer equals the offset
            // just used.
            this.actorStates[this.itemActor][3] += (this.actorStates[this.itemActor][10] >> 1) * facing;
        }

    }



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
                    if ((pressed & punchKey) != 0) {
                        if ((self[52] & 1) != 0) {
                            self[42] |= 0x40;
                        }
                        self[52] = 0;
                    } else if ((pressed & kickKey) != 0) {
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
                    if ((pressed & (punchKey | kickKey)) != 0) {
                        if (self[29] > 0) {
                            nextAnim = LIFT_UP_ANIMATION;
                            // Setting the focus actor's slot 1 pauses timers during the lift.
                            actorStates[fightActor][1] = 1;
                            actorStates[fightActor][6] = 2;
                            actorStates[fightActor][5] = 1;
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
                        self[12] = pauseKey;
                        other[12] = pauseKey;
                    } else if ((pressed & grabKey) == 0 && self[34] > 0) {
                        if ((held & dirAny) != 0) {
                            if ((held & dirLeft) != 0) {
                                self[STATE_DIRECTION] |= 1;
                            }
                            if ((held & dirRight) != 0) {
                                self[STATE_DIRECTION] |= 2;
                            }
                            if ((held & dirUp) != 0) {
                                self[STATE_DIRECTION] |= 4;
                            }
                            if ((held & dirDown) != 0) {
                                self[STATE_DIRECTION] |= 8;
                            }
                            other[STATE_ANIM_NEXT] = 14;
                            other[STATE_DIRECTION] = self[STATE_DIRECTION];
                            if ((pressed & dirAny) != 0) {
                                if (actor == leftActor && (keysPressedTwice & dirAny) != 0) {
                                    if ((facing == -1 && (self[STATE_DIRECTION] & MOVE_LEFT) != 0)
                                            || (facing == 1 && (self[STATE_DIRECTION] & MOVE_RIGHT) != 0)) {
                                        nextAnim = 45;
                                    } else if ((facing == -1 && (self[STATE_DIRECTION] & MOVE_RIGHT) != 0)
                                            || (facing == 1 && (self[STATE_DIRECTION] & MOVE_LEFT) != 0)) {
                                        nextAnim = 46;
                                    } else if ((self[STATE_DIRECTION] & MOVE_UP) != 0) {
                                        nextAnim = 47;
                                    } else if ((self[STATE_DIRECTION] & MOVE_DOWN) != 0) {
                                        nextAnim = 48;
                                    }
                                } else if ((pressed & self[19]) != 0) {
                                    if ((facing == -1 && (self[STATE_DIRECTION] & MOVE_LEFT) != 0)
                                            || (facing == 1 && (self[STATE_DIRECTION] & MOVE_RIGHT) != 0)) {
                                        nextAnim = 45;
                                    } else if ((facing == -1 && (self[STATE_DIRECTION] & MOVE_RIGHT) != 0)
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
                        } else if ((held & dirAny) == 0) {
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
            if ((held & blockKey) != 0) {
                nextAnim = 3;
                self[17] = 0;
                self[18] = 0;
            } else if ((released & self[17]) != 0) {
                if (self[17] == punchKey) {
                    // Releasing after fewer than 2 held ticks gives the light anim. Releasing at
                    // exactly 2 gives the charged one.
                    if (self[18] < 2) {
                        nextAnim = 25;
                    } else {
                        nextAnim = 29;
                    }
                } else if (self[17] == kickKey) {
                    if (self[18] < 2) {
                        if (leftCharacter == 0) {
                            nextAnim = 30;
                            hasExtraOffset = true;
                        } else {
                            nextAnim = 30;
                        }
                    } else {
                        nextAnim = 34;
                    }
                } else if (self[17] == grabKey) {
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
                    if (self[17] == punchKey) {
                        if (self[18] >= 3) {
                            nextAnim = 29;
                        }
                    } else if (self[17] == kickKey) {
                        if (self[18] >= 3) {
                            nextAnim = 34;
                        }
                    } else if (self[17] == grabKey && self[18] >= 3) {
                        nextAnim = 38;
                    }
                }
            } else if ((pressed & specialKey) != 0) {
                // The special fires only at exactly 100 in self[27] with self[28] running. It
                // freezes both fighters through bit 1 of slot 42 and clears self[28].
                if (SPECIAL_METER_FULL == self[27] && self[28] > 0) {
                    int effect = createEntry(SPECIAL_EFFECT_ENTRY);
                    setTrackIndex(5);
                    actorStates[effect][2] = actor;
                    actorStates[fightActor][1] = 1;
                    actorStates[leftActor][42] |= 1;
                    actorStates[rightActor][42] |= 1;
                    self[28] = 0;
                } else {
                    nextAnim = 22;
                    setEntityPositions(fightActor, self, other);
                    if ((self[42] & 2) != 0) {
                        dropItem();
                    }
                }
            } else if ((held & dirAny) != 0) {
                if ((pressed & dirAny) != 0) {
                    if (actor == leftActor && (keysPressedTwice & dirAny) != 0) {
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
                    if ((held & dirUp) != 0) {
                        self[STATE_DIRECTION] |= 4;
                    }
                    if ((held & dirDown) != 0) {
                        self[STATE_DIRECTION] |= 8;
                    }
                }
            } else if ((held & dirAny) == 0) {
                nextAnim = 0;
            }
            // Only idle or walking anims can start charging a button, and self[18] counts the
            // ticks it is held.
            if (nextAnim == 0 || nextAnim == 1 || nextAnim == 2) {
                if ((pressed & punchKey) != 0 && (held & punchKey) != 0) {
                    if (self[17] == 0) {
                        self[17] = punchKey;
                        self[18] = 0;
                    }
                } else if ((pressed & kickKey) != 0 && (held & kickKey) != 0) {
                    if (self[17] == 0) {
                        self[17] = kickKey;
                        self[18] = 0;
                    }
                } else if ((pressed & grabKey) != 0 && (held & grabKey) != 0) {
                    // A grab press in reach starts anim 24 at once instead of charging.
                    if (0 == self[17] && isHit(self, other, actorStates[itemActor])) {
                        nextAnim = 24;
                    } else if (0 == self[17]) {
                        self[17] = grabKey;
                        self[18] = 0;
                    }
                    if ((self[42] & 2) != 0) {
                        dropItem();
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
            if ((dist = isqrt((dx >> 10) * (dx >> 10) + (dy >> 10) * (dy >> 10))) > 10) {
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
        int anim = state[STATE_ANIM];
        for (int frame = 0; frame < animFrames[character][anim].length; frame++) {
            byte dataIndex;
            if ((dataIndex = animFrames[character][anim][frame][4]) >= 0) {
                short[] data = attackData[character][dataIndex];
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
        faceTarget(self, other);

        updateFighterState(actor, pressed, held, released);
        int newCharacter = self[STATE_CHARACTER_INDEX];
        int newAnim = self[STATE_ANIM];
        int newFrame = self[STATE_FRAME];
        // Timers pause while the focus actor's slot 1 is set, which happens during the special
        // effect and the lift.
        if (actorStates[fightActor][1] == 0) {
            // Regeneration is off in hit anims 4 to 19 except 15. It is also off after a grab
            // release marker, unless the fighter is in a throw (41, 42 or 49).
            if (newAnim != 4 && newAnim != 5 && newAnim != 6 && newAnim != 7 && newAnim != 8
                    && newAnim != 9 && newAnim != 10 && newAnim != 11 && newAnim != 12 && newAnim != 13
                    && newAnim != 14 && newAnim != 16 && newAnim != 17 && newAnim != 18 && newAnim != 19
                    && (41 == newAnim || 42 == newAnim || LIFT_UP_ANIMATION == newAnim
                    || self[12] != pauseKey)) {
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
                    self[STATE_X] -= self[2] * 2;
                } else if ((self[STATE_DIRECTION] & 2) != 0) {
                    self[STATE_X] += self[2] * 2;
                }
                if ((self[STATE_DIRECTION] & 4) != 0) {
                    self[STATE_Y] -= self[4] * 2;
                } else if ((self[STATE_DIRECTION] & 8) != 0) {
                    self[STATE_Y] += self[4] * 2;
                }
                advanceFighterFrame(actor);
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
                advanceFighterFrame(actor);
                break;

            default:
                advanceFighterFrame(actor);
                break;
        }

        resolveCollision(self, other, actor);
    }

    private final void resolveCollision(int[] self, int[] other, int actor) {
        int bandOffset;
        // The shift by 10 applies after the additions, so minY is (bandOffset + 121) pixels in fixed
        // point and maxY is (bandOffset + 184) pixels.
        int minY = (bandOffset = actorStates[fightActor][14] - actorStates[fightActor][12])
                + 187 - 72 + 6 << 10;
        int maxY = bandOffset + 187 - 3 << 10;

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
                    self[STATE_X] += self[37];
                } else {
                    self[STATE_Y] += self[38];

                    if (self[38] < 0) {
                        self[STATE_DIRECTION] = 4;
                        self[59] = 4;
                    }
                    if (other[38] < 0) {
                        other[STATE_DIRECTION] = 4;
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
                self[37] += correction = stageOverflow(self[STATE_X] + self[37], self);
                other[37] += correction;
                self[37] += correction = stageOverflow(other[STATE_X] + other[37], other);
                other[37] += correction;
                self[STATE_X] += self[37];
                other[STATE_X] += other[37];

                if (anim1 == 0) {
                    if (self[37] < 0) {
                        self[STATE_DIRECTION] = 1;
                    } else {
                        self[STATE_DIRECTION] = 2;
                    }
                }

                if (0 == anim2) {
                    if (other[37] < 0) {
                        other[STATE_DIRECTION] = 1;
                    } else {
                        other[STATE_DIRECTION] = 2;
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
                if ((otherY = other[STATE_Y] + other[38]) < minY) {
                    self[38] += minY - otherY;
                    other[38] += minY - otherY;
                } else if (otherY > maxY) {
                    self[38] -= otherY - maxY;
                    other[38] -= otherY - maxY;
                }
                self[STATE_Y] += self[38];
                other[STATE_Y] += other[38];

                if (self[38] < 0) {
                    self[STATE_DIRECTION] = 4;
                    self[59] = 4;
                }
                if (other[38] < 0) {
                    other[STATE_DIRECTION] = 4;
                    other[59] = 4;
                }
            }

            if (2 == anim1) {
                self[STATE_FRAME_NEXT] = 0;
                self[STATE_ANIM_NEXT] = 1;
            }
        }

        int newX = self[STATE_X];
        int newY = self[STATE_Y];

        int overflow;
        if ((overflow = stageOverflow(newX, self)) != 0) {
            newX += overflow;
            if (2 == anim1) {
                self[STATE_FRAME_NEXT] = 0;
                self[STATE_ANIM_NEXT] = 1;
                if (actor == rightActor) {
                    self[AI_MODE] = 2;
                }
            } else if ((9 == anim1 || 10 == anim1 || 11 == anim1)
                    && (0 >= cameraX || mapTiles[0].length * 16 - MAP_WIN_WIDTH - 1 <= cameraX)) {
                applyHit(other, self, objectKinds[0][8], objectKinds[0][9],
                        objectKinds[0][10]);
            }
        }

        if (newY < minY) {
            // Anims 9 to 11 may go above minY without being clamped.
            if (9 != anim1 && 10 != anim1 && 11 != anim1) {
                newY = minY;
                if (2 == anim1) {
                    self[STATE_FRAME_NEXT] = 0;
                    self[STATE_ANIM_NEXT] = 1;
                    if (actor == rightActor) {
                        self[AI_MODE] = 2;
                    }
                }
            }
        } else if (newY > maxY) {
            newY = maxY;
            if (2 == anim1) {
                self[STATE_FRAME_NEXT] = 0;
                self[STATE_ANIM_NEXT] = 1;
                if (actor == rightActor) {
                    self[AI_MODE] = 2;
                }
            } else if (9 == anim1 || 10 == anim1 || 11 == anim1) {
                applyHit(other, self, objectKinds[0][8], objectKinds[0][9],
                        objectKinds[0][10]);
            }
        }

        self[STATE_X] = newX;
        self[STATE_Y] = newY;

        // A grabbed opponent is held in front of the grabbing fighter
        if (anim1 == 39 || anim1 == 40
                || anim1 == 43 || anim1 == 44
                || anim1 == 12 || anim1 == 14) {
            other[STATE_X] = newX + 12288 * self[STATE_FACE_TO];
            other[STATE_Y] = newY;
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
        int[] self = actorStates[actor];
        if (self[25] < self[23] >> 3) {
            if ((self[42] & 4) == 0) {
                int effect = createEntry(88);
                self[33] = effect;
                actorStates[effect][2] = actor;
                self[42] |= 4;
            }
        } else if ((self[42] & 4) != 0) {
            // Clears bit 4, the low-health flag.
            self[42] &= 0xFFFFFFFB;
            if (-1 != self[33]) {
                actors.setUpdateCode(self[33], 0);
                self[33] = -1;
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

// Fight logic for the game canvas: hit detection, collision resolution,
// movement and state updates for fighters.

  
  // Positions and box sizes are fixed point with 10 fractional bits.
  private final boolean boxesOverlap(int[] actor, int boxA, int[] other, int boxB)
  {
    // Each box is six bytes: offsets in [0], [1] and [2], sizes in [3], [4] and [5]. The frame's
    // [5] selects the box set.
    byte[] actorFrame = animFrames[actor[11]][actor[6]][actor[8]];
    byte[] otherFrame = animFrames[other[11]][other[6]][other[8]];
    
    byte actorBoxSet = actorFrame[5];
    byte otherBoxSet = otherFrame[5];
    
    int actorOffsetX = actorFrame[1] << 10;
    int actorOffsetY = actorFrame[2] << 10;
    int otherOffsetX = otherFrame[1] << 10;
    int otherOffsetY = otherFrame[2] << 10;
    
    byte[] actorBoxes = collisionBoxes[actor[11]][actorBoxSet];
    byte[] otherBoxes = collisionBoxes[other[11]][otherBoxSet];
    
    int actorDir = actor[5];
    int otherDir = other[5];
    
    // The anchor is shifted by frame[1] whole units toward the facing side. With frame[1] 3 and
    // dir -1, the shift is -3072.
    int actorX = actor[0] + actorOffsetX * actorDir;
    int actorY = actor[1];
    
    int otherX = other[0] + otherOffsetX * otherDir;
    int otherY = other[1];
    
    // a box with a zero size is not active
    if ((actorBoxes[boxA * 6 + 3] == 0) || (actorBoxes[boxA * 6 + 4] == 0) || (actorBoxes[boxA * 6 + 5] == 0)) {
      return false;
    }
    if ((otherBoxes[boxB * 6 + 3] == 0) || (otherBoxes[boxB * 6 + 4] == 0) || (otherBoxes[boxB * 6 + 5] == 0)) {
      return false;
    }
    int actorBoxW;
    int actorBoxH;
    int actorBoxD;
    // With box 2 against box 1 and actor bit 2 of [42] set, the size comes from slots 15 to 17 of
    // the itemActor entry, not from the frame table.
    if ((2 == boxA) && (1 == boxB) && (0 != (actor[42] & 2)))
    {
      actorBoxW = actorStates[itemActor][15] << 10;
      
      actorBoxH = actorStates[itemActor][16] << 10;
      
      actorBoxD = actorStates[itemActor][17] << 10;
    }
    else
    {
      actorBoxW = actorBoxes[boxA * 6 + 3] << 10;
      
      actorBoxH = actorBoxes[boxA * 6 + 4] << 10;
      
      actorBoxD = actorBoxes[boxA * 6 + 5] << 10;
    }
    int otherBoxW = otherBoxes[boxB * 6 + 3] << 10;
    int otherBoxH = otherBoxes[boxB * 6 + 4] << 10;
    int otherBoxD = otherBoxes[boxB * 6 + 5] << 10;
    
    int actorLeft;
    int actorRight;
    // When facing left, the offset runs leftward, so the right edge is computed first and left
    // stays below right. With x 50<<10, offset 4, width 10 and dir -1, right is 46<<10 and left is
    // 36<<10.
    if (-1 == actorDir)
    {
      actorRight = actorX + (actorBoxes[boxA * 6 + 0] << 10) * actorDir;
      
      actorLeft = actorRight + actorBoxW * actorDir;
    }
    else
    {
      actorLeft = actorX + (actorBoxes[boxA * 6 + 0] << 10) * actorDir;
      
      actorRight = actorLeft + actorBoxW * actorDir;
    }
    // the body box is stretched back to the previous position
    if (boxA == 0)
    {
      // Stretching the body box back to the position in [58] means a fast step still overlaps
      // anything it moved past. For example, moving right by 2048 lowers the left edge by 2048.
      if (actorX - actor[58] > 0) {
        actorLeft -= actorX - actor[58];
      } else if (actorX - actor[58] < 0) {
        actorRight -= actorX - actor[58];
      }
    }
    int otherLeft;
    int otherRight;
    if (-1 == otherDir)
    {
      otherRight = otherX + (otherBoxes[boxB * 6 + 0] << 10) * otherDir;
      
      otherLeft = otherRight + otherBoxW * otherDir;
    }
    else
    {
      otherLeft = otherX + (otherBoxes[boxB * 6 + 0] << 10) * otherDir;
      
      otherRight = otherLeft + otherBoxW * otherDir;
    }
    // Edges that only touch do not count as overlap.
    if ((actorRight <= otherLeft) || (otherRight <= actorLeft)) {
      return false;
    }
    // Separation is written to [37] before the depth and vertical axes are tested, so it stays set
    // even when the method later returns false. The smaller overlap wins and the two actors get
    // opposite signs.
    if (actorRight - otherLeft < otherRight - actorLeft)
    {
      actor[37] = (-(actorRight - otherLeft));
      
      other[37] = (actorRight - otherLeft);
    }
    else
    {
      actor[37] = (otherRight - actorLeft);
      
      other[37] = (-(otherRight - actorLeft));
    }
    int actorTop = actorY + (actorBoxes[boxA * 6 + 2] << 10);
    
    int actorBottom = actorTop + actorBoxD;
    
    int otherTop = otherY + (otherBoxes[boxB * 6 + 2] << 10);
    
    int otherBottom = otherTop + otherBoxD;
    
    if ((actorBottom <= otherTop) || (otherBottom <= actorTop)) {
      return false;
    }
    // As with [37], [38] is written before the last axis test and keeps its value if that test
    // fails.
    if (actorBottom - otherTop < otherBottom - actorTop)
    {
      actor[38] = (-(actorBottom - otherTop));
      
      other[38] = (actorBottom - otherTop);
    }
    else
    {
      actor[38] = (otherBottom - actorTop);
      
      other[38] = (-(otherBottom - actorTop));
    }
    // The third axis is not mirrored by facing and stores no separation.
    int actorFront = actorOffsetY + (actorBoxes[boxA * 6 + 1] << 10);
    
    int actorBack = actorFront + actorBoxH;
    
    int otherFront = otherOffsetY + (otherBoxes[boxB * 6 + 1] << 10);
    
    int otherBack = otherFront + otherBoxH;
    
    if ((actorBack <= otherFront) || (otherBack <= actorFront)) {
      return false;
    }
    return true;
  }
  
  public final boolean isHit(int[] actor, int[] other, int[] target)
  {
    // Only the first box of the current box set is tested.
    byte[] frame = animFrames[actor[11]][actor[6]][actor[8]];
    
    byte boxSet = frame[5];
    
    int offsetX = frame[1] << 10;
    byte[] boxes = collisionBoxes[actor[11]][boxSet];
    
    int dir = actor[5];
    
    int actorX = actor[0] + offsetX * dir;
    int actorY = actor[1];
    
    int targetX = target[0];
    int targetY = target[1];
    // The target counts only with bit 2 of [18] set and bit 4 clear.
    if ((0 == (target[18] & 2)) || (0 != (target[18] & 4))) {
      return false;
    }
    int actorLeft;
    int actorRight;
    if (-1 == dir)
    {
      actorRight = actorX + (boxes[0] << 10) * dir;
      
      actorLeft = actorRight + (boxes[3] << 10) * dir;
    }
    else
    {
      actorLeft = actorX + (boxes[0] << 10) * dir;
      
      actorRight = actorLeft + (boxes[3] << 10) * dir;
    }
    // The target is a fixed box 20 units wide and 10 tall, centred on its position.
    int targetLeft = targetX - 10240;
    
    int targetRight = targetLeft + 20480;
    if ((actorRight <= targetLeft) || (targetRight <= actorLeft)) {
      return false;
    }
    int actorTop = actorY + (boxes[2] << 10);
    
    int actorBottom = actorTop + (boxes[5] << 10);
    
    int targetTop = targetY - 5120;
    
    int targetBottom = targetTop + 10240;
    
    if ((actorBottom <= targetTop) || (targetBottom <= actorTop)) {
      return false;
    }
    // An actor within 32 whole units of other (1024 is 32 squared) never hits. The fractions are
    // dropped before squaring.
    int dx = other[0] - actor[0];
    
    int dy = other[1] - actor[1];
    int distSq;
    if ((distSq = (dx >> 10) * (dx >> 10) + (dy >> 10) * (dy >> 10)) < 1024) {
      return false;
    }
    return true;
  }
  
  private final void faceTarget(int[] actor, int[] other)
  {
    int oldDir = actor[5];
    // Only moves 0, 3, 12, 14 and 16 may turn. At equal x the facing is kept.
    if ((0 == actor[6]) || (3 == actor[6]) || (16 == actor[6]) || (12 == actor[6]) || (14 == actor[6]))
    {
      int selfX = actor[0];
      int targetX = other[0];
      if (selfX > targetX) {
        actor[5] = -1;
      } else if (selfX < targetX) {
        actor[5] = 1;
      }
      // turning around while idle plays the turn animation
      if ((0 == actor[6]) && (oldDir != actor[5]))
      {
        actor[8] = 0;
        actor[9] = 1;
        actor[6] = 21;
        actor[7] = 21;
      }
    }
  }
  
  private final void applyMovement(int slotA, int slotB)
  {
    int[] actor = actorStates[slotA];
    int[] other = actorStates[slotB];
    
    int moveId = actor[6];
    int dxForward = actor[2];
    int dxBackward = actor[3];
    int dy = actor[4];
    int dir = actor[5];
    int flags = actor[10];
    // Move 2 doubles all speeds, while moves 43 and 44 halve them. The shift rounds negative
    // speeds down, so -3 becomes -2.
    if (2 == moveId)
    {
      dxForward <<= 1;
      
      dxBackward <<= 1;
      
      dy <<= 1;
    }
    else if ((43 == moveId) || (44 == moveId))
    {
      dxForward >>= 1;
      
      dxBackward >>= 1;
      dy >>= 1;
    }
    // Input movement is ignored while a push in [22] is active, but the frame still advances.
    if (0 == actor[22])
    {
      if (0 != (flags & 0x1))
      {
        // Moving toward the facing side uses [2], and moving away uses [3]. Moves 43 and 44 drag
        // the other actor by the same amount.
        if (-1 == dir)
        {
          actor[0] -= dxForward;
          if ((43 == moveId) || (44 == moveId)) {
            other[0] -= dxForward;
          }
        }
        else
        {
          actor[0] -= dxBackward;
          if ((43 == moveId) || (44 == moveId)) {
            other[0] -= dxBackward;
          }
        }
      }
      if (0 != (flags & 0x2))
      {
        if (1 == dir)
        {
          actor[0] += dxForward;
          if ((43 == moveId) || (44 == moveId)) {
            other[0] += dxForward;
          }
        }
        else
        {
          actor[0] += dxBackward;
          if ((43 == moveId) || (44 == moveId)) {
            other[0] += dxBackward;
          }
        }
      }
      if (0 != (flags & 0x4))
      {
        actor[1] -= dy;
        if ((43 == moveId) || (44 == moveId)) {
          other[1] -= dy;
        }
      }
      if (0 != (flags & 0x8))
      {
        actor[1] += dy;
        if ((43 == moveId) || (44 == moveId)) {
          other[1] += dy;
        }
      }
    }
    advanceFighterFrame(slotA);
  }
  
  private final void tryEnterBlock(int[] actor, int[] other)
  {
    // Blocking needs a walking actor holding away from its facing, against attack moves 25 to 34
    // whose box 2 is active.
    if (((1 == actor[6]) || (2 == actor[6])) && ((25 == other[6]) || (26 == other[6]) || (27 == other[6]) || (28 == other[6]) || (29 == other[6]) || (30 == other[6]) || (31 == other[6]) || (32 == other[6]) || (33 == other[6]) || (34 == other[6])) && (hasHitbox(other, 2)) && ((-1 == actor[5]) && (0 != (actor[14] & dirRight)) || (1 == actor[5]) && (0 != (actor[14] & dirLeft))))
    {
      actor[8] = 0;
      actor[9] = 0;
      actor[6] = 3;
      actor[7] = 3;
    }
  }
  
  private final void applyHitStun(int[] actor, int[] other)
  {
    int character = actor[11];
    int moveId = actor[6];
    
    int frameIndex = actor[8];
    if (animFrames[character][moveId][frameIndex][4] < 0) {
      return;
    }
    int hitStun;
    switch (moveId)
    {
    case 25: 
    case 26: 
    case 27: 
    case 28: 
    case 30: 
    case 31: 
    case 32: 
    case 33: 
      hitStun = 4;
      
      break;
    case 29: 
    case 34: 
      hitStun = 5;
      
      break;
    case 35: 
      hitStun = 4;
      actorStates[itemActor][14] -= 4;
      break;
    case 36: 
      hitStun = 5;
      actorStates[itemActor][14] -= 5;
      break;
    default: 
      return;
    }
    // For moves 35 and 36 against a blocking target with bit 2 set, the itemActor meter is
    // reduced twice.
    if ((other[42] & 2) != 0) {
      if (3 == other[6]) {
        actorStates[itemActor][14] -= hitStun;
      } else {
        dropItem();
      }
    }
    // The round only ends when either side has bit 2 of [42]. Bit 4 of [18] is set just once, and
    // only if bit 1 is clear.
    if (actorStates[itemActor][14] <= 0)
    {
      if (((actor[42] & 2) != 0) || ((other[42] & 2) != 0))
      {
        this.roundOver = true;
        roundStartTime = System.currentTimeMillis();
      }
      if ((0 == (actorStates[itemActor][18] & 1)) && (0 == (actorStates[itemActor][18] & 4)))
      {
        actorStates[itemActor][18] |= 4;
        if (0 == actorStates[itemActor][2]) {
          actorStates[itemActor][5] = 13;
        }
      }
    }
  }
  
  private final void applyHitEffects(int[] actor, int[] other)
  {
    int character = actor[11];
    int moveId = actor[6];
    
    int frameIndex = actor[8];
    
    int facing = actor[5];
    
    // Integer percent computed before the early return. [23] must be nonzero or this throws
    // ArithmeticException.
    int healthPercent = other[24] * 100 / other[23];
    
    int freezeTicks = 0;
    
    short[] attack = null;
    if (animFrames[character][moveId][frameIndex][4] < 0) {
      return;
    }
    attack = attackData[character][animFrames[character][moveId][frameIndex][4]];
    // Moves 35 and 36 are always treated as unblocked.
    if ((35 == moveId) || (36 == moveId) || (3 != other[6]))
    {
      other[22] = ((attack[3] << 10) * facing);
      
      freezeTicks = attack[4];
    }
    else
    {
      // a blocked hit pushes half as far
      other[22] = ((attack[3] << 9) * facing);
      
      freezeTicks = attack[4] >> 1;
    }
    actor[21] = freezeTicks;
    
    other[21] = freezeTicks;
    if (((35 == moveId) || (36 == moveId) || (3 != other[6])) && (attack[0] > 0))
    {
      int gain = attack[2];
      // repeating the same move gains less
      if (moveId == actor[40])
      {
        // Gains for repeats of one move with frame[2] 10 run 10, 10, 5, then 1 for every later
        // repeat, until a different move resets [41].
        if (actor[41] > 1) {
          gain = 1;
        } else if (actor[41] > 0) {
          gain = attack[2] >> 1;
        }
        actor[41] += 1;
      }
      else
      {
        actor[40] = moveId;
        
        actor[41] = 0;
      }
      if (actor[27] < 100)
      {
        actor[27] += gain;
        
        actor[30] = 20;
        if (actor[27] >= 100)
        {
          actor[27] = 100;
          
          actor[28] = 360;
        }
      }
      actor[39] += 1;
      
      other[40] = 0;
      // While the victim's [28] or [29] timer runs, a hit drains it by 20 instead of the meter. On
      // expiry the meter is set to 36 or 24.
      if (other[28] > 0)
      {
        other[28] -= 20;
        if (other[28] <= 0)
        {
          other[28] = 0;
          
          other[27] = 36;
        }
      }
      else if (other[29] > 0)
      {
        other[29] -= 20;
        if (other[29] <= 0)
        {
          other[29] = 0;
          
          other[27] = 24;
        }
      }
      else
      {
        // Outside those timers the victim loses half the gain, but never drops below 24.
        other[27] -= (attack[2] >> 1);
        
        other[30] = 20;
        if (other[27] < 24) {
          other[27] = 24;
        }
      }
      other[32] = 0;
    }
    if (((35 == moveId) || (36 == moveId) || (3 != other[6])) && (attack[1] > 0))
    {
      // Lower victim health means a smaller threshold, so more pressure builds up. With frame[1]
      // 40, health 25% adds 30, while health 60% adds nothing. Reaching 600 in [31] is handled in
      // applyMoveFlags.
      int pressure = 0;
      if (healthPercent < 30) {
        pressure = 10;
      } else if (healthPercent < 50) {
        pressure = 30;
      } else {
        pressure = 50;
      }
      if (0 < attack[1] - pressure) {
        other[31] += attack[1] - pressure;
      }
    }
  }
  
  private final void applyMoveFlags(int[] actor, int[] other)
  {
    int character = actor[11];
    int moveId = actor[6];
    
    int frameIndex = actor[8];
    
    short[] attack = null;
    if (animFrames[character][moveId][frameIndex][4] < 0) {
      return;
    }
    attack = attackData[character][animFrames[character][moveId][frameIndex][4]];
    // A blocked hit only reacts to 0x10, and deals no damage.
    if ((35 != moveId) && (36 != moveId) && (3 == other[6]))
    {
      if (0 != (attack[6] & 0x10))
      {
        other[9] = 0;
        other[7] = 15;
      }
    }
    else if ((35 == moveId) || (36 == moveId) || (3 != other[6]))
    {
      if (49 == moveId) {
        actorStates[fightActor][6] = 2;
      }
      int damage = attack[0];
      if (0 != (actor[42] & 2)) {
        damage += actorStates[itemActor][13];
      }
      if (damage > 0)
      {
        other[25] -= (damage - other[26]) * 3;
        other[24] -= (damage - other[26]);
      }
      if (other[25] < 0) {
        other[25] = 0;
      }
      // Health cannot fall below 1% of [23] by integer division. A maximum of 250 gives a floor of
      // 2.
      if (other[24] < other[23] / 100) {
        other[24] = (other[23] / 100);
      }
      other[9] = 0;
      
      other[7] = 0;
      // Later checks overwrite [7], so the last matching flag wins. The pressure break, 0x1000,
      // 0xE0, 0x2000 and the push all override the earlier results.
      if (0 != (attack[6] & 0x100)) {
        other[7] = 7;
      }
      if (0 != (attack[6] & 0x200)) {
        other[7] = 8;
      }
      if (0 != (attack[6] & 0x400)) {
        other[7] = 5;
      }
      if (0 != (attack[6] & 0x800)) {
        other[7] = 6;
      }
      if (other[31] >= 600)
      {
        other[31] = 0;
        
        other[32] = 30;
        
        other[7] = 16;
      }
      if (0 != (attack[6] & 0x1000))
      {
        other[7] = 9;
        // A throw performed while holding away from the facing side swaps both fighters' facing.
        if ((-1 == actor[5]) && (0 != (actor[10] & 2)))
        {
          actor[5] = 1;
          
          other[5] = -1;
        }
        else if ((1 == actor[5]) && (0 != (actor[10] & 1)))
        {
          actor[5] = -1;
          
          other[5] = 1;
        }
        else if (4 == actor[10])
        {
          other[7] = 10;
        }
        else if (8 == actor[10])
        {
          other[7] = 11;
        }
        other[10] = actor[10];
      }
      if (0 != (attack[6] & 0xE0))
      {
        other[7] = 16;
        if (0 != (attack[6] & 0xC0)) {
          other[42] |= 0x8;
        }
        if (0 != (attack[6] & 0x80)) {
          other[42] |= 0x10;
        }
        if ((41 == moveId) || (42 == moveId))
        {
          actor[12] = -1;
          
          other[12] = -1;
          
          actorStates[fightActor][6] = 2;
        }
      }
      if (0 != (attack[6] & 0x8))
      {
        clearStance(other);
        if (49 == moveId)
        {
          actor[12] = -1;
          
          other[12] = -1;
          
          actorStates[fightActor][1] = 0;
          
          actorStates[fightActor][6] = 2;
          
          actorStates[fightActor][5] = 0;
        }
      }
      // Move kinds 0 to 7 map to moves 50 to 57. Any other kind falls back to move 12.
      if (0 != (attack[6] & 0x2000))
      {
        other[8] = 0;
        
        other[9] = 1;
        switch (actor[11])
        {
        case 0: 
          other[6] = 50;
          
          break;
        case 1: 
          other[6] = 51;
          
          break;
        case 2: 
          other[6] = 52;
          
          break;
        case 3: 
          other[6] = 53;
          
          break;
        case 4: 
          other[6] = 54;
          
          break;
        case 5: 
          other[6] = 55;
          
          break;
        case 6: 
          other[6] = 56;
          
          break;
        case 7: 
          other[6] = 57;
          
          break;
        default: 
          other[6] = 12;
        }
        other[7] = other[6];
        other[10] = 0;
      }
      // Result 16 pushes the victim 8 units away and turns it toward the actor. At equal x the
      // actor's own facing sets the push direction.
      if (other[7] == 16)
      {
        int push = actor[5];
        if (actor[0] < other[0])
        {
          push = 1;
          
          other[5] = -1;
        }
        else if (actor[0] > other[0])
        {
          push = -1;
          
          other[5] = 1;
        }
        other[22] = (8192 * push);
      }
      // Direction bits follow applyMovement: 1 moves left, 2 moves right.
      if (other[22] > 0) {
        other[10] = 2;
      } else if (other[22] < 0) {
        other[10] = 1;
      }
    }
    // This runs for blocked hits as well.
    actor[35] = (attack[5] + 1);
  }
  
  private final void knockBack(int[] actor, int[] other)
  {
    int facing = actor[5];
    if (37 == actor[6])
    {
      actor[7] = 39;
      
      actor[34] = 30;
    }
    else if (38 == actor[6])
    {
      actor[7] = 40;
      
      actor[34] = 20;
    }
    actor[9] = 0;
    other[10] = actor[10];
    
    actor[19] = 0;
    actor[20] = 0;
    other[7] = 12;
    other[9] = 0;
    other[32] = 0;
    if (0 != (other[42] & 2)) {
      dropItem();
    }
    // The victim is placed 12 units in front of the actor, at the same y.
    other[0] = (actor[0] + 12288 * facing);
    
    other[1] = actor[1];
  }
  
  private final void updatePosition(int[] actor, int[] other)
  {
    int velocity = 0;
    if (0 != (velocity = actor[22]))
    {
      int newX = actor[0] + velocity;
      
      int adjust = 0;
      // When the boundary clamps, both actors shift by the same amount, so their spacing is kept.
      if (0 != (adjust = stageOverflow(newX, actor)))
      {
        actor[0] = (newX + adjust);
        
        other[0] += adjust;
      }
      else
      {
        actor[0] = newX;
      }
    }
    // the push halves every step and stops when small
    int decay = velocity >> 1;
    
    int absDecay = decay >= 0 ? decay : -decay;
    if (absDecay < 512) {
      decay = 0;
    }
    actor[22] = decay;
  }
  
  private final void clearStance(int[] actor)
  {
    // With tutorialActor set and its [13] zero, the stance is left unchanged.
    if ((-1 != tutorialActor) && (0 == actorStates[tutorialActor][13])) {
      return;
    }
    if (0 != (actor[42] & 4))
    {
      actor[42] |= 0x28;
      
      actor[9] = 0;
      actor[7] = 16;
      
      actor[25] = 0;
      actorStates[leftActor][12] = 0;
      actorStates[rightActor][12] = 0;
    }
  }
  
  private final void applyAttackFlags(int slotA, int slotB)
  {
    int[] actor = actorStates[slotA];
    int[] other = actorStates[slotB];
    
    int character = actor[11];
    int moveId = actor[6];
    int frameIndex = actor[8];
    if (animFrames[character][moveId][frameIndex][4] < 0) {
      return;
    }
    if ((35 == moveId) || (36 == moveId) || (3 != other[6]))
    {
      short hitFlags = attackData[character][animFrames[character][moveId][frameIndex][4]][6];
      
      short effectFlags = attackData[character][animFrames[character][moveId][frameIndex][4]][7];
      // Frames with no hit flags, or with throw flag 0x1000, trigger no sound or effect.
      if ((0 == hitFlags) || (0 != (hitFlags & 0x1000))) {
        return;
      }
      int targetSlot;
      // The target is whichever side does not share the actor's kind. If both share it, rightActor
      // is chosen.
      if (character == actorStates[leftActor][11]) {
        targetSlot = rightActor;
      } else {
        targetSlot = leftActor;
      }
      if (0 != (effectFlags & 0x1)) {
        startScreenShake(1);
      } else if (0 != (effectFlags & 0x2)) {
        startScreenShake(0);
      }
      if (0 != (effectFlags & 0x4)) {
        spawnEffect(16, targetSlot);
      } else if (0 != (effectFlags & 0x8)) {
        spawnEffect(32, targetSlot);
      }
      if ((0 != (effectFlags & 0x10)) || (0 != (effectFlags & 0x20))) {
        setTrackIndex(1);
      }
    }
    else
    {
      // A blocked hit plays track 4.
      setTrackIndex(4);
    }
  }
  
  private final void spawnStageObject(short[] data)
  {
    // Data is kind, then x and y in whole units. If createEntry returns -1, nothing is spawned.
    int index = 0;
    short kind = data[index++];
    int slot;
    if (-1 != (slot = createEntry(102)))
    {
      actorStates[slot][0] = kind;
      
      actorStates[slot][1] = (data[index++] << 10);
      
      actorStates[slot][2] = (data[index++] << 10);
      
      actorStates[slot][3] = objectKinds[kind][0];
      
      actorStates[slot][4] = objectKinds[kind][1];
      
      actorStates[slot][7] = objectKinds[kind][2];
      
      actorStates[slot][8] = objectKinds[kind][3];
      
      actorStates[slot][9] = (objectKinds[kind][4] << 10);
      
      actorStates[slot][10] = (objectKinds[kind][5] << 10);
      
      actorStates[slot][11] = (objectKinds[kind][6] << 10);
      
      actorStates[slot][12] = (objectKinds[kind][7] << 10);
      
      actorStates[slot][13] = objectKinds[kind][8];
      
      actorStates[slot][14] = objectKinds[kind][9];
      
      actorStates[slot][15] = objectKinds[kind][10];
    }
  }
  
  private final void initStageObject(int slot)
  {
    this.actors.setUpdateCode(slot, 103);
    
    this.actors.setDrawCode(slot, 31);
    
    this.actors.setMask(slot, 512);
    
    this.actors.setPriorityKey(slot, 65536);
    
    actorStates[slot][4] = 0;
    actorStates[slot][5] = 0;
    actorStates[slot][6] = 0;
  }
  
  private final void advanceStageObject(int slot)
  {
    int[] state = actorStates[slot];
    
    int sprite = state[3];
    int objectType = state[7];
    // Animation runs only with a sprite index of 0 or more and a positive [6]. A finished type 1
    // entry is released and skips the draw order update. Depth 40<<10 gives order 65576.
    if ((0 <= sprite) && (0 < state[6]))
    {
      state[5] += 1;
      if (this.objectSprites[sprite].isFrameEnd(state[4], state[5]))
      {
        state[6] = 0;
        
        state[5] = 0;
        if (1 == objectType)
        {
          releaseEntry(slot);
          return;
        }
        state[4] += 1;
      }
    }
    // draw order follows the depth coordinate
    this.actors.setPriorityKey(slot, 65536 + (state[2] >> 10 & 0xFFFF));
  }
  
  private final void updateStageObject(int slot)
  {
    int[] state = actorStates[slot];
    
    int objectType = state[7];
    // A type 1 entry stops reacting once [5] is nonzero.
    if ((0 != state[5]) && (1 == objectType)) {
      return;
    }
    int[] item = actorStates[itemActor];
    
    int hit = 0;
    // Both fighters are checked, so one entry can register hits from either side.
    if (checkAttackHit(slot, leftActor, rightActor)) {
      hit = 1;
    }
    if (checkAttackHit(slot, rightActor, leftActor)) {
      hit = 1;
    }
    if (hit != 0)
    {
      setTrackIndex(1);
      switch (objectType)
      {
      case 1: 
        state[6] = 1;
        // Bit 2 of [16] takes priority over bit 1 when choosing state 1, 2 or 3.
        if ((state[16] & 0x2) != 0)
        {
          state[4] = 1;
        }
        else if ((state[16] & 0x1) != 0)
        {
          state[4] = 2;
        }
        else
        {
          state[4] = 3;
        }
        break;
      case 2: 
        state[6] = 1;
        state[4] -= 1;
        break;
      case 3: 
        state[6] = 1;
        state[7] = state[8];
        state[4] += 1;
        break;
      case 4: 
      case 5: 
        state[6] = 1;
        state[7] -= 1;
        state[4] += 1;
      }
    }
    if (checkItemOverlap(item, state))
    {
      // The shift uses the overlap stored in [17] and [18] of this entry.
      int overlapX = state[17] >= 0 ? state[17] : -state[17];
      
      int overlapY = state[18] >= 0 ? state[18] : -state[18];
      // push out along the axis with the smaller overlap
      if (overlapX < overlapY) {
        item[0] += state[17];
      } else {
        item[1] += state[18];
      }
    }
  }



    private final boolean checkAttackHit(int object, int fighter, int opponent) {
        boolean result = false;
        int[] objectState = this.actorStates[object];
        int[] fighterState = this.actorStates[fighter];
        int[] opponentState = this.actorStates[opponent];

        boolean overlapping = computeOverlap(fighterState, objectState); 
        if (overlapping) {
            int overlap = 0;
            // With player[59] set the push is always vertical. Otherwise it is horizontal, unless
            // |ai[17]| exceeds |ai[18]| and bit 0x4 of player[10] is set.
            if (0 != fighterState[59]) {
                fighterState[1] = fighterState[1] + objectState[18];
                // After a vertical move the draw key is rebuilt as 65536 plus the low 16 bits of
                // the pixel y. That stays below the 1<<18 used by overlay entries.
                int p = 65536 + (fighterState[1]>>10 & 0xffff);
                this.actors.setPriorityKey(fighter, p);
            }
            else if ((((objectState[17] >= 0) ? objectState[17] : -objectState[17]) < ((objectState[18] >= 0) ? objectState[18] : -objectState[18]) && (fighterState[10] & 3) != 0)
                    || ((objectState[17] >= 0) ? objectState[17] : -objectState[17]) <= ((objectState[18] >= 0) ? objectState[18] : -objectState[18])
                    || (fighterState[10] & 4) == 0) {
                fighterState[0] = fighterState[0] + objectState[17];
            }
            else {
                fighterState[1] = fighterState[1] + objectState[18];
                int p = 65536 + (fighterState[1]>>10 & 0xffff);
                this.actors.setPriorityKey(fighter, p);
            }
            // In these actions the third actor is kept 12 px (12288 units) ahead of player along
            // its facing, at the same y.
            if (fighterState[6] == 39 || fighterState[6] == 40
                    || fighterState[6] == 43 || fighterState[6] == 44
                    || fighterState[6] == 12 || fighterState[6] == 14) {
                opponentState[0] = fighterState[0] + 12288 * fighterState[5]; 
                opponentState[1] = fighterState[1];
            }
            // A hit counts only when player[12] differs from pauseKey and player is in one of
            // three cases. These are action 9, 10 or 11, action 16 with nonzero [22], or any
            // action with |[22]| of at least 5 px (5120 units).
            if (fighterState[12] != pauseKey
                    && (fighterState[6] == 9 || fighterState[6] == 10 || fighterState[6] == 11
                            || (fighterState[6] == 16 && fighterState[22] != 0)
                            || (((fighterState[22] >= 0) ? fighterState[22]
                                    : -fighterState[22]) >= 5120))) {
                result = true;
                objectState[16] = fighterState[10];
                // applyHit credits energy to the third actor and damages player, using the amounts
                // in ai[13], ai[14] and ai[15].
                applyHit(opponentState, fighterState, objectState[13], objectState[14], objectState[15]); 
            }
        }
        return result;
    }

    /**
     * Tests obj1's current frame hit box against obj2's box, placed at obj2[1], obj2[2] with
     * offsets [9], [10] and size [11], [12]. On overlap it leaves the push-out amounts in obj2[17]
     * and obj2[18].
     */
    private final boolean computeOverlap(int[] fighter, int[] stageObject) {
        int actionIndex = fighter[6];

        // The box is chosen by character [11], action [6] and frame [8]. Frame byte 1 is an x
        // offset in pixels, mirrored by facing [5]; byte 5 indexes collisionBoxes.
        byte[][] frames = this.animFrames[fighter[11]][fighter[6]];
        int frameIndex = fighter[8];

        byte[] frame = frames[frameIndex];
        byte boxIndex = frame[5];
        int offsetX = frame[1] << 10;

        byte[][] boxes = this.collisionBoxes[fighter[11]];
        byte[] hitBox = boxes[boxIndex];

        int direction = fighter[5];
        int moveX = fighter[22];
        int x1 = fighter[0] + offsetX * direction;

        int y1 = fighter[1];

        int x2 = stageObject[1];

        int y2 = stageObject[2];

        // A zero width or height means the frame has no hit box. obj2[17] and obj2[18] are then
        // left as they were.
        if (hitBox[3] == 0 || hitBox[5] == 0) {
            return false;
        }
        int left1;
        int right1;
        // Facing -1 mirrors the box: the offset lies left of x1, so the right edge is computed
        // first and the width subtracted. This keeps the left edge below the right one.
        if (direction == -1) {
            right1 = x1 + (hitBox[0] << 10) * direction;
            left1 = right1 + (hitBox[3] << 10) * direction;
        }
        else {
            left1 = x1 + (hitBox[0] << 10) * direction;
            right1 = left1 + (hitBox[3] << 10) * direction;
        }
        // When the box's x differs from obj1[58], the edge trailing the motion moves back by the
        // distance travelled and forward by half the box width. So only moves longer than half the
        // width widen the box. Example: a 10 px box moved 8 px right has its left edge shifted
        // 8192 - 5120 = 3072 units left.
        switch (x1 - fighter[58]) {
            case 0:
                break;
            default:
                if (x1 - fighter[58] > 0) {
                    left1 = left1 - (x1 - fighter[58]) + (hitBox[3] << 9);
                }
                else {
                    right1 = right1 - (x1 - fighter[58]) - (hitBox[3] << 9);
                }
                break;
        }
        int left2 = x2 + stageObject[9];
        int right2 = left2 + stageObject[11];

        // obj2[17] becomes the signed horizontal push-out, and the smaller overlap wins. A
        // negative value is the overlap past obj1's right edge; a positive one is the overlap past
        // its left edge.
        if (right1 > left2 && right2 > left1) {
            if (right1 - left2 < right2 - left1) {
                stageObject[17] = -(right1 - left2);
                // For actions 5 to 8, 15 and 16 the push is forced opposite in sign to obj1[22].
                // That takes the other overlap even when it is the larger one.
                if (moveX * stageObject[17] > 0 && (actionIndex == 5 || actionIndex == 6 || actionIndex == 7 || actionIndex == 8
                        || actionIndex == 15 || actionIndex == 16)) {
                    stageObject[17] = right2 - left1;
                }
            }
            else {
                stageObject[17] = right2 - left1;
                if (moveX * stageObject[17] > 0 && (actionIndex == 5 || actionIndex == 6 || actionIndex == 7 || actionIndex == 8
                        || actionIndex == 15 || actionIndex == 16)) {
                    stageObject[17] = -(right1 - left2);
                }
            }
        }
        else {
            stageObject[17] = 0;
            return false;
        }

        int top1;
        int bottom1;
        
        top1 = y1 + (hitBox[2] << 10);
        bottom1 = top1 + (hitBox[5] << 10);
        
        int top2 = y2 + stageObject[10];
        int bottom2 = top2 + stageObject[12];

        // Only the vertical overlap measured from obj1's top is kept, and it is always positive.
        // On a vertical miss, obj2[17] keeps the horizontal value written above.
        if (bottom1 > top2 && bottom2 > top1) {
            stageObject[18] = bottom2 - top1;

            return true;
        }
        stageObject[18] = 0;

        return false;
    }
    
    private final void applyHit(int[] attacker, int[] defender, int hitDamage, int stunBuildup, int energyGain) {

        // This health percent is taken before damage, so the bracket chosen below reflects the
        // pre-hit value. [23] must be nonzero.
        int healthPercent = defender[24] * 100 / defender[23];

        final int hitPause = 3;
        attacker[21] = hitPause;
        defender[21] = hitPause;

        final int energyDrain = 20;
        // Energy [27] is capped at 100. Filling it starts a 360 count in [28]; each hit taken
        // drains 20 from it, which is 18 hits.
        if (attacker[27] < 100) {
            attacker[27] += energyGain;

            attacker[30] = energyDrain;
            if (attacker[27] >= 100) {
                attacker[27] = 100;
                attacker[28] = 360;
            }
        }

        attacker[39]++;

        defender[22] = 0;
        defender[40] = 0;

        // A positive [28] or [29] absorbs the energy loss. Each hit drains 20 from it, and
        // emptying it resets energy to 36 or 24. Only with both at zero does energy drop by half
        // of energyGain, floored at 24.
        if (defender[28] > 0) {
            defender[28] -= energyDrain;
            if (defender[28] <= 0) {
                defender[28] = 0;
                defender[27] = 36;
            }
        } 
        else if (defender[29] > 0) {
            defender[29] -= energyDrain;
            if (defender[29] <= 0) {
                defender[29] = 0;
                defender[27] = 24;
            }
        }
        else {
            defender[27] -= energyGain >> 1;
            defender[30] = energyDrain;
            if (defender[27] < 24) {
                defender[27] = 24;
            }
        }

        defender[25] -= hitDamage*3;

        // Health loss; at least 1 % of the maximum is kept.
        defender[24] -= hitDamage;
        if (defender[25] < 0) {
            defender[25] = 0;
        }
        // The floor uses integer division: a maximum of 1000 keeps at least 10, while a maximum
        // under 100 allows 0.
        if (defender[24] < defender[23]/100) {
            defender[24] = defender[23]/100;
        }

        // While [32] is positive, no buildup is added. Example: at 40 percent health a stunBuildup of
        // 70 adds 70 - 30 = 40 to [31].
        if (defender[32] <= 0) {
            defender[32] = 0;

            int buildupReduction;
            if (healthPercent < 30) {
                buildupReduction = 10;
            }
            else if (healthPercent < 50) {
                buildupReduction = 30;
            }
            else {
                buildupReduction = 50;
            }

            // When the buildup reaches 600 it is cleared and defender[32] is set to 30.
            if (0 < stunBuildup - buildupReduction) {
                defender[31] += stunBuildup - buildupReduction;
            }
            if (defender[31] >= 600) {
                defender[31] = 0;
                defender[32] = 30;
            }
            
        }

        // Frames [8], [9] are reset and action [6], [7] set to 16 before finishAttack reports the
        // hit.
        defender[8] = 0;
        defender[9] = 0;
        defender[6] = 16;
        defender[7] = 16;
        clearStance(defender);

        this.finishAttack(defender);
    }

    private final void finishAttack(int[] defender) {
        // The effect goes to leftActor when it is the damaged actor, else to rightActor.
        if (defender == actorStates[leftActor]) {
            spawnEffect(32, leftActor);
        } else {
            spawnEffect(32, rightActor);
        }

        startScreenShake(0);
    }

    private final boolean checkItemOverlap(int[] item, int[] stageObject) {
        int x = item[0];
        int y = item[1];

        int x2 = stageObject[1];
        int y2 = stageObject[2];

        // A grab needs bit 0x2 set and bit 0x4 clear in ai[18].
        if ((item[18] & 0x2) == 0) {
            return false;
        }
        if ((item[18] & 0x4) != 0) {
            return false;
        }
        // The grab box is 20 px wide and 10 px tall, centred on ai's position (plus or minus 10240
        // and 5120 units).
        int left1 = x - 10240;
        int right1 = left1 + 20480;
        int left2 = x2 + stageObject[9];
        int right2 = left2 + stageObject[11];
        if (right1 <= left2 || right2 <= left1) {
            return false;
        }
        // player[17] takes the smaller horizontal push-out, negative toward the left. It stays
        // written even if the vertical test then fails.
        if (right1 - left2 < right2 - left1) {
            stageObject[17] = (left2 - right1);
        }
        else {
            stageObject[17] = (right2 - left1);
        }

        int top1 = y - 5120;
        int bottom1 = top1 + 10240;
        int top2 = y2 + stageObject[10];
        int bottom2 = top2 + stageObject[12];
        if (bottom1 <= top2 || bottom2 <= top1) {
            return false;
        }

        stageObject[18] = (bottom2 - top1);

        return true;
    }

    private final void drawStageObject(Graphics graphics, int actorId) {
        int spriteId = this.actorStates[actorId][3];

        if (spriteId < 0) {
            return;
        }

        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();

        // Clipped to the stage band: 176 px wide, starting at stage [12] with height stage [13].
        graphics.setClip(0, this.actorStates[fightActor][12], 176, this.actorStates[fightActor][13]);

        int x = this.actorStates[actorId][1] >> 10;
        int y = this.actorStates[actorId][2] >> 10;

        y += this.actorStates[fightActor][12];
        x += this.actorStates[fightActor][8] - cameraX;
        y += this.actorStates[fightActor][9] + cameraY;

        // Exceptions from drawCell are caught so the clip is still restored below.
        try {
            this.objectSprites[spriteId].drawCell(graphics, this.actorStates[actorId][4], this.actorStates[actorId][5], x, y);
        }
        catch (Exception e) {
        }
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    private final void initKnockoutBanner(int actor) {
        this.actors.setUpdateCode(actor, 82);

        this.actors.setDrawCode(actor, 24);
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
        // offset per frame
        this.actorStates[actor][4] = 11;

        frameIntervalMs = 100*3;

        this.actorStates[screenActor][1] = 82;
    }

    private final void updateKnockoutBanner(int actor) {
        this.actorStates[leftActor][12] = 0;
        this.actorStates[rightActor][12] = 0;
        switch (this.actorStates[actor][1]) {
            case 0: {
                this.actorStates[actor][0]++;
                if (this.actorStates[actor][0] > 25) {
                    frameIntervalMs = 100;
                    this.actorStates[actor][1] = 1;
                }

                break;
            }

            // From -104 and 88 in steps of 11, [3] reaches 0 after 8 ticks with [2] at -16. The
            // snap below therefore matches the arrival exactly.
            case 1: {
                this.actorStates[actor][2] = this.actorStates[actor][2] + this.actorStates[actor][4];
                this.actorStates[actor][3] = this.actorStates[actor][3] - this.actorStates[actor][4];

                if (this.actorStates[actor][3] <= 0) {
                    setTrackIndex(1);

                    this.actorStates[actor][2] = -16;
                    this.actorStates[actor][3] = 0;
                    this.actorStates[actor][1] = 2;

                }

                break;
            }

            // Phases 2 and 3 bounce: two ticks out by 2, then back until [3] is 0.
            case 2: {
                this.actorStates[actor][2] -= 2;
                this.actorStates[actor][3] += 2;
                if (this.actorStates[actor][3] >= 4) {
                    this.actorStates[actor][1] = 3;

                    break;
                }

                break;
            }

            case 3: {
                this.actorStates[actor][2] -= -2;
                this.actorStates[actor][3] -= 2;

                if (this.actorStates[actor][3] <= 0) {
                    this.actorStates[actor][0] = 0;
                    this.actorStates[actor][1] = 4;
                }
                break;
            }

            // countdown
            case 4: {
                this.actorStates[actor][0]++;
                if (this.actorStates[actor][0] > 30) {
                    if (-1 != tutorialActor) {
                        this.actorStates[actor][1] = 5;
                        this.actorStates[tutorialActor][0] = 4;
                        break;
                    }
                    createEntry(83);
                    break;
                }
                break;
            }

            // waits for a key, then releases the other entries
            case 5: {
                if ((this.keysPressed & 0x7FFFF) == 0) {
                    break;
                }
                // Every used slot is released except those with mask 4, before entry 9 is created.
                for (int slot = 0; slot < this.actorStates.length; ++slot) {
                    if (this.actors.getMask(slot) != 0) {
                        if (this.actors.getMask(slot) != 4) {
                            releaseEntry(slot);
                        }
                    }
                }
                createEntry(9);
                break;
            }
        }
    }

    private final void drawKnockoutBanner(Graphics graphics, int actor) {
        if (this.actorStates[actor][1] == 0) {
            return;
        }
        if (this.actorStates[actor][1] == 5) {
            return;
        }

        // 88 is half the 176 px width, so bar offsets count from screen centre.
        this.effects[0].drawSequence(graphics, 2, 88 + this.actorStates[actor][2], 85);

        this.effects[0].drawSequence(graphics, 3, 88 + this.actorStates[actor][3], 87);
    }

    private final void initLowHealthBanner(int index) {
        this.actors.setUpdateCode(index, 89);

        this.actors.setDrawCode(index, 26);
        this.actors.setMask(index, 8);
        this.actors.setPriorityKey(index, 262144);

        this.actorStates[index][0] = 0;
        this.actorStates[index][1] = 0;
    }

    private final void updateLowHealthBanner(int actor) {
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

    private final void drawLowHealthBanner(Graphics graphics, int actor) {
        int slide = this.actorStates[actor][0];
        int x = 0;

        if (leftActor == this.actorStates[actor][2]) {
            x = -47 + slide;
        }
        else {
            x = 174 - slide;
        }

        this.effects[0].drawSequence(graphics, 4, x, 51);
    }

    private final void initSpecialEntity(int entry) {
        this.actors.setUpdateCode(entry, 91);

        this.actors.setDrawCode(entry, 27);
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
                    this.actorStates[fightActor][1] = 0;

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
            int owner = this.actorStates[entry][2];
            int ownerPowerTicks = this.actorStates[owner][29];
            if (0 == ownerPowerTicks) {
            	releaseEntry(entry);
            }
        }
    }

    private final void drawSpecialEntity(Graphics graphics, int entry) {
        int offset = this.actorStates[entry][0];
        int blink = this.actorStates[entry][3];
        if (-1 == fightActor) {
            return;
        }
        int x;
        int y;
        if (0 == this.actorStates[entry][4]) {
            int top = this.actorStates[fightActor][12] + this.actorStates[fightActor][9];
            graphics.setColor(255, 0, 0);
            // drawn every other frame
            if (blink % 2 < 1) {
                int oldClipX = graphics.getClipX();
                int oldClipY = graphics.getClipY();
                int oldClipW = graphics.getClipWidth();
                int oldClipH = graphics.getClipHeight();
                // The shift applies to the whole difference, which centres the map: 10 tiles (160
                // px) give left 8 and a 160 px clip.
                int left = 176 - mapTiles[0].length * 16 >> 1;
                graphics.setClip(left, 42, 176 - left * 2, viewHeight);
                drawDiamondFrame(graphics, 0, top, 176, this.actorStates[fightActor][13]);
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
        this.actors.setUpdateCode(entry, 93);

        this.actors.setDrawCode(entry, 28);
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
            if ((this.actorStates[entry][6] > 0) && 0 == this.actorStates[fightActor][1]) {
                // The cooldown only runs while stage [1] is 0.
                this.actorStates[entry][6]--;
            }
            else if (0 >= this.actorStates[entry][6]) {
                if (-1 != tutorialActor) {
                	this.actorStates[entry][9] = 0;
                }
                else {
                    this.actorStates[entry][9] = (this.random.nextInt() >>> 1) % 2;
                }
                this.actorStates[entry][10] = itemParams[this.actorStates[entry][9]][3];
                this.actorStates[entry][11] = itemParams[this.actorStates[entry][9]][4];

                /**obtain the bounding rectangle parameter of items*/
                int halfWidth = this.actorStates[entry][10];
                int halfHeight = this.actorStates[entry][11];
                int spawnY = halfWidth;
                    int spawnX;
                    if (-1 != tutorialActor) {
                        spawnX = 145;
                        spawnY = 100;
                    }
                    else {
                        // x is drawn from [w, 16*cols - w) and y from [viewHeight - 72 + h,
                        // viewHeight - h), where w and h are [10] and [11]. The map must be wider
                        // than 2w and 72 must exceed 2h; a zero divisor throws
                        // ArithmeticException.
                        spawnX = spawnY + (this.random.nextInt() >>> 1) % (16*mapTiles[0].length - (spawnY << 1));
                        spawnY = viewHeight - 72 + halfHeight + (this.random.nextInt() >>> 1) % (72 - (halfHeight << 1));
                    }
                    // Items appear only outside the visible 176 px window at cameraY, widened by
                    // the item width, unless tutorialActor is set.
                    if (((cameraX - halfWidth > spawnX) || (spawnX > cameraX + 176 + halfWidth)) || (-1 != tutorialActor)) {
                        /**Skip this tick if the item rectangle overlaps any map object*/
                        int placement = 0;
                        while (placement < objectPlacements.length) {
                        	int objectKind = objectPlacements[placement][0];

                        	int objectX = objectPlacements[placement][1];
                        	int objectY = objectPlacements[placement][2];
                        	int hitX = objectX + objectKinds[objectKind][4];
                            int hitY = objectY + objectKinds[objectKind][5];
                            int hitW = objectKinds[objectKind][6];
                            int hitH = objectKinds[objectKind][7];

                            // Returning keeps bit 0x1 set, so placement is retried next tick with
                            // new random values.
                            if ((spawnX > hitX - halfWidth) && (spawnX < hitX + hitW + halfWidth) && (spawnY > hitY - halfHeight) && (spawnY < hitY + hitH + halfHeight)) {
                                return;
                            }
                            ++placement;
                        }
                        this.actorStates[entry][18] &= -2;
                        this.actorStates[entry][18] |= 2;
                        // Positions are stored as fixed point, 1024 units per pixel.
                        this.actorStates[entry][0] = spawnX << 10;
                        this.actorStates[entry][1] = spawnY << 10;

                        this.actorStates[entry][13] = itemParams[this.actorStates[entry][9]][5];
                        this.actorStates[entry][14] = itemParams[this.actorStates[entry][9]][6];

                        this.actorStates[entry][15] = itemParams[this.actorStates[entry][9]][0];
                        this.actorStates[entry][16] = itemParams[this.actorStates[entry][9]][1];
                        this.actorStates[entry][17] = itemParams[this.actorStates[entry][9]][2];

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
                // When [5] runs out, itemActor's [18] is set to 1 and a new cooldown starts.
                this.actorStates[this.itemActor][18] = 1;

                this.actorStates[entry][6] = (300 + (this.random.nextInt() >>> 1) % 2700);
            }
        }
        this.actorStates[entry][7]++;

        // Each item type has 4 animation sequences; the next one is used when facing is not 1.
            int cell = this.actorStates[entry][9] * 4;
            if (1 != this.actorStates[entry][12]) {
                cell++;
            }
        if (this.itemSprite.isFrameEnd(cell, this.actorStates[entry][7])) {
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
        int cell = this.actorStates[entry][9] * 4;
        if (1 != this.actorStates[entry][12]) {
            cell++;
        }

        int x = this.actorStates[entry][0] >> 10;
        int y = this.actorStates[entry][1] >> 10;

        y += this.actorStates[entry][2] + this.actorStates[fightActor][12];
        // x is shifted by half the width against facing [12]. y is shifted by half the height,
        // plus the bounce [2] and the stage top.
        x = x - (this.actorStates[entry][10] >> 1) * this.actorStates[entry][12];
        y = y + (this.actorStates[entry][11] >> 1);

        this.itemSprite.drawCell(graphics, cell, this.actorStates[entry][7], x - cameraX, y + cameraY);
    }

    private final void dropItem() {
        int[] item = this.actorStates[itemActor];
        int[] carrier = this.actorStates[item[8]];

        carrier[42] &= -3;

        item[18] |= 2;
        item[0] = carrier[0];
        item[1] = carrier[1];

        // The offset ground[3] is in pixels and is not mirrored by facing.
        item[0] += item[3]<<10;
        item[2] = item[4];
    }

    /**
     * phaseColumn, rightXColumn, leftOffsetColumn and shakeColumn are column indices. Phase 0 closes leftOffsetColumn to 0 and rightXColumn to
     * 88 at 24 per tick. Phase 1 overshoots by 8 to -8 and 96, and phase 2 settles back by 3 in
     * three ticks. Phase 3 is idle.
     */
    private final void stepLabelSlide(int actor, int phaseColumn, int rightXColumn, int leftOffsetColumn, int shakeColumn) {
        if (this.actorStates[actor][phaseColumn] == 0) {
            this.actorStates[actor][leftOffsetColumn] += 24;
            this.actorStates[actor][rightXColumn] -= 24;

            if (this.actorStates[actor][leftOffsetColumn] >= 0) {
                this.actorStates[actor][leftOffsetColumn] = 0;
            }
            if (this.actorStates[actor][rightXColumn] <= 88) {
                this.actorStates[actor][rightXColumn] = 88;
            }
            if (this.actorStates[actor][leftOffsetColumn] == 0 && this.actorStates[actor][rightXColumn] == 88) {
                setTrackIndex(1);

                this.actorStates[actor][shakeColumn] = 4;
                this.actorStates[actor][phaseColumn] = 1;
            }
        }
        else if (this.actorStates[actor][phaseColumn] == 1) {
            this.actorStates[actor][leftOffsetColumn] -= 8;
            this.actorStates[actor][rightXColumn] += 8;
            if (this.actorStates[actor][leftOffsetColumn] <= -8 && this.actorStates[actor][rightXColumn] >= 96) {
                this.actorStates[actor][phaseColumn] = 2;
            }
        }
        else if (this.actorStates[actor][phaseColumn] == 2) {
            this.actorStates[actor][leftOffsetColumn] += 3;
            this.actorStates[actor][rightXColumn] -= 3;
            if (this.actorStates[actor][leftOffsetColumn] >= 0) {
                this.actorStates[actor][leftOffsetColumn] = 0;
            }
            if (this.actorStates[actor][rightXColumn] <= 88) {
                this.actorStates[actor][rightXColumn] = 88;
            }
            if (this.actorStates[actor][leftOffsetColumn] == 0 && this.actorStates[actor][rightXColumn] == 88) {
                this.actorStates[actor][phaseColumn] = 3;
            }
        }
    }

    /**
     * Spawns an effect entry at the position of the fighter's current action frame.
     */
    private final void spawnEffect(int effectKind, int actor) {
        int effectEntry = 0;

        int[] fighter = actorStates[actor];

        int character = fighter[11];

        int anim = fighter[6];

        int frameIndex = fighter[8];

        // Frame byte 0 indexes frameCells, and bytes 1 and 2 are anchor offsets in pixels. Only x
        // is mirrored by facing [5].
        byte[] frame = animFrames[character][anim][frameIndex];

        byte cell = frame[0];

        int offsetX = frame[1];
        offsetX <<= 10;
        int offsetY = frame[2];
        offsetY <<= 10;
        
        byte[] cellEntry = frameCells[character][cell];

        int direction = fighter[5];
        int anchorX = fighter[0] + offsetX * direction;
        int anchorY = fighter[1] + offsetY;

        int dustEntry;
        if (effectKind == 64) {
        	dustEntry = -1;
            // Entry 94 is only created on even stage [2] values. A result of -1 is treated as no
            // entry.
            if (this.actorStates[fightActor][2] % 2 == 0) {
                dustEntry = createEntry(94);
            }
            if (dustEntry != -1) {
                this.actorStates[dustEntry][4] = anchorX >> 10;
                this.actorStates[dustEntry][5] = anchorY >> 10;
            }
        }
        else if (effectKind == 16) {
            effectEntry = createEntry(96);
            if (effectEntry != -1) {
                this.actorStates[effectEntry][1] = actor;
                // hasExtraOffset places the effect 7 px lower.
                if (this.hasExtraOffset) {
                    this.actorStates[effectEntry][4] = cellEntry[1] * direction + (anchorX >> 10);
                    this.actorStates[effectEntry][5] = cellEntry[2] + ((anchorY >> 10) + 7);
                    this.actorStates[effectEntry][5] = cellEntry[2] + ((anchorY >> 10) + 7);
                }
                else {
                    this.actorStates[effectEntry][4] = cellEntry[1] * direction + (anchorX >> 10);

                    this.actorStates[effectEntry][5] = cellEntry[2] + (anchorY >> 10);
                }
            }
        }
        else if (effectKind == 32) {
            effectEntry = createEntry(98);
            if (effectEntry != -1) {
                this.actorStates[effectEntry][1] = actor;
                this.actorStates[effectEntry][4] = cellEntry[1] * direction + (anchorX >> 10);
                this.actorStates[effectEntry][5] = cellEntry[2] + (anchorY >> 10);

                int selfX = this.actorStates[actor][0];
                int otherX = 0;
                if (actor == leftActor) {
                    otherX = actorStates[rightActor][0];
                } else {
                    otherX = actorStates[leftActor][0];
                }

                // [2] records the side: 0 when this actor's x is less than the other fighter's, 1
                // otherwise, including ties. Any entry other than leftActor is compared against
                // leftActor.
                if (selfX < otherX) {
                    this.actorStates[effectEntry][2] = 0;
                }
                else {
                    this.actorStates[effectEntry][2] = 1;
                }

                this.actorStates[effectEntry][6] = this.actorStates[actor][6];
                this.actorStates[effectEntry][7] = this.actorStates[actor][8];
            }
        }
    }

    private final void initDustEffect(int entry) {
        this.actorStates[entry][0] = 3;
        this.actors.setMask(entry, 64);
        this.actors.setUpdateCode(entry, 95);
        this.actors.setDrawCode(entry, 29);
        this.actors.setPriorityKey(entry, 65536);

        this.actorStates[entry][2] = 0;
        this.actorStates[entry][3] = 0;
    }



    private final void initImpactEffect(int actor) {
        actorStates[actor][0] = 2;
        actors.setMask(actor, 16);
        actors.setUpdateCode(actor, 97);
        actors.setDrawCode(actor, 29);
        actors.setPriorityKey(actor, 196608);
        actorStates[actor][2] = 0;
        actorStates[actor][3] = 0;
    }

    private final void initAttachedEffect(int actor) {
        actorStates[actor][0] = 1;
        actors.setMask(actor, 32);
        actors.setUpdateCode(actor, 99);
        actors.setDrawCode(actor, 29);
        actors.setPriorityKey(actor, 131072);
        actorStates[actor][3] = 0;
    }

    private final void advanceDustEffect(int actor) {
        int effectIndex = actorStates[actor][0];
        // effectIndex indexes effects, so it must be 0..3. An entry is released once its last frame has
        // been shown.
        if (effects[effectIndex].isFrameEnd(0, actorStates[actor][3])) {
            releaseEntry(actor);
        } else {
            // The high 16 bits set the layer and the low 16 bits are the y pixel, so entries sort
            // by depth within a layer. For example, y = 120 gives 65656. initImpactEffect uses 3 << 16
            // (196608) and initAttachedEffect uses 2 << 16 (131072).
            actors.setPriorityKey(actor, 65536 + (actorStates[actor][5] & 0xFFFF));
            actorStates[actor][3]++;
        }
    }

    private final void advanceImpactEffect(int actor) {
        int effectIndex = actorStates[actor][0];
        if (effects[effectIndex].isFrameEnd(0, actorStates[actor][3])) {
            releaseEntry(actor);
        } else {
            actorStates[actor][3]++;
        }
    }

    private final void advanceAttachedEffect(int actor) {
        int[] parent = actorStates[actorStates[actor][1]];
        byte[] frame = animFrames[parent[11]][actorStates[actor][6]][actorStates[actor][7]];
        byte cell = frame[0];
        // Frame offsets are shifted into the same fixed-point form as parent positions, with 10
        // fractional bits.
        int offsetX = frame[1] << 10;
        int offsetY = frame[2] << 10;
        byte[] cellEntry = frameCells[parent[11]][cell];
        int facing = parent[5];
        // Facing multiplies only the horizontal offsets; vertical offsets are never mirrored.
        int posX = parent[0] + offsetX * facing;
        int posY = parent[1] + offsetY;
        // Gives pixel coordinates. For example, a parent x of 51200 (50 px) plus frame[1] = 3
        // (3072) at facing 1 gives 53, plus seq[1].
        actorStates[actor][4] = (posX >> 10) + (cellEntry[1] * facing);
        actorStates[actor][5] = (posY >> 10) + cellEntry[2];

        int effectIndex = actorStates[actor][0];
        if (effects[effectIndex].isFrameEnd(0, actorStates[actor][3])) {
            releaseEntry(actor);
        } else {
            actorStates[actor][3]++;
        }
    }

    private final void drawEffect(Graphics graphics, int actor) {
        int effectIndex = actorStates[actor][0];
        // Requires fightActor (the stage row) to be set, because it indexes
        // actorStates[fightActor]. x moves against cameraX, while y adds cameraY and the stage's
        // offset in column 12.
        effects[effectIndex].drawCell(graphics, actorStates[actor][2], actorStates[actor][3], actorStates[actor][4] - cameraX, actorStates[actor][5] + cameraY + actorStates[fightActor][12]);
    }

    private final void initShadows(int actor) {
        actors.setUpdateCode(actor, 101);
        actors.setDrawCode(actor, 30);
        actors.setMask(actor, 0);
        actors.setPriorityKey(actor, 2);
    }

    private final void updateShadows(int actor) {
        // When the stage row is gone, the shadows are released instead of being kept.
        if (-1 == fightActor) {
            releaseEntry(actor);
        }
    }

    private final void drawShadows(Graphics graphics, int actor) {
        if (-1 == fightActor) {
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
        drawShadow(graphics, leftActor);
        drawShadow(graphics, rightActor);
        // Restores the caller's clip so later drawing is not confined to the map area.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Draws a dark ellipse under each cell of the actor's current frame. */
    private final void drawShadow(Graphics graphics, int actor) {
        int character = actorStates[actor][11];
        int frameIdx = actorStates[actor][8];
        int anim = actorStates[actor][6];
        int facing = actorStates[actor][5];
        int baseX = actorStates[actor][0] >> 10;
        int baseY = (actorStates[actor][1] >> 10) + actorStates[fightActor][12];
        byte cell = animFrames[character][anim][frameIdx][0];
        int dx = animFrames[character][anim][frameIdx][1] * facing;
        byte frameY = animFrames[character][anim][frameIdx][2];
        int cellIndex = frameCells[character][cell][0];
        // Any facing other than 1 uses the next cell index.
        if (1 != facing) {
            cellIndex++;
        }

        int[][] cells = fighterSprites[character].getCellRects(cellIndex, 0, baseX + dx - cameraX, baseY + frameY + cameraY);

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
            int shadowW = ((cells[i][2] >> 1) + (frameY / 4)) * 2;
            int shadowH = ((cells[i][3] / 8) + (frameY / 16)) * 2;
            int shadowX = cells[i][0] + ((cells[i][2] - shadowW) >> 1);
            int shadowY = baseY + cameraY - extraHeight - (shadowH >> 1) - 2;

            graphics.setColor(64, 64, 64);
            // Minimums are applied after shadowX is computed, so a clamped ellipse grows to the
            // right of the centered position.
            if (shadowH < 4) {
                shadowH = 4;
            }
            if (shadowW < 6) {
                shadowW = 6;
            }
            graphics.fillArc(shadowX, shadowY, shadowW, shadowH, 0, 360);
        }
    }

    private final void ensureDisplay() {
        // Switches back to this canvas only once loading reports 10000, no exit is pending, and
        // another screen is showing.
        if (!loading && 10000 == progress && !exitRequested && Display.getDisplay(gameMidlet).getCurrent() != this) {
            Display.getDisplay(gameMidlet).setCurrent(this);
        }
    }

    public final FullCn getLoadingScreen() {
        if (null == loadingScreen) {
            loadingScreen = new FullCn() {

                {
                    setFullScreenMode(true);
                }

                public final void paint(Graphics graphics) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 176, 204);
                    if (labels != null) {
                        drawCenteredString(graphics, labels[0], 189);
                    }
                    int loadProgress = FightCanvas.getLoadProgress();
                    // Maps progress 0..10000 onto the 157-pixel bar inside the outline. For
                    // example, 5000 gives 78.
                    int barWidth = (157 * loadProgress) / 10000;
                    graphics.setColor(255, 255, 255);
                    graphics.drawRect(9, 163, 158, 12);
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(10, 165, barWidth, 10);
                }
            };
        }
        return loadingScreen;
    }

    private final void showLoading() {
        Display.getDisplay(gameMidlet).setCurrent(getLoadingScreen());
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
        dataStream.readFully(midiBytes);
        dataStream.close();
        System.gc();

        setReadData(midiBytes);
        int value = 0;
        for (int idx = 0; idx < 6; idx++) {
                int size = sizes[idx];
                midiTracks[idx] = new byte[size];
                for (int i = 0; i < size; i++) {
                    value = readUnsignedByte();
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
            queuedTrack = index;
        }
    }

    private final void stopMusic() {
        musicPlaying = false;
        try {
            // activePlayerKind picks which player to act on: 1 stops the music player, 0 deallocates the
            // sound player.
            if (activePlayerKind == 1 && musicPlayer != null) {
                musicPlayer.stop();
            }
            if (activePlayerKind == 0 && soundPlayer != null) {
                soundPlayer.deallocate();
            }
        } catch (Exception ex) {
            // A player that cannot be stopped is left as it is.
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
        // Loops the music by restarting at end of media, but only while soundEnabled and
        // musicPlaying hold and queuedTrack is 0. Start failures are ignored.
        if (event.equals("endOfMedia") && soundEnabled && musicPlaying
            && queuedTrack == 0) {
            try {
                player.start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Record layout: 2 * 3 * 5 * 3 = 90 stat ints, 3 lastFightTimes ints, then unlockedFighters and unlockedVenues, 95 ints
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
                            recordTables[i][j][k][l] = dataInputStream.readInt();
                        }
                    }
                }
            }
            for (int m = 0; m < 3; m++) {
                lastFightTimes[m] = dataInputStream.readInt();
            }
            unlockedFighters = dataInputStream.readInt();
            unlockedVenues = dataInputStream.readInt();
            dataInputStream.close();
            byteArrayInputStream.close();
            System.gc();
        } else {
            // Without a saved record, every stat starts at {10000, -1, 0} and lastFightTimes at 0, and
            // only fighters 0 to 2 and venue 0 are open.
            for (i = 0; i < 2; i++) {
                for (j = 0; j < 3; j++) {
                    for (k = 0; k < 5; k++) {
                        if (0 == i) {
                            recordTables[i][j][k][0] = 10000;
                        } else {
                            recordTables[i][j][k][0] = 10000;
                        }
                        recordTables[i][j][k][1] = -1;
                        recordTables[i][j][k][2] = 0;
                    }
                }
            }
            for (int n = 0; n < 3; n++) {
                lastFightTimes[n] = 0;
            }
            unlockedFighters = 7;
            unlockedVenues = 1;
        }
        System.gc();
    }

    /**
     * recordsCleared is cleared first, even if the save then fails. Write errors are swallowed.
     */
    private final void saveFightData() {
        recordsCleared = false;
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
                            dataOutputStream.writeInt(recordTables[i][j][k][l]);
                        }
                    }
                }
            }

            for (int i = 0; i < 3; i++) {
                dataOutputStream.writeInt(lastFightTimes[i]);
            }
            dataOutputStream.writeInt(unlockedFighters);
            dataOutputStream.writeInt(unlockedVenues);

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
     * One int holding keyLayout; it defaults to 1 when no record exists.
     */
    private void loadKeyLayout() throws Throwable {
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;

        byteArrayInputStream = readRecord(labels[118], 1);
        if (byteArrayInputStream != null) {
            dataInputStream = new DataInputStream(byteArrayInputStream);
            keyLayout = dataInputStream.readInt();
            dataInputStream.close();
            byteArrayInputStream.close();
        } else {
            keyLayout = 1;
        }
    }

    private void saveKeyLayout() {
        try {
            DataOutputStream dataOutputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;

            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(
                    byteArrayOutputStream);

            dataOutputStream.writeInt(keyLayout);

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
        RecordStore store = null;
        ByteArrayInputStream stream = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(id);
            stream = new ByteArrayInputStream(data);
            store.closeRecordStore();
        } catch (Exception exception) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {
            }
            stream = null;
        }
        return stream;
    }

    private final boolean writeRecord(String name, int id,
            ByteArrayOutputStream bout) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // Record IDs start at 1 and setRecord needs an existing ID, so empty records are added
            // until id exists.
            while (store.getNumRecords() < id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, bout.toByteArray(), 0, bout.size());
            store.closeRecordStore();
            store = null;
            System.gc();
            return true;
        } catch (Exception exception) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {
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
            Display.getDisplay(gameMidlet).setCurrent(alert);
        }
    }



	
	
	private final void drawFighterDetail(Graphics graphics, int actor) {
		int fighter;
		if (this.actors.getUpdateCode(actor) == 63) {
			fighter = this.leftCharacter;
		} else if (this.actors.getUpdateCode(actor) == 65) {
			fighter = this.rightCharacter;
		} else {
			return;
		}
		int anim = this.actorStates[actor][4];
		int frameIdx = this.actorStates[actor][5];
		
		int labelY = 0;
		int barY = 0;
		
		
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 176, 204);
		
		drawTiledBackground(graphics);
		
		drawStringAt(graphics,
				this.labels[72],
				40
						- measureString(this.labels[72])
						- this.actorStates[actor][7], 28);
		drawStringAt(graphics, this.labels[73], 136
				+ this.actorStates[actor][7], 28);
		if (this.actors.getUpdateCode(actor) == 63) {
			drawCenteredString(graphics, this.labels[65], 6);
		} else {
			drawCenteredString(graphics, this.labels[66], 6);
		}
		// Bit fighter of unlockedFighters decides whether that fighter's details are shown or replaced by label
		// 74. cheatEnabled shows all entries regardless of the bits.
		if (this.cheatEnabled) {
			graphics.setColor(206, 198, 174);
		} else if (((this.unlockedFighters >> fighter) & 0x1) == 0) {
			graphics.setColor(107, 107, 109);
		} else {
			graphics.setColor(206, 198, 174);
		}
		graphics.fillRect(43, 24, 90, 17);
		graphics.fillRect(14, 50, 148, 108);
		if (!this.demoPlay) {
			if (this.cheatEnabled) {
				if (this.leftCharacter == this.rightCharacter) {
					graphics.setColor(147, 146, 134);
				} else {
					graphics.setColor(255, 120, 0);
				}
			} else if (1 == ((this.unlockedFighters >> fighter) & 0x1)) {
				if (this.leftCharacter == this.rightCharacter) {
					graphics.setColor(147, 146, 134);
				} else {
					graphics.setColor(255, 120, 0);
				}
			} else {
				graphics.setColor(75, 72, 70);
			}
		} else if (this.actors.getUpdateCode(actor) == 63) {
			if (this.leftCharacter == 1) {
				graphics.setColor(255, 120, 0);
			} else {
				graphics.setColor(147, 146, 134);
			}
		} else if (this.rightCharacter == 2) {
			graphics.setColor(255, 120, 0);
		} else {
			graphics.setColor(147, 146, 134);
		}
		if (this.actorStates[actor][8] == 1) {
			graphics.setColor(255, 232, 37);
		}
		drawRoundedFrame(graphics, 43, 24, 90, 17, 2);
		drawRoundedFrame(graphics, 14, 50, 148, 108, 2);
		if (this.cheatEnabled) {
			drawCenteredString(graphics, this.labels[(83 + fighter)], 28);
			drawStringAt(graphics, this.labels[(88 + fighter)], 20, 140);
		} else if (1 == ((this.unlockedFighters >> fighter) & 0x1)) {
			drawCenteredString(graphics, this.labels[(83 + fighter)], 28);
			drawStringAt(graphics, this.labels[(88 + fighter)], 20, 140);
		} else {
			drawCenteredString(graphics, this.labels[74], 28);
			drawStringAt(graphics, this.labels[74], 20, 140);
		}
		// The stat values come from the frame and behaviour tables for this fighter. Each bar is scaled
		// against its own fixed maximum.
		this.barValues[0] = this.attackData[fighter][1][0];
		this.barMaxValues[0] = 80;
		this.barValues[1] = this.attackData[fighter][3][0];
		this.barMaxValues[1] = 80;
		this.barValues[2] = this.fighterParams[fighter][0];
		this.barMaxValues[2] = 4500;
		this.barValues[3] = this.fighterParams[fighter][4];
		this.barMaxValues[3] = 5;
		this.barValues[4] = this.fighterParams[fighter][3];
		this.barMaxValues[4] = 2500;
		barY = 60;
		labelY = 60;
		// Bar colour moves from red toward green as value/max rises. Half of 80 (40) gives (128,
		// 127, 9) and a width of 83*40/80 = 41 px.
		for (int bar = 0; bar < 5; bar++) {
			if (this.cheatEnabled) {
				graphics.setColor(
						255 - 255 * this.barValues[bar]
								/ this.barMaxValues[bar], 255
								* this.barValues[bar] / this.barMaxValues[bar], 18
								* this.barValues[bar] / this.barMaxValues[bar]);
				graphics.drawRect(75, barY - 2, 83, 12);
				graphics.fillRect(75, barY, 83 * this.barValues[bar]
						/ this.barMaxValues[bar], 10);
				drawStringAt(graphics, this.labels[(67 + bar)],
						79 + (41 - (this.labels[(67 + bar)].length() * 9 >> 1)),
						labelY);
			} else if (((this.unlockedFighters >> fighter) & 0x1) == 1) {
				graphics.setColor(
						255 - 255 * this.barValues[bar]
								/ this.barMaxValues[bar], 255
								* this.barValues[bar] / this.barMaxValues[bar], 18
								* this.barValues[bar] / this.barMaxValues[bar]);
				graphics.drawRect(75, barY - 2, 83, 12);
				graphics.fillRect(75, barY - 1, 83 * this.barValues[bar]
						/ this.barMaxValues[bar], 11);
				drawStringAt(graphics, this.labels[(67 + bar)],
						79 + (41 - (this.labels[(67 + bar)].length() * 9 >> 1)),
						labelY);
			} else {
				drawStringAt(graphics, this.labels[74], 119, labelY);
			}
			labelY += 16;
			barY += 16;
		}
		SpriteData spriteData;
		if ((spriteData = ResourceLoader.getCurrent()) != null) {
			drawSpriteFrame(graphics, spriteData, this.animFrames[fighter][anim][frameIdx],
					fighter, 1, 44, 133);
			if ((!this.cheatEnabled)
					&& (((this.unlockedFighters >> fighter) & 0x1) == 0)) {
				graphics.setColor(107, 107, 109);
				drawDiamondFrame(graphics, 16, 52, 58, 87);
				return;
			}
		} else {
			drawStringAt(graphics, this.labels[75], 32, 102);
			drawStringAt(graphics, this.labels[76], 17, 116);
		}
	}
	
	
	private final void beginVenueSelectLoad(int actor) {
		this.actors.setUpdateCode(actor, 69);
		// Any exception from stopping or releasing the players is ignored, so the state change
		// below always completes.
		try {
			this.musicPlayer.stop();
			this.soundPlayer.deallocate();
		} catch (Exception e) {
		}
		this.actors.setDrawCode(actor, 1);
		this.actors.setMask(actor, 0);
		this.actors.setPriorityKey(actor, 0);
		this.actorStates[this.screenActor][1] = 69;
		retagOtherEntries(actor, 2, 1);
	}
	
	
	private final void stepVenueSelectLoad(int actor) {
		try {
			// Each call performs one step so loading is spread across frames. progress runs on a 0
			// to 10000 scale. If a step throws, loadStep is not incremented and the same step runs
			// again on the next call. loadStep must be 0 before the sequence starts.
			switch (loadStep) {
				case 0:
					releaseResources();
					progress = 2000;
					
					loadStep++;
					break;
				case 1:
					progress = 4000;
					loadStep++;
					break;
				case 2:
					// The sheet holds two 60-pixel-high strips, at rows 0 and 60. drawVenueSelect selects
					// a strip with index * 60.
					this.venueImage = Image.createImage(144, 120);
					this.venueGraphics = this.venueImage.getGraphics();
					this.venueGraphics.setColor(0, 0, 0);
					this.venueGraphics.fillRect(0, 0, 144, 120);
					// Collects garbage right after the large image allocation, before the strips
					// are drawn into it.
					System.gc();
					progress = 6000;
					loadStep++;
					break;
				case 3:
					
					for (int strip = 0; strip < 2; strip++) {
						drawVenueLayer(this.venueGraphics, strip, 0,
								strip * 60, 64, 32, 144, 60);
					}
					
					progress = 8000;
					loadStep++;
					break;
				case 4:
					loadMenuResource();
					progress = 10000;
					
					loadStep++;
					break;
				case 5:
					hideLoading();
					
					retagOtherEntries(actor, 1, 2);
					createAndSelect(actor, 70);
					setTrackIndex(0);
					loadStep++;
					break;
			}
		} catch (Throwable e) {
		}
	}
	
	
	private final void initVenueSelect(int actor) {
		this.actors.setUpdateCode(actor, 71);
		this.actors.setDrawCode(actor, 20);
		this.actors.setMask(actor, 0);
		this.actors.setPriorityKey(actor, 0);
		this.actorStates[actor][0] = 0;
		// Both the shown index and the selected index start at 0, so no slide is pending.
		this.actorStates[actor][1] = this.actorStates[actor][0];
		this.actorStates[actor][2] = 0;
		this.actorStates[actor][4] = 0;
		this.actorStates[this.screenActor][1] = 71;
	}
	
	
	private final void updateVenueSelect(int actor) {
		if ((keysPressed & 0x20410) != 0) {
			if (((!this.demoPlay) || (this.actorStates[actor][1] == 0))
					&& ((this.cheatEnabled) || (((this.unlockedVenues >> this.actorStates[actor][1]) & 0x1) == 1))) {
				currentVenue = this.actorStates[actor][1];
				this.leftActor = createEntry(1);
				this.rightActor = createEntry(3);
				this.actorStates[this.leftActor][11] = this.leftCharacter;
				this.actorStates[this.rightActor][11] = this.rightCharacter;
				loadActorStats(this.leftActor);
				loadActorStats(this.rightActor);
				createAndSelect(actor, 49);
				return;
			}
		} else if ((keysPressed & 0x40000) != 0) {
			int stateCode = this.actors.getUpdateCode(actor);
			int created = createAndSelect(actor, 60);
			this.actorStates[created][0] = stateCode;
			return;
		}
		// While the slide countdown runs, arrow input is ignored. When it reaches 0, the shown
		// index 0 catches up with the selected index 1.
		if (0 < this.actorStates[actor][4]) {
			this.actorStates[actor][4] -= 1;
			if (0 >= this.actorStates[actor][4]) {
				this.actorStates[actor][0] = this.actorStates[actor][1];
			}
			return;
		}
		if ((keysPressed & 0x201) != 0) {
			// Adding 2 before taking the modulus keeps the result non-negative when stepping left
			// from 0.
			this.actorStates[actor][1] = ((this.actorStates[actor][1]
					+ 2 - 1) % 2);
			// Six ticks of sliding. Field 5 records the direction that drawVenueSelect uses to choose
			// which image enters from which side.
			this.actorStates[actor][4] = 6;
			this.actorStates[actor][5] = 0;
		} else if ((keysPressed & 0x802) != 0) {
			this.actorStates[actor][1] = ((this.actorStates[actor][1] + 1) % 2);
			this.actorStates[actor][4] = 6;
			this.actorStates[actor][5] = 1;
		}
		int[] tickRow = this.actorStates[actor];
		// Every second tick, field 3 toggles between 0 and 5. drawVenueSelect uses it to push the two side
		// labels outward, which makes them bob.
		tickRow[2] += 1;
		if (this.actorStates[actor][2] % 2 == 0) {
			int[] bobRow = this.actorStates[actor];
			bobRow[3] = ((bobRow[3] + 5) % 10);
			this.actorStates[actor][2] = 0;
		}
		if (this.demoPlay) {
			if (this.actorStates[actor][1] != 0) {
				this.actorStates[this.screenActor][1] = 72;
				return;
			}
			this.actorStates[this.screenActor][1] = 71;
		} else {
			if ((!this.cheatEnabled)
					&& (0 == ((this.unlockedVenues >> this.actorStates[actor][1]) & 0x1))) {
				this.actorStates[this.screenActor][1] = 72;
				return;
			}
			this.actorStates[this.screenActor][1] = 71;
		}
	}
	
	
	private final void drawVenueSelect(Graphics graphics, int actor) {
		int shown = this.actorStates[actor][0];
		int selected = this.actorStates[actor][1];
		int leftWidth = 0;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 176, 204);
		
		drawTiledBackground(graphics);
		
		drawCenteredString(graphics, this.labels[77], 6);
		if (0 < this.actorStates[actor][4]) {
			// The countdown 6..1 maps to the step m = 1..6. For direction 0 the outgoing strip
			// keeps k = 144*m/6 columns (m = 3 gives 72). Direction 1 uses 144*(6-m)/6.
			int step = 7 - this.actorStates[actor][4];
			int leftStrip;
			int rightStrip;
			if (1 == this.actorStates[actor][5]) {
				leftStrip = shown;
				rightStrip = selected;
				leftWidth = 144 * (6 - step) / 6;
			} else {
				leftStrip = selected;
				rightStrip = shown;
				leftWidth = 144 * step / 6;
			}
			drawClippedImage(graphics, this.venueImage, 16, 36, 0
					+ (144 - leftWidth), leftStrip * 60, leftWidth, 60);
			if (((this.demoPlay) && (leftStrip != 0))
					|| (((!this.cheatEnabled) && (0 == ((this.unlockedVenues >> leftStrip) & 0x1))))) {
				// The clip limits the dimming frame to the left part. The clip is then reset to
				// the full 176x204 screen.
				graphics.setClip(16, 36, leftWidth, 60);
				graphics.setColor(59, 40, 29);
				drawDiamondFrame(graphics, 16 - (144 - leftWidth), 36, 144, 60);
				graphics.setClip(0, 0, 176, 204);
			}
			drawClippedImage(graphics, this.venueImage, 16 + leftWidth, 36, 0,
					rightStrip * 60, 144 - leftWidth, 60);
			if (((this.demoPlay) && (rightStrip != 0))
					|| (((!this.cheatEnabled) && (0 == ((this.unlockedVenues >> rightStrip) & 0x1)))))
			{
				graphics.setColor(59, 40, 29);
				drawDiamondFrame(graphics, 16 + leftWidth, 36, 144 - leftWidth, 60);
			}
		} else {
			drawClippedImage(graphics, this.venueImage, 16, 36, 0,
					shown * 60, 144, 60);
			if (((this.demoPlay) && (selected != 0))
					|| (((!this.cheatEnabled) && (0 == ((this.unlockedVenues >> selected) & 0x1)))))
			{
				graphics.setColor(59, 40, 29);
				drawDiamondFrame(graphics, 16, 36, 144, 60);
			}
			drawStringAt(graphics, this.labels[72], 16 - this.actorStates[actor][3], 98);
			drawStringAt(graphics,
					this.labels[73],
					160 - measureString(this.labels[73])
							+ this.actorStates[actor][3], 98);
		}
		drawGradientBorder(graphics, 16, 36, 144, 60, 2);
		drawHighlightBar(graphics, selected);
		if ((this.cheatEnabled)
				|| (1 == ((this.unlockedVenues >> selected) & 0x1)))
			drawCenteredString(graphics, this.labels[(78 + selected)], 133);
		else
			drawCenteredString(graphics, this.labels[74], 133);
	}
	
	
	private final void drawHighlightBar(Graphics graphics, int selected) {
		graphics.setColor(206, 198, 174);
		graphics.fillRect(18, 129, 140, 17);
		if ((this.cheatEnabled)
				|| (1 == ((this.unlockedVenues >> selected) & 0x1)))
			graphics.setColor(255, 120, 0);
		else {
			graphics.setColor(75, 72, 70);
		}
		drawRoundedFrame(graphics, 18, 129, 140, 17, 2);
	}
	
	
	private final void initExitConfirm(int actor) {
		this.actors.setUpdateCode(actor, 74);
		this.actors.setDrawCode(actor, 21);
		this.actors.setMask(actor, 0);
		this.actors.setPriorityKey(actor, 0);
		this.frameIntervalMs = 100;
		// Stores the previous state code of the active actor, so updateExitConfirm can tell where this
		// screen was entered from.
		this.actorStates[actor][0] = this.actorStates[this.screenActor][1];
		this.actorStates[this.screenActor][1] = 74;
	}
	
	
	private final void updateExitConfirm(int actor) {
		if ((keysPressed & 0x20410) != 0) {
			this.gameMidlet.notifyDestroyed();
			return;
		}
		// Back returns only when the previous state was 14. From any other state, back does
		// nothing here.
		if (((keysPressed & 0x40000) != 0)
				&& (this.actorStates[actor][0] == 14)) {
			setTrackIndex(4);
			createAndSelect(actor, 13);
		}
	}
	
	
	private final void drawExitConfirm(Graphics graphics, int unusedArg) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 176, 204);
		// Labels may not be loaded yet while the title is first drawn.
		if (this.labels != null) {
			drawCenteredString(graphics, this.labels[93], 68);
			drawCenteredString(graphics, this.labels[94], 93);
		}
	}
	
	
	private final void beginResultLoad(int actor) {
		this.actors.setUpdateCode(actor, 84);
		this.actors.setDrawCode(actor, 1);
		this.actors.setMask(actor, 0);
		this.actors.setPriorityKey(actor, 0);
		this.actorStates[this.screenActor][1] = 84;
		retagOtherEntries(actor, 2, 1);
	}
	
	
	private final void stepResultLoad(int actor) {
		try {
			switch (loadStep) {
				case 0:
					playTrack(1);
					// `10000 - progress >> 1` parses as (10000 - progress) >> 1, so the bar covers
					// half the remaining distance. For example, 4000 becomes 7000.
					progress += 10000 - progress >> 1;
					
					loadStep++;
					break;
				case 1:
					loadMenuResource();
					progress = 10000;
					
					loadStep++;
					break;
				case 2:
					hideLoading();
					// These values are copied into statics before the release loop below, because
					// initResultScreen reads them after the entries that held them are gone.
					savedFightTime = this.actorStates[this.fightActor][0];
					savedLeftFighter = this.actorStates[this.leftActor][11];
					savedRightFighter = this.actorStates[this.rightActor][11];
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
					releaseEntry(actor);
					loadStep++;
					break;
			}
		} catch (Throwable e) {
		}
	}
	
	
	private final void initResultScreen(int actor) {
		
		int score = savedFightTime;
		this.actors.setUpdateCode(actor, 86);
		this.actors.setDrawCode(actor, 25);
		this.actors.setMask(actor, 0);
		this.actors.setPriorityKey(actor, 0);
		this.actors.setKind(actor, 1);
		this.actorStates[actor][4] = 0;
		this.actorStates[actor][6] = 0;
		
		this.actorStates[actor][1] = savedLeftFighter;
		this.actorStates[actor][2] = savedRightFighter;
		this.actorStates[actor][8] = 0;
		this.actorStates[actor][9] = 0;
		// -97 matches the banner's start position at counter 0 in updateResultScreen, so the first frame is
		// drawn from there.
		this.actorStates[actor][10] = -97;
		if (-1 != this.storyActor) {
			this.actorStates[this.storyActor][2] = score;
			this.actorStates[actor][3] = this.actorStates[this.storyActor][2];
		} else {
			this.actorStates[actor][7] = this.lastFightTimes[this.difficultySetting];
		}
		
		if ((savedFlags & 0x20) != 0) {
			this.actorStates[actor][0] = 1;
			this.actorStates[actor][5] = 16;
		} else {
			this.actorStates[actor][0] = 0;
			this.actorStates[actor][5] = 25;
			int table;
			if (this.storyActor != -1) {
				table = 1;
				int[] storyRow = this.actorStates[this.storyActor];
				storyRow[1] += 1;
				if (this.actorStates[this.storyActor][1] == 4) {
					this.actorStates[actor][11] = 1;
				} else {
					this.actorStates[actor][11] = 0;
					if (0 == this.actorStates[this.storyActor][1] % 1) {
						aiLevel += 1;
					}
				}
			} else {
				table = 0;
				this.actorStates[actor][3] = score;
				this.lastFightTimes[this.difficultySetting] = score;
				this.actorStates[actor][11] = 1;
			}
			// Only a value below the fifth entry can enter the table, so a value equal to or worse
			// than the worst kept entry leaves it unchanged. Flags 4 and 8 are set only when
			// insertRecord reports a new first place.
			if ((1 == this.actorStates[actor][11])
					&& (this.recordTables[table][this.difficultySetting][4][0] > score)) {
				if (insertRecord(table, score, this.actorStates[actor][1])) {
					this.actorStates[actor][4] = 1;
					this.actorStates[actor][8] = 1;
				}
			}
			saveFightData();
		}
		this.actorStates[this.screenActor][1] = 86;
	}
	
	
	// Inserts the value into the sorted top-five table; true when it lands in first place.
	private static boolean insertRecord(int table, int score,
										int fighter) {
		int i = 0;
		// Lower values rank higher. An equal value goes after the entries already holding it, and
		// a value not below any entry leaves i at 5 and nothing changes.
		for (i = 0; i < 5; i++) {
			if (score >= FightCanvas.recordTables[table][FightCanvas.difficultySetting][i][0])
				continue;
			// Shifting from the bottom drops the old fifth entry, so the table always keeps
			// exactly five rows.
			for (int j = 4; j > i; j--) {
				FightCanvas.recordTables[table][FightCanvas.difficultySetting][j][0] = FightCanvas.recordTables[table][FightCanvas.difficultySetting][j - 1][0];
				FightCanvas.recordTables[table][FightCanvas.difficultySetting][j][1] = FightCanvas.recordTables[table][FightCanvas.difficultySetting][j - 1][1];
				FightCanvas.recordTables[table][FightCanvas.difficultySetting][j][2] = FightCanvas.recordTables[table][FightCanvas.difficultySetting][j - 1][2];
			}
			FightCanvas.recordTables[table][FightCanvas.difficultySetting][i][0] = score;
			FightCanvas.recordTables[table][FightCanvas.difficultySetting][i][1] = fighter;
			FightCanvas.recordTables[table][FightCanvas.difficultySetting][i][2] = 1;
			break;
		}
		if (0 == i) {
			return true;
		}
		return false;
	}
	
	
	private final void updateResultScreen(int actor) {
		if (this.demoPlay) {
			advanceResultPortraitFrame(actor);
			// In demoPlay mode any key leaves this screen. Entries from index 2 upward are released,
			// and entries 0 and 1 are kept.
			if (keysPressed != 0) {
				setTrackIndex(1);
				for (int i = 2; i < this.actorStates.length; i++) {
					releaseEntry(i);
				}
				createEntry(75);
			}
			return;
		}
		if ((keysPressed & 0x20410) != 0) {
			setTrackIndex(1);
			if (this.storyActor != -1) {
				if (this.actorStates[actor][0] == 0) {
					if (1 == this.actorStates[actor][11]) {
						createAndSelect(actor, 39);
					} else
						createAndSelect(actor, 26);
				} else
					createAndSelect(actor, 39);
			} else {
				this.leftActor = createEntry(1);
				this.rightActor = createEntry(3);
				this.actorStates[this.leftActor][11] = this.actorStates[actor][1];
				this.actorStates[this.rightActor][11] = this.actorStates[actor][2];
				loadActorStats(this.leftActor);
				loadActorStats(this.rightActor);
				createAndSelect(actor, 49);
			}
			return;
		}
		if (((keysPressed & 0x40000) != 0) && (-1 == this.storyActor)) {
			createAndSelect(actor, 9);
			return;
		}
		advanceResultPortraitFrame(actor);
		// While flag 8 is set, counter 9 drives the banner's x position through a repeating path:
		// from -97 in to 39 over ticks 0 to 4 (tick 4 gives 136*4/5-97 = 11), a hold at 39 until
		// tick 14, a move from 40 to 148 over ticks 15 to 19, and a hold at 176 until tick 34. At
		// tick 35 the counter drops to 0 and the increment below makes it 1.
		if (1 == this.actorStates[actor][8]) {
			if (5 > this.actorStates[actor][9]) {
				this.actorStates[actor][10] = (136 * this.actorStates[actor][9] / 5 - 97);
			} else if (this.actorStates[actor][9] < 15) {
				this.actorStates[actor][10] = 39;
			} else if (this.actorStates[actor][9] < 20) {
				this.actorStates[actor][10] = (40 + 34 * (4 * (this.actorStates[actor][9] - 15)) / 5);
			} else if (this.actorStates[actor][9] < 35) {
				this.actorStates[actor][10] = 176;
			} else {
				this.actorStates[actor][9] = 0;
			}
			int[] row = this.actorStates[actor];
			row[9] += 1;
		}
	}
	
	
	private final void advanceResultPortraitFrame(int actor) {
		// When an animation runs out of frames, sequence 25 chains to 30, 30 chains to 0, and 16
		// chains to 19. Any other sequence loops from frame 0.
		int[] row = this.actorStates[actor];
		int fighter = row[1];
		int anim = row[5];
		row[6] += 1;
		if (row[6] >= this.animFrames[fighter][anim].length) {
			row[6] = 0;
			if (anim == 25) {
				row[5] = 30;
			} else if (anim == 30) {
				row[5] = 0;
			} else if (anim == 16) {
				row[5] = 19;
			}
		}
	}
	
	
	private final void drawResultScreen(Graphics graphics, int actor) {
		int fighter = this.actorStates[actor][1];
		int frameIdx = this.actorStates[actor][6];
		int anim = this.actorStates[actor][5];
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 176, 204);
		
		drawTiledBackground(graphics);
		
		drawCenteredString(graphics, this.labels[99], 6);
		graphics.setColor(206, 198, 174);
		int panelX = 0;
		int panelW;
		int panelH;
		// Two panel layouts: inset by 2 px when storyActor is -1, otherwise full width and 6 px
		// shorter. The clip below must use the same numbers.
		if (-1 == this.storyActor) {
			panelX = 2;
			panelW = 172;
			panelH = 124;
		} else {
			panelX = 0;
			panelW = 176;
			panelH = 118;
		}
		graphics.fillRect(panelX, 24, panelW, panelH);
		if (this.actorStates[actor][0] == 0)
			graphics.setColor(233, 31, 31);
		else if (this.actorStates[actor][0] == 1) {
			graphics.setColor(16, 0, 251);
		}
		drawRoundedFrame(graphics, panelX, 24, panelW, panelH, 2);
		if (this.actorStates[actor][0] == 0) {
			int boxWidth = measureString(this.labels[103]) + 4;
			graphics.fillRect(72, 32, boxWidth,
					13);
			drawStringAt(graphics, this.labels[103], 74, 34);
		} else if (this.actorStates[actor][0] == 1) {
			int boxWidth = measureString(this.labels[104]) + 4;
			graphics.fillRect(72, 32, boxWidth,
					13);
			drawStringAt(graphics, this.labels[104], 74, 34);
		}
		drawStringAt(graphics, this.labels[(83 + fighter)], 76, 49);
		graphics.fillRect(72, 62, measureString(this.labels[106]) + 4,
				13);
		
		drawStringAt(graphics, this.labels[106], 74, 64);
		drawStringAt(graphics, this.labels[(35 + this.difficultySetting)], 76, 83);
		if (-1 == this.storyActor) {
			if (this.actorStates[actor][0] == 0) {
				if (0 != this.actorStates[actor][4]) {
					graphics.setColor(255, 168, 0);
				} else {
					graphics.setColor(152, 148, 145);
				}
				String text = this.labels[105]
						+ padNumber(this.actorStates[actor][3] * 100 / 1000, 4);
				int boxWidth = measureString(text) + 4;
				graphics.fillRect((176 - measureString(text) >> 1) - 2, 115,
						boxWidth, 13);
				drawCenteredString(graphics, text, 117);
			}
			
			int table = 0;
			if (-1 != this.storyActor) {
				table = 1;
			}
			drawCenteredString(graphics, this.labels[97]
					+ padNumber(this.recordTables[table][this.difficultySetting][0][0] * 100 / 1000,
					4), 133);
		}
		else
		{
			String text = this.labels[108] + padNumber(this.actorStates[this.storyActor][2] * 100 / 1000, 4);
			if ((1 == this.actorStates[actor][11])) {
				if (0 != this.actorStates[actor][4]) {
					graphics.setColor(255, 168, 0);
				} else {
					graphics.setColor(152, 148, 145);
				}
				int boxWidth = measureString(text) + 4;
				graphics.fillRect((176 - measureString(text) >> 1) - 2, 122, boxWidth, 13);
			}
			drawCenteredString(graphics, text, 124);
		}
		
		if (-1 == this.storyActor) {
			if (!this.demoPlay)
				drawCenteredString(graphics, this.labels[102],
						152);
			else
				drawCenteredString(graphics, this.labels[112],
						152);
		}
		else if (this.actorStates[actor][0] == 0) {
			if (1 == this.actorStates[actor][11])
				drawWrappedText(graphics, this.labels[111], 0, 150,
						145, true);
			else
				drawWrappedText(graphics, this.labels[109], 0, 150,
						145, true);
		} else {
			drawCenteredString(graphics, this.labels[110], 152);
		}
		
		drawSpriteFrame(graphics, this.fighterSprites[fighter], this.animFrames[fighter][anim][frameIdx], fighter, 1, 38, 92);
		
		if (1 == this.actorStates[actor][8]) {
			// The caller's clip is saved and restored, so the banner is cut to the inside of the
			// panel border without affecting later drawing.
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			int frameX;
			int frameW;
			int frameH;
			if (-1 == this.storyActor) {
				frameX = 2;
				frameW = 172;
				frameH = 124;
			} else {
				frameX = 0;
				frameW = 176;
				frameH = 118;
			}
			graphics.setClip(frameX + 2, 26, frameW - 2, frameH - 2);
			this.effects[0].drawSequence(graphics, 7,
					this.actorStates[actor][10], 100);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
