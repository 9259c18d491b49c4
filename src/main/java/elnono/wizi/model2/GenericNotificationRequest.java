package elnono.wizi.model2;

/**
 * Plain holder for credentials, string fields and an int time to live.
 */
public final class GenericNotificationRequest {
	public String username;
	public String password;
	public String timeTagNameDestiny;
	public String otherDestination;
	public String type;
	public String protocol;
	public String data;
	public String message;
	public int ttl;
}
