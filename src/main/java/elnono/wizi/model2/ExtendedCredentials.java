package elnono.wizi.model2;

/**
 * The no-arg constructor leaves all four string fields null.
 */
public final class ExtendedCredentials {
	public String username;
	public String password;
	public String type;
	public String direction;

	public ExtendedCredentials() {}
	public ExtendedCredentials(final String name, final String password, final String first, final String second) {
		this.username = name;
		this.password = password;
		this.type = first;
		this.direction = second;
	}
}
