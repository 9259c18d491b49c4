/*
 * Lists the nine key codes a device key map must supply; each implementation shown returns one
 * fixed int per key.
 */
package elnono.wizi.core.keys;

public interface PlatformHandler
{
    int getUpKey();
    int getDownKey();
    int getLeftKey();
    int getRightKey();
    int getFireKey();
    int getSoftKeyLeft();
    int getSoftKeyRight();
    int getClearKey();
    int getSoftKeyMiddle();
}
