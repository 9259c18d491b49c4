/*
 * Lays out RadialItem sprites on a circle around the screen centre and runs the menu as a state
 * machine that paint advances once per frame. State 0 takes key input, 1 expands the ring, 2
 * collapses it and leaves the menu, and 3 rotates the items by one slot. The animated states step
 * an AnimationTimer and read its shared lastValue straight away. Each item's index is its slot in
 * angles, and the item in slot 0 is the selected one, so rotation moves items between slots
 * instead of reordering the items array.
 */
package elnono.wizi.label.view;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.ui.MapScreen;

public final class RadialMenu {
    private static MapScreen screen;
    private static Font labelFont;
    public RadialItem[] items;
    private int itemCount;
    /**
     * Screen angle in radians for each slot; it is filled only in the constructor, and items move
     * between slots.
     */
    private float[] angles;
    private float angleStep;
    private float radius;
    public LayerManager layers;
    public static Sprite backgroundSprite;
    public int selected;
    public int state;
    public Sprite pointerSprite;
    public AnimationTimer animation;
    public boolean exitRequested;
    
	public RadialMenu(MapScreen m, RadialItem[] menuItems) {
        RadialMenu.screen = m;
        this.items = menuItems;
        this.layers = new LayerManager();
        this.layers.setViewWindow(0, 0, MapScreen.width, MapScreen.height);
        RadialMenu.labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.itemCount = menuItems.length;
        this.angles = new float[this.itemCount];
        this.selected = 0;
        this.radius = 60;
        // radians
        this.angleStep = 6.2831855F / this.itemCount;
        // Slot 0 starts at 270 degrees, which lies straight below the centre once y is negated.
        // With 4 items the step is a quarter turn, giving slots below, right, above and left.
        float startAngle = (float) MathUtil.toRadians(270.0);
        for (int i = 0; i < this.itemCount; ++i) {
            float angle;
            angle = (float) MathUtil.normalizeAngle(startAngle + (this.angleStep * i));
            this.angles[i] = angle;
            this.items[i].index = i;
        }
        for (int i = 0; i < this.itemCount; ++i) {
            if (i == this.selected) {
                this.items[i].setSelected(true);
            } else {
                this.items[i].setSelected(false);
            }
            // Items are appended before the background, and LayerManager draws lower indices on
            // top, so the background lies beneath every item.
            layers.append(this.items[i].sprite);
            int m1x;
            m1x = (int) (Math.cos(this.angles[i]) * this.radius);
            int m1y;
            // The sine is negated because screen y grows downward; for slot 0 at 270 degrees and
            // radius 60 this gives an offset of (0, 60).
            m1y = (int) (Math.sin(this.angles[i]) * -this.radius);
            this.items[i].setPosition(m1x + MapScreen.width / 2,
                    	m1y + MapScreen.height / 2);
        }
        try {
            backgroundSprite = new Sprite(
                	Image.createImage("/res/mapimg/radialMenuBackground.png"));
        } catch (IOException ex) {
        	ex.printStackTrace();
       	}
        this.layers.append(backgroundSprite);
        int m1x = (int) (MapScreen.width / 2 - backgroundSprite.getWidth() / 2);
        int m1y = (int) (MapScreen.height / 2 - backgroundSprite.getHeight() / 2);
        backgroundSprite.setPosition(m1x, m1y);
        this.state = 0;
    }

	/**
	 * Puts a new item at the same array position and keeps the old item's slot and selected flag.
	 * Its sprite goes to layer index 0 so it draws on top, and it is not repositioned here.
	 */
	public void replaceItem(int index, RadialItem ritem) {
        this.layers.remove(this.items[index].sprite);
        
        ritem.index = this.items[index].index;
        ritem.selected = this.items[index].selected;
        // The old item's references are cleared before it is dropped, so it holds no images or
        // sprite.
        this.items[index].normalImage = null;
        this.items[index].selectedImage = null;
        this.items[index].sprite = null;
        this.items[index].label = null;
        this.items[index] = null;
        this.items[index] = ritem;
        this.layers.insert(ritem.sprite, 0);
	}

	/**
	 * Starts the collapse with a timer of duration 150. The selected item drops back to its normal
	 * image first, and animateRadius(0, 1) lays the items out before the first timer step.
	 */
	private void beginClose() {
        this.state = 2;
       	this.items[RadialMenu.this.selected].setSelected(false);
        this.animation = new AnimationTimer(150, 0, 0);
        animateRadius(0, 1);
    }

    /**
     * Sets up a one-slot rotation by adding dir to each item's slot with wrap-around; for example,
     * with 4 items and dir -1, slot 0 becomes slot 3. With one item there is nothing to rotate.
     */
    private void rotate(int dir) {
    	if(this.itemCount == 1) {
    		return;
    	}
        
    	this.items[this.selected].setSelected(false);
        for (int i = 0; i < this.itemCount; ++i) {
            this.items[i].targetIndex = this.items[i].index + dir;
            if(this.items[i].targetIndex < 0) {
            	this.items[i].targetIndex = this.itemCount - 1;
            }
            if (this.items[i].targetIndex == this.itemCount) {
            	this.items[i].targetIndex = 0;
            }
            float tmpAngle;
            tmpAngle = this.angles[this.items[i].index];
            // The target angle is the current angle plus one step and is not normalised, so state
            // 3 moves each item exactly one step even where the wrapped slot angle lies across 0
            // and 2π.
            this.items[i].targetAngle = tmpAngle + this.angleStep * dir;
        }
        this.animation = new AnimationTimer(300, 0, 0);
        this.state = 3;
    }

    public void paint() {
    	Graphics graphics = MapScreen.graphics;
    	final RadialMenu tmp_RadialMenu = this;
        int tmp;
        int tmp2;
        
        switch (this.state) {
        	case 0:
	            graphics.setFont(labelFont);
	            // The selected item's label is drawn centred 30 pixels below its centre point.
	            tmp = this.items[this.selected].x;
	            tmp2 = this.items[this.selected].y + 30;
				graphics.setColor(0, 0, 0);
	            graphics.drawString(this.items[this.selected].label, tmp, tmp2,
	                    Graphics.HCENTER | Graphics.TOP);
	            
	            
	            // Back sets exitRequested so that the close ends in resumeMapState instead of
	            // startMapMode(0); the break skips key polling for this frame.
	            if(MapScreen.keyBackRequested) {
	            	MapScreen.keyBackRequested = false;
	            	MapScreen.keyMenuRequested = false;
	            	RadialMenu.this.exitRequested = true;
	            	RadialMenu.this.beginClose();
                	break;
	            }
	            
	            // Key states are polled on every idle frame, so a held key starts a new rotation
	            // as soon as the previous one returns the state to 0.
	            int keyStates = tmp_RadialMenu.screen.getKeyStates();
	            if ((keyStates & 0x0004) != 0 || (keyStates & 0x0002) != 0) {
	            	tmp_RadialMenu.rotate(-1);
				}
	            if ((keyStates & 0x0020) != 0 || (keyStates & 0x0040) != 0) {
	            	tmp_RadialMenu.rotate(1);
	            }
	            if ((keyStates & 0x0100) != 0) {
	            	tmp_RadialMenu.beginClose();
	            }
	            
                break;
            case 1:
                // Expand to menu
                int animationTmp;
                // State 1 needs animation to be set beforehand. Speed starts at 1 with no start
                // delay, so step returns 0 until the value reaches 1, then returns 1.
                animationTmp = this.animation.step();
                float a1v;
                a1v = AnimationTimer.lastValue;

                switch (animationTmp) {
                    case 0:
                    	RadialMenu.this.animateRadius(a1v, 0);
                        break;
                    case 1: // (finish)
                    	RadialMenu.this.animateRadius(a1v, 0);
                        this.animation = null;
                        this.state = 0;

                        // Selecting swaps in the larger image and new half sizes, so the item is
                        // placed again at full radius to stay centred on its slot.
                        this.items[this.selected].setSelected(true);
                        int m1x;
                        m1x = (int) (Math.cos(this.angles[this.items[this.selected].index])
                                * this.radius);
                        int m1y;
                        m1y = (int) (Math.sin(this.angles[this.items[this.selected].index])
                                * -this.radius);
                        this.items[this.selected].setPosition(m1x + MapScreen.width / 2,
                    			m1y + MapScreen.height / 2);
                        break;
                }
                break;

            case 2:
                // close menu
                int animationTmp2;
                animationTmp2 = this.animation.step();
                float a1v2;
                a1v2 = AnimationTimer.lastValue;

                switch (animationTmp2) {
                    case 0:
                    	RadialMenu.this.animateRadius(a1v2, 1);
                        break;
                    case 1:
                    	RadialMenu.this.animateRadius(a1v2, 1);
                        this.animation = null;
                        this.state = 0;
                        
                        // The pointer sprite, if one was set, leaves the layer manager when the
                        // close finishes.
                        if (pointerSprite != null) {
                        	layers.remove(pointerSprite);
                        	pointerSprite = null;
                        }
                        
                        	// Fire leaves through startMapMode(0), back through resumeMapState.
                        	if(!RadialMenu.this.exitRequested) {
                        		MapScreen.startMapMode(0);
                        	} else {
                        		RadialMenu.this.screen.resumeMapState();
                        	}
                    	break;
                }
                break;

            case 3:
                int animationTmp3;
                animationTmp3 = this.animation.step();
                float rotationValue;
                rotationValue = AnimationTimer.lastValue;

                switch (animationTmp3) {
                    case 0:
                        for (int i = 0; i < RadialMenu.this.itemCount; ++i) {
                            float t_angle;
                            // Each item moves from its current slot angle toward its own
                            // targetAngle by the timer value, then uses the same circle formula as
                            // the constructor.
                            t_angle = RadialMenu.this.angles[RadialMenu.this.items[i].index];
                            t_angle = MathUtil.lerpFloat(t_angle,
                            		RadialMenu.this.items[i].targetAngle, rotationValue);
                            int pos_x;
                            pos_x = (int) (Math.cos(t_angle) * RadialMenu.this.radius);
                            int pos_y;
                            pos_y = (int) (Math.sin(t_angle) * -RadialMenu.this.radius);
                            RadialMenu.this.items[i].setPosition(pos_x + MapScreen.width / 2,
                    			pos_y + MapScreen.height / 2);
                        }
                        break;
                    case 1:
                    	RadialMenu.this.animation = null;
                        RadialMenu.this.state = 0;
                        for (int i = 0; i < RadialMenu.this.itemCount; ++i) {
                        	// On finish each item's slot becomes its target; the item landing in
                        	// slot 0 becomes selected and gets the larger image before its final
                        	// position is set.
                        	RadialMenu.this.items[i].index 
                        		= RadialMenu.this.items[i].targetIndex;
                            if (RadialMenu.this.items[i].index == 0) {
                            	RadialMenu.this.selected = i;
                            	RadialMenu.this.items[i].setSelected(true);
                            }
                            int pos_x;
                            pos_x = (int) (Math.cos(RadialMenu.this.angles[RadialMenu.this.items[i].index]) * RadialMenu.this.radius);
                            int pos_y;
                            pos_y = (int) (Math.sin(RadialMenu.this.angles[RadialMenu.this.items[i].index]) * -RadialMenu.this.radius);
                            RadialMenu.this.items[i].setPosition(pos_x + MapScreen.width / 2,
                        			pos_y + MapScreen.height / 2);
                        }
					break;
                }
                break;
        }
        
        // The Cancel hint at the bottom right shows while idle or rotating, and the label font is
        // restored after drawing with StatusBar.font.
        if(RadialMenu.this.state == 0 || RadialMenu.this.state == 3) {
            graphics.setFont(StatusBar.font);
            graphics.drawString("Cancel", MapScreen.width, MapScreen.height, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.setFont(labelFont);
        }
    }

    /**
     * Places every item along its slot angle at a distance taken from MathUtil.lerpFloat. Mode 0
     * passes 5 then radius with t, and any other mode passes radius then 5, so the two modes run
     * in opposite directions.
     */
    public void animateRadius(float t, int animationTmp) {
    	float rVal = 0;
    	if(animationTmp == 0) {
    		rVal = MathUtil.lerpFloat(5, this.radius, t);
    	} else {
    		rVal = MathUtil.lerpFloat(radius, 5, t);
    	}
        for (int i = 0; i < this.itemCount; ++i) {
            int pos_x;
            pos_x = (int) (Math.cos(this.angles[this.items[i].index]) * rVal);
            int pos_y;
            pos_y = (int) (Math.sin(this.angles[this.items[i].index]) * -rVal);
            this.items[i].setPosition(pos_x + MapScreen.width / 2,
        			pos_y + MapScreen.height / 2);
        }
    }
}
