import java.io.DataInputStream;

/**
 * Only one loader thread runs at a time. A request made while it runs just changes the path, and
 * the thread then loads again.
 */
public final class ResourceLoader extends Thread {
	private static ResourceLoader instance = new ResourceLoader();
	private static int priority;
	private static volatile boolean loading = false;
	private static volatile SpriteData current = null;
	private static String resourcePath;

	private ResourceLoader() {
	}

	public static final synchronized void load(String path, int threadPriority) {
		ResourceLoader.resourcePath = path;
		priority = threadPriority;
		current = null;
		System.gc();
		if (!instance.isAlive()) {
			loading = true;
			instance.start();
		}

	}

	public final void run() {
		String path = resourcePath;
		this.setPriority(priority);

		while (true) {
			DataInputStream stream = null;
			try {
				stream = new DataInputStream(this.getClass().getResourceAsStream(path));
				stream.readInt();
				byte[] bytes = new byte[stream.readInt()];
				stream.readFully(bytes);
				current = new SpriteData(bytes, false);
				System.gc();
				stream.close();
				System.gc();
			} catch (Exception e) {
				try {
					stream.close();
				} catch (Exception closeError) {
					// no stream was opened
				}
			}

			// Under the lock of load: a request either changes the path before this check, or
			// finds the fresh thread and starts it.
			synchronized (ResourceLoader.class) {
			if (path.equals(resourcePath)) {
				loading = false;
				// A finished Thread cannot be started again, so a fresh one is kept for the next
				// request.
				instance = new ResourceLoader();
				System.gc();
				return;
			}

			// another resource was requested while loading
			path = resourcePath;
			current = null;
			}
			System.gc();
		}
	}

	public static final SpriteData getCurrent() {
		// Returns null while a load is running.
		return !loading ? current : null;
	}

	public static final void clear() {
		current = null;
		System.gc();
	}
}
