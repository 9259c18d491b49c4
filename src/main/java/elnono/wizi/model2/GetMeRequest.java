package elnono.wizi.model2;

/**
 * Plain holder for credentials plus a tag name; every field starts null.
 */
public final class GetMeRequest {
	public String username;
	public String password;
	public String tagName;
}
