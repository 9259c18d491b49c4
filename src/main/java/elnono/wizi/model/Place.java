package elnono.wizi.model;

public abstract class Place {
	//Abstract Public Variables
	public long id;
	public String code;
	public String name;
	public String url;
	public byte type;
	public String category;
	public String description;
	public String address;
	public double latitude;
	public double longitude;
	public int order;
	
}
