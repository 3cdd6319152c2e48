/*
 * Starts the game from cheat.jad or demo.jad on a fresh phone and drives it with key presses. It
 * checks the screen codes, the state rows and the screen pixels that these settings change. `g`
 * holds the running game, and the @After method stops it even after a failed assertion. Most
 * checks first walk the menus with `toFighterSelect` and read the soft-key bar with `bar`.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The JAD settings that change the game: Cheat-Enabled (cheat.jad) and DemoPlay (demo.jad). */
public class SettingsTest {

    private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT;
    private static final int RIGHT = GameDriver.RIGHT, OK = GameDriver.OK;

    private GameDriver g;

    @Before
    public void freshPhone() throws Exception {
        GameDriver.newPhone();
    }

    @After
    public void stop() throws Exception {
        if (g != null) {
            g.stop();
        }
    }

    /** Starts with the JAD and goes Play, Versus, difficulty, layout: to your fighter select. */
    private void toFighterSelect(String jad) throws Exception {
        g = GameDriver.start(jad).skipSplash();
        // Each `waitFor` holds until the given screen code shows, so a key press never lands on
        // the screen before it.
        g.waitFor(12, 20000).key(OK).waitFor(14, 5000);
        g.key(OK).waitFor(20, 5000).key(OK).waitFor(34, 5000).key(OK).waitFor(38, 5000).key(OK).waitFor(63, 10000);
    }

    /** The soft-key bar's screen code: 63/65 for a fighter that can be chosen, 66/67 for one that cannot. */
    private int bar() throws Exception {
        // Waits for the bar to be drawn again after the last key before reading it.
        Thread.sleep(300);
        return g.row(57)[1];
    }

    @Test
    public void cheatOpensEveryFighterAndVenueAndKeepsYourHealthFull() throws Exception {
        toFighterSelect("cheat.jad");
        g.key(RIGHT, RIGHT);
        assertEquals("fighter 3, locked on a new phone, can be chosen", 63, bar());
        long loaded = System.currentTimeMillis() + 10000; // its sheet loads in the background
        int card;
        // Polls one pixel of the stat card for up to 10 s. `card` keeps the last colour read, so a
        // failure reports what was shown.
        while ((card = MicroEmuHarness.screen().getRGB(150, 150) & 0xFFFFFF) != 0xCEC6AE
                && System.currentTimeMillis() < loaded) {
            Thread.sleep(100);
        }
        assertEquals("its stat card is shown, not greyed", 0xCEC6AE, card);
        g.key(OK).waitFor(65, 10000).key(RIGHT, RIGHT);
        assertEquals("the same fighter for the CPU", 65, bar());
        g.key(OK).waitFor(71, 10000).key(RIGHT);
        Thread.sleep(1000);
        g.key(OK).waitFor(52, 30000);
        // The 3 in slot 11 of rows 2 and 4 shows that both sides got fighter 3.
        assertEquals(3, g.row(2)[11]);
        assertEquals(3, g.row(4)[11]);
        assertEquals("venue 1, locked on a new phone", 1, g.getInt("currentVenue"));

        // The loop reads positions and `cpu[39]` from these same arrays on each pass, without
        // calling `row` again.
        int[] me = g.row(2), cpu = g.row(4);
        long end = System.currentTimeMillis() + 180000; // an easy CPU takes 10 to 60 s and more
        while (cpu[39] < 3) { // stand by the CPU until it has landed three hits
            assertTrue("the CPU never hit you", System.currentTimeMillis() < end);
            // Shifting by 10 divides by 1024. A gap of 30720 gives 30 px, which is more than 25,
            // so you walk toward the CPU.
            int dx = (cpu[0] - me[0]) >> 10;
            if (Math.abs(dx) > 25) {
                MicroEmuHarness.holdKey(g.midlet, dx > 0 ? RIGHT : LEFT, 150);
            } else if (Math.abs(cpu[1] - me[1]) >> 10 > 3) {
                MicroEmuHarness.holdKey(g.midlet, cpu[1] < me[1] ? UP : DOWN, 150);
            } else {
                Thread.sleep(100);
            }
        }
        Thread.sleep(200);
        BufferedImage hud = MicroEmuHarness.screen();
        for (int x = 4; x < 64; x++) {
            assertEquals("your health bar is full at x " + x, 0x5BE983, hud.getRGB(x, 29) & 0xFFFFFF);
        }
        assertFalse("no KO", g.codes().contains(81) || g.codes().contains(82));
    }

    @Test
    public void demoRefusesStoryPlaysFighter1Against2AndClosesAfterTheDemoEnd() throws Exception {
        g = GameDriver.start("demo.jad").skipSplash();
        g.waitFor(12, 20000).key(OK).waitFor(14, 5000);
        g.key(OK).waitFor(20, 5000).key(DOWN);
        assertEquals("Story shows as refused", 21, bar());
        g.key(OK);
        Thread.sleep(500);
        // Refusing Story leaves exactly these two screen codes, so no new screen was opened.
        assertEquals("Story is refused", Arrays.asList(57, 20), g.codes());
        g.key(UP, OK).waitFor(34, 5000).key(OK).waitFor(38, 5000).key(OK).waitFor(63, 10000);
        g.key(RIGHT, OK);
        // Code 66 marks fighter 2 as one that cannot be chosen.
        assertEquals("fighter 2 is refused", 66, bar());
        assertTrue(g.codes().contains(63));
        g.key(LEFT, OK).waitFor(65, 10000).key(RIGHT, OK);
        assertEquals("the CPU other than fighter 2 is refused", 67, bar());
        assertTrue(g.codes().contains(65));
        g.key(LEFT, OK).waitFor(71, 10000).key(RIGHT);
        Thread.sleep(1000);
        g.key(OK);
        Thread.sleep(500);
        assertTrue("venue 1 is refused", g.codes().contains(71));
        g.key(RIGHT);
        Thread.sleep(1000);
        g.key(OK).waitFor(52, 30000);
        assertEquals(1, g.row(2)[11]);
        assertEquals(2, g.row(4)[11]);
        assertEquals(0, g.getInt("currentVenue"));

        long start = System.currentTimeMillis();
        g.waitFor(76, 45000);
        // The fight must last more than 25 s before screen 76 shows.
        assertTrue("the fight runs about 30 s", System.currentTimeMillis() - start > 25000);
        List<Integer> left = g.codes();
        assertEquals("only the demo-end screen is left", Arrays.asList(76), left);
        // After 5 s the MIDlet must still be running. The wait that follows then allows 15 s for
        // it to close itself.
        Thread.sleep(5000);
        assertFalse("the demo-end screen waits", g.destroyed());
        long end = System.currentTimeMillis() + 15000;
        while (!g.destroyed()) {
            assertTrue("the MIDlet closes by itself", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
