/*
 * Shows a heading and the localized Eula.Text in a TextArea, with Accept on the left soft key and
 * Cancel on the right, and reports the choice to AppController.flowAction. Unlike the edit forms,
 * the constructor builds every item, so the screen can paint as soon as it is created. While a
 * popup is shown it takes fire, left and right; otherwise every key goes to ItemListCanvas.
 */
package elnono.wizi.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elnono.wizi.controller.AppController;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.core.PlatformHelper;
import elnono.wizi.textui.ActionListener;
import elnono.wizi.textui.Command;
import elnono.wizi.textui.IndexedCommand;
import elnono.wizi.textui.ItemListCanvas;
import elnono.wizi.textui.OptionPicker;
import elnono.wizi.textui.SoftKeyBar;
import elnono.wizi.textui.TextArea;
import elnono.wizi.textui.TextLabel;

public final class EulaScreen 
			extends ItemListCanvas implements ActionListener {

	public EulaScreen() {
		setFullScreenMode(true);
		this.titleBar = TextLabel.centered(
				LocaleBundle.instance.getLabel("App.Name"));
		titleBar.width = getWidth();
		titleBar.height = topInset;
		this.titleLabel = TextLabel.titled(LocaleBundle.instance.getLabel("Eula.Title"));
		titleLabel.width = getWidth();
		titleLabel.height += 4;
		
		items = new Vector();
		// The text area gets this screen as its owner and a width with five-pixel margins, 10
		// pixels narrower than the display.
		eulaText = new TextArea("");
		eulaText.screen = this;
		eulaText.width = getWidth() - 5 - 5;
		eulaText.setText(LocaleBundle.instance.getLabel("Eula.Text"));
		eulaText.x = 5;
		offscreenImage = Image.createImage(getWidth(), getHeight());
		
		handler = new SoftKeyBar();
		handler.setButton(new IndexedCommand(
				LocaleBundle.instance.getLabel("Eula.Label.Cancel"), 
				this, CANCEL), Command.RIGHT);
		handler.setButton(new IndexedCommand(
				LocaleBundle.instance.getLabel("Eula.Label.Accept"), 
				this, ACCEPT), Command.LEFT);
		handler.screen = this;
		handler.height = bottomInset;
		
		addItem(titleLabel);
		addItem(eulaText);
		
	}
	
	public final void onAction(final int command){
		// Each soft key maps to a fixed flow code for the controller: Cancel passes 3 and Accept
		// passes 2.
		switch(command){
		case CANCEL:
			AppController.instance.flowAction(3);
			break;
			
		case ACCEPT:
			AppController.instance.flowAction(2);
			break;
			
		default:
			break;
		}
	}
	
	public final void showPopup(final OptionPicker op) {
		popup = op;
		popup.screen = this;
		repaint();
	}
	
	public final void closePopup() {
		popup = null;
		repaint();
	}
	
	public final void keyPressed(final int keyCode) {
		// While a popup is open, keys other than fire, left and right are ignored.
		if (popup != null) {
			if (keyCode == PlatformHelper.getFireKey()){
				popup.confirm();
				return;
			} else if (keyCode == PlatformHelper.getLeftKey()){
				popup.selectPrevious();
				return;
			} else if (keyCode == PlatformHelper.getRightKey()){
				popup.selectNext();
				return;
			}
		} else {
			super.keyPressed(keyCode);
		}
	}
	
	/**
	 * Only the title bar, the buffer and the popup are dropped; with the buffer null, paint draws
	 * straight to the display and leaves out the title bar.
	 */
	public final void release() {
		titleBar = null;
		offscreenImage = null;
		popup = null;
	}
	
	public final void paint(Graphics g) {
		final int clr = g.getColor();
		Graphics og = g;
		if (offscreenImage != null) {
			g = offscreenImage.getGraphics();
		}
		// The viewport height is the display height minus the title and soft-key insets.
		topInset = titleBar != null ? topInset : 0;
		viewportHeight = getHeight() - topInset - bottomInset;
		g.setClip(0, 0, getWidth(), getHeight());
		paintBackground(g);
		paintItems(g);
		if (titleBar != null) {
			titleBar.paint(g);
		}
		if (handler != null) {
			handler.paint(g);
		}
		paintScrollArrows(g);
		if (popup != null) {
			popup.paint(g);
		}
		g.setColor(clr);
		if (g != og) {
			og.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	private Image offscreenImage;
	private TextLabel titleBar;
	private TextLabel titleLabel;
	private TextArea eulaText;
	private OptionPicker popup = null;
	
	private static final int CANCEL = 99;
	private static final int ACCEPT = 100;
}
