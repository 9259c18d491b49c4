/*
 * Abstract public-field base extended by Contact, Route and Waypoint; Contact's own name and
 * myPrivacyStatus fields hide the ones declared here.
 */
package elnono.wizi.model;

public abstract class Place {
	//Abstract Public Variables
	public long id;
	public String myPrivacyStatus;
	public String name;
	public String namespace;
	public byte privacy;
	public String friendlyName;
	public String description;
	public String avatar;
	public double latitude;
	public double longitude;
	public int order;
	
}
