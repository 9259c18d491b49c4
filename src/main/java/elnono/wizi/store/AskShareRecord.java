package elnono.wizi.store;

/**
 * Field-only record holding one recipient string.
 */
public final class AskShareRecord {	
	public String recipient;
}
