package elnono.wizi.model2;

/**
 * Plain holder for credentials and sharing fields; duration is unchecked here.
 */
public final class ShareMyLocationRequest {
	public String username;
	public String password;
	public String friendlyName;
	public String contact;
	public String message;
	public int duration;
}
