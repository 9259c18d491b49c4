package elnono.wizi.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elnono.wizi.controller.AppController;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.core.PlatformHelper;
import elnono.wizi.store.MessageRecord;
import elnono.wizi.textui.ActionListener;
import elnono.wizi.textui.Command;
import elnono.wizi.textui.IndexedCommand;
import elnono.wizi.textui.ItemListCanvas;
import elnono.wizi.textui.SoftKeyBar;
import elnono.wizi.textui.TextEditor;
import elnono.wizi.textui.TextLabel;

/**
 * Composes a text message to one recipient. setRecipient must be called before Send, or the
 * request carries a null recipient.
 */
public final class MessageScreen extends ItemListCanvas implements ActionListener {

    /** Offscreen buffer */
    private Image offscreenImage;
    /** The main label shown at top of screen */
    private TextLabel appTitle;
    /** Title label */
    private TextLabel titleLabel;
    /** The recipient */
    private TextLabel toLabel;
    /** Message label */
    private TextLabel messageLabel;
    /** Message editor */
    private TextEditor messageField;
    /** Recipient */
    private String recipient;
    
    /**
     * Creates a new MessageScreen.
     */
    public MessageScreen() {
        super();
		setFullScreenMode(true);
        // The title
        appTitle = TextLabel.centered(LocaleBundle.instance.getLabel("App.Name"));
        appTitle.width = getWidth();
        // Screen title
        titleLabel = TextLabel.titled(LocaleBundle.instance.getLabel("Message.Title"));
        titleLabel.width = getWidth();
        titleLabel.height += 4;
        // Container
        items = new Vector();
        // Offscreen buffer
        offscreenImage = Image.createImage(getWidth(), getHeight());
        // The to label
        toLabel = new TextLabel(LocaleBundle.instance.getLabel("Message.Label.To"));
        toLabel.setFont(Fonts.boldFont);
        toLabel.x = 5;
        // Message label
        messageLabel = new TextLabel(LocaleBundle.instance.getLabel("Message.Label.MessageText"));
        messageLabel.setFont(Fonts.boldFont);
        messageLabel.x = 5;
        // The message editor
        messageField = new TextEditor();
        messageField.setFont(Fonts.boldFont);
        messageField.x = 5;
        messageField.resize(getWidth() - 5 - 5);
        // Key codes go in as characters when hasDirectInput() is true, the same as on InviteScreen.
        messageField.setDirectInput(PlatformHelper.hasDirectInput());
        // Create command handler
        handler = new SoftKeyBar();
        handler.screen = this;
        handler.height = bottomInset;
        // Add components
        addItem(titleLabel);
        // The items are added once and never rebuilt. setRecipient changes only the text of
        // toLabel.
        addItem(toLabel);
        addItem(messageLabel);
        addItem(messageField);
        // Setup the buttons
        handler.setButton(new IndexedCommand(LocaleBundle.instance.getLabel("Message.Label.Cancel"), this, 99), Command.RIGHT);
        // Cancel (99) goes to cancelMessage. Send (100) builds a MessageRequest for handleEvent.
        handler.setButton(new IndexedCommand(LocaleBundle.instance.getLabel("Message.Label.Send"), this, 100), Command.LEFT);
    }

    /**
     * Sets the recipient.
     * @param recipient
     * @param displayName
     */
    public final void setRecipient(String recipient, String displayName) {
        // Remember
        this.recipient = recipient;
        // Update label
        toLabel.setText(LocaleBundle.instance.getLabel("Message.Label.To") + " " + displayName);
    }
    
    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    public final void paint(Graphics g) {
        // Remember current color
        int color = g.getColor();
        // The graphics
        Graphics g2 = (offscreenImage != null) ? offscreenImage.getGraphics() : g;
        // Keep the top inset only while the app title is shown
        topInset = (appTitle != null) ? topInset : 0;
        // The viewport height is the screen minus both insets. For example, 320 with insets 20 and
        // 30 gives 270. After release, topInset is 0.
        viewportHeight = getHeight() - topInset - bottomInset;
        // Paint the title
        g2.setClip(0, 0, getWidth(), getHeight());
        paintBackground(g2);
        paintItems(g2);
        // Repaint the app title
        if (appTitle != null) appTitle.paint(g2);
        // Paint the command handler, if required
        if (handler != null) handler.paint(g2);
        // Paint scroll arrows
        paintScrollArrows(g2);
        // Restore color
        g2.setColor(color);
        // Paint offscreen buffer
        if (g2 != g) g.drawImage(offscreenImage, 0, 0, Graphics.TOP|Graphics.LEFT);
    }

    /* (non-Javadoc)
     * @see elnono.wizi.textui.ActionListener#onAction(int)
     */
    @Override
    public final void onAction(int command) {
        switch (command) {
            case 99:
                AppController.instance.routeAfterSave();
                break;
            case 100:
                // Route to next
                MessageRecord message = new MessageRecord();
                // recipient is the id passed to setRecipient, not the display name shown in
                // toLabel.
                message.recipient = this.recipient;
                // The editor text is passed on as is, with no empty or length check before it
                // reaches the controller.
                message.message = messageField.buffer.getText();
                // Pass to the controller
                AppController.instance.sendMessage(message);
                break;
        }
    }    
    
	/**
	 * Release non-essential resources.
	 */
	public final void release() {
        // Release components
        appTitle = null;
        // After this, paint() draws directly to the screen Graphics with no top inset.
        offscreenImage = null;
	}    
}
