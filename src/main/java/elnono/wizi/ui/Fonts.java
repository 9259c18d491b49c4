package elnono.wizi.ui;

import javax.microedition.lcdui.Font;

/**
 * This class is used to store various fonts used throughout the app.
 */
public final class Fonts {

    /** Small proportional plain font */
    public static final Font  plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Alias of the small plain font */
    public static final Font defaultFont = plainFont;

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
    public static final Font titleFont = boldFont;
    /** Alias of the small bold font */
    public static final Font softKeyFont = boldFont;
    /** Alias of the small bold font */
    public static final Font statusFont = boldFont;
    /** Alias of the small plain font */
    public static final Font itemFont = defaultFont;
    /** Alias of the small plain font */
    public static final Font menuFont = defaultFont;
    /** Alias of the small plain font */
    public static final Font inputFont = plainFont;
    /** Alias of the small plain font */
    public static final Font messageFont = defaultFont;
    /** Alias of the small plain font */
    public static final Font loadingFont = defaultFont;
    /** Alias of the small plain font */
    public static final Font smallFont = defaultFont;
    /** Alias of the small plain font */
    public static final Font headerFont = defaultFont;

    /**
     * We work with statically available fonts only.
     */
    private Fonts() {
    }
}
