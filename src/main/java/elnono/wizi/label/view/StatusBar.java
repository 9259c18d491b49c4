/*
 * Draws the status strip just above NavBar. It shows a transient message that falls back to a
 * standing text, a location-mode icon at the right edge, a "GPS" label and five signal bars.
 * Setters only store values; paint both advances the message timer and draws. init must follow
 * NavBar.init.
 */
package elnono.wizi.label.view;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elnono.wizi.core.ImageCache;
import elnono.wizi.ui.Fonts;
import elnono.wizi.ui.MapScreen;

// Clase para la > Barra de Estado <
public final class StatusBar {
    private static int baseY;
    private static int bgColor;
    public static Font font = Fonts.smallFont;
    private static int textX = 0;
    private static int barY = 0;
    private static int height;
    private static String statusText = "";
    private static String fallbackText = "";
    private static byte[] signalBars = { 1, 1, 1, 1, 1 };
    private static byte locationMode = 1;
    private static int elapsed;

    public static void init() {
        baseY = 0;
        bgColor = 11184810; 
        
        height = Fonts.smallFont.getHeight() + 4;
        font = Fonts.statusFont;

        textX = 0;
        // Sits directly above the navigation bar, so the screen bottom stacks the nav bar below
        // this bar.
        barY = (MapScreen.height - NavBar.height) - height;
    }

    public static void setStatusText(String text) {
        statusText = text;
        elapsed = 0;
    }

    public static void setFallbackText(String text) {
        fallbackText = text;
        elapsed = 0;
    }

    public static void setLocationMode(byte modeNum) {
        locationMode = modeNum;
    }

    public static void setSignalBars(byte[] active) {
        signalBars = active;
    }

    public static void paint(Graphics g) {
        // Each paint adds MapScreen.frameDelta, and once the total reaches 4000 the status text is
        // cleared so the fallback shows. Either setter restarts the count.
        if (elapsed < 4000) {
            elapsed += MapScreen.frameDelta;
            if (elapsed >= 4000) {
                statusText = "";
            }
        }

        g.setFont(font);

        g.setColor(bgColor);
        g.fillRect(0, barY, MapScreen.width, height);

        g.setColor(0);

        // Centres a 16-pixel icon vertically in the bar.
        int activeY = (height - 16) / 2;

        Image activeImage = null;

        // Modes 1-3 pick an icon; any other mode draws none.
        switch (locationMode) {
            case 1:
                activeImage = ImageCache.instance.getIcon16("location_actual");
                break;
            case 2:
                activeImage = ImageCache.instance.getIcon16("location_keepme");
                break;
            case 3:
                activeImage = ImageCache.instance.getIcon16("location_invisible");
                break;
        }

        if (activeImage != null) {
            g.drawImage(activeImage, MapScreen.width - 2 - activeImage.getWidth(), barY + activeY, Graphics.LEFT | Graphics.TOP);
        }

      
        activeY = (height - font.getHeight()) / 2;

        if ((statusText != null) && !statusText.equals("")) {
            g.drawString(statusText, 2, barY + activeY, Graphics.LEFT | Graphics.TOP);
        } else if ((fallbackText != null) && !fallbackText.equals("")) {
            g.drawString(fallbackText, 2, barY + activeY, Graphics.LEFT | Graphics.TOP);
        }


        // Texto de Señal GPS
        g.drawString("GPS", ((MapScreen.width - 2) - 16) - 12 - font.stringWidth("GPS"), barY+activeY, Graphics.LEFT | Graphics.TOP); 


        // Señal de Barras
        int barOffset = MapScreen.width - 2 - 16 - 10;
        // Five 1-pixel bars, 2 pixels apart, each signalBars[j]*2 tall and bottom-aligned to the
        // text line. fillRect gets one less, so a value of 3 draws 5 pixels. signalBars needs at
        // least five entries.
        for (int j = 0; j < 5; barOffset += 2) {
            int barHeightActual = signalBars[j] << 1;
            g.fillRect(barOffset, barY+activeY+font.getHeight()-barHeightActual, 1, barHeightActual-1);
            ++j;
        }
    }
}
