/*
 * Holds credentials and an invisible flag, which defaults to false.
 */
package elnono.wizi.model2;

public final class SetInvisibleRequest {
	public String username;
	public String password;
	public boolean invisible;
}
