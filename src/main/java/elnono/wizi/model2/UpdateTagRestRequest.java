package elnono.wizi.model2;

/**
 * Plain holder; privacy is a byte, so it holds only -128 to 127.
 */
public final class UpdateTagRestRequest {
	public String username;
	public String password;
	public String tagName;
	public String friendlyName;
	public String description;
	public String avatar;
	public byte privacy;
	public double latitude;
	public double longitude;
	public String myPrivacy;
}
