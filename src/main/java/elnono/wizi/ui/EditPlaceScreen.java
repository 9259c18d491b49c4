/*
 * Shows a form for a PlaceRecord's name, description and privacy level, writes the entered values
 * back into the record, and hands it to AppController.editPlace. The constructor builds only the
 * title bar, the soft keys and the off-screen buffer. loadPlace builds the form items, so it must
 * run before the first paint or key press, since both read privacyChoice. Keys go first to an open
 * OptionPicker popup, then to the privacy list, then to ItemListCanvas.
 */
package elnono.wizi.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elnono.wizi.controller.AppController;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.core.PlatformHelper;
import elnono.wizi.store.PlaceRecord;
import elnono.wizi.textui.ActionListener;
import elnono.wizi.textui.Command;
import elnono.wizi.textui.DropDownList;
import elnono.wizi.textui.IndexedCommand;
import elnono.wizi.textui.InputField;
import elnono.wizi.textui.ItemListCanvas;
import elnono.wizi.textui.OptionPicker;
import elnono.wizi.textui.SoftKeyBar;
import elnono.wizi.textui.TextEditor;
import elnono.wizi.textui.TextLabel;

/**
 * Form for adding or editing one PlaceRecord: a name, a description and a three-way privacy
 * choice, with OK and Cancel soft keys.
 */
public final class EditPlaceScreen 
		extends ItemListCanvas implements ActionListener {

	public EditPlaceScreen() {
		setFullScreenMode(true);
		// Each IndexedCommand carries this screen as listener plus its code, so pressing the soft
		// key ends in onAction with OK or CANCEL.
		okButton = new IndexedCommand(
				LocaleBundle.instance.getLabel("EditPlace.Label.Ok"), 
				this, OK);
		cancelButton = new IndexedCommand(
				LocaleBundle.instance.getLabel("EditPlace.Label.Cancel"), 
				this, CANCEL);
		
		this.titleBar = TextLabel.centered(
				LocaleBundle.instance.getLabel("App.Name"));
		titleBar.width = getWidth();
		titleBar.height = topInset;
		
		items = new Vector();		
		offscreenImage = Image.createImage(getWidth(), getHeight());
		
		handler = new SoftKeyBar();
		handler.setButton(cancelButton, Command.RIGHT);
		handler.setButton(okButton, Command.LEFT);
		handler.screen = this;
		handler.height = bottomInset;
	}
	
	public final void loadPlace(final PlaceRecord place) {
		this.place = place;

		if (place.isNew) {
			this.titleLabel = TextLabel.titled(
					LocaleBundle.instance.getLabel("EditPlace.Add.Label.Title"));
		}else{
			this.titleLabel = TextLabel.titled(
					LocaleBundle.instance.getLabel("EditPlace.Edit.Label.Title"));
		}

		titleLabel.width = getWidth();
		// Adds four pixels below the heading on top of the height that TextLabel.titled gave it.
		titleLabel.height += 4;

		nameLabel = new TextLabel(
				LocaleBundle.instance.getLabel("EditPlace.Label.Name"));
		nameLabel.setFont(Fonts.boldFont);
		nameLabel.x = 5;

		descriptionLabel = new TextLabel(
				LocaleBundle.instance.getLabel("EditPlace.Label.Description"));
		descriptionLabel.setFont(Fonts.boldFont);
		descriptionLabel.x = 5;

		privacyLabel = new TextLabel(
				LocaleBundle.instance.getLabel("EditPlace.Label.Privacy"));
		privacyLabel.setFont(Fonts.boldFont);
		privacyLabel.x = 5;
		
		descriptionText = new TextEditor();
		descriptionText.setFont(Fonts.boldFont);
		descriptionText.x = 5;
		// The width leaves a five-pixel margin on each side, matching x = 5; on a 240-pixel screen
		// the editor is 230 pixels wide.
		descriptionText.resize(getWidth() - 5 - 5);
		descriptionText.setDirectInput(PlatformHelper.hasDirectInput());
		// A null field in the record leaves the editor at its initial text instead of being passed
		// to setText.
		if (place.description != null){
			descriptionText.setText(place.description);
		}

		this.nameField = new InputField(50, 255);
		nameField.width = getWidth() - 5 - 5;
		nameField.x = 5;
		nameField.setDirectInput(PlatformHelper.hasDirectInput());
		if (place.title != null){
			nameField.setText(place.title);
		}
		
		privacyChoice = new DropDownList("", getHeight() - bottomInset, 
				getWidth() - 5 - 5);
		privacyChoice.setFont(Fonts.boldFont);
		privacyChoice.x = 5;
		privacyChoice.addItem(LocaleBundle.instance.getLabel("EditPlace.Privacy.Private"), "0");
		privacyChoice.addItem(LocaleBundle.instance.getLabel("EditPlace.Privacy.Friends"), "1");
		privacyChoice.addItem(LocaleBundle.instance.getLabel("EditPlace.Privacy.Public"), "2");
		// A privacy of -1 means none is set yet and falls back to "0", the Private entry; onAction
		// turns the strings "0", "1" and "2" back into the ints 0 to 2.
		if (place.privacy != -1){
			privacyChoice.selectValue(String.valueOf(place.privacy));
		}else{
			privacyChoice.selectValue("0");
		}
		
		addItem(titleLabel);
		addItem(nameLabel);
		addItem(nameField);
		addItem(descriptionLabel);
		addItem(descriptionText);
		addItem(privacyLabel);
		addItem(privacyChoice);
	
		repaint();
	}
	
	public final void showPopup(final OptionPicker op) {
		popup = op;
		popup.screen = this;
		repaint();
	}
	
	public final void closePopup() {
		popup.clearListener();
		popup = null;
		repaint();
	}
	
	/**
	 * While a popup is shown, only fire, left and right reach it, and every other key is dropped.
	 */
	public final void keyPressed(final int keyCode) {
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
			if (items.elementAt(selected) == privacyChoice){
				// On the privacy list, up and down go to the list only while it is open, so a
				// closed list lets them move focus through the base class; fire always goes to the
				// list.
				if (keyCode == PlatformHelper.getUpKey() ||
					keyCode == PlatformHelper.getDownKey()){
					if (privacyChoice.isOpen()){
						privacyChoice.handleKey(keyCode);
						return;
					}
				} else if (keyCode == PlatformHelper.getFireKey()){
					privacyChoice.handleKey(keyCode);
					return;
				} 
			}
			super.keyPressed(keyCode);
		}
	}
	
	protected final void paint(Graphics g) {
		final int clr = g.getColor();
		Graphics og = g;
		if (offscreenImage != null) {
			g = offscreenImage.getGraphics();
		}
		// Keeps topInset while a title bar exists and zeroes it after release, so the viewport is
		// what remains between the bars, for example 320 - 20 - 20 = 280 pixels.
		topInset = titleBar != null ? topInset : 0;
		viewportHeight = getHeight() - topInset - bottomInset;
		g.setClip(0, 0, getWidth(), getHeight());
		paintBackground(g);
		paintItems(g);
		// Drawn after the items so the opened list overlaps the fields beneath it, and before the
		// bars and the popup, which stay on top.
		if (privacyChoice.isOpen()){
			privacyChoice.paintExpanded(g);
		}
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
	
	public final void onAction(final int command){
		switch(command){
		case OK:
			String errorMsg = "";
			// The record is changed before any check, so a rejected save still holds the typed
			// values; if name and privacy are both empty, the privacy message overwrites the name
			// message and is the one shown.
			place.title = nameField.getText();
			if (nameField.getText().equals("")){
				errorMsg = LocaleBundle.instance.getLabel("EditPlace.Error.Name.Invalid");
			}
			if (privacyChoice.getSelectedValue().equals("")){
				errorMsg = LocaleBundle.instance.getLabel("EditPlace.Error.Privacy.Invalid");
			}
			if (privacyChoice.getSelectedValue().equals("0")){
				place.privacy = 0;
			}else if (privacyChoice.getSelectedValue().equals("1")){
				place.privacy = 1;
			}else if (privacyChoice.getSelectedValue().equals("2")){
				place.privacy = 2;
			}
			place.description = descriptionText.buffer.getText();
			if (errorMsg.equals("")){
				AppController.instance.editPlace(place);
			}else{
				AppController.instance.showInfo(errorMsg);
				// On an error the screen stays open for correction and the controller is not asked
				// to save.
				return;
			}
			break;
			
		case CANCEL:
			AppController.instance.routeAfterUpdate();
			break;

		default:
			break;
		}
	}
	
	/**
	 * After release, paint skips the title bar and the soft keys and draws straight to the
	 * display, since the buffer is gone.
	 */
	public final void release() {
		handler.clearButtons();
		handler = null;
		titleBar = null;
		offscreenImage = null;
	}
	
	private PlaceRecord place;
	private OptionPicker popup = null;
	private IndexedCommand okButton;
	private IndexedCommand cancelButton;
	private Image offscreenImage;
	private TextLabel descriptionLabel;
	private TextLabel privacyLabel;
	private TextLabel nameLabel;
	private InputField nameField;
	private TextEditor descriptionText;
	private TextLabel titleLabel;
	private DropDownList privacyChoice;
	private TextLabel titleBar;

	private static final int OK = 99;
	private static final int CANCEL = 100;
}
