/*
 * Mutable holder for credentials plus a tag's names, type, description, privacy, coordinates and
 * origin; the numeric fields default to zero.
 */
package elnono.wizi.model2;

public final class AddTimeTagByPropertiesRequest {
	public String username;
	public String password;
	public String timeTagName;
	public String friendlyName;
	public int tagType;
	public String description;
	public String privacy;
	public double latitude;
	public double longitude;
	public int origin;
}
