/*
 * Plain public-field record pairing a position (latitude, longitude, altitude, bearing, speed and
 * time as text) with operatorId, lac, cellId and signalStrength.
 */
package elnono.wizi.model;

public final class Track {
    //Public dataObjectes
    public double latitude;
    public double longitude;
    public double altitude;
    public int bearing;
    public double speed;
    public String time;
    public int operatorId;
    public int lac;
    public int cellId;
    public int signalStrength;
    public String otherInfo;

    //Default Constructor
    public Track() {
    }
}
