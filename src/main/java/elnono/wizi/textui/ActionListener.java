/*
 * Callback contract for reporting an action identified by an integer id.
 */
package elnono.wizi.textui;

public interface ActionListener {
    void onAction(int id);
}
