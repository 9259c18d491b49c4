/*
 * Keeps a username, password, width and height in memory and stores them as record 1 of the RMS
 * store time2meRMS. open must be called first: it opens the store, creating it if absent, then
 * loads the four values from record 1, or writes the current values as the first record if the
 * store is empty. saveSettings overwrites record 1 from the fields, and close releases the store.
 * The record holds two writeUTF strings followed by two ints.
 */
package elnono.wizi.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class UserSettings {

    //PRIVATE dataObjectes
    private String username = "";
    private String password = "";
    private int width = 0;
    private int height = 0;
    /**
     * This stays null until open runs; if saveSettings runs while it is still null, the resulting
     * exception is caught and nothing is saved.
     */
    private RecordStore recordStore;
    //Default Constructor

    public UserSettings() {
     
        return;
    }
    //PUBLIC API
    //Getters

    public final String getUsername() {
        return username;
    }

    //Setters
    public final void setUsername(String username) {
        this.username = username;
    }

    //getters
    public final String getPassword() {
        return password;
    }

    //Setters
    public final void setPassword(String password) {
        this.password = password;
    }

    //getters
    public final int getWidth() {
        return width;
    }

    //Setters
    public final void setWidth(int width) {
        this.width = width;
    }

    //getters
    public final int getHeight() {
        return height;
    }

    //Setters
    public final void setHeight(int height) {
        this.height = height;
    }

    //API
    public final void open() {
       
        //Open Connection
        try {
            
            
            // Open the RecordStore
            recordStore = RecordStore.openRecordStore("time2meRMS", true);
            //Read values if they exist
            if (recordStore.getNumRecords() > 0) {
                // If reading fails partway, the method returns with the fields read so far already
                // replaced; for example, a record holding only the two strings leaves width and
                // height at their earlier values.
                try {
                    //get byte array from first record
                    byte[] data = recordStore.getRecord(1);
                    //now read all values from this entry
                    DataInputStream DataIS;
                    DataIS = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
                    //get strings
                    this.username = DataIS.readUTF();
                    this.password = DataIS.readUTF();
                    //get integers
                    this.width = DataIS.readInt();
                    this.height = DataIS.readInt();  
                   
                }
                catch (Exception exc) {
                    return;

                }
            }
            else { //otherwise create settings
                try {
                    // The 20 bytes are only a starting capacity; with an empty username and
                    // password the record is 12 bytes: two 2-byte UTF length prefixes plus two
                    // 4-byte ints.
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream(20);
                    DataOutputStream out = new DataOutputStream ( byteOut );
                    
                    //first save username and password
                    out.writeUTF(this.username);
                    out.writeUTF(this.password);
                    out.writeInt(this.width);
                    out.writeInt(this.height);
                    out.flush();
                    out.close();
                    byte [] data = byteOut.toByteArray();
                    
                    //finally add record
                    recordStore.addRecord(data, 0, data.length);
                   
                   
                }               

                catch (Exception exc) {


                }
            }

        }

        catch (Exception exc) {
             // Reached when the store cannot be opened or counted; the fields keep their current
             // values.
             System.out.println("failopen");
        } //end catch


    }

    //API
    public final void close() {
        // Errors from closing are ignored, and the field keeps its reference after closing.
        if (recordStore != null) {
            try {
                //Close RMS Record Store
                recordStore.closeRecordStore();

            } //end try
            catch (Exception exc) {


            } //end catch
        }

    }
    //Method

    public final void saveSettings() {

        // Rewrites record 1 in the same layout that open reads, relying on open having added it as
        // a new store's first record, which gets ID 1; any failure is silently swallowed.
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(20);
            DataOutputStream out = new DataOutputStream ( byteOut );

            //first save username and password
            out.writeUTF(this.username);
            out.writeUTF(this.password);


            out.writeInt(this.width);
            out.writeInt(this.height);
            out.flush();
            out.close();
            byte []data = byteOut.toByteArray();
                    
            //finally update first record
            recordStore.setRecord(1, data, 0, data.length);
            
          
        } //end try
        catch (Exception exc) {


        }
    	

        return;
    }
    
}
