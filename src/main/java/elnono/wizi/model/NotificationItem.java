/*
 * Adds nothing to Place; its constructor only runs Place's no-argument constructor.
 */
package elnono.wizi.model;

public final class NotificationItem extends Place {
    
    //Default Constructor
    public NotificationItem()
    {
    }
}
