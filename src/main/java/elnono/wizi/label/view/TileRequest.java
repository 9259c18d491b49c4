/*
 * Tracks one map tile image slot. request records the tile and zoom, hides the sprite and queues
 * itself on ImageRequestQueue; reset shows the placeholder image and leaves the queue; takeOver
 * swaps sprites with another request. Coordinates of -99 mark no tile, and state is -1 new, 1
 * queued, 2 reset and 0 taken over.
 */
package elnono.wizi.label.view;

import javax.microedition.lcdui.game.Sprite;
import elnono.wizi.core.Log;

public final class TileRequest {
    public Sprite sprite;
    public int tileX;
    public int tileY;
    public int zoomLevel;
    public String key;
    public int state;

    public TileRequest() {
        this.sprite = new Sprite(MapView.worldImage);
        this.key = new String();
        this.state = -1;
        this.tileX = -99;
       	this.tileY = -99;
       	this.zoomLevel = -99;
    }

    public synchronized void request(int x, int y, int zoom) {
       	this.tileX = x;
       	this.tileY = y;
       	this.zoomLevel = zoom;
       	this.sprite.setVisible(false);
Log.info("======================================================   TILEREQUEST ZOOMLEVEL - "+zoom);
        this.state = 1;
       	ImageRequestQueue.enqueue(this);
    }

    public synchronized void reset() {
		this.sprite.setImage(MapView.phantomImage, 256, 256);
       	ImageRequestQueue.dequeue(this);
       	this.tileX = -99;
       	this.tileY = -99;
       	this.zoomLevel = -99;
       	this.state = 2;
    }

    public synchronized void takeOver(TileRequest newRequest, int x, int y, int zoom) {
       	this.tileX = x;
       	this.tileY = y;
       	this.zoomLevel = zoom;
       	ImageRequestQueue.dequeue(this);
       	Sprite t = this.sprite;
       	this.sprite = newRequest.sprite;
       	// The sprites are swapped rather than copied, so newRequest ends up holding this request's
       	// old sprite and no sprite is shared.
       	newRequest.sprite = t;			
       	this.state = 0;
    }
}
