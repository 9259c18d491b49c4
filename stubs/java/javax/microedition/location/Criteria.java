/*
 * Stand-in for the phone's GPS device (JSR-179, javax.microedition.location): no registry serves
 * this API for the emulator. Only what GpsTracker calls; the stand-in has one provider, so the
 * criteria choose nothing.
 */
package javax.microedition.location;

public class Criteria {
	public Criteria() {
	}
}
