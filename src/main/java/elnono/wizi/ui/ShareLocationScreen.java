/*
 * Builds a LocationShare from a form (duration, friendly name, optional email and message) and
 * passes it to AppController.shareMyLocation. The message can start from one of five localized
 * templates: picking one in templateChoice copies the matching entry of templates into
 * messageText. setContactName lets a caller prefill the name field. A focused drop-down list
 * always takes fire, and takes up and down while it is open. Cancel first closes an open list
 * before leaving the screen.
 */
package elnono.wizi.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elnono.wizi.controller.AppController;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.core.PlatformHelper;
import elnono.wizi.store.LocationShare;
import elnono.wizi.textui.ActionListener;
import elnono.wizi.textui.Command;
import elnono.wizi.textui.DropDownList;
import elnono.wizi.textui.IndexedCommand;
import elnono.wizi.textui.InputField;
import elnono.wizi.textui.ItemListCanvas;
import elnono.wizi.textui.OptionPicker;
import elnono.wizi.textui.SoftKeyBar;
import elnono.wizi.textui.Spacer;
import elnono.wizi.textui.TextEditor;
import elnono.wizi.textui.TextLabel;

public final class ShareLocationScreen extends ItemListCanvas 
		implements ActionListener {

	public ShareLocationScreen() {
		setFullScreenMode(true);
		this.titleBar = TextLabel.centered(
				LocaleBundle.instance.getLabel("App.Name"));
		titleBar.width = getWidth();
		
		this.titleLabel = 
			TextLabel.titled(LocaleBundle.instance.getLabel("ShareMyLocation.Title"));
		titleLabel.width = getWidth();
		titleLabel.height += 4;
		
		items = new Vector();
		offscreenImage = Image.createImage(getWidth(), getHeight());

		messageLabel = new TextLabel(
				LocaleBundle.instance.getLabel("ShareMyLocation.Label.Message"));
		messageLabel.setFont(Fonts.boldFont);
		messageLabel.x = 5;

		friendlyNameLabel = new TextLabel(
				LocaleBundle.instance.getLabel("ShareMyLocation.Label.FriendlyName"));
		friendlyNameLabel.setFont(Fonts.boldFont);
		friendlyNameLabel.x = 5;

		emailLabel = new TextLabel(
				LocaleBundle.instance.getLabel("ShareMyLocation.Label.Email"));
		emailLabel.setFont(Fonts.boldFont);
		emailLabel.x = 5;
		
		this.emailField = new InputField(50, 255);
		emailField.width = getWidth() - 5 - 5;
		emailField.x = 5;
		emailField.setDirectInput(PlatformHelper.hasDirectInput());

		this.friendlyNameField = new InputField(50, 255);
		friendlyNameField.width = getWidth() - 5 - 5;
		friendlyNameField.x = 5;
		friendlyNameField.setDirectInput(PlatformHelper.hasDirectInput());
		
		messageText = new TextEditor("");
		messageText.setFont(Fonts.boldFont);
		messageText.x = 5;
		messageText.resize(getWidth() - 5 - 5);
		messageText.setDirectInput(PlatformHelper.hasDirectInput());
		
		durationChoice = new DropDownList("", getHeight() - bottomInset, 
				getWidth() - 5 - 5);
		durationChoice.setFont(Fonts.boldFont);
		durationChoice.x = 5;
		durationChoice.addItem(LocaleBundle.instance.getLabel("ShareMyLocation.ShareFor.Type.Hour"), "hour");
		durationChoice.addItem(LocaleBundle.instance.getLabel("ShareMyLocation.ShareFor.Type.Day"), "day");
		durationChoice.addItem(LocaleBundle.instance.getLabel("ShareMyLocation.ShareFor.Type.30Day"), "30day");
		// One hour is preselected, matching the 60-minute case in onAction.
		durationChoice.selectValue("hour");
		
		templateChoice = new DropDownList("", getHeight() - bottomInset, 
				getWidth() - 5 - 5);
		templateChoice.setFont(Fonts.boldFont);
		templateChoice.x = 5;
		templateChoice.addItem(LocaleBundle.instance.getLabel("ShareMyLocation.ImHere.Combo"),"0");
		templateChoice.addItem(LocaleBundle.instance.getLabel("ShareMyLocation.ImLeaving.Combo"),"1");
		templateChoice.addItem(LocaleBundle.instance.getLabel("ShareMyLocation.ImArriving.Combo"),"2");
		templateChoice.addItem(LocaleBundle.instance.getLabel("ShareMyLocation.IvArrived.Combo"),"3");
		templateChoice.addItem(LocaleBundle.instance.getLabel("ShareMyLocation.Custom.Combo"),"4");
		// templates is indexed by the list values "0" to "4", so keyPressed can parse the selected
		// value straight into an index.
		templates[0] = LocaleBundle.instance.getLabel("ShareMyLocation.ImHere.Template");
		templates[1] = LocaleBundle.instance.getLabel("ShareMyLocation.ImLeaving.Template");
		templates[2] = LocaleBundle.instance.getLabel("ShareMyLocation.ImArriving.Template");
		templates[3] = LocaleBundle.instance.getLabel("ShareMyLocation.IvArrived.Template");
		templates[4] = LocaleBundle.instance.getLabel("ShareMyLocation.Custom.Template");
		templateChoice.selectValue("0");
		// Starts the editor with the same text that templates[0] holds, matching the preselected
		// value "0".
		messageText.setText(LocaleBundle.instance.getLabel("ShareMyLocation.ImHere.Template"));

		cancelButton = new IndexedCommand(
				LocaleBundle.instance.getLabel("Invite.Label.Cancel"), 
				this, CANCEL);
		sendButton = new IndexedCommand(
				LocaleBundle.instance.getLabel("Invite.Label.Send"), 
				this, SEND);

		this.handler = new SoftKeyBar();
		handler.screen = this;
		handler.height = bottomInset;
		// Send sits on the left soft key and Cancel on the right, and both report back through
		// onAction.
		handler.setButton(sendButton, Command.LEFT);
		handler.setButton(cancelButton, Command.RIGHT);
		
		addItem(titleLabel);
		addItem(durationChoice);
		// Each Spacer(3) adds a three-pixel gap between field groups.
		addItem(new Spacer(3));
		addItem(friendlyNameLabel);
		addItem(friendlyNameField);
		addItem(new Spacer(3));
		addItem(emailLabel);
		addItem(emailField);
		addItem(new Spacer(3));
		addItem(messageLabel);
		addItem(templateChoice);
		addItem(new Spacer(3));
		addItem(messageText);
	}
	
	public final void showPopup(final OptionPicker op) {
		this.popup = op;
		op.screen = this;
		repaint();
	}
	
	/**
	 * A null name leaves whatever is already in the field.
	 */
	public final void setContactName(final String fullName){
		if (fullName != null){
			friendlyNameField.setText(fullName);
		}
	}
	
	public final void closePopup() {
		popup.clearListener();
		popup = null;
		repaint();
	}
	
	/**
	 * Popup keys and the two lists are checked before ItemListCanvas sees the key; up and down
	 * reach a list only while it is open, so a closed list lets focus move past it.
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
			if (items.elementAt(selected) == durationChoice){
				if (keyCode == PlatformHelper.getUpKey() ||
					keyCode == PlatformHelper.getDownKey()){
					if (durationChoice.isOpen()){
						durationChoice.handleKey(keyCode);
						return;
					}
				} else if (keyCode == PlatformHelper.getFireKey()){
					durationChoice.handleKey(keyCode);
					return;
				} 
			}else if (items.elementAt(selected) == templateChoice){
				if (keyCode == PlatformHelper.getUpKey() ||
					keyCode == PlatformHelper.getDownKey()){
					if (templateChoice.isOpen()){
						templateChoice.handleKey(keyCode);
						return;
					}
				} else if (keyCode == PlatformHelper.getFireKey()){
					// Once a value is selected, each fire press on the template list rewrites the
					// whole message from templates and replaces anything typed into it; for value
					// "2" the text becomes templates[2].
					templateChoice.handleKey(keyCode);
					if (!templateChoice.getSelectedValue().equals("")){
						int i = Integer.parseInt(templateChoice.getSelectedValue());
						messageText.setText(templates[i]);
					}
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
		topInset = titleBar != null ? topInset : 0;
		viewportHeight = getHeight() - topInset - bottomInset;
		g.setClip(0, 0, getWidth(), getHeight());
		paintBackground(g);
		paintItems(g);
		// Open lists are drawn after the items so they overlap the fields below, and beneath the
		// bars and the popup.
		if (durationChoice.isOpen()){
			durationChoice.paintExpanded(g);
		}
		if (templateChoice.isOpen()){
			templateChoice.paintExpanded(g);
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
		
		case CANCEL:
			// Cancel first acts as a close for an open list, so only a press with both lists
			// closed leaves the screen.
			if (durationChoice.isOpen()){
				durationChoice.close();
				repaint();
				break;
			} else if (templateChoice.isOpen()){
				templateChoice.close();
				repaint();
				break;
			}
			AppController.instance.routeAfterDelete();
			break;
			
		case SEND:
			LocationShare share = new LocationShare();
			String errorMsg = "";
			// Only the friendly name is required; when the email is blank the name is also used as
			// the contact, so the name "Team" with no email sends contact "Team".
			if (friendlyNameField.getText().equals("")){
				errorMsg = LocaleBundle.instance.getLabel("ShareMyLocation.Error.Contact.Invalid");
			}
			if (emailField.getText().equals("")){
				share.contact = friendlyNameField.getText();
			}else{
				share.contact = emailField.getText();
			}
			share.friendlyName = friendlyNameField.getText();
			// A later error replaces an earlier one, so with both name and duration empty the
			// duration message is shown.
			if (durationChoice.getSelectedValue().equals("")){
				errorMsg = LocaleBundle.instance.getLabel("ShareMyLocation.Error.ShareFor.Invalid");
			}
			// Any value other than hour or day, including "30day", falls to the last branch: 30 ×
			// 24 × 60 = 43200 minutes, while day gives 1440.
			if (durationChoice.getSelectedValue().equals("hour")){
				share.durationMinutes = 60;
			}else if(durationChoice.getSelectedValue().equals("day")){
				share.durationMinutes = 24 * 60;//24 hours
			}else{
				share.durationMinutes = 30 * 24 * 60; //30 days
			}
			share.message = messageText.buffer.getText();
			if (errorMsg.equals("")){
				AppController.instance.shareMyLocation(share);
			}else{
				AppController.instance.showInfo(errorMsg);
				// On error the share is dropped and the form stays as typed.
				return;
			}
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Only the title bar and the buffer are dropped; paint then draws directly to the display
	 * without the title bar, while the soft keys stay.
	 */
	public final void release() {
		titleBar = null;
		offscreenImage = null;
	}
	
	private OptionPicker popup = null;
	private Image offscreenImage;
	private TextLabel titleBar;
	private TextLabel titleLabel;
	private TextLabel messageLabel;
	private TextLabel emailLabel;
	private TextLabel friendlyNameLabel;
	private InputField emailField;
	private InputField friendlyNameField;
	private DropDownList durationChoice;
	private DropDownList templateChoice;
	private TextEditor messageText;
	private IndexedCommand cancelButton;
	private IndexedCommand sendButton;
	
	/**
	 * Five message texts that run parallel to templateChoice's values "0" to "4".
	 */
	private String[] templates = new String[5];

	
	private static final int CANCEL = 99;
	private static final int SEND = 101;
}
