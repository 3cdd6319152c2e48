import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A versus fight from the Play menu to the results, the pause menu and the control layouts. */
public class FightTest {

    private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT;
    private static final int FIRE = GameDriver.FIRE, BACK = GameDriver.BACK;
    private static final int OK = GameDriver.OK;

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

    /** Main menu, Play, Versus, the middle difficulty; waits on the control layout screen. */
    private void toLayoutScreen() throws Exception {
        game = GameDriver.start("game.jad").skipSplash();
        game.waitFor(12, 15000).key(OK).waitFor(14, 3000);
        game.key(OK).waitFor(20, 3000).key(OK).waitFor(34, 3000).key(OK).waitFor(38, 3000);
    }

    /** From the layout screen: OK, your fighter, a CPU fighter that is open, venue 0, the fight. */
    private void toFight() throws Exception {
        game.key(OK).waitFor(63, 10000).key(OK).waitFor(65, 10000);
        int mine = game.getInt("leftCharacter");
        while (game.getInt("rightCharacter") > 2 || game.getInt("rightCharacter") == mine) {
            game.key(LEFT);
        }
        game.key(OK).waitFor(71, 10000).key(OK).waitFor(52, 15000);
        for (int i = 0; i < 100 && game.row(2)[12] == 0; i++) {
            Thread.sleep(50);   // the intro ends with the player's keys switched on
        }
    }

    @Test
    public void versusWinReachesResultsIsSavedAndOkIsARematch() throws Exception {
        toLayoutScreen();
        toFight();
        int mine = game.row(2)[11];
        int[] cpu = game.row(4);
        int cpuHealth = cpu[25];
        cpu[25] = cpu[24] = cpu[23] / 10;
        long end = System.currentTimeMillis() + 60000;
        while (cpu[7] == 0 && cpu[6] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("the CPU acts on its own", cpu[6] != 0 || cpu[7] != 0);
        assertTrue(cpuHealth > cpu[23] / 10);
        game.knockOutCpu('6');
        assertTrue("hits build the attacker's meter", game.row(2)[27] > 0);
        game.waitFor(86, 30000);
        int[][][][] stats = (int[][][][]) game.get("recordTables");
        assertEquals("the win enters the versus table of the middle difficulty", mine, stats[0][1][0][1]);
        assertEquals(1, stats[0][1][0][2]);
        assertEquals("and is saved", mine, GameDriver.savedInt(game.label(117), 15 + 1));
        game.key(OK).waitFor(52, 20000).waitFor(4, 3000);
        assertEquals("the rematch keeps your fighter", mine, game.row(2)[11]);
    }

    @Test
    public void cpuKeepingItsKeysPressesThemOnce() throws Exception {
        toLayoutScreen();
        toFight();
        GameDriver.stopGameThreads(); // from here each call is one frame of the CPU
        int[] cpu = game.row(4);
        int id = Arrays.asList((int[][]) game.get("actorStates")).indexOf(cpu);
        Method frame = game.canvas.getClass().getDeclaredMethod("updateActorMove", int.class);
        frame.setAccessible(true);
        int keys = game.getInt("dirDown");
        cpu[16] = keys;
        for (int i = 0; i < 3; i++) {
            cpu[45] = 2; // AI mode 2 keeps last frame's keys [16]
            cpu[49] = 100; // and makes no new choice
            frame.invoke(game.canvas, id);
            assertEquals("frame " + i + " holds the keys", keys, cpu[14]);
            assertEquals("frame " + i + " presses nothing new", 0, cpu[13]);
        }
    }

    @Test
    public void pauseMenuResumesAndQuitsToTheMainMenu() throws Exception {
        toLayoutScreen();
        toFight();
        game.key(OK).waitFor(54, 3000);
        boolean sound = ((Boolean) game.get("soundEnabled")).booleanValue();
        game.key(DOWN, FIRE);
        assertEquals("item 1 switches the sound", !sound, ((Boolean) game.get("soundEnabled")).booleanValue());
        game.key(BACK);
        assertFalse(game.codes().contains(54));
        int time = game.row(52)[0];
        Thread.sleep(1500);
        assertTrue("the fight runs on after resume", game.row(52)[0] > time);
        game.key(OK).waitFor(54, 3000).key(UP, FIRE);
        assertEquals("quit asks first", 55, game.row(57)[1]);
        game.key(OK).waitFor(14, 15000);
        assertFalse(game.codes().contains(2));
    }

    @Test
    public void controlLayoutChangesTheKeysAndIsKeptInItsStore() throws Exception {
        toLayoutScreen();
        assertEquals("layout 1 is the default", 1, game.row(38)[0]);
        game.key(DOWN);
        toFight();
        assertEquals(0, game.getInt("keyLayout"));
        assertEquals(0, GameDriver.savedInt(game.label(118), 0));
        assertKeyAttacks('4');
        game.key(OK).waitFor(54, 3000).key(DOWN, DOWN, FIRE, BACK);
        assertEquals("the pause menu switches the layout", 1, GameDriver.savedInt(game.label(118), 0));
        game.stop();
        game = GameDriver.start("game.jad").skipSplash().waitFor(12, 15000);
        assertEquals("the layout is read back at the next start", 1, game.getInt("keyLayout"));
    }

    /** Presses the key and watches the player's fighter start an A attack (anims 25-29). */
    private void assertKeyAttacks(int key) throws Exception {
        int[] me = game.row(2);
        boolean attacked = false;
        for (int tries = 0; tries < 3 && !attacked; tries++) {
            MicroEmuHarness.holdKey(game.midlet, key, 150);
            for (int i = 0; i < 50 && !attacked; i++) {
                attacked = me[6] >= 25 && me[6] <= 29;
                Thread.sleep(20);
            }
        }
        assertTrue("'" + (char) key + "' attacks in layout 0", attacked);
    }
}
