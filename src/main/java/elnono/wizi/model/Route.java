package elnono.wizi.model;

public final class Route extends Place
{
	//Public Variables
	public String code2;
	public byte type2;
	public long duration;
	public long timestamp;
	public boolean visited;
	public boolean active;
        public boolean locked;
        public boolean hidden;

	//Default Constructor
	public Route()
	{
	}
}
