package elnono.wizi.model2;

/**
 * Wraps one Coordinate array; the array may be null.
 */
public final class ElementHolder {
	public Coordinate[] elements;
}
