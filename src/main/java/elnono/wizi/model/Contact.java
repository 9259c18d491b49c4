package elnono.wizi.model;

public final class Contact extends Place 
{
    //Public Variables
    public String name; //contact name
    public String myPrivacyStatus;
    public boolean available;
	
    //Default Constructor
    public Contact()
    {
    }
}
