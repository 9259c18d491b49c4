/*
 * Selectable wrapped text whose fire key opens the stored url through AppController; other keys
 * fall through to TextArea.
 */
package elnono.wizi.textui;

import elnono.wizi.controller.AppController;
import elnono.wizi.core.PlatformHelper;

public final class LinkLabel extends TextArea {
    private String url;

    public LinkLabel(String url, String text) {
        super(text);
        this.url = url;
        this.selectable = true;
    }

    public final void setText(String str) {
        // Wraps to the full screen width, unlike TextArea's width minus 10.
        this.model.wrap(str, this.font, this.screen.getWidth());
        this.updateHeight();
    }

    public final boolean handleKey(int keyCode) {
        if (keyCode == PlatformHelper.getFireKey()) {
            AppController.instance.openUrl(this.url);
            return true;
        }
        return super.handleKey(keyCode);
    }
}
