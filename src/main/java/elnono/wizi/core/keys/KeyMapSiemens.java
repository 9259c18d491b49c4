/*
 * Fixed key codes for PlatformHandler: the arrows run from -59 up to -62 down to -61 left and -62
 * right, fire is -26 and the middle soft key -11.
 */
package elnono.wizi.core.keys;

public final class KeyMapSiemens implements PlatformHandler
{
    public final int getUpKey()
    {
        return -59;
    }
    public final int getDownKey()
    {
        return -60;
    }
    public final int getLeftKey()
    {
        return -61;
    }
    public final int getRightKey()
    {
        return -62;
    }
    public final int getFireKey()
    {
        return -26;
    }
    /**
     * The soft keys reuse -1 and -4, codes that other maps give to up and right; clear is 0.
     */
    public final int getSoftKeyLeft()
    {
        return -1;
    }
    public final int getSoftKeyRight()
    {
        return -4;
    }
    public final int getClearKey()
    {
        return 0;
    }
    public final int getSoftKeyMiddle()
    {
        return -11;
    }
}
