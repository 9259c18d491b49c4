package elnono.wizi.textui;

/**
 * An implementation of {@link Command} that doesn't implement {@link #execute()} itself, but
 * rather passes on that responsibility to an {@link ActionListener} listener provided at
 * construction time.
 *
 * @see Command
 * @see ActionListener
 */
public final class IndexedCommand extends Command {
    private ActionListener listener = null;
    /**
     * Passed to the listener so one listener can tell several commands apart.
     */
    private int index;

    /**
     * Creates and initializes a command.
     *
     * @param label the user-visible name of the command
     */
    public IndexedCommand(String label, ActionListener listener, int index) {
        super(label);
        this.listener = listener;
        this.index = index;
    }

    /** Passes on this command to the issuer's {@link ActionListener} listener. */
    public final void execute() {
        // With no listener, execute does nothing.
        if (listener != null)
            listener.onAction(index);
    }

}
