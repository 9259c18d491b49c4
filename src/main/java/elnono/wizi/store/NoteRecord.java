package elnono.wizi.store;

/**
 * Field-only record holding id, title and note strings.
 */
public final class NoteRecord {
	public String id;
	public String title;
	public String note;
}
