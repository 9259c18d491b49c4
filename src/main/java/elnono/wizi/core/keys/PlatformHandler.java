package elnono.wizi.core.keys;

public interface PlatformHandler
{
    int getLeftKey();
    int getRightKey();
    int getUpKey();
    int getDownKey();
    int getFireKey();
    int getSoftKeyLeft();
    int getSoftKeyRight();
    int getClearKey();
    int getBackKey();
}
