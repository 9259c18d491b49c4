package elnono.wizi.model2;

/**
 * Plain holder for credentials and a location string.
 */
public final class SetMyLocationAtRequest {
	public String username;
	public String password;
	public String timeTagName;
}
