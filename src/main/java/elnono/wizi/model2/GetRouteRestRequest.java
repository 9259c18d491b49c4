package elnono.wizi.model2;

/**
 * Field-only record with credentials, two doubles, a label and a minimum distance.
 */
public final class GetRouteRestRequest {
	public String username;
	public String password;
	public double latitude;
	public double longitude;
	public String timeTagName;
	public int minDistance;
}
