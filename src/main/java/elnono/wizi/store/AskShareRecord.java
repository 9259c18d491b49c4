package elnono.wizi.store;

/**
 * Field-only record holding one name string.
 */
public final class AskShareRecord {	
	public String recipient;
}
