package elnono.wizi.model2;

/**
 * Plain holder for credentials and the keepMeAt flag, default false.
 */
public final class SetKeepMeAtRequest {
	public String username;
	public String password;
	public boolean keepMeAt;
}
