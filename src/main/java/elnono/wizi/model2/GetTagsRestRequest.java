/*
 * Holds credentials and a query tag type; the three-argument constructor fills every field, and
 * the empty one leaves all three null.
 */
package elnono.wizi.model2;

public final class GetTagsRestRequest {
	public String username;
	public String password;
	public String queryTagType;
	public GetTagsRestRequest() {}
	public GetTagsRestRequest(final String username, final String password, final String queryTagType) {
		this.username = username;
		this.password = password;
		this.queryTagType = queryTagType;
	}
}
