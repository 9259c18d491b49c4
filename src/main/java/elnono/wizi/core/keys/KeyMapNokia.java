/*
 * Returns the same codes as KeyMapDefault; unlike the other key maps, this class is not final, so
 * KeyMapNokiaE extends it and overrides its methods.
 */
package elnono.wizi.core.keys;

public class KeyMapNokia implements PlatformHandler
{
    public int getUpKey()
    {
        return -1;
    }
    public int getDownKey()
    {
        return -2;
    }
    public int getLeftKey()
    {
        return -3;
    }
    public int getRightKey()
    {
        return -4;
    }
    public int getFireKey()
    {
        return -5;
    }
    public int getSoftKeyLeft()
    {
        return -6;
    }
    public int getSoftKeyRight()
    {
        return -7;
    }
    public int getClearKey()
    {
        return -8;
    }
    public int getSoftKeyMiddle()
    {
        return -5;
    }
}
