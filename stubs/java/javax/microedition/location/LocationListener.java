/*
 * Stand-in for the phone's GPS device (JSR-179, javax.microedition.location): no registry serves
 * this API for the emulator. Only what GpsTracker calls.
 */
package javax.microedition.location;

public interface LocationListener {
	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
