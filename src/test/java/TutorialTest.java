import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The tutorial played with a player's keys (control layout 1): every step waits for the move it
 * teaches, then the final KO, the end text and back to the main menu.
 */
public class TutorialTest {

    private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT;
    private static final int RIGHT = GameDriver.RIGHT, OK = GameDriver.OK;
    /** Where the tutorial puts the pick-up item (px). */
    private static final int ITEM_X = 145, ITEM_Y = 100;

    private GameDriver g;
    private int[] tut;

    @After
    public void stop() throws Exception {
        if (g != null) {
            g.stop();
        }
    }

    @Test
    public void stepsAdvanceOnTheTaughtMoveThenKoEndTextAndMainMenu() throws Exception {
        GameDriver.newPhone();
        g = GameDriver.start("game.jad").skipSplash();
        g.waitFor(12, 20000).key(OK).waitFor(14, 5000);
        g.key(OK).waitFor(20, 5000).key(DOWN, DOWN, OK).waitFor(38, 5000);
        g.key(OK).waitFor(63, 10000).key(OK).waitFor(65, 10000).key(OK).waitFor(52, 30000);
        tut = g.row(105);
        ((byte[][]) g.get("itemParams"))[0][5] = 3; // the tutorial's item adds 3 to a hit
        String[] text = (String[]) g.get("dialogText");
        byte[] steps = (byte[]) g.get("stepTextIndex");

        waitStep(0);
        long end = System.currentTimeMillis() + 3000;
        while (tut[23] != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("the text box has slid up", 0, tut[23]);
        int scroll = tut[24];
        Thread.sleep(500);
        assertTrue("the step text scrolls", tut[24] > scroll);

        for (int step = 0; step <= 21; step++) {
            waitStep(step);
            assertEquals("title of step " + step, text[steps[step]], text[tut[21]]);
            if (step == 16) {
                assertEquals("the placed item carries its damage", 3, g.row(93)[13]);
            }
            if (step == 1) {
                g.key('3');
                Thread.sleep(800);
                assertEquals("a kick does not finish the punch step", 2, tut[0]);
            }
            end = System.currentTimeMillis() + 40000;
            for (int n = 0; tut[14] == step && tut[0] == 2; n++) {
                assertTrue("step " + step + " never finished", System.currentTimeMillis() < end);
                perform(step, n);
                settle(step);
            }
            assertTrue("step " + step + " done", tut[14] > step || tut[0] == 3);
        }

        waitStep(22);
        assertEquals("the last step allows the KO", 1, tut[13]);
        end = System.currentTimeMillis() + 60000;
        while (!g.codes().contains(82)) {
            assertTrue("no KO in the last step", System.currentTimeMillis() < end);
            approach(30);
            g.key('6', '6', '6');
        }
        end = System.currentTimeMillis() + 15000;
        while (tut[0] != 4) {
            assertTrue("the end text shows", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertEquals("waits for a key", 5, g.row(82)[1]);
        g.key('5').waitFor(14, 15000);
        Thread.sleep(500);
        assertEquals("main menu with nothing of the fight left", Arrays.asList(57, 14), g.codes());
        assertFalse("nothing saved", Arrays.asList(RecordStore.listRecordStores()).contains(g.label(117)));
    }

    /** One try at the move step s teaches (n counts the tries). */
    private void perform(int s, int n) throws Exception {
        switch (s) {
            case 0: // run: tap a direction twice and hold it
                int dir = n % 2 == 0 ? LEFT : RIGHT;
                press(dir);
                Thread.sleep(120);
                release(dir);
                Thread.sleep(80);
                MicroEmuHarness.holdKey(g.midlet, dir, 900);
                break;
            case 1: g.key('6'); break;                            // punch
            case 2: g.key('6', '6'); break;                       // punch combo
            case 3: g.key('3'); break;                            // kick
            case 4: g.key('3', '3'); break;                       // kick combo
            case 5: MicroEmuHarness.holdKey(g.midlet, '6', 600); break;  // strong punch
            case 6: MicroEmuHarness.holdKey(g.midlet, '3', 600); break;  // strong kick
            case 7: approach(20); g.key('9'); break;              // grab
            case 8: approach(20); g.key('9'); holding(28); g.key('6'); break;  // throw
            case 9: approach(20); MicroEmuHarness.holdKey(g.midlet, '9', 500); break;  // strong grab
            case 10: // strong throw
                approach(20);
                MicroEmuHarness.holdKey(g.midlet, '9', 500);
                holding(18);
                g.key('6');
                break;
            case 11: approach(20); g.key('9'); holding(28); g.key('9'); break;  // let go
            case 12: // drag
                approach(20);
                g.key('9');
                holding(28);
                for (int k = 0; g.row(2)[34] > 9 && tut[14] == s; k++) { // drags of 7 ticks, apart
                    MicroEmuHarness.holdKey(g.midlet, k % 2 == 0 ? UP : DOWN, 700);
                    Thread.sleep(250);
                }
                break;
            case 13: // aimed throws: tap toward the held opponent twice
            case 14:
                approach(20);
                g.key('9');
                holding(28);
                int toward = g.row(4)[0] > g.row(2)[0] ? RIGHT : LEFT;
                press(toward);
                Thread.sleep(120);
                release(toward);
                Thread.sleep(80);
                MicroEmuHarness.holdKey(g.midlet, toward, 300);
                break;
            case 15: goTo(ITEM_X, ITEM_Y); g.key('9'); break;    // pick up
            case 16: goTo(ITEM_X, ITEM_Y); g.key('9'); carrying(); g.key('6'); break;  // swing
            case 17:
                goTo(ITEM_X, ITEM_Y);
                g.key('9');
                carrying();
                MicroEmuHarness.holdKey(g.midlet, '6', 600);
                break;
            case 18: MicroEmuHarness.holdKey(g.midlet, '*', 1000); break;  // block
            case 19: case 20: g.key('#'); break;                  // charge, until the meter is full
            case 21: // special, then the lift
                g.key('#');
                Thread.sleep(1500);
                approach(20);
                g.key('9');
                holding(28);
                g.key('6');
                break;
            default:
                throw new AssertionError(s);
        }
    }

    /** Lets the move play out: until the step is done or both fighters stand again. */
    private void settle(int step) throws Exception {
        Thread.sleep(200);
        long end = System.currentTimeMillis() + 6000;
        int[] me = g.row(2), cpu = g.row(4);
        while (tut[14] == step && tut[0] == 2 && (me[6] > 3 || cpu[6] > 3) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(250); // the step sees a move one tick after it ends
    }

    /** Waits for the step, taking the "done" bar away with a key as a player does. */
    private void waitStep(int step) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (tut[14] != step || tut[0] != 2) {
            assertTrue("step " + step + " not reached, at " + tut[14], System.currentTimeMillis() < end);
            if (tut[0] == 3 && tut[18] == 2) {
                g.key(GameDriver.FIRE);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until you hold the CPU (anim 39/40) and its hold timer [34] is below limit. */
    private void holding(int limit) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        int[] me = g.row(2);
        while (!((me[6] == 39 || me[6] == 40) && me[34] < limit) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Waits until you carry the item (flag 2 of [42]) and stand idle. */
    private void carrying() throws Exception {
        long end = System.currentTimeMillis() + 2000;
        int[] me = g.row(2);
        while (!((me[42] & 2) != 0 && me[6] == 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Walks (direction keys held down) to within px of the CPU, on its depth line. */
    private void approach(int px) throws Exception {
        walk(-1, -1, px);
    }

    private void goTo(int x, int y) throws Exception {
        walk(x, y, 2);
    }

    private void walk(int x, int y, int px) throws Exception {
        int held = 0;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            int[] me = g.row(2), cpu = g.row(4);
            int dx = (x < 0 ? cpu[0] >> 10 : x) - (me[0] >> 10);
            int dy = (y < 0 ? cpu[1] >> 10 : y) - (me[1] >> 10);
            int want = Math.abs(dy) > 3 ? (dy < 0 ? UP : DOWN) : Math.abs(dx) > px ? (dx > 0 ? RIGHT : LEFT) : 0;
            if (want != held) {
                if (held != 0) {
                    release(held);
                }
                if (want != 0) {
                    press(want);
                }
                held = want;
            }
            if (want == 0) {
                break;
            }
            Thread.sleep(20);
        }
        if (held != 0) {
            release(held);
        }
        Thread.sleep(150);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(g.midlet).getDisplayAccess();
    }

    private void press(int code) throws Exception {
        display().keyPressed(code);
        MicroEmuHarness.settle(g.midlet);
    }

    private void release(int code) throws Exception {
        display().keyReleased(code);
        MicroEmuHarness.settle(g.midlet);
    }
}
