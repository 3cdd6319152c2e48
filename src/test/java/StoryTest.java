import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The story (four chapters in a row) and what finishing it at medium unlocks. */
public class StoryTest {

    private static final int DOWN = GameDriver.DOWN, RIGHT = GameDriver.RIGHT;
    private static final int BACK = GameDriver.BACK, OK = GameDriver.OK;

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

    private void mainMenu() throws Exception {
        game = GameDriver.start("game.jad").skipSplash();
        game.waitFor(12, 15000).key(BACK).waitFor(14, 3000);
    }

    /** From the main menu: Play, Story, medium, layout, fighter 1; waits on the first card (29). */
    private void startStory() throws Exception {
        game.key(OK).waitFor(20, 8000).key(DOWN, OK).waitFor(34, 8000);
        game.key(OK).waitFor(38, 15000).key(OK).waitFor(63, 15000).key(OK).waitFor(29, 20000);
    }

    /** From a pre-fight card: OK, the fast win, the results (86). Returns the timer at the start. */
    private int winChapter() throws Exception {
        int start = game.key(OK).waitFor(52, 20000).row(52)[0];
        int[] cpu = game.row(4);
        cpu[25] = cpu[24] = cpu[23] / 10;
        game.knockOutCpu('6');
        game.waitFor(86, 30000);
        return start;
    }

    /**
     * Plays a story at medium from the main menu and wins all four chapters. Returns per chapter
     * {chapter and total time on its card, AI level, colours of its OK corner, fight timer at the
     * start, total time after}.
     */
    private int[][] playStory() throws Exception {
        startStory();
        int[] story = game.row(25);
        int[][] seen = new int[4][];
        for (int c = 0; c < 4; c++) {
            game.waitFor(29, 20000);
            seen[c] = new int[] {story[1], story[2], game.getInt("aiLevel"), softKeyColours(), winChapter(), story[2]};
            if (c < 3) {
                game.key(OK);
            }
        }
        return seen;
    }

    /** Colours in the right soft-key corner: one when nothing is drawn there. */
    private static int softKeyColours() throws Exception {
        Thread.sleep(300);
        BufferedImage shot = MicroEmuHarness.screen();
        Set<Integer> seen = new HashSet<Integer>();
        for (int y = 190; y < 204; y++) {
            for (int x = 120; x < 176; x++) {
                seen.add(shot.getRGB(x, y));
            }
        }
        return seen.size();
    }

    @Test
    public void lossEndsTheRunThenFourWinsCarryTimeRaiseTheAiAndEnterTheStoryTable() throws Exception {
        mainMenu();
        startStory();
        game.key(OK).waitFor(52, 20000);
        int[] me = game.row(2);
        me[25] = me[24] = me[23] / 10;
        game.waitFor(86, 120000);
        assertEquals("lost", 1, game.row(86)[0]);
        game.key(OK).waitFor(42, 20000);
        assertEquals("a loss ends the run on the story records", 43, game.row(57)[1]);
        game.key(BACK).waitFor(14, 20000);

        int[][] seen = playStory();
        int total = 0;
        for (int c = 0; c < 4; c++) {
            assertEquals("chapter", c, seen[c][0]);
            assertEquals("card total", total, seen[c][1]);
            assertEquals("AI level one up per chapter", 3 + c, seen[c][2]);
            assertTrue("the card's OK soft key is drawn", seen[c][3] > 1);
            assertEquals("the clock runs on", total, seen[c][4]);
            assertTrue(seen[c][5] > total);
            total = seen[c][5];
        }
        int[][][][] stats = (int[][][][]) game.get("recordTables");
        assertEquals("story table, medium, first place", total, stats[1][1][0][0]);
        assertEquals("with your fighter", 1, stats[1][1][0][1]);
        assertEquals("saved", total, GameDriver.savedInt(game.label(117), ((1 * 3 + 1) * 5) * 3));
        game.key(OK, OK).waitFor(42, 20000);
    }

    @Test
    public void finishingAtMediumUnlocksFighterThreeForVersusAfterARestart() throws Exception {
        mainMenu();
        playStory();
        game.waitFor(32, 3000);
        assertEquals("the card names fighter 3", 3, game.row(32)[0]);
        assertEquals(15, game.getInt("unlockedFighters"));
        assertEquals(1, game.getInt("unlockedVenues"));
        assertEquals("saved", 15, GameDriver.savedInt(game.label(117), 93));
        game.stop();
        mainMenu();
        game.key(OK).waitFor(20, 8000).key(OK).waitFor(34, 8000);
        game.key(OK).waitFor(38, 15000).key(OK).waitFor(63, 15000).key(RIGHT, RIGHT);
        assertEquals(3, game.getInt("leftCharacter"));
        game.key(OK).waitFor(65, 10000);
    }
}
