/*
 * Place subtype that adds a place name, an availability code, last-used and last-update times, and
 * visibility and location flags.
 */
package elnono.wizi.model;

public final class Route extends Place
{
	//Public Variables
	public String placeName;
	public byte availability;
	public long lastUsedDate;
	public long lastUpdateDate;
	public boolean locationVisible;
	public boolean invisible;
        public boolean hasLocation;
        public boolean keepMeAt;

	//Default Constructor
	public Route()
	{
	}
}
