package elnono.wizi.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;

import elnono.wizi.core.Log;

public final class TilesRootStore {
    private RecordStore recordStore;

    //Default Constructor
    public TilesRootStore() {
    }

    //Public APIs

    
    public final String getRoot() {
        String myMapTilesRoot =  "";
        //Try to read record from RMS
        try {
           
            // Open the RecordStore
            recordStore = RecordStore.openRecordStore("tilesRootRMS", true);
            //Read values if they exist
            if (recordStore.getNumRecords() > 0){
                //get root from first record
                byte []data = recordStore.getRecord(1);
                DataInputStream DataIS;
                DataIS = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
                myMapTilesRoot = DataIS.readUTF();
                //open connection to the stored root
                Connector.open("file:///" + myMapTilesRoot, Connector.READ_WRITE).close();
                
            }
            
        }
        //catch exception
        catch (Exception exc) {
           myMapTilesRoot = "";
            //log
            Log.debug("### TilesRms.getRoot(): " + exc.getMessage() + "###"); 
        } //end catch
        finally {
            //Close RMS Record Store
            try { if (recordStore != null) recordStore.closeRecordStore(); } catch (Exception exc) { }
        }
        //Set root from scratch
        //check if rootSet failed
        if (myMapTilesRoot.equals("")) {
            try {
           
            // Open the RecordStore
            recordStore = RecordStore.openRecordStore("tilesRootRMS", true);
            //find a writable root
            myMapTilesRoot = findWritableRoot();
            //create bytearray ouput stream as a buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(20);
            DataOutputStream out = new DataOutputStream ( byteOut );
            out.writeUTF(myMapTilesRoot);
            //get ByteArray
            byte [] data = byteOut.toByteArray();
            //createOrUpdate
            if (recordStore.getNumRecords() > 0) {
                 //update record
                recordStore.setRecord(1, data, 0, data.length);
            }
            else { //otherwise should save settings into new record
                 recordStore.addRecord(data, 0, data.length);                
            }
               //end try
            }
            //catch exception
            catch (Exception exc) {
                Log.debug("### TilesRms.getRoot(): " + exc.getMessage() + "###"); 
            } //end catch
            finally {
                //close recordstore
                try { if (recordStore != null) recordStore.closeRecordStore(); } catch (Exception exc) { }
            }
        } //end if(rootSet)
       
        if (!myMapTilesRoot.equals("")) { //check if there is a writable dir
            Log.debug("### Using Root '" + myMapTilesRoot + "' ###\n"); 
            //check if MapTiles dir exists from now on
            FileConnection mytime2meDir = null;
            try { //create MapTiles dir
                
                mytime2meDir = (FileConnection)
                Connector.open("file:///" + myMapTilesRoot + "MapTiles" + "/",
                        Connector.READ_WRITE);
                //check first if dir exists
                if (!mytime2meDir.exists()) {
                    mytime2meDir.mkdir();
                 
                }
                //save path
                myMapTilesRoot = myMapTilesRoot + "MapTiles" + "/";
            } //end try
            //catch exception
            catch (Exception exc) {
                myMapTilesRoot = "";
                Log.debug("### TilesRms.getRoot().CreateSubDir(): " + exc.getMessage() + "###"); 
            } //end catch
            finally {
                try { if (mytime2meDir != null) mytime2meDir.close(); } catch (Exception exc) { }
            }
            
        }
        return myMapTilesRoot;
    } //end getRoot()

 private static String findWritableRoot() {
        Log.debug("### Entering TilesRms.getWritableRoot() ###");
        //default value
        String myWritableRoot = "";        
	//Declare working objects
	Enumeration roots = null;
	FileConnection myfc = null;
    long myFreeSpace = 0;
    	//Store available roots in 'roots' object
        roots = FileSystemRegistry.listRoots();
        //while there are available root directories
        while (roots.hasMoreElements()) {
        	//Save current root in 'currRoot' object
            String currRoot = (String) roots.nextElement();
            try {
				//create a test fileconnection to test writable access on root directory 					                	
                myfc = (FileConnection) Connector.open("file:///" + currRoot + "t.txt", Connector.READ_WRITE);
                myfc.create();
				//measure freespace in current root
                myFreeSpace = myfc.availableSize();
                myfc.delete(); 
                Log.debug("### Root Found: '" + currRoot + "' ###\n"+ "### Root FreeSpace: " + myFreeSpace + " bytes ###\n" );
                //keep this root if it has free space
                if (myFreeSpace > 0) {
					myWritableRoot = currRoot;
                } //end if
            } //end try
            catch (Exception exc) {
				//log
                Log.debug("### TilesRms.getWritableRoot().IoException: " + exc.getMessage() + "###"); 
            } //end catch
            finally {
                //close connection
                try { if (myfc != null) myfc.close(); } catch (Exception exc) { }
                myfc = null;
            }
        } //end while
  	return myWritableRoot;
} //end findWritableRoot() method

}
