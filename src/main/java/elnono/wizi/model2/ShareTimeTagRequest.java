package elnono.wizi.model2;

/**
 * Plain holder for credentials, tag id and the other user's name.
 */
public final class ShareTimeTagRequest {
	public String username;
	public String password;
	public String timeTagName;
	public String otherUsername;
}
