package elnono.wizi.model2;

/**
 * Plain holder for credentials, a tag name and a message.
 */
public final class InviteTagRequest {
	public String username;
	public String password;
	public String tagName;
	public String message;
}
