/*
 * Holds credentials and one position reading: coordinates, altitude, speed, bearing, a GPS time
 * string, cell radio numbers and free text.
 */
package elnono.wizi.model2;

public final class UpdatePositionRequest {
	public String username;
	public String password;
	public double latitude;
	public double longitude;
	public double altitude;
	public double speed;
	public int bearing;
	public String gpsTime;
	public int operatorId;
	public int lac;
	public int cellId;
	public int signalStrength;
	public String otherInfo;
}
