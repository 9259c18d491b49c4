/*
 * Holds six shared static Hashtable fields, one per kind of cached item; none of them is created
 * in this class.
 */
package elnono.wizi.label.view;

import java.util.Hashtable;

public final class CacheTables {

	public static Hashtable spriteCache;

	public static Hashtable imageCache;

	public static Hashtable tileCache;

	public static Hashtable mapCache;

	public static Hashtable entityCache;

	public static Hashtable labelCache;
}
