/*
 * Returns the same codes as KeyMapDefault for every key: arrows -1 to -4, fire and middle soft key
 * both -5, soft keys -6 and -7, clear -8.
 */
package elnono.wizi.core.keys;

public final class KeyMapLG implements PlatformHandler
{
	public final int getUpKey()
	{
		return -1;
	}
	public final int getDownKey()
	{
		return -2;
	}
	public final int getLeftKey()
	{
		return -3;
	}
	public final int getRightKey()
	{
		return -4;
	}
	public final int getFireKey()
	{
		return -5;
	}
	public final int getSoftKeyLeft()
	{
		return -6;
	}
	public final int getSoftKeyRight()
	{
		return -7;
	}
	public final int getClearKey()
	{
		return -8;
	}
	public final int getSoftKeyMiddle()
	{
		return -5;
	}
}
