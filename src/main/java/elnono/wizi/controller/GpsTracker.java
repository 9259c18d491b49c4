package elnono.wizi.controller;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import elnono.wizi.core.Log;
import elnono.wizi.model.Track;

/**
 * Feeds the device's GPS fixes (JSR-179) to the Agent: each valid fix becomes a Track for
 * Agent.positionUpdated, each provider state change goes to Agent.gpsStatusUpdate.
 */
public final class GpsTracker implements LocationListener {

	/**
	 * Seconds between two fixes, the app's refresh period.
	 */
	private static final int INTERVAL = 30;

	private final Agent agent;
	private LocationProvider provider = null;

	/**
	 * The source is not used: the fixes come from the device's location provider.
	 */
	public GpsTracker(Agent agent, LocationSource source) {
		this.agent = agent;
	}

	/**
	 * Gets a provider on the first call after stop, and registers for a fix every INTERVAL
	 * seconds. A LocationException is logged and leaves the tracker off.
	 */
	public final void start() {
		Log.debug("### Entering GpsTracker.start ###");
		try {
			if (provider == null) {
				provider = LocationProvider.getInstance(new Criteria());
			}
			if (provider != null) {
				provider.setLocationListener(this, INTERVAL, -1, -1);
			}
		} catch (LocationException e) {
			Log.info("GpsTracker.start() : " + e.getMessage());
		}
	}

	/**
	 * Stops the updates and keeps the provider for the next start.
	 */
	public final void pause() {
		Log.debug("### Entering GpsTracker.pause ###");
		if (provider != null) {
			provider.setLocationListener(null, -1, -1, -1);
		}
	}

	public final void stop() {
		Log.debug("### Entering GpsTracker.stop ###");
		pause();
		provider = null;
	}

	/**
	 * The course is sent as the bearing. The cell fields stay 0 and the Agent stamps the time.
	 */
	public void locationUpdated(LocationProvider provider, Location location) {
		if (!location.isValid()) {
			return;
		}
		QualifiedCoordinates coordinates = location.getQualifiedCoordinates();
		Track position = new Track();
		position.latitude = coordinates.getLatitude();
		position.longitude = coordinates.getLongitude();
		position.altitude = known(coordinates.getAltitude());
		position.bearing = (int) known(location.getCourse());
		position.speed = known(location.getSpeed());
		agent.positionUpdated(position);
	}

	public void providerStateChanged(LocationProvider provider, int newState) {
		agent.gpsStatusUpdate((byte) newState);
	}

	/**
	 * JSR-179 reports an unknown value as NaN; it is sent as 0.
	 */
	private static float known(float value) {
		return Float.isNaN(value) ? 0 : value;
	}
}
