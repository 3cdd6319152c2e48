import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The records screen, the records kept between runs, and their reset in Options. */
public class RecordsTest {

    private static final int DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, FIRE = GameDriver.FIRE;
    private static final int BACK = GameDriver.BACK, OK = GameDriver.OK;

    private GameDriver game;
    private String store;

    /** A phone whose saved fight data has two versus rows at the middle difficulty, one NEW. */
    @Before
    public void phoneWithTwoRecords() throws Exception {
        GameDriver.newPhone();
        game = GameDriver.start("game.jad").skipSplash().waitFor(12, 15000);
        store = game.label(117);
        game.stop();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int row = 0; row < 30; row++) {
            int[] entry = row == 5 ? new int[] {123, 2, 1} : row == 6 ? new int[] {456, 0, 0} : new int[] {10000, -1, 0};
            for (int v : entry) {
                out.writeInt(v);
            }
        }
        for (int v : new int[] {0, 0, 0, 7, 1}) {
            out.writeInt(v);
        }
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    private GameDriver mainMenu() throws Exception {
        game = GameDriver.start("game.jad").skipSplash();
        return game.waitFor(12, 15000).key(OK).waitFor(14, 3000);
    }

    /** The versus table of the middle difficulty as saved: {time, fighter, NEW} for ranks 0 and 1. */
    private int[] savedTopTwo() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        in.skipBytes(4 * 15);
        int[] out = new int[6];
        for (int i = 0; i < 6; i++) {
            out[i] = in.readInt();
        }
        return out;
    }

    private static int whitePixels(BufferedImage img) {
        int n = 0;
        for (int y = 40; y < 180; y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                n += (img.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void recordsShowTheSavedRowsAndBackClearsTheNewMarks() throws Exception {
        mainMenu().key(DOWN, DOWN, OK).waitFor(42, 10000);
        int[] screen = game.row(42);
        assertEquals("versus table", 0, screen[0]);
        assertEquals("middle difficulty", 1, screen[1]);
        assertArrayEquals(new int[] {123, 2, 1}, ((int[][][][]) game.get("recordTables"))[0][1][0]);
        Thread.sleep(300);
        int withRows = whitePixels(MicroEmuHarness.screen());
        game.key(LEFT);
        assertEquals(0, screen[1]);
        Thread.sleep(300);
        assertTrue("empty rows are blank", whitePixels(MicroEmuHarness.screen()) < withRows);
        game.key(OK);
        assertEquals("OK switches to the story table", 1, screen[0]);
        game.key(BACK).waitFor(14, 10000);
        assertArrayEquals(new int[] {123, 2, 0, 456, 0, 0}, savedTopTwo());
        game.stop();
        mainMenu();
        assertArrayEquals("kept for the next start", new int[] {123, 2, 0},
                ((int[][][][]) game.get("recordTables"))[0][1][0]);
    }

    @Test
    public void resetAsksOnItsPageAndYesEmptiesTheTables() throws Exception {
        mainMenu().key(DOWN, OK).waitFor(47, 10000);
        game.key(DOWN, DOWN, FIRE).waitFor(48, 3000);
        assertEquals("the reset page", 3, game.row(48)[0]);
        game.key(BACK).waitFor(47, 3000);
        assertEquals("no leaves the records", 2, savedTopTwo()[1]);
        game.key(FIRE).waitFor(48, 3000).key(FIRE);
        assertEquals(-1, ((int[][][][]) game.get("recordTables"))[0][1][0][1]);
        assertEquals(-1, savedTopTwo()[1]);
        game.stop();
        mainMenu();
        assertEquals("still empty after a restart", -1, ((int[][][][]) game.get("recordTables"))[0][1][0][1]);
    }
}
