package elnono.wizi.model;

public final class Track {
    //Public dataObjectes
    public double speed;
    public double heading;
    public double altitude;
    public int satellites;
    public double accuracy;
    public String source;
    public int hour;
    public int minute;
    public int second;
    public int day;
    public String otherInfo;

    //Default Constructor
    public Track() {
    }
}
