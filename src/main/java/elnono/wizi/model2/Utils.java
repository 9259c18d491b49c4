/*
 * Declares a final class with an empty body, so it has only the implicit constructor.
 */
package elnono.wizi.model2;

public final class Utils {}
