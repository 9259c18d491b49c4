/*
 * Field-only record holding one minutes value; Via holds an array of them.
 */
package elnono.wizi.model.ws;

public final class ViaTime {
	public double minutes;
}
