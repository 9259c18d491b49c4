/*
 * Holds credentials, a tag name and another destination string, all null initially.
 */
package elnono.wizi.model2;

public final class ShareTimeTagByOtherDestinationRequest {
	public String username;
	public String password;
	public String timeTagName;
	public String otherDestination;
}
