package elnono.wizi.model;

public final class GeoPoint {
    //Public Vars
    public double latitude;
    public double longitude;
    public int avg;

    //Default Constructor
    public GeoPoint() {
    }
}
