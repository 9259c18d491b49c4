/*
 * Holds credentials, a tag name and minutes until expiration, which defaults to zero.
 */
package elnono.wizi.model2;

public final class AskTimeTagRequest {
	public String username;
	public String password;
	public String timeTagName;
	public int minutesUntilExpiration;
}
