/*
 * Holds credentials and an array of Track positions, null until assigned.
 */
package elnono.wizi.model2;

import elnono.wizi.model.Track;

public final class UpdatePositionsRequest {
	public String username;
	public String password;
	public Track[] positions;
}
