/*
 * Carries credentials plus a type and a direction string for a notification query; the
 * four-argument constructor copies each argument into its same-named field unchanged.
 */
package elnono.wizi.model2;

/**
 * The no-arg constructor leaves all four string fields null.
 */
public final class GetNotificationsByTypeRequest {
	public String username;
	public String password;
	public String type;
	public String direction;

	public GetNotificationsByTypeRequest() {}
	public GetNotificationsByTypeRequest(final String username, final String password, final String type, final String direction) {
		this.username = username;
		this.password = password;
		this.type = type;
		this.direction = direction;
	}
}
