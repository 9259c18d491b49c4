package elnono.wizi.store;

/**
 * Field-only record holding place name, recipient and destination strings.
 */
public final class SharePlaceRecord {
	public String placeName;
	public String recipient;
	public String destination;
}
