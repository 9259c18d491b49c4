package elnono.wizi.store;

/**
 * Field-only record holding an id and a value string.
 */
public final class PairRecord {
	public String id;
	public String value;
}
