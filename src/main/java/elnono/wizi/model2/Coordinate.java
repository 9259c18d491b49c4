package elnono.wizi.model2;

/**
 * Field-only holder of a single double value, default 0.0.
 */
public final class Coordinate {
	public double degrees;
}
