/*
 * Stand-in for the phone's GPS device (JSR-179, javax.microedition.location): no registry serves
 * this API for the emulator. Only what GpsTracker calls.
 */
package javax.microedition.location;

public class LocationException extends Exception {
	public LocationException(String message) {
		super(message);
	}
}
