/*
 * Builds a full-screen sign-in form: labels, a username and a password field, an autostart check
 * box and three link labels separated by spacers, with a soft key bar below. The left button sends
 * command 100, which shows a progress dialog, stores the login type and both field texts in
 * AppService, saves settings and starts AppController.signIn; the right button sends 99, which
 * calls flowAction(7). While the dialog exists every key is ignored, and while an option picker
 * popup is open only fire, left and right reach it. onDialogClosed drops the dialog and calls
 * flowAction(12) only when saved is true.
 */
package elnono.wizi.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elnono.wizi.controller.AppController;
import elnono.wizi.core.AppService;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.core.PlatformHelper;
import elnono.wizi.textui.ActionListener;
import elnono.wizi.textui.CheckLabel;
import elnono.wizi.textui.Command;
import elnono.wizi.textui.InputField;
import elnono.wizi.textui.IndexedCommand;
import elnono.wizi.textui.ItemListCanvas;
import elnono.wizi.textui.LinkLabel;
import elnono.wizi.textui.OptionPicker;
import elnono.wizi.textui.ProgressIndicator;
import elnono.wizi.textui.SoftKeyBar;
import elnono.wizi.textui.Spacer;
import elnono.wizi.textui.TextField;
import elnono.wizi.textui.TextLabel;

public final class SignInScreen extends ItemListCanvas
implements ActionListener {

  private LocaleBundle strings = LocaleBundle.instance;


  /** Header title */
  private TextLabel titleLabel;

  private TextLabel usernameLabel;
  private TextLabel passwordLabel;

  private InputField usernameField;
  private TextField passwordField;

  private CheckLabel autostartBox;

  /**
   * Non-null while a popup is open; keyPressed then routes keys to it instead of the list.
   */
  private OptionPicker popup = null;

  private LinkLabel forgotPasswordLink = null;
  private LinkLabel joinLink = null;
  private LinkLabel permissionsLink = null;

  /**
   * Non-null while signing in; keyPressed ignores all keys until onDialogClosed clears it.
   */
  private ProgressIndicator dialog = null;

  /**
   * Once release sets this to null, paint draws straight to the screen's Graphics.
   */
  private Image backBuffer;

  public SignInScreen() {
    setFullScreenMode(true);

    // header
    this.titleLabel = TextLabel.centered(this.strings.getLabel("App.Name"));
    // The title is not added to the item list; paint draws it on its own as a fixed element.
    this.titleLabel.width = this.getWidth();

    this.items = new Vector();

    // To avoid flicker, paint to a back buffer and copy it to the screen
    // at the end of paint().
    this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());

    // A 5-pixel margin used as left offset, spacer height and, subtracted twice, a width
    // reduction: on a 240-pixel screen the fields are 230 wide at x 5.
    final int space = 5;


    this.usernameLabel = new TextLabel(this.strings.getLabel("SignIn.Label.Username"));
    this.usernameLabel.setFont(Fonts.boldFont);
    this.usernameLabel.x = space;

    this.passwordLabel = new TextLabel(this.strings.getLabel("SignIn.Label.Password"));
    this.passwordLabel.setFont(Fonts.boldFont);
    this.passwordLabel.x = space;

    this.usernameField = new InputField(50, 255);
    this.usernameField.setText("");
    this.usernameField.width = this.getWidth() - space - space;
    this.usernameField.x = space;
    this.usernameField.setDirectInput(PlatformHelper.hasDirectInput());

    this.passwordField = new TextField(20, 255);
    this.passwordField.setText("");
		this.passwordField.width = this.getWidth() - space - space;
    this.passwordField.x = space;
    this.passwordField.setDirectInput(PlatformHelper.hasDirectInput());

    // automatic login control

    this.autostartBox = new CheckLabel(this.strings.getLabel("SignIn.Label.Autostart"), false);
    this.autostartBox.x = space;
    this.autostartBox.width = this.getWidth() - space - space;

    this.forgotPasswordLink = new LinkLabel(LocaleBundle.instance.getLabel("SignIn.ForgotPassword.Link"), "");
    // Each link, the soft key bar, the popup and the dialog get a back-reference to this screen.
    this.forgotPasswordLink.screen = this;
    this.forgotPasswordLink.width = this.getWidth() - space - space;
    this.forgotPasswordLink.x = space;
    this.forgotPasswordLink.setText(LocaleBundle.instance.getLabel("SignIn.ForgotPassword.Text"));

    this.joinLink = new LinkLabel(LocaleBundle.instance.getLabel("SignIn.Join.Link"), "");
    this.joinLink.screen = this;
    this.joinLink.width = this.getWidth() - space - space;
    this.joinLink.x = space;
    this.joinLink.setText(LocaleBundle.instance.getLabel("SignIn.Join.Text"));

    this.permissionsLink = new LinkLabel(LocaleBundle.instance.getLabel("SignIn.Permissions.Link"), "");
    this.permissionsLink.screen = this;
    this.permissionsLink.width = this.getWidth() - space - space;
    this.permissionsLink.x = space;
    this.permissionsLink.setText(LocaleBundle.instance.getLabel("SignIn.Permissions.Text"));

    // soft key bar
    this.handler = new SoftKeyBar();
    this.handler.screen = this;
    // The bar's height equals bottomInset, which paint subtracts when it works out the viewport
    // height.
    this.handler.height = this.bottomInset;

    this.addItem(this.usernameLabel);
    this.addItem(this.usernameField);
    this.addItem(this.passwordLabel);
    this.addItem(this.passwordField);
    this.addItem(this.autostartBox);
    this.addItem(new Spacer(space));
    this.addItem(this.forgotPasswordLink);
    this.addItem(new Spacer(space));
    this.addItem(this.joinLink);
    this.addItem(new Spacer(space));
    this.addItem(this.permissionsLink);

    // command buttons: 99 = cancel, 100 = sign in
    this.handler.setButton(new IndexedCommand(this.strings.getLabel("SignIn.Label.Cancel"), this, 99), Command.RIGHT);
    // These ids must match the cases in onAction; any other id reaches the default case and does
    // nothing.
    this.handler.setButton(new IndexedCommand(this.strings.getLabel("SignIn.Label.Ok"), this, 100), Command.LEFT);
  }

  // dispose of some resources
  public final void release() {
    // After this, paint skips the title, forces topInset to 0 and draws without the back buffer.
    this.titleLabel = null;
    this.backBuffer = null;
    this.popup = null;
  }

  public final void showPopup(final OptionPicker popup) {
    this.popup = popup;
    this.popup.screen = this;
    this.repaint();
  }

  public final void closePopup() {
    // With no popup open this only clears the field and repaints.
    if (this.popup != null) {
      this.popup.clearListener();
    }
    this.popup = null;

    this.repaint();
  }

  public final void keyPressed(final int keyCode) {
    if (this.dialog == null) {
      if (this.popup != null) {
        if (keyCode == PlatformHelper.getFireKey()) {
          this.popup.confirm();
        } else if (keyCode == PlatformHelper.getLeftKey()) {
          this.popup.selectPrevious();
        } else if (keyCode == PlatformHelper.getRightKey()) {
          this.popup.selectNext();
        }
      } else {
        super.keyPressed(keyCode);
      }
    }
  }

  public final void onDialogClosed(final boolean saved) {
    if (this.dialog != null) {
      // Works when no dialog is set as well; it then only applies the saved flag.
      this.dialog.dispose();
    }
    this.dialog = null;
    if (saved) {
      AppController.instance.flowAction(12);
    }
  }

  public final void onAction(final int commandId) {
    switch (commandId) {
    case 100:
      // The dialog is set before the repaint so it is drawn and blocks key input while sign-in
      // runs.
      this.dialog = new ProgressIndicator(13);
      this.dialog.screen = this;
      this.repaint();

      final AppService service = AppService.instance;
      // A checked autostart box stores login type 1; an unchecked one stores 0.
      if (this.autostartBox.checked) {
        service.setLoginType(1);
      } else {
        service.setLoginType(0);
      }

      service.setUsername(this.usernameField.getText());
      service.setPassword(this.passwordField.getText());

      // Settings are saved before AppController.signIn runs with the same field values.
      service.saveSettings();

      AppController.signIn(this.usernameField.getText(), this.passwordField.getText());
      break;
    case 99:
      AppController.instance.flowAction(7);
      break;
    default:
      break;
    }
  }

  public final void paint(Graphics graphics) {

    // The color is restored at the end, so painting leaves the caller's color unchanged.
    final int save = graphics.getColor();

    final Graphics orig = graphics;

    // If we have a back buffer, paint to that to reduce flicker
    if (this.backBuffer != null) {
      // From here on every draw goes to the back buffer instead of the screen.
      graphics = this.backBuffer.getGraphics();
    }


    // set inset if title label was enabled in the constructor
    this.topInset = this.titleLabel != null  ? this.topInset : 0;
    // With a screen height of 320, topInset 20 and bottomInset 30, the viewport is 270 pixels.
    this.viewportHeight = this.getHeight() - this.topInset - this.bottomInset;

    graphics.setClip(0, 0, this.getWidth(), this.getHeight());


    // Draw order sets layering: background, then items, then the fixed title, soft keys and scroll
    // arrows, then the popup, with the dialog last so it covers everything.
    this.paintBackground(graphics);


    this.paintItems(graphics);

    // Fixed elements
    if (this.titleLabel != null) {
      this.titleLabel.paint(graphics);
    }

    if (this.handler != null) {
      this.handler.paint(graphics);
    }

    this.paintScrollArrows(graphics);

    // popup OptionPicker
    if (this.popup != null) {
      this.popup.paint(graphics);
    }

    if (this.dialog != null) {
      this.dialog.paint(graphics);
    }

    graphics.setColor(save);

    // graphics differs from orig only when the back buffer was used; the whole buffer is then
    // copied to the screen at the top-left corner.
    if (graphics != orig) {
      orig.drawImage(this.backBuffer, 0, 0, Graphics.LEFT|Graphics.TOP);
    }
  }

}
