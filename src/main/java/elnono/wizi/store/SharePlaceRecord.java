package elnono.wizi.store;

/**
 * Field-only record holding id, title and note strings.
 */
public final class SharePlaceRecord {
	public String placeName;
	public String recipient;
	public String destination;
}
