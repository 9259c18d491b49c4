package elnono.wizi.store;

/**
 * Field-only record holding one name string.
 */
public final class NameRecord {	
	public String name;
}
