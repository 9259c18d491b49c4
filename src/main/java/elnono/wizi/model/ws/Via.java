package elnono.wizi.model.ws;

/**
 * Wraps one Coordinate array; the array may be null.
 */
public final class Via {
	public ViaTime[] times;
}
