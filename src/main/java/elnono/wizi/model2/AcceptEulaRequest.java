/*
 * Mutable holder for a username, password and EULA string, all starting null.
 */
package elnono.wizi.model2;

public final class AcceptEulaRequest {
	public String username;
	public String password;
	public String eula;
}
