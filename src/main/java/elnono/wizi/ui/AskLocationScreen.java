package elnono.wizi.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elnono.wizi.controller.AppController;
import elnono.wizi.controller.Agent;
import elnono.wizi.core.ImageCache;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.store.AskShareRecord;
import elnono.wizi.textui.Command;
import elnono.wizi.textui.ImageLabel;
import elnono.wizi.textui.IndexedCommand;
import elnono.wizi.textui.ItemListCanvas;
import elnono.wizi.textui.ActionListener;
import elnono.wizi.textui.SoftKeyBar;
import elnono.wizi.textui.TextArea;
import elnono.wizi.textui.TextLabel;

/**
 * Confirms a location share request for one owner. setRequest must run before the screen is shown,
 * because the items are added only there.
 */
public final class AskLocationScreen extends ItemListCanvas implements ActionListener {

    /** Command buttons */
    private IndexedCommand okButton, cancelButton;
    /** Offscreen buffer */
    private Image offscreenImage;
    /** The main label shown at top of screen */
    private TextLabel appTitle;
    /** Title label */
    private TextLabel titleLabel;
    /** Subtitle with the avatar */
    private ImageLabel subtitleLabel;
    /** Message */
    private TextLabel messageLabel;
    /** Text area */
    private TextArea messageField;
    /** Avatar image */
    private Image avatarImage;
    
    /** Name of the user who owns the location */
    private String ownerName;
    /** Subject shown in the message and subtitle */
    private String subject;
    
    /**
     * Creates a new AskLocationScreen.
     */
    public AskLocationScreen() {
        super();
		setFullScreenMode(true);
        // Create command buttons
        okButton = new IndexedCommand(LocaleBundle.instance.getLabel("Ask.Label.Ok"), this, 99);
        cancelButton = new IndexedCommand(LocaleBundle.instance.getLabel("Ask.Label.Cancel"), this, 100);
        // The title
        appTitle = TextLabel.centered(LocaleBundle.instance.getLabel("App.Name"));
        appTitle.width = getWidth();
        // appTitle fills exactly the top inset that paint reserves while the title is shown.
        appTitle.height = topInset;
        // Screen title
        titleLabel = TextLabel.titled(LocaleBundle.instance.getLabel("Ask.Location.Title"));
        titleLabel.width = getWidth();
        titleLabel.height += 4;
        // Container
        items = new Vector();
        // Offscreen buffer
        offscreenImage = Image.createImage(getWidth(), getHeight());
        // The command handler
        handler = new SoftKeyBar();
        // Setup the buttons
        handler.setButton(cancelButton, Command.RIGHT);
        handler.setButton(okButton, Command.LEFT);
        handler.screen = this;
        handler.height = bottomInset;
    }

    /**
     * Set the request.
     * @param ownerName
     * @param subject
     * @param avatarKey
     */
    public final void setRequest(String ownerName, String subject, String avatarKey) {
        // This method only adds new items and never clears them, so call it once per screen
        // instance.
        this.ownerName = ownerName;
        this.subject = subject;
        // Get the avatar
        avatarImage = ImageCache.instance.getAvatar32(avatarKey);
        // Message
        messageLabel = new TextLabel(LocaleBundle.instance.getLabel("Ask.Label.SendMessage"));
        messageLabel.setFont(Fonts.boldFont);
        messageLabel.x = 5;
        // Text area
        messageField = new TextArea("");
        messageField.screen = this;
        // Set the message to send
        messageField.setText(this.subject + LocaleBundle.instance.getLabel("Ask.Location.Message"));
        messageField.x = 5;
        messageField.width = getWidth() - 5 - 5;
        // Subtitle with the avatar
        subtitleLabel = new ImageLabel(this.subject + LocaleBundle.instance.getLabel("Ask.Time.SubTitle"), avatarImage);
        subtitleLabel.setFont(Fonts.plainFont);
        subtitleLabel.x = 5;
        subtitleLabel.width = getWidth() - 5 - 5;
        // Add components
        addItem(titleLabel);
        addItem(subtitleLabel);
        addItem(messageLabel);
        addItem(messageField);
        // Repaint
        repaint();
    }

	/**
	 * Release non-essential resources.
	 */
	public final void release() {
        // Release components
        handler.clearButtons();
        // paint checks handler and offscreenImage for null, so the screen can still be painted
        // after release, just without the soft-key bar or the buffer.
        handler = null;
        appTitle = null;
        offscreenImage = null;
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
        viewportHeight = getHeight() - topInset - bottomInset;
        // Paint the title
        g2.setClip(0, 0, getWidth(), getHeight());
        paintBackground(g2);
        paintItems(g2);
        // Repaint the app title
        if (appTitle != null) appTitle.paint(g2);
        // Paint the command handler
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
            case 100:
                AppController.instance.flowAction(5);
                break;
            case 99:
                // Build the share request
                AskShareRecord request = new AskShareRecord();
                // The request carries only ownerName. The subject and the message text stay on the
                // screen.
                request.recipient = this.ownerName;
                // Create event and send it
                Agent.instance.sendAskShare(request);
                // Both OK and Cancel end with flow action 5. OK first passes the request to Agent.
                AppController.instance.flowAction(5);
                break;
        }
    }
}
