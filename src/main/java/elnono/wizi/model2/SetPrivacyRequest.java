package elnono.wizi.model2;

/**
 * Plain holder for credentials, tag id, privacy text and minutes until expiration.
 */
public final class SetPrivacyRequest {
	public String username;
	public String password;
	public String timeTagName;
	public String privacy;
	public int minutesUntilExpiration;
}
