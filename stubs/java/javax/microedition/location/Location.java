/*
 * Stand-in for the phone's GPS device (JSR-179, javax.microedition.location): no registry serves
 * this API for the emulator. Only what GpsTracker calls. A fix without coordinates is invalid;
 * the setting gives no speed or course, so both are unknown (NaN), as JSR-179 reports them.
 */
package javax.microedition.location;

public class Location {
	private final QualifiedCoordinates coordinates;

	Location(QualifiedCoordinates coordinates) {
		this.coordinates = coordinates;
	}

	public boolean isValid() {
		return coordinates != null;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	public float getSpeed() {
		return Float.NaN;
	}

	public float getCourse() {
		return Float.NaN;
	}
}
