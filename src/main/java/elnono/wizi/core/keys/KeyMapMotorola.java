/*
 * Gives PlatformHandler a fixed code per key, from -10 to -22: up -10, down -11, right -12, left
 * -13, middle soft key -14, soft keys -20 and -21, fire -22.
 */
package elnono.wizi.core.keys;

public final class KeyMapMotorola implements PlatformHandler
{
    public final int getUpKey()
    {
        return -10;
    }
    public final int getDownKey()
    {
        return -11;
    }
    public final int getLeftKey()
    {
        return -13;
    }
    public final int getRightKey()
    {
        return -12;
    }
    public final int getFireKey()
    {
        return -22;
    }
    public final int getSoftKeyLeft()
    {
        return -20;
    }
    public final int getSoftKeyRight()
    {
        return -21;
    }
    /**
     * Clear is 0 here, not a negative code like every other key in this map.
     */
    public final int getClearKey()
    {
        return 0;
    }
    public final int getSoftKeyMiddle()
    {
        return -14;
    }
}
