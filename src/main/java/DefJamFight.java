/*
 * A MIDlet that reads its descriptor properties at construction, hands startApp to GameShell, and
 * on destroyApp shuts GameShell down before calling notifyDestroyed. startGame runs the canvas on
 * its own thread the first time it is called and asks that canvas to restart on each later call.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class DefJamFight extends MIDlet {
	private final FightCanvas canvas = new FightCanvas(this);
	private boolean started = false;
	public String version = new String();
	public String cheatSetting = new String();
	public String subscriptionSetting = new String();
	public boolean subscriptionEnabled = true;

	public DefJamFight() {
		try {
			this.version = this.getAppProperty("MIDlet-Version");
		} catch (Exception e) {
			this.version = "1.0.0";
		}

		try {
			// getAppProperty gives null for an absent property, so toLowerCase throws and the
			// catch turns subscriptions off; any present value other than "0" turns them on.
			this.subscriptionSetting = this.getAppProperty("Subscription_Enable").toLowerCase();
			if (this.subscriptionSetting.equals("0")) {
				this.subscriptionEnabled = false;
			} else {
				this.subscriptionEnabled = true;
			}
		} catch (Exception e) {
			this.subscriptionEnabled = false;
		}

		try {
			this.cheatSetting = this.getAppProperty("Cheat-Enabled").toLowerCase();
		} catch (Exception e) {
			this.cheatSetting = "false";
		}

	}

	public final void startApp() throws MIDletStateChangeException {
		GameShell.start(this, this);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		GameShell.shutdown();
		this.notifyDestroyed();
	}

	public final boolean supportsFeature(int feature) {
		return false;
	}

	public final void startGame(int mode, boolean flag) {
		FightCanvas.exitRequested = false;
		// Only one canvas thread is ever created, at the highest thread priority (10).
		if (!this.started) {
			this.started = true;
			Thread thread;
			(thread = new Thread(this.canvas)).setPriority(10);
			thread.start();
		} else {
			this.canvas.requestRestart();
		}

	}

	public final void quit() {
		this.destroyApp(false);
	}
}
