import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class DefJamFight extends MIDlet {
	private final FightCanvas canvas = new FightCanvas(this);
	private boolean started = false;
	public String ver = new String();
	public String pluralPlayer = new String();
	public String subs = new String();
	public boolean sab = true;

	public DefJamFight() {
		try {
			this.ver = this.getAppProperty("MIDlet-Version");
		} catch (Exception e) {
			this.ver = "1.0.0";
		}

		try {
			// A missing property gives null, so toLowerCase throws and subscription is turned off;
			// any value except "0" turns it on.
			this.subs = this.getAppProperty("Subscription_Enable").toLowerCase();
			if (this.subs.equals("0")) {
				this.sab = false;
			} else {
				this.sab = true;
			}
		} catch (Exception e) {
			this.sab = false;
		}

		try {
			// A missing property leaves the string "false".
			this.pluralPlayer = this.getAppProperty("Cheat-Enabled").toLowerCase();
		} catch (Exception e) {
			this.pluralPlayer = "false";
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
		// The first call starts the canvas thread at the top priority, 10; later calls resume that
		// thread instead.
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
