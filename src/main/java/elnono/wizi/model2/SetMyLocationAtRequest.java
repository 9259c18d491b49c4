package elnono.wizi.model2;

/**
 * Plain holder for credentials and a place tag name.
 */
public final class SetMyLocationAtRequest {
	public String username;
	public String password;
	public String timeTagName;
}
