package elnono.wizi.model2;

/**
 * The no-arg constructor leaves all three fields null.
 */
public final class KeyedCredentials {
	public String username;
	public String password;
	public String queryTagType;
	public KeyedCredentials() {}
	public KeyedCredentials(final String name, final String password, final String key) {
		this.username = name;
		this.password = password;
		this.queryTagType = key;
	}
}
