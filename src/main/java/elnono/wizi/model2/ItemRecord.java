package elnono.wizi.model2;

import elnono.wizi.model.Track;

/**
 * Field-only record; track and elements stay null unless set, and booleans default false.
 */
public final class ItemRecord {
	public boolean hidden;
	public boolean locked;
	public boolean visible;
	public int kind;
	public String description;
	public String owner;
	public long timestamp;
	public String extra;
	public String name;
	public String category;
	public String group;
	public String title;
	public Track track;
	public String icon;
	public ElementHolder[] elements;
	public String color;
}
