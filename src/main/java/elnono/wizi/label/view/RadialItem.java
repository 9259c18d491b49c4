/*
 * Holds one radial menu entry: a label, two images looked up by the same URL in two caches, and a
 * sprite. The sprite shows the 32-pixel selected image or the 24-pixel normal image and is kept
 * centred on the item's x and y.
 */
package elnono.wizi.label.view;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RadialItem {
    private int halfWidth;
    private int halfHeight;
    public String label;
    public Image normalImage;
    public Image selectedImage;
    public Sprite sprite;
    public boolean selected;
    public float targetAngle;
    public int targetIndex;
    public int index;
    public int itemId;
    public int x;
    public int y;

    public RadialItem(String displayLabel, int targetIndex, String imageUrl, int itemId) {
        this.label = new String(displayLabel);
       	this.normalImage = (Image)CacheTables.entityCache.get(imageUrl);
       	this.selectedImage = (Image)CacheTables.labelCache.get(imageUrl);
       	this.itemId = itemId;
       	this.sprite = new Sprite(this.normalImage);
       	// Set to true first so that setSelected(false) gets past its no-change check and loads the
       	// normal image and half sizes.
       	this.selected = true;
       	this.setSelected(false);
    }

    public void setSelected(boolean value) {
        if(this.selected == value) {
            return;
        }
        this.selected = value;
        if(this.selected) {
       		this.sprite.setImage(this.selectedImage, 32, 32);
        } else {
        	this.sprite.setImage(this.normalImage, 24, 24);
        }
       	// The half sizes are recomputed after each image swap because setPosition uses them to
       	// centre the sprite.
       	this.halfWidth = this.sprite.getWidth() / 2;
       	this.halfHeight = this.sprite.getHeight() / 2;
    }

    public void setPosition(int position, int y) {
       	this.x = position;
       	this.y = y;
       	this.sprite.setPosition(this.x - this.halfWidth, this.y - this.halfHeight);
    }
}
