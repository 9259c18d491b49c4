package elnono.wizi.model2;

import elnono.wizi.model.Track;
import elnono.wizi.model.ws.Via;

/**
 * Field-only record; track and vias stay null unless set, and booleans default false.
 */
public final class ItemRecord {
	public boolean readEulaMobile;
	public boolean invisible;
	public boolean keepMeAt;
	public int privacy;
	public String lastUsed;
	public String lastUpdate;
	public long id;
	public String placeName;
	public String name;
	public String namespace;
	public String friendlyName;
	public String avatar;
	public Track track;
	public String icon;
	public Via[] vias;
	public String myPrivacy;
}
