/*
 * Stand-in for the phone's GPS device (JSR-179, javax.microedition.location): no registry serves
 * this API for the emulator. Only what GpsTracker calls.
 *
 * The fixes come from the system property wizi.gps.fixes = "lat,lon[;lat,lon...]", used in turn
 * (cycled), one per interval. With fixes the provider is AVAILABLE; without (the default) it is
 * TEMPORARILY_UNAVAILABLE and each interval brings an invalid Location, as on a phone without a
 * fix. A registered listener is told the state first, then gets the fixes from the provider's
 * own thread.
 */
package javax.microedition.location;

public class LocationProvider {
	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;

	private final double[][] fixes;
	private int next = 0;
	private volatile Thread worker = null;

	private LocationProvider(double[][] fixes) {
		this.fixes = fixes;
	}

	/**
	 * Reads the setting on every call; a malformed one throws LocationException.
	 */
	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		String setting = System.getProperty("wizi.gps.fixes");
		String[] parts = setting == null ? new String[0] : setting.split(";");
		double[][] fixes = new double[parts.length][];
		int count = 0;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().length() == 0) {
				continue;
			}
			String[] pair = parts[i].split(",");
			try {
				if (pair.length != 2) {
					throw new NumberFormatException("expected lat,lon");
				}
				fixes[count++] = new double[] { Double.parseDouble(pair[0].trim()), Double.parseDouble(pair[1].trim()) };
			} catch (NumberFormatException e) {
				throw new LocationException("wizi.gps.fixes: bad fix \"" + parts[i] + "\": " + e.getMessage());
			}
		}
		double[][] used = new double[count][];
		System.arraycopy(fixes, 0, used, 0, count);
		return new LocationProvider(used);
	}

	public int getState() {
		return fixes.length > 0 ? AVAILABLE : TEMPORARILY_UNAVAILABLE;
	}

	/**
	 * Replaces the listener; null removes it. interval is in seconds (-1: 1 second, 0: state only);
	 * timeout and maxAge are not used.
	 */
	public void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
		// A replaced thread sees it is no longer the worker when it wakes, and ends.
		worker = null;
		if (listener == null) {
			return;
		}
		final long period = (interval < 0 ? 1 : interval) * 1000L;
		Thread thread = new Thread() {
			public void run() {
				listener.providerStateChanged(LocationProvider.this, LocationProvider.this.getState());
				while (period > 0 && worker == this) {
					listener.locationUpdated(LocationProvider.this, nextFix());
					try {
						Thread.sleep(period);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		worker = thread;
		thread.start();
	}

	private synchronized Location nextFix() {
		if (fixes.length == 0) {
			return new Location(null);
		}
		double[] fix = fixes[next];
		next = (next + 1) % fixes.length;
		return new Location(new QualifiedCoordinates(fix[0], fix[1], Float.NaN));
	}
}
