package elnono.wizi.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elnono.wizi.controller.AppController;
import elnono.wizi.core.AppService;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.core.PlatformHelper;
import elnono.wizi.store.InviteRecord;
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
import elnono.wizi.textui.TextEditor;
import elnono.wizi.textui.TextLabel;

/**
 * Two-step invite form. Step 1 picks the send method and the recipient. Step 2 shows the recipient
 * summary, an optional message and the share duration. Command ids 99 to 102 link the soft-key
 * buttons to the cases in onAction.
 */
public final class InviteScreen extends ItemListCanvas implements ActionListener {

    /** Offscreen buffer */
    private Image offscreenImage;
    /** The main label shown at top of screen */
    private TextLabel appTitle;
    /** Title label */
    private TextLabel titleLabel;
    /** Check box group */
    private CheckBoxGroup sendMethodGroup;
    /** Send by email option */
    private CheckBox emailOption;
    /** Send by tag name */
    private CheckBox tagNameOption;
    /** Recipient email address */
    private InputField emailField;
    /** Recipient tag name */
    private InputField tagNameField;
    /** Message label */
    private TextLabel messageLabel;
    /** Email address */
    private TextLabel emailLabel;
    /** Share for */
    private TextLabel shareForLabel;
    /** Tag Name */
    private TextLabel tagNameLabel;
    /** Recipient summary */
    private TextLabel summaryField;
    /** Share duration choice */
    private DropDownList durationChoice;
    /** Optional message to include */
    private TextEditor messageText;
    /** Command buttons */
    private IndexedCommand cancelButton, sendButton, nextButton, backButton;
    /** Overlay window */
    private OptionPicker overlay = null;
    /** The different steps used in the dialog */
    private int step = 1;

    /**
     * Creates a new InviteScreen.
     */
    public InviteScreen() {
        super();
		setFullScreenMode(true);
        // The title
        appTitle = TextLabel.centered(LocaleBundle.instance.getLabel("App.Name"));
        appTitle.width = getWidth();
        // Screen title
        titleLabel = TextLabel.titled(LocaleBundle.instance.getLabel("Invite.Title"));
        titleLabel.width = getWidth();
        // The screen title gets 4 pixels more than its default height.
        titleLabel.height += 4;
        // Container
        items = new Vector();
        // Offscreen buffer
        offscreenImage = Image.createImage(getWidth(), getHeight());
        // Message
        messageLabel = new TextLabel(LocaleBundle.instance.getLabel("Invite.Label.Message"));
        messageLabel.setFont(Fonts.boldFont);
        messageLabel.x = 5;
        // Email field
        emailLabel = new TextLabel(LocaleBundle.instance.getLabel("Invite.Label.Email"));
        emailLabel.setFont(Fonts.boldFont);
        emailLabel.x = 5;
        // Share for label
        shareForLabel = new TextLabel(LocaleBundle.instance.getLabel("Ask.Label.ShareFor"));
        shareForLabel.setFont(Fonts.boldFont);
        shareForLabel.x = 5;
        // User summary
        summaryField = new TextLabel("");
        summaryField.x = 5;
        // Tag Name
        tagNameLabel = new TextLabel(LocaleBundle.instance.getLabel("Invite.Label.TagName"));
        tagNameLabel.setFont(Fonts.boldFont);
        tagNameLabel.x = 5;
        // Group
        sendMethodGroup = new CheckBoxGroup();
        // Email option label
        emailOption = new CheckBox(LocaleBundle.instance.getLabel("Invite.Label.SendByEmail"), true);
        emailOption.setFont(Fonts.boldFont);
        // Both option boxes share sendMethodGroup. emailOption starts checked, so a new form sends
        // by email unless the tag name option gets checked.
        emailOption.setGroup(sendMethodGroup);
        emailOption.x = 5;
        // Tag Name option label
        tagNameOption = new CheckBox(LocaleBundle.instance.getLabel("Invite.Label.SendByTagName"), false);
        tagNameOption.setFont(Fonts.boldFont);
        tagNameOption.setGroup(sendMethodGroup);
        tagNameOption.x = 5;
        // Email field
        emailField = new InputField(50, 255);
        // This leaves a 5-pixel margin on each side to match x = 5. On a 240-pixel-wide screen the
        // field is 230 wide.
        emailField.width = getWidth() - 5 - 5;
        emailField.x = 5;
        // When PlatformHelper.hasDirectInput() is true, key codes go in as typed characters instead
        // of multi-tap. The same flag applies to the tag name field and the message editor.
        emailField.setDirectInput(PlatformHelper.hasDirectInput());
        // The email field starts as "@", so an untouched field is not empty. It still has to pass
        // AppService.isValidEmail before anything is sent.
        emailField.setText("@");
        // Tag Name field
        tagNameField = new InputField(50, 255);
        tagNameField.width = getWidth() - 5 - 5;
        tagNameField.x = 5;
        tagNameField.setDirectInput(PlatformHelper.hasDirectInput());
        // Share duration choice
        durationChoice = new DropDownList("",
                                          getHeight() - bottomInset,
                                          getWidth() - 5 - 5);
        durationChoice.setFont(Fonts.boldFont);
        durationChoice.x = 5;
        // Add choices
        durationChoice.addItem(LocaleBundle.instance.getLabel("Ask.ShareFor.Type.Hour"), "hour");
        durationChoice.addItem(LocaleBundle.instance.getLabel("Ask.ShareFor.Type.Day"), "day");
        durationChoice.addItem(LocaleBundle.instance.getLabel("Ask.ShareFor.Type.Forever"), "always");
        // Preselect the forever choice
        durationChoice.selectValue("always");
        // Optional message to include
        messageText = new TextEditor("");
        messageText.setFont(Fonts.boldFont);
        messageText.x = 5;
        messageText.resize(getWidth() - 5 - 5);
        messageText.setDirectInput(PlatformHelper.hasDirectInput());
        // Create commands
        cancelButton = new IndexedCommand(LocaleBundle.instance.getLabel("Invite.Label.Cancel"), this, 99);
        sendButton = new IndexedCommand(LocaleBundle.instance.getLabel("Invite.Label.Send"), this, 101);
        backButton = new IndexedCommand(LocaleBundle.instance.getLabel("Invite.Label.Back"), this, 102);
        nextButton = new IndexedCommand(LocaleBundle.instance.getLabel("Invite.Label.Next"), this, 100);
        // Create command handler
        handler = new SoftKeyBar();
        handler.screen = this;
        handler.height = bottomInset;
        // Setup the buttons
        handler.setButton(nextButton, Command.LEFT);
        handler.setButton(cancelButton, Command.RIGHT);
        // Add components
        addItem(titleLabel);
        addItem(emailOption);
        addItem(emailField);
        addItem(tagNameOption);
        addItem(tagNameField);
    }

    /**
     * Set the visible information.
     * @param step
     */
    private void showStep(int step) {
        // step is stored before the rebuild because paint() draws the expanded duration list only
        // while step is 2.
        this.step = step;
        // Remove previous
        clearItems();
        // Clear the soft buttons
        handler.clearButton(0);
        handler.clearButton(2);
        // The components themselves are kept, so checked state and typed text survive switching
        // steps. Only the visible list is rebuilt. A step other than 1 or 2 adds no items.
        switch (step) {
            case 1:
                // Add components
                addItem(emailOption);
                addItem(emailField);
                addItem(tagNameOption);
                addItem(tagNameField);
				// Soft buttons
				handler.setButton(nextButton, Command.LEFT);
				handler.setButton(cancelButton, Command.RIGHT);

                break;
            case 2:
                // User summary
                if (emailOption.checked) {
                    addItem(emailLabel);
                    summaryField.setText(emailField.getText());
                }
                else {
                    addItem(tagNameLabel);
                    summaryField.setText(tagNameField.getText());
                }
                addItem(summaryField);
                addItem(messageLabel);
                addItem(messageText);
                addItem(shareForLabel);
                addItem(durationChoice);
                // Command item
				handler.setButton(sendButton, Command.LEFT);
                handler.setButton(backButton, Command.RIGHT);
                break;
        }
        // Force a repaint of canvas
        repaint();
    }

    /**
     * Sets the current overlay window.
     * @param option
     */
    public final void setOverlay(OptionPicker option) {
        // While an overlay is set, keyPressed sends keys to it instead of the form. paint draws it
        // last, above the soft-key bar.
        this.overlay = option;
        this.overlay.screen = this;
        repaint();
    }

    /**
     * Clears the current overlay, if any.
     */
    public final void clearOverlay() {
        // Call this only while an overlay is set, because its listener is cleared through it
        // before the reference is dropped.
        this.overlay.clearListener();
        this.overlay = null;
        repaint();
    }

    /* (non-Javadoc)
     * @see elnono.wizi.textui.ActionListener#onAction(int)
     */
    @Override
    public final void onAction(int command) {
        switch (command) {
		    case 99:
                // Cancel hands back to the controller with flow action 5, the same action
                // AskLocationScreen uses for both of its buttons.
                AppController.instance.flowAction(5);
                break;
            case 100:
                // Display summary
                showStep(2);
                break;
            case 102:
                // Redisplay
                showStep(1);
                break;
            case 101:
		        // The request
		        InviteRecord invite = new InviteRecord();
		        // Check user selected actions
                String error = "";
                if (emailOption.checked) {
                    if (!AppService.isValidEmail(emailField.getText())) {
                        // Show error
                        error = LocaleBundle.instance.getLabel("Invite.Error.Email.Invalid");
                    }
                    // The address is stored even when it is invalid. The request is sent only if
                    // error is still empty.
                    invite.destination = emailField.getText();
                }
                else {
                    if (tagNameField.getText().equals("")) {
                        // Show error
                        error = LocaleBundle.instance.getLabel("Invite.Error.TagName.Invalid");
                    }
                    if (durationChoice.getSelectedValue().equals("")) {
                        // Show error
                        error = LocaleBundle.instance.getLabel("Invite.Error.Duration.Invalid");
                    }
                    invite.tagName = tagNameField.getText();
                    // Compute the locked time for the user in minutes, if any
                    if (durationChoice.getSelectedValue().equals("hour")) {
                        // The selected value maps to minutes: hour is 60, day is 1440 (24 × 60),
                        // and any other value, including "always", is -1.
                        invite.duration = 60;
                    }
                    else if (durationChoice.getSelectedValue().equals("day")) {
                        invite.duration = 1440;
                    }
                    else {
                        // Forever
                        invite.duration = -1;
                    }
		        }
		        // Check next actions
            	if (error.equals("")) {
            	    // Add optional message
            	    invite.message = messageText.buffer.getText();
                    // Invite user
    		        AppController.instance.inviteFriend(invite);
            	}
            	else {
                    // Show info
                    AppController.instance.showInfo(error);
            	}
        	    break;
        }
    }
    
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    protected final void paint(Graphics g) {
        // Remember current color
        int color = g.getColor();
        // The graphics
        Graphics g2 = (offscreenImage != null) ? offscreenImage.getGraphics() : g;
        // Keep the top inset only while the app title is shown
        topInset = (appTitle != null) ? topInset : 0;
        // The viewport is the space between the top inset and the soft-key bar. For example, 320
        // high with insets 20 and 30 gives 270. After release() nulls appTitle, topInset becomes
        // 0.
        viewportHeight = getHeight() - topInset - bottomInset;
        // Paint the title
        g2.setClip(0, 0, getWidth(), getHeight());
        paintBackground(g2);
        paintItems(g2);
        // Paint the drop-down lists last to avoid covering outlines
        if (durationChoice.isOpen() && step == 2) {
            durationChoice.paintExpanded(g2);
        }
        // Repaint the app title
        if (appTitle != null) appTitle.paint(g2);
        // Paint the command handler
        if (handler != null) handler.paint(g2);
        // Paint scroll arrows
        paintScrollArrows(g2);
        // Paint the current overlay
        if (overlay != null) overlay.paint(g2);
        // Restore color
        g2.setColor(color);
        // Paint offscreen buffer
        if (g2 != g) g.drawImage(offscreenImage, 0, 0, Graphics.TOP|Graphics.LEFT);
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     */
    public final void keyPressed(int keyCode) {
        // While an overlay is shown, only these three keys have any effect. Every other key is
        // dropped, and nothing reaches the form.
        if (overlay != null) {
        	// Forward key press event to the current overlay window
        	if (keyCode == PlatformHelper.getFireKey()) {
        		overlay.confirm();
        	}
        	else if (keyCode == PlatformHelper.getLeftKey()) {
        		overlay.selectPrevious();
        	}
        	else if (keyCode == PlatformHelper.getRightKey()) {
        		overlay.selectNext();
        	}
        }
        else {
            // Pass the event to the choice if focused
            if (items.elementAt(selected) == durationChoice) {
                // Up and down go to the list only while it is open. When it is closed they fall
                // through to super.keyPressed. Fire always goes to the list.
                if ((keyCode == PlatformHelper.getUpKey() ||
                        keyCode == PlatformHelper.getDownKey()) && durationChoice.isOpen()) {
                    durationChoice.handleKey(keyCode);
                }
                else if (keyCode == PlatformHelper.getFireKey()) {
                    durationChoice.handleKey(keyCode);
                }
                else {
                    super.keyPressed(keyCode);
                }
            }
            else {
                // Any key but up/down in the email field selects the email option
                if (items.elementAt(selected) == emailField && 
                        !(keyCode == PlatformHelper.getUpKey() || keyCode == PlatformHelper.getDownKey())) {
                    // Auto check
                    emailOption.setChecked(true);
                }
                // Any key but up/down in the tag name field selects the tag name option
                if (items.elementAt(selected) == tagNameField && 
                        !(keyCode == PlatformHelper.getUpKey() || keyCode == PlatformHelper.getDownKey())) {
                    // Auto check
                    tagNameOption.setChecked(true);
                }
                // The auto-check above runs before the field handles the key, so the option is set
                // whatever the field does with it.
                super.keyPressed(keyCode);
            }
        }
    }
	
	/**
	 * Release non-essential resources.
	 */
	public final void release() {
        // Release components
        appTitle = null;
        // Once these are null, paint() draws directly to the screen Graphics and the top inset
        // drops to 0.
        offscreenImage = null;
	}
}
