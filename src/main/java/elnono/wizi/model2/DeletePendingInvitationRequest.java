/*
 * Holds credentials and a pending invitation id, which defaults to zero.
 */
package elnono.wizi.model2;

public final class DeletePendingInvitationRequest {
	public String username;
	public String password;
	public long invitationId;
}
