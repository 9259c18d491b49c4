package elnono.wizi.model2;

/**
 * Field-only contact record; the two long fields default to 0.
 */
public final class ContactRecord {
	public String firstName;
	public String lastName;
	public long created;
	public long updated;
	public String nickname;
	public String phone;
	public String email;
	public String notes;
}
