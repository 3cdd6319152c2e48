/*
 * Stand-in for the distributor's subscription shell, a billing service that is not rebuilt
 * here. It bills nothing: it starts the game at once and remembers it for Launcher.
 */
import javax.microedition.midlet.MIDlet;

public final class GameShell {

    /** The running game, for Launcher.start(). */
    static DefJamFight game;

    private GameShell() {
    }

    public static void start(MIDlet midlet, DefJamFight game) {
        GameShell.game = game;
        game.startGame(0, false);
    }

    public static void shutdown() {
    }
}
