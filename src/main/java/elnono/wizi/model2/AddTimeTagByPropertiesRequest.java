package elnono.wizi.model2;

/**
 * Plain holder; every field defaults to null or zero.
 */
public final class AddTimeTagByPropertiesRequest {
	public String username;
	public String password;
	public String tagId;
	public String name;
	public int priority;
	public String description;
	public String location;
	public double latitude;
	public double longitude;
	public int durationMinutes;
}
