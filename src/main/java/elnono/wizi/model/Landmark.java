package elnono.wizi.model;

public final class Landmark extends Place {
    
    //Default Constructor
    public Landmark()
    {
    }
}
