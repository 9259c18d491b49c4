package elnono.wizi.ui;

import javax.microedition.lcdui.Font;

/**
 * This class is used to store various fonts used throughout the app.
 */
public final class Fonts {

    /** Small proportional plain font */
    public static final Font  plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Alias of the small plain font */
    public static final Font fontD = plainFont;

    static {
        // Load the other plain sizes
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // The medium and large fonts returned here are not stored. Every public field resolves to
        // either the small plain or the small bold font.
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    /** Small proportional bold font */
    public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    static {
        // Load the other bold sizes
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Static initializers run in text order, so these requests happen after boldFont is set
        // and before the aliases below are assigned.
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    /** Alias of the small bold font */
    public static final Font fontE = boldFont;
    /** Alias of the small bold font */
    public static final Font fontF = boldFont;
    /** Alias of the small bold font */
    public static final Font fontG = boldFont;
    /** Alias of the small plain font */
    public static final Font fontH = fontD;
    /** Alias of the small plain font */
    public static final Font fontI = fontD;
    /** Alias of the small plain font */
    public static final Font fontJ = plainFont;
    /** Alias of the small plain font */
    public static final Font fontK = fontD;
    /** Alias of the small plain font */
    public static final Font fontL = fontD;
    /** Alias of the small plain font */
    public static final Font fontM = fontD;
    /** Alias of the small plain font */
    public static final Font fontN = fontD;

    /**
     * We work with statically available fonts only.
     */
    private Fonts() {
    }
}
