/*
 * Draws a notice with wrapped text and one or three buttons into an off-screen image and exposes
 * it as a Sprite. moveNext and movePrevious change the selected state and mark the image dirty.
 * render rebuilds the image only when it is dirty and reuses the same Sprite after the first
 * build. notifyListener passes the selected state constant to the listener set with setListener.
 */
package elnono.wizi.ui.dialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.core.ImageCache;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.ui.Fonts;

public final class AlertDialog
{
	private static final int	TYPE_OK	= 1;
	private static final int	TYPE_ACCEPT_DECLINE	= 2;
	private static final int TYPE_OK_REPLY = 3;
	
	private static final int	STATE_OK	= 1;
	private static final int	STATE_ACCEPT	= 2;
	private static final int	STATE_DECLINE	= 3;
	private static final int STATE_SNOOZE = 4;
	private static final int STATE_REPLY = 5;
	
	/**
	 * Selected button as a STATE_ constant; this is the value notifyListener reports.
	 */
	private int						state;

	private int						type;

	private String			text;

	private int				width;

	/**
	 * Replaced by render with the height that the wrapped text and the button row need.
	 */
	public int				height;

	private SelectionListener	listener;

	/**
	 * Starts true so the first render builds the image; cleared after each build.
	 */
	private boolean			dirty		= true;

	/**
	 * Null until the first render.
	 */
	public Sprite			sprite;

	/**
	 * The usable width is 14 px less than the given width. TYPE_ACCEPT_DECLINE starts on Accept
	 * and every other type starts on STATE_OK. The height passed in is replaced on each render.
	 */
	public AlertDialog(int width, int height, int type, String text, String returnId, String icon)
	{
		this.width = width - 12 - 2;
		this.height = height;
		this.type = type;
		state = STATE_OK;
		if(type == TYPE_ACCEPT_DECLINE)
		{
			state = STATE_ACCEPT;
		}
		this.text = text;
	}

	public final void clearListener()
	{
		this.listener = null;
	}

	public final void setListener(SelectionListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Cycles the selection Accept, Snooze, Decline for TYPE_ACCEPT_DECLINE and Ok, Snooze, Reply
	 * for TYPE_OK_REPLY. TYPE_OK has one button and does not move, but it still forces a redraw.
	 */
	public final void moveNext()
	{
		switch(type)
		{
			case TYPE_ACCEPT_DECLINE:
			{
				if(state == STATE_ACCEPT)
				{
					state = STATE_SNOOZE;
				}
				else if(state == STATE_DECLINE)
				{
					state = STATE_ACCEPT;
				}
				else
				{
					state = STATE_DECLINE;
				}
			}
			break;
			case TYPE_OK_REPLY:
			{
				if(state == STATE_OK)
				{
					state = STATE_SNOOZE;
				}
				else if(state == STATE_REPLY)
				{
					state = STATE_OK;
				}
				else
				{
					state = STATE_REPLY;
				}
			}
			break;
			default:
			{
			}
		}
		this.dirty = true;
	}

	/**
	 * Steps the opposite way to moveNext: Accept, Decline, Snooze for TYPE_ACCEPT_DECLINE and Ok,
	 * Reply, Snooze for TYPE_OK_REPLY. A state outside the cycle falls to the else branch and
	 * becomes Accept or Ok.
	 */
	public final void movePrevious()
	{
		switch(type)
		{
			case TYPE_ACCEPT_DECLINE:
			{
				if(state == STATE_ACCEPT)
				{
					state = STATE_DECLINE;
				}
				else if(state == STATE_DECLINE)
				{
					state = STATE_SNOOZE;
				}
				else
				{
					state = STATE_ACCEPT;
				}
			}
			break;
			case TYPE_OK_REPLY:
			{
				if(state == STATE_OK)
				{
					state = STATE_REPLY;
				}
				else if(state == STATE_REPLY)
				{
					state = STATE_SNOOZE;
				}
				else
				{
					state = STATE_OK;
				}
			}
			break;
			default:
			{
			}
		}
		this.dirty = true;
	}

	/**
	 * Requires setListener to have been called and not undone by clearListener, because listener
	 * is used without a null check.
	 */
	public final void notifyListener()
	{
		listener.onSelect(state);
	}

	/**
	 * Does nothing while dirty is false, so repeated calls between changes keep the last image.
	 */
	public final void render()
	{
		if(dirty)
		{
			int y;
			short w;
			short h;
			Image imageBuffer;
			Graphics graphics;
			int index;
			// One font line plus 3 px above and below the label.
			int buttonHeight = Fonts.menuFont.getHeight() + (3 << 1);
			// dim[0] is the line count, and each line then has an offset and length pair starting
			// at dim[1], as drawSubstring uses them below.
			short[] dim = ImageCache.instance.wrapText(text, width, Fonts.menuFont);
			// Example with a 12 px font and three wrapped lines: buttonHeight is 18 and height is
			// 5 + 36 + 18 + 6 + 5 = 70.
			height = 5 + (dim[0]) * Fonts.menuFont.getHeight() + buttonHeight + 6 + 5;
			imageBuffer = Image.createImage(width, height);
			graphics = imageBuffer.getGraphics();
			graphics.setFont(Fonts.menuFont);
			// white background
			graphics.setColor(0x00FFFFFF);
			graphics.fillRect(0, 0, width, height);
			// black frame
			graphics.setColor(0x00000000);
			graphics.drawRect(0, 0, width - 1, height - 1);
			// now render text lines in order
			y = 5; // starting
			index = 1;
			// Pairs sit at indices 1, 3, 5 and so on, so index < 2 * lineCount stops after the
			// last pair; with three lines it draws indices 1, 3 and 5.
			while(index < (dim[0] << 1))
			{
				graphics.drawSubstring(text, dim[index], dim[index + 1], 6, y, Graphics.LEFT | Graphics.TOP);
				index += 2;
				y += Fonts.menuFont.getHeight();
			}
			// now draw buttons - depending on type
			y += 3;
			LocaleBundle clsLang = LocaleBundle.instance;
			switch(type)
			{
				// The single button is always filled with the selection colour, whatever state
				// holds, and is centred on its measured width.
				case TYPE_OK:
				{
					w = (short)(6 + Fonts.menuFont.stringWidth(clsLang.getLabel("Common.Button.Ok")));
					h = (short)Fonts.menuFont.getHeight();
					h = (short)(h + (3 << 1));
					w = (short)(width / 2 - w / 2);
					graphics.setColor(0x00ACD412);
					graphics.fillRect((int)w, y, Fonts.menuFont.stringWidth(clsLang.getLabel("Common.Button.Ok") + 6),
							h);
					graphics.setColor(0x00000000);
					graphics.drawRect((int)w, y, Fonts.menuFont.stringWidth(clsLang.getLabel("Common.Button.Ok") + 6), h);
					y += (3);
					graphics.drawString(clsLang.getLabel("Common.Button.Ok"), (int)w + 3, y, Graphics.LEFT | Graphics.TOP);
					break;
				}
				case TYPE_ACCEPT_DECLINE:
				{
					int wcanc;
					int wok = Fonts.menuFont.stringWidth(clsLang.getLabel("Common.Button.Accept") + 6);
					int wreplay = Fonts.menuFont.stringWidth(clsLang.getLabel("Common.Button.Decline") + 6);
					int wtot = (wok + wreplay);
					wcanc = Fonts.menuFont.stringWidth(clsLang.getLabel("Common.Button.Snooze") + 6);
					wtot += wcanc;
					// The row is centred on the sum of the three button widths; the 6 px gaps
					// added between the buttons later are not part of that sum.
					w = (short)(width / 2 - wtot / 2);
					// Only the button that matches state is filled with the selection colour and
					// the others are white; every button gets a black outline and a label inset by
					// 3 px.
					if(this.state == STATE_ACCEPT)
					{
						graphics.setColor(0x00ACD412);
					}
					else
					{
						graphics.setColor(0x00FFFFFF);
					}
					wok = Fonts.menuFont.stringWidth(clsLang.getLabel("Common.Button.Accept") + 6);
					graphics.fillRect(w, y, wok, buttonHeight);
					graphics.setColor(0x00000000);
					graphics.drawRect(w, y, wok, buttonHeight);
					graphics.drawString(clsLang.getLabel("Common.Button.Accept"), w + 3, y + 3, Graphics.TOP | Graphics.LEFT);
					w += wok + 6; // padding
					if(this.state == STATE_DECLINE)
					{
						graphics.setColor(0x00ACD412);
					}
					else
					{
						graphics.setColor(0x00FFFFFF);
					}
					graphics.fillRect(w, y, wreplay, buttonHeight);
					graphics.setColor(0x00000000);
					graphics.drawRect(w, y, wreplay, buttonHeight);
					graphics.drawString(clsLang.getLabel("Common.Button.Decline"), w + 3, y + 3, Graphics.TOP
							| Graphics.LEFT);
					w += wreplay + 6; // padding
					if(this.state == STATE_SNOOZE)
					{
						graphics.setColor(0x00ACD412);
					}
					else
					{
						graphics.setColor(0x00FFFFFF);
					}
					graphics.fillRect(w, y, wcanc, buttonHeight);
					graphics.setColor(0x00000000);
					graphics.drawRect(w, y, wcanc, buttonHeight);
					graphics.drawString(clsLang.getLabel("Common.Button.Snooze"), w + 3, y + 3, Graphics.TOP
							| Graphics.LEFT);
					break;
				}
				case TYPE_OK_REPLY:
				{
					int wcanc;
					int wok = Fonts.menuFont.stringWidth(clsLang.getLabel("Common.Button.Ok") + 6);
					int wreplay = Fonts.menuFont.stringWidth(clsLang.getLabel("Common.Button.Reply") + 6);
					int wtot = (wok + wreplay);
					wcanc = Fonts.menuFont.stringWidth(clsLang.getLabel("Common.Button.Snooze") + 6);
					wtot += wcanc;
					// Laid out like the accept/decline row, in the order Ok, Reply, Snooze.
					w = (short)(width / 2 - wtot / 2);
					if(this.state == STATE_OK)
					{
						graphics.setColor(0x00ACD412);
					}
					else
					{
						graphics.setColor(0x00FFFFFF);
					}
					wok = Fonts.menuFont.stringWidth(clsLang.getLabel("Common.Button.Ok") + 6);
					graphics.fillRect(w, y, wok, buttonHeight);
					graphics.setColor(0x00000000);
					graphics.drawRect(w, y, wok, buttonHeight);
					graphics.drawString(clsLang.getLabel("Common.Button.Ok"), w + 3, y + 3, Graphics.TOP | Graphics.LEFT);
					w += wok + 6; // padding
					if(this.state == STATE_REPLY)
					{
						graphics.setColor(0x00ACD412);
					}
					else
					{
						graphics.setColor(0x00FFFFFF);
					}
					graphics.fillRect(w, y, wreplay, buttonHeight);
					graphics.setColor(0x00000000);
					graphics.drawRect(w, y, wreplay, buttonHeight);
					graphics.drawString(clsLang.getLabel("Common.Button.Reply"), w + 3, y + 3, Graphics.TOP
							| Graphics.LEFT);
					w += wreplay + 6; // padding
					if(this.state == STATE_SNOOZE)
					{
						graphics.setColor(0x00ACD412);
					}
					else
					{
						graphics.setColor(0x00FFFFFF);
					}
					graphics.fillRect(w, y, wcanc, buttonHeight);
					graphics.setColor(0x00000000);
					graphics.drawRect(w, y, wcanc, buttonHeight);
					graphics.drawString(clsLang.getLabel("Common.Button.Snooze"), w + 3, y + 3, Graphics.TOP
							| Graphics.LEFT);
					break;
				}
			}
			// now create sprite...
			if(sprite == null)
			{
				// The first build wraps the image in a new Sprite. Later builds put the image into
				// the same Sprite as one frame of full width and height, so a reference to sprite
				// held elsewhere stays current.
				sprite = new Sprite(imageBuffer);
			}
			else
			{
				sprite.setImage(imageBuffer, width, height);
			}
			this.dirty = false;
		}
	}
}
