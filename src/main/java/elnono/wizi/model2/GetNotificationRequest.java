/*
 * Holds only a username and a password, both starting null.
 */
package elnono.wizi.model2;

public final class GetNotificationRequest {
	public String username;
	public String password;
}
