package elnono.wizi.store;

/**
 * Field-only record; the two byte fields range from -128 to 127.
 */
public final class FlagRecord {
	public boolean enabled;
	public boolean hidden;
	public boolean pinned;
	public String group;
	public String label;
	public String type;
	public String owner;
	public byte priority;
	public byte rank;
	public String comment;
	public boolean flagged;
	public double longitude;
	public double latitude;
	public boolean deleted;
	public String note;
}
