/*
 * Stand-in for the "cancel subscription" launcher of the distributor's subscription shell
 * (a billing service, not rebuilt). It answers unpaid and cancels nothing; it only closes
 * the application, as the game's screen announces.
 */
public final class Launcher {

    private Launcher() {
    }

    public static void start() throws Exception {
        if (GameShell.game != null) {
            GameShell.game.quit();
        }
    }
}
