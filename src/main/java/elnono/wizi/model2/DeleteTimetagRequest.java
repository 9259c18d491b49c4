/*
 * Holds credentials and a tag name, all null until assigned.
 */
package elnono.wizi.model2;

public final class DeleteTimetagRequest {
	public String username;
	public String password;
	public String timeTagName;
}
