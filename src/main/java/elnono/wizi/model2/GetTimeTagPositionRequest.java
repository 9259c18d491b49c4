/*
 * Holds credentials, coordinates, a tag name and two travel-time flags that default to false.
 */
package elnono.wizi.model2;

public final class GetTimeTagPositionRequest {
	public String username;
	public String password;
	public double latitude;
	public double longitude;
	public String timeTagName;
	public boolean showDrivingTime;
	public boolean showWalkingTime;
}
