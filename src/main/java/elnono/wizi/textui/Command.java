package elnono.wizi.textui;

import elnono.wizi.core.PlatformHelper;

/**
 * Defines an abstract class for issuing commands.
 *
 * @see IndexedCommand
 */
public abstract class Command {
    /**
     * Soft key codes are read once from PlatformHelper when the class loads.
     */
    public static final int
            LEFT = PlatformHelper.getSoftKeyLeft(),
            MIDDLE = PlatformHelper.getSoftKeyMiddle(),
            RIGHT = PlatformHelper.getSoftKeyRight();
    /**
     * User-visible name.
     */
    public String label;

    /**
     * Creates a new command with the given label
     *
     * @param label the user-visible name of the command
     */
    public Command(String label) {
        // Subclasses give the action in execute().
        this.label = label;
    }

    public abstract void execute();
}
