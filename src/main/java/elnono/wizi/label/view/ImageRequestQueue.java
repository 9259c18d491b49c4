/*
 * Keeps a list of pending TileRequest objects waiting for tile images. enqueue gives each request
 * the key "r" plus its quad key and asks TileController for that tile. A later deliverImage with
 * the same key puts the image on the request's sprite and removes the request. All list access
 * uses static synchronized methods, which lock on the class. The constructor replaces the shared
 * list and starts a thread that only sleeps while MapScreen.running is true.
 */
package elnono.wizi.label.view;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import elnono.wizi.controller.TileController;
import elnono.wizi.ui.MapScreen;

public final class ImageRequestQueue implements Runnable {

	private static Vector pendingRequests;
	public ImageRequestQueue(MapView mapLayer) {
		pendingRequests = new Vector(9);
		Thread thread = new Thread(this);
		thread.start();
	}
	public final void run() {
		while (MapScreen.running) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		}
	}

	

	public synchronized static void enqueue(TileRequest sr) {
		// A request that is already queued is fetched again but not added a second time, so each
		// request appears in the list at most once.
		if (pendingRequests.contains(sr)) {
			sr.key = "r"
					+ GeoProjection.quadKey(sr.tileX, sr.tileY, sr.zoomLevel);
			TileController.getInstance().getTile(sr.key);
			return;
		}
		sr.key = "r" + GeoProjection.quadKey(sr.tileX, sr.tileY, sr.zoomLevel);
		TileController.getInstance().getTile(sr.key);

		pendingRequests.addElement(sr);
	}

	

	public synchronized static void dequeue(TileRequest sr) {
		if (pendingRequests.contains(sr)) {
			pendingRequests.removeElement(sr);
		}
	}

	/**
	 * Nothing happens while the queue is empty, even for a null image.
	 */
	public synchronized static void deliverImage(String tileKey, Image image) {
		if (pendingRequests.isEmpty()) {
			return;
		}
		if (image == null) {
			// no image yet: request the tile again
			TileController.getInstance().getTile(tileKey);
		} else {
			Enumeration items = pendingRequests.elements();
			TileRequest tl = null;
			while (items.hasMoreElements()) {
				tl = (TileRequest) items.nextElement();
				// Only the first request with a matching key is handled. Its image is set only
				// when its state is 1, but it is removed from the queue either way. dequeue can be
				// called here because the class lock is re-entrant.
				if (tl.key.equals(tileKey)) {
					if (tl.state == 1) {
						tl.sprite.setImage(image, 256, 256);
						tl.sprite.setVisible(true);
						tl.state = 0;
					}
					dequeue(tl);
					return;
				}
			}
		}
	}
}
