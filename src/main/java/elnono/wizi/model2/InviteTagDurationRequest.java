package elnono.wizi.model2;

/**
 * Plain holder for credentials, tag name, message and duration in minutes.
 */
public final class InviteTagDurationRequest {
	public String username;
	public String password;
	public String tagName;
	public String message;
	public int duration;
}
