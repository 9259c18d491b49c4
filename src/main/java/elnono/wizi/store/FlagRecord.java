/*
 * Mutable display record with visibility, pin and location flags, text and image strings,
 * coordinates and a place name; availability and privacy are bytes, so each holds only -128 to
 * 127.
 */
package elnono.wizi.store;

public final class FlagRecord {
	public boolean visible;
	public boolean locationUnknown;
	public boolean pinned;
	public String title;
	public String name;
	public String avatar;
	public String url;
	public byte availability;
	public byte privacy;
	public String travelTime;
	public boolean keepMeAt;
	public double longitude;
	public double latitude;
	public boolean hasLocation;
	public String placeName;
}
