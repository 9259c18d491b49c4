package elnono.wizi.model2;

/**
 * Plain holder for credentials, email address and message.
 */
public final class InviteOtherRequest {
	public String username;
	public String password;
	public String otherDestination;
	public String message;
}
