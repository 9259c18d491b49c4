/*
 * Form screen for sharing a place either by a tag name chosen from a drop-down list or by email.
 * setPlace stores the place id and shows its name, showTags fills the list, and the soft keys
 * route to onAction. onAction checks the chosen method and sends a SharePlaceRecord through Agent.
 * While a popup is shown it receives fire, left and right, and other keys do nothing. paint draws
 * into an offscreen image first.
 */
package elnono.wizi.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elnono.wizi.controller.Agent;
import elnono.wizi.controller.AppController;
import elnono.wizi.core.AppService;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.core.PlatformHelper;
import elnono.wizi.store.SharePlaceRecord;
import elnono.wizi.store.TagRecord;
import elnono.wizi.textui.ActionListener;
import elnono.wizi.textui.CheckBox;
import elnono.wizi.textui.CheckBoxGroup;
import elnono.wizi.textui.Command;
import elnono.wizi.textui.DropDownList;
import elnono.wizi.textui.IndexedCommand;
import elnono.wizi.textui.InputField;
import elnono.wizi.textui.ItemListCanvas;
import elnono.wizi.textui.OptionPicker;
import elnono.wizi.textui.SoftKeyBar;
import elnono.wizi.textui.TextLabel;

public final class SharePlaceScreen extends ItemListCanvas implements ActionListener {
	private Image offscreenImage;

	private TextLabel appNameLabel;
	private TextLabel titleLabel;
	private TextLabel messageLabel;
	private CheckBox tagOption;
	private CheckBox emailOption;

	private CheckBoxGroup itemGroup;
	private InputField emailField;
	private DropDownList tagField;
	private IndexedCommand cancelButton;
	private IndexedCommand okButton;
	private OptionPicker popup = null;
	private String placeId = "";

	public SharePlaceScreen() {
		setFullScreenMode(true);
		itemGroup = new CheckBoxGroup();
		appNameLabel = TextLabel.centered(LocaleBundle.instance.getLabel("App.Name"));
		appNameLabel.width = getWidth();

		titleLabel = TextLabel.titled(LocaleBundle.instance.getLabel("SharePlace.Title"));
		titleLabel.width = getWidth();
		titleLabel.height += 4;

		items = new Vector();

		offscreenImage = Image.createImage(getWidth(), getHeight());

		messageLabel = new TextLabel("");
		messageLabel.setFont(Fonts.boldFont);
		messageLabel.x = 5;

		tagOption = new CheckBox(LocaleBundle.instance.getLabel("SharePlace.Label.SendByTagName"), true);
		tagOption.setFont(Fonts.boldFont);
		tagOption.setGroup(itemGroup);
		tagOption.x = 5;

		emailOption = new CheckBox(LocaleBundle.instance.getLabel("SharePlace.Label.SendByEmail"), false);
		emailOption.setFont(Fonts.boldFont);
		emailOption.setGroup(itemGroup);
		emailOption.x = 5;
		emailField = new InputField(50, 255);
		emailField.width = getWidth() - 5 - 5;
		emailField.x = 5;
		emailField.setDirectInput(PlatformHelper.hasDirectInput());
		emailField.setText("@");

		tagField = new DropDownList("", getHeight() - bottomInset, getWidth() - 5 - 5);
		tagField.setFont(Fonts.boldFont);
		tagField.x = 5;

		// Ids 99 and 100 are the values onAction switches on.
		cancelButton = new IndexedCommand(LocaleBundle.instance.getLabel("SharePlace.Label.Cancel"), this, 99);
		okButton = new IndexedCommand(LocaleBundle.instance.getLabel("SharePlace.Label.Ok"), this, 100);
		handler = new SoftKeyBar();
		handler.screen = this;
		handler.height = bottomInset;
		handler.setButton(okButton, Command.LEFT);
		handler.setButton(cancelButton, Command.RIGHT);
		addItem(titleLabel);
		addItem(messageLabel);
		addItem(tagOption);
		addItem(tagField);
		addItem(emailOption);
		addItem(emailField);
	}

	public final void showPopup(OptionPicker dialog) {
		popup = dialog;
		popup.screen = this;

		repaint();
	}

	/**
	 * Expects a popup to be showing; its listener is cleared before the reference is dropped.
	 */
	public final void closePopup() {
		popup.clearListener();
		popup = null;
		repaint();
	}

	public final void onAction(int commandId) {
		switch (commandId) {
		case 100:
			// placeName carries the stored place id, not the displayed name.
			SharePlaceRecord request = new SharePlaceRecord();
			request.placeName = this.placeId;

			String error = "";
			// Email mode checks the address, and tag mode needs a non-empty selected value. The
			// record's field is filled either way, but nothing is sent while error holds a
			// message.
			if (this.emailOption.checked) {
				if (!AppService.isValidEmail(this.emailField.getText()))
					error = LocaleBundle.instance.getLabel("SharePlace.Error.Email.Invalid");
				request.destination = this.emailField.getText();
			} else {
				if (this.tagField.getSelectedValue().equals(""))
					error = LocaleBundle.instance.getLabel("SharePlace.Error.TagName.Invalid");
				request.recipient = this.tagField.getSelectedValue();
			}

			if (error.equals("")) {
				Agent.instance.sendSharePlace(request);
				// After a send, flowAction(8) runs, the same call that cancel makes when the list
				// is closed.
				AppController.instance.flowAction(8);
			} else
				AppController.instance.showInfo(error);
			break;
		case 99:
			// Cancel first closes an open drop-down list and calls flowAction(8) only on a later
			// press.
			if (this.tagField.isOpen()) {
				this.tagField.close();
				this.repaint();
			} else
				AppController.instance.flowAction(8);
			break;
		}
	}

	public final void setPlace(String placeId, String placeName) {
		this.placeId = placeId;
		messageLabel.setText(placeName);
		repaint();
	}

	public final void showTags(TagRecord[] result) {
		for (int i = 0; i < result.length; i++) {
			tagField.addItem(result[i].name, result[i].tag);
		}
	}

	public final void keyPressed(int keyCode) {
		if (popup != null) {
			if (keyCode == PlatformHelper.getFireKey())
				this.popup.confirm();
			else if (keyCode == PlatformHelper.getLeftKey())
				this.popup.selectPrevious();
			else if (keyCode == PlatformHelper.getRightKey())
				this.popup.selectNext();
		} else {
			// While the list has focus, up and down go to the list only when it is open, so a
			// closed list lets focus move. Fire goes to the list and marks the tag option, then
			// returns so the base class does not handle it too.
			if (this.items.elementAt(this.selected) == this.tagField) {
				if (keyCode == PlatformHelper.getUpKey()
						|| keyCode == PlatformHelper.getDownKey()) {
					if (this.tagField.isOpen()) {
						this.tagField.handleKey(keyCode);
						return;
					}
				} else if (keyCode == PlatformHelper.getFireKey()) {
					this.tagField.handleKey(keyCode);
					this.tagOption.setChecked(true);
					return;
				}
			} else if (this.items.elementAt(this.selected) == this.emailField) {
				// Any key other than up or down in the email field marks the email option, then
				// still goes to the base class.
				if (keyCode != PlatformHelper.getUpKey()
						&& keyCode != PlatformHelper.getDownKey())
					this.emailOption.setChecked(true);
			} else if (this.items.elementAt(this.selected) == this.tagField) {
				if (keyCode != PlatformHelper.getUpKey()
						&& keyCode != PlatformHelper.getDownKey())
					this.tagOption.setChecked(true);
			}

			super.keyPressed(keyCode);
		}
	}

	protected final void paint(Graphics g) {
		final Graphics screenGraphics = g;
		int oldColor = g.getColor();

		if (this.offscreenImage != null)
			g = this.offscreenImage.getGraphics();

		// Without the app name label the top inset is zero, and viewportHeight is the height left
		// between the insets.
		topInset = (this.appNameLabel != null ? topInset : 0);
		this.viewportHeight = getHeight() - topInset - bottomInset;

		g.setClip(0, 0, getWidth(), getHeight());

		paintBackground(g);
		paintItems(g);

		// The expanded list is drawn after the items and before the header, soft keys and popup,
		// so it covers the items.
		if (this.tagField.isOpen())
			this.tagField.paintExpanded(g);

		if (this.appNameLabel != null)
			this.appNameLabel.paint(g);

		if (this.handler != null)
			this.handler.paint(g);

		paintScrollArrows(g);

		if (this.popup != null)
			this.popup.paint(g);

		g.setColor(oldColor);

		// When drawing went to the offscreen image, that image is copied to the screen in one
		// step.
		if (g != screenGraphics)
			screenGraphics.drawImage(this.offscreenImage, 0, 0,
					Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * paint still works after release: a missing app label sets topInset to zero, a null handler
	 * is skipped, and with no offscreen image drawing goes straight to the screen.
	 */
	public final void release() {
		this.handler.clearButtons();
		this.handler = null;

		this.appNameLabel = null;

		this.offscreenImage = null;
	}
}
