package elnono.wizi.controller;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import elnono.wizi.core.Log;

/**
 * File-store helpers that keep one PNG file per tile id under rootPath.
 */
public final class ImageTilesUtils

{
    
    public static String rootPath;

    /**

     * Loads a PNG image from the device file store under rootPath

     *

     * @param key the file name to load data from

     **/
    public static Image loadPngImage(final String key)

    {

    	Log.debug("### Entering ImageTilesUtils.loadPngImage() ###");
    	Image image = null;
        FileConnection file = null;
        InputStream in = null;

        try

        {
            // Any failure is logged and returns null, which the caller treats as a store miss.
            file = (FileConnection) Connector.open("file:///" + rootPath + key + ".png", Connector.READ_WRITE);

            //Ensure the file we are trying to read exists
            if (file.exists())

            {
                in = file.openInputStream();
                image = Image.createImage(in);
            }
            
        }
        
        catch (final Exception e)

        {
        	Log.debug("### ImageTilesUtils.loadPngImage(): " + e.getMessage() + " ###");
        }

        finally
        {
            try { if (in != null) in.close(); } catch (final Exception e) { }
            try { if (file != null) file.close(); } catch (final Exception e) { }
        }

        return image;
    }

		
    /**

     * Saves byte data as a PNG file in the device file store under rootPath

     *

     * @param data the byte data that will be saved

     * @param key the file name to save it as

     **/
    public static void savePngImage(final byte[] data, final String key)
    {
    	Log.debug("### Entering ImageTilesUtils.savePngImage() ###");

    	// A null key saves nothing.
    	if (key != null)
        {
            FileConnection file = null;
            OutputStream os = null;
            
            try
            {
                file = (FileConnection)Connector.open("file:///" + rootPath + key + ".png", Connector.READ_WRITE);
                // An existing file for this key is reused instead of being created again.
                if (!file.exists())
                {
                    file.create();    //Create the file before writing to it
                }
                file.setHidden(true);        //Hide the file from the user

                os = file.openOutputStream();
                os.write(data);
            }

            catch (final Exception e)
            {
            	// Errors are only logged, so a failed save just means the tile is downloaded again
            	// next time.
            	Log.debug("### ImageTilesUtils.savePngImage(): " + e.getMessage() + " ###");
            }

            finally
            {
                try { if (os != null) os.close(); } catch (final Exception e) { }
                try { if (file != null) file.close(); } catch (final Exception e) { }
            }

        }

    }

	
}
