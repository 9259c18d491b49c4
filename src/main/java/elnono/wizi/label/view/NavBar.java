/*
 * Draws the bottom soft-key bar as a filled strip with "Menu" at the left corner and "Friends" at
 * the right. init must run before paint and before StatusBar.init, which reads height.
 */
package elnono.wizi.label.view;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import elnono.wizi.ui.Fonts;
import elnono.wizi.ui.MapScreen;

// Clase para la > Barra de Navegacion <
public final class NavBar {
    private static int baseY;
    private static int bgColor;
    public static int height;
    private static Font font;
    private static MapScreen canvas;

    public static void init(MapScreen canvasRef) {
        canvas = canvasRef;
        baseY = 0;
        bgColor = 11326482;
        // Height is the small font's height plus 4 pixels, whatever font the labels use.
        height = Fonts.smallFont.getHeight() + 4;
        font = Fonts.menuFont;
    }

    public static void paint(Graphics g) {

        g.setColor(bgColor);
        g.fillRect(0, MapScreen.height - height, MapScreen.width, height);

        g.setColor(0);
        g.setFont(font);

        g.drawString("Menu", 1, MapScreen.height, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Friends", MapScreen.width-1, MapScreen.height, Graphics.BOTTOM | Graphics.RIGHT);
        
    }
}
