package elnono.wizi.model2;

/**
 * Plain holder for credentials, tag id, duration text and unit.
 */
public final class InviteTagDurationRequest {
	public String username;
	public String password;
	public String tagName;
	public String message;
	public int duration;
}
