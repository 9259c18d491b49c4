/*
 * Holds two strings, a name and a tag, both null until set.
 */
package elnono.wizi.store;

public final class TagRecord {
	public String name;
	public String tag;
}
