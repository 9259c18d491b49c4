package elnono.wizi.model2;

/**
 * Plain holder for credentials, string fields and an int priority.
 */
public final class GenericNotificationRequest {
	public String username;
	public String password;
	public String type;
	public String target;
	public String payload;
	public String protocol;
	public String channel;
	public String text;
	public int priority;
}
