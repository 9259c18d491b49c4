/*
 * Holds a username and password; the empty constructor leaves both null, and the other sets both.
 */
package elnono.wizi.model2;

public final class Credentials {
	public String username;
	public String password;
	public Credentials() {}
	public Credentials(final String username, final String password) {
		this.username = username;
		this.password = password;
	}
}
