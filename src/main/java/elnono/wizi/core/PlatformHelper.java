package elnono.wizi.core;

import elnono.wizi.core.keys.KeyMapDefault;
import elnono.wizi.core.keys.KeyMapLG;
import elnono.wizi.core.keys.KeyMapMotorola;
import elnono.wizi.core.keys.KeyMapMotorolaV;
import elnono.wizi.core.keys.KeyMapNokia;
import elnono.wizi.core.keys.KeyMapNokiaE;
import elnono.wizi.core.keys.KeyMapSamsung;
import elnono.wizi.core.keys.KeyMapSiemens;
import elnono.wizi.core.keys.KeyMapSonyEricsson;
import elnono.wizi.core.keys.PlatformHandler;

/**
 * All state is static. detectPlatform must run before any key code lookup, which otherwise
 * hits a null handler.
 */
public final class PlatformHelper {
	public static PlatformHelper instance;
    
    private static boolean directInput = false;
    
    private static PlatformHandler handler; 
    
    public static void create() {
        instance = new PlatformHelper();
    }
    
    // Chooses the handler from the vendor name in the platform property
    public static void detectPlatform() {
        // The platform property must be set; a null value throws here.
        String ph = System.getProperty("microedition.platform");

        // Tests run in order, so specific names come first: "Motorola/V" before "Motorola", and
        // models inside their vendor branch. A string containing "LG" matches before the Motorola,
        // Siemens, Samsung and Sony Ericsson tests. Unmatched platforms get KeyMapDefault.
        if (ph.indexOf("Nokia") > -1) {
            if (ph.indexOf("NokiaE61") > -1) {
            	 directInput = true;
                 handler = new KeyMapNokiaE();
            } else if (ph.indexOf("NokiaE71") > -1) {
            	 directInput = true;
                 handler = new KeyMapNokiaE();
            } else {
            	handler = new KeyMapNokia();
            }

        } else if (ph.indexOf("LG") > -1) {
        	handler = new KeyMapLG();
            
        } else if (ph.indexOf("Motorola/V") > -1) {
        	handler = new KeyMapMotorolaV();
            
        } else if (ph.indexOf("Motorola") > -1) {
        	handler = new KeyMapMotorola();
            
        } else if (ph.indexOf("Siemens") > -1) {
        	handler = new KeyMapSiemens();
            
        } else if (ph.indexOf("Samsung") > -1) {
        	handler = new KeyMapSamsung();
        } else if ((ph.indexOf("Sony-Ericsson") > -1)
                || (ph.indexOf("SonyEricsson") > -1)) {
            if (ph.indexOf("SonyEricssonM600") > -1) {
            	 directInput = true;
            }
            handler = new KeyMapSonyEricsson();
        } else {
        	handler = new KeyMapDefault();
        }
    }
    
    /**
     * Whether text fields take key codes as typed characters instead of multi-tap. Set only for
     * the three models above and never cleared.
     */
    public static boolean hasDirectInput() {
        return directInput;
    }


	public static int getUpKey() {
		return handler.getUpKey();
	}

	public static int getDownKey() {
		return handler.getDownKey();
	}

	public static int getLeftKey() {
		return handler.getLeftKey();
	}

	public static int getRightKey() {
		return handler.getRightKey();
	}

	public static int getFireKey() {
		return handler.getFireKey();
	}

	public static int getSoftKeyLeft() {
		return handler.getSoftKeyLeft();
	}

	public static int getSoftKeyRight() {
		return handler.getSoftKeyRight();
	}

	public static int getClearKey() {
		return handler.getClearKey();
	}

	public static int getSoftKeyMiddle() {
		return handler.getSoftKeyMiddle();
	}


    
}
