import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The start and the screens around the main menu, driven with a player's keys. */
public class MenuTest {

    private static final int DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT;
    private static final int FIRE = GameDriver.FIRE, BACK = GameDriver.BACK, OK = GameDriver.OK;

    private GameDriver game;

    @Before
    public void freshPhone() throws Exception {
        GameDriver.newPhone();
    }

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    /** Starts with game.jad, past the splash, answers the sound question and waits for the menu. */
    private GameDriver mainMenu(int soundAnswer) throws Exception {
        game = GameDriver.start("game.jad").skipSplash();
        game.waitFor(12, 15000).key(soundAnswer).waitFor(14, 3000);
        return game;
    }

    private static int colours(BufferedImage img, int y0, int y1) {
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                seen.add(img.getRGB(x, y) & 0xFFFFFF);
            }
        }
        return seen.size();
    }

    @Test
    public void startShowsSplashLoadingSoundQuestionAndMainMenu() throws Exception {
        game = GameDriver.start("game.jad").waitFor(6, 2000);
        assertNotNull("splash pictures loaded", game.get("logoImages"));
        long end = System.currentTimeMillis() + 16000;
        boolean redBar = false;
        while (!redBar && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            BufferedImage shot = MicroEmuHarness.screen();
            redBar = Display.getDisplay(game.midlet).getCurrent() != game.canvas
                    && (shot.getRGB(12, 170) & 0xFFFFFF) == 0xFF0000;
        }
        assertTrue("the red loading bar shows after the splash", redBar);
        assertEquals("the splash pictures are dropped", null, game.get("logoImages"));
        game.waitFor(12, 8000);
        assertSame(game.canvas, Display.getDisplay(game.midlet).getCurrent());
        assertEquals(12, game.row(57)[1]);
        game.key(OK).waitFor(14, 3000);
        assertTrue("OK on the question turns sound on", ((Boolean) game.get("soundEnabled")).booleanValue());
        Thread.sleep(300);
        BufferedImage screen = MicroEmuHarness.screen();
        assertEquals(176, screen.getWidth());
        assertTrue("menu text and soft keys are drawn", colours(screen, 40, 204) > 2);
        assertEquals("soft keys of the main menu", 14, game.row(57)[1]);
    }

    @Test
    public void optionsItemZeroTogglesSound() throws Exception {
        mainMenu(BACK);
        assertFalse(((Boolean) game.get("soundEnabled")).booleanValue());
        game.key(DOWN, FIRE).waitFor(47, 8000);
        assertEquals("the select sound waits while sound is off", 1, game.getInt("queuedTrack"));
        game.key(FIRE);
        assertTrue(((Boolean) game.get("soundEnabled")).booleanValue());
        Thread.sleep(500);
        assertEquals("the music thread plays it once sound is on", -1, game.getInt("queuedTrack"));
        assertEquals(Player.STARTED, ((Player) game.get("soundPlayer")).getState());
        game.key(FIRE);
        assertFalse(((Boolean) game.get("soundEnabled")).booleanValue());
        game.key(BACK).waitFor(14, 8000);
    }

    @Test
    public void aboutPagesShowTheVersionAndPageWithinSix() throws Exception {
        mainMenu(OK);
        game.key(DOWN, DOWN, DOWN, DOWN, OK).waitFor(16, 3000);
        assertTrue(game.label(122).indexOf("1.1.2") >= 0);
        assertFalse(game.label(122).indexOf("@version") >= 0);
        game.key(LEFT);
        assertEquals(0, game.row(16)[0]);
        for (int i = 0; i < 7; i++) {
            game.key(RIGHT);
        }
        assertEquals("six pages, no wrap", 5, game.row(16)[0]);
        game.key(BACK).waitFor(14, 3000);
    }

    @Test
    public void helpPagesTurnAndNeverEraseRecords() throws Exception {
        RecordStore kept = RecordStore.openRecordStore("kept", true);
        kept.addRecord(new byte[] {1}, 0, 1);
        kept.closeRecordStore();
        mainMenu(OK);
        game.key(DOWN, DOWN, DOWN, OK).waitFor(47, 8000);
        game.key(DOWN, FIRE).waitFor(48, 3000);
        assertEquals("second topic", 5, game.row(48)[0]);
        game.key(RIGHT, RIGHT, FIRE, OK);
        assertEquals(2, game.row(48)[4]);
        game.key(LEFT);
        assertEquals(1, game.row(48)[4]);
        game.key(BACK).waitFor(47, 3000);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("kept"));
        game.key(BACK).waitFor(14, 8000);
    }

    @Test
    public void moreGamesAsksThePhoneToOpenTheLink() throws Exception {
        mainMenu(OK);
        game.key(DOWN, DOWN, DOWN, DOWN, DOWN, OK).waitFor(107, 3000);
        game.key(OK);
        assertEquals(Arrays.asList("http://localhost:8080/moregames"), MicroEmuHarness.platformRequests);
        game.key(BACK).waitFor(14, 3000);
    }

    @Test
    public void cancelSubscriptionAsksThenClosesTheApplication() throws Exception {
        mainMenu(OK);
        game.key(DOWN, OK).waitFor(47, 8000);
        game.key(DOWN, OK);
        assertTrue(((Boolean) game.get("confirmPending")).booleanValue());
        game.key(BACK);
        assertFalse(((Boolean) game.get("confirmPending")).booleanValue());
        assertFalse(game.destroyed());
        game.key(OK, OK);
        Thread.sleep(500);
        assertTrue("Launcher closes the application", game.destroyed());
    }

    @Test
    public void exitAsksAndNoReturnsYesCloses() throws Exception {
        mainMenu(OK);
        game.key(BACK).waitFor(74, 3000);
        game.key(BACK).waitFor(14, 3000);
        game.key(BACK).waitFor(74, 3000);
        game.key(OK);
        Thread.sleep(300);
        assertTrue(game.destroyed());
    }
}
