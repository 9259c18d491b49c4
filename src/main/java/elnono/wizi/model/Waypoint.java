/*
 * Place subtype that adds no fields of its own.
 */
package elnono.wizi.model;

public final class Waypoint extends Place 
{
	
	//Default Constructor
	public Waypoint()
	{
	}
}
