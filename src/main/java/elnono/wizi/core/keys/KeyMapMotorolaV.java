/*
 * Maps each key to a positive code instead of a negative one: up 1, left 2, right 5, down 6, fire
 * 20, soft keys 21 and 22.
 */
package elnono.wizi.core.keys;

public final class KeyMapMotorolaV implements PlatformHandler
{
    public final int getUpKey()
    {
        return 1;
    }
    public final int getDownKey()
    {
        return 6;
    }
    public final int getLeftKey()
    {
        return 2;
    }
    public final int getRightKey()
    {
        return 5;
    }
    public final int getFireKey()
    {
        return 20;
    }
    public final int getSoftKeyLeft()
    {
        return 21;
    }
    public final int getSoftKeyRight()
    {
        return 22;
    }
    /**
     * Clear is 0, and fire and the middle soft key share 20.
     */
    public final int getClearKey()
    {
        return 0;
    }
    public final int getSoftKeyMiddle()
    {
        return 20;
    }
}
