package elnono.wizi.model2;

/**
 * Plain holder for credentials, tag id and message text.
 */
public final class ShareTimeTagRequest {
	public String username;
	public String password;
	public String timeTagName;
	public String otherUsername;
}
