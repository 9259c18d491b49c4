/*
 * Loads map tile images by id on a background pool and hands them to a MapScreen listener. Each
 * request first tries the on-device PNG store through ImageTilesUtils, when file access exists and
 * a root path is set. Only on a miss does it download the tile from one of four servers, chosen by
 * the id's last digit. Downloaded bytes are passed to the listener as an Image and then written
 * back to the store, so a later request for the same id is served locally. One lazily created
 * instance holds the listener, the pool and the cache flag, and setListener must run before
 * getTile for any result to be shown.
 */
package elnono.wizi.controller;

import util.pool.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Image;

import elnono.wizi.core.Log;
import elnono.wizi.model.TilesRootStore;
import elnono.wizi.ui.MapScreen;

public final class TileController {

	/**
	 * Four base URLs, indexed 0 to 3 by the final digit of a tile id.
	 */
	private final String [] serverUrls = new String []
    {
		"http://r0.ortho.tiles.virtualearth.net/tiles/",
        "http://r1.ortho.tiles.virtualearth.net/tiles/",
        "http://r2.ortho.tiles.virtualearth.net/tiles/",
        "http://r3.ortho.tiles.virtualearth.net/tiles/"
    };
	
	private static TileController instance;
	private MapScreen listener;
	private ThreadPool pool = new ThreadPool(2, 5);
	/**
	 * Stays false unless the constructor finds file connection support, and then every store read
	 * and write is skipped.
	 */
	private boolean cacheEnabled = false;
	
	private TileController() {
		// A missing or empty FileConnection version property means the device has no file access,
		// so caching stays off.
		if (
			System.getProperty("microedition.io.file.FileConnection.version") != null && 
			!System.getProperty("microedition.io.file.FileConnection.version").equals("") 
		) {
			this.cacheEnabled = true;
		}
		
		if (this.cacheEnabled) {
			// rootPath is a static field shared with ImageTilesUtils, and every load and save
			// builds its file URL from it.
			ImageTilesUtils.rootPath = new TilesRootStore().getRoot();
		}
	}
	
	public static TileController getInstance() {
		// The first call builds the instance, and each later call returns that same object.
		if (instance == null) {
			instance = new TileController();
		}
		
		return instance;
	}
	
	public final void setListener(MapScreen listener) {
		this.listener = listener;
	}
	
	public final void getTile(final String tileId) {
		Log.debug("### Entering MatTilesControler.getTile() ###");
		// If the user is not logged in, the method returns without submitting any work.
		if (!AppController.instance.isLoggedIn()) {
			return;
		}
		
		// The tile is fetched on a pool thread, so getTile returns before the image exists, and
		// results arrive only through listener.addImage.
		pool.submit(new Runnable() {
            public final void run() {
                ContentConnection c = null;
                DataInputStream dis = null;
                ByteArrayOutputStream bout = null;
                
                boolean getImageFromNetwork = true;
                StringBuffer buffer = new StringBuffer(255);
                
                // A non-empty rootPath is also required, because an empty one gives no usable
                // store directory.
                if (cacheEnabled && !ImageTilesUtils.rootPath.equals("")) {
	                // Firstly, check to see if the image is already in the store
	                buffer.append("### MapTilesControler.CheckStore ###\n");
	                buffer.append("### Tile ID: ").append(tileId).append("\n");
	                
	                long start = Calendar.getInstance().getTime().getTime();
	                Image imStore = ImageTilesUtils.loadPngImage(tileId);
	
	                long end = Calendar.getInstance().getTime().getTime();
	                long opTime = end - start;
	                buffer.append("### Operation Time: ").append(opTime).append(" millisecs");
	                buffer.append("\n").append("### End MapTilesControler.CheckStore ###\n");
	                Log.debug(buffer.toString());
	
	                if (imStore != null) {
	                    // On a cache hit the network fetch is skipped entirely.
	                    getImageFromNetwork = false;
	
	                    // give instant response by applying the next few lines
	                    Log.debug("### MapTilesControler.UseFromStore ###");
	                    if (listener != null) {
	                    	listener.addImage(tileId, imStore);
	                    }
	                }
                } else {
                	Log.debug("### MapTilesControler: Caching not possible ###");
                }

                // Image does not exist in the store or caching is not possible
                if (getImageFromNetwork) {
                    // The buffer is cleared so the store-check log text is not repeated.
                    buffer.setLength(0);
                    buffer.append("### Image Not in Store or No Disk Write Support\n");
                    buffer.append("### MapTilesControler.GetFromNetwork ###\n");
                    buffer.append("### Tile ID: ").append(tileId).append("\n");
                    Log.debug(buffer.toString());

                    // the last quadkey digit selects the tile server
                    int serverIdx = Integer.parseInt(
                    	tileId.substring(tileId.length() - 1)
                    );
                    
                    // For example, the id "0231" gives index 1, so the URL is serverUrls[1]
                    // followed by "0231.png" and the fixed query string.
                    String urlString = new StringBuffer().append(
                    	serverUrls[serverIdx]
                    ).append(
                    	tileId
                    ).append(
                    	".png"
                    ).append(
                    	"?g=167&shading=hill"
                    ).toString();
                    
                    try {
                        c = (ContentConnection)Connector.open(urlString);
                        dis = c.openDataInputStream();
                        byte[] data = null;

                        // getLength returns -1 when the server sends no content length, which
                        // makes the loop below read until end of stream.
                        int len = (int)c.getLength();
                        // read the data in chunks as it arrives; if we got the
                        // content-length, read no more than that much data
                        bout = new ByteArrayOutputStream();
                        byte[] chunk = new byte[1024];
                        int remaining = len;
                        int n;
                        while (remaining != 0) {
                            // With len 2500 the reads ask for 1024, 1024, then 452, and remaining
                            // reaches 0 and ends the loop. With len -1 every read asks for 1024.
                            // With len 0 nothing is read.
                            int want = (remaining > 0 && remaining < chunk.length) ? remaining : chunk.length;
                            if ((n = dis.read(chunk, 0, want)) == -1) {
                                // An early end of stream with a known length throws, and the catch
                                // below logs it, so neither the listener nor the store gets
                                // partial data.
                                if (remaining > 0) {
                                    throw new EOFException();
                                }
                                break;
                            }
                            bout.write(chunk, 0, n);
                            if (remaining > 0) {
                                remaining -= n;
                            }
                        }
                        data = bout.toByteArray();
                        bout.close();

                        // With no listener the bytes are not decoded here but are still saved to
                        // the store below.
                        if (listener != null) {
                        	Image imNetwork = Image.createImage(data, 0, data.length);
                        	listener.addImage(tileId, imNetwork);
                        }
                        
                        if (cacheEnabled && !ImageTilesUtils.rootPath.equals("")) {
	
	                        // We got ourselves an image from the network, now should save it
	                        buffer.setLength(0);
	                        buffer.append("### MapTilesControler.SaveStore ###\n");
	                        buffer.append("### Tile ID: ").append(tileId).append("\n");
	
	                        long start = Calendar.getInstance().getTime().getTime();
	                        // The raw downloaded bytes are saved unchanged under the tile id.
	                        ImageTilesUtils.savePngImage(data, tileId);
	
	                        long end = Calendar.getInstance().getTime().getTime();
	                        long opTime = end - start;
	                        buffer.append("### Operation Time: ").append(opTime).append(" millisecs\n");
	                        buffer.append("### End MapTilesControler.SaveStore ###\n");
	                        Log.debug(buffer.toString());
                        }
                                                
                    } catch (IOException ioe) {
                    	Log.debug("MapTilesControler.getTile().IOException : " + ioe.getMessage());
                    } finally {
                        //cleanup
                        try {
                            // The stream is closed before its connection, and every resource that
                            // was opened is released even after a failure.
                            if (dis != null) dis.close();
                            if (c != null) c.close();
                            if (bout != null) bout.close();
                        } catch(Exception ex) {
                        	Log.debug("MapTilesControler.getTile().Exception : " + ex.getMessage());
                        }
                    }
                }
            }
        });
		
		Log.debug("### Exiting MapTilesControler.getTile() ###");
	}
	
}
