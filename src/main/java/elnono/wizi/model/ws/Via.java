package elnono.wizi.model.ws;

/**
 * Wraps one ViaTime array; the array may be null.
 */
public final class Via {
	public ViaTime[] times;
}
