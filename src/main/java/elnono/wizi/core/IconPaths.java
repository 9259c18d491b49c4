/*
 * Builds string tables that map short icon keys to resource paths: menu arrows, UI icons at 16, 24
 * and 32 pixels, and user avatars at the same three sizes. The constructor leaves every table
 * empty, so loadIconPaths must run before any lookup finds a path. Because loadIconPaths is
 * protected and final, only this class, its package or subclasses can call it, and none can
 * override it. The six protected cache tables start empty, and nothing in this class writes to
 * them.
 */
package elnono.wizi.core;

import java.util.Hashtable;

public class IconPaths {
    //====VARIABLES=====
    //image files
    //menu Icons
    private Hashtable menuArrows = new Hashtable(10);

    //UI Icons
    private Hashtable icons16 = new Hashtable(10);
    /**
     * Only the flag_green and flag_blue keys are put into the 24 and 32 pixel icon tables, so
     * every other 16 pixel key has no larger size.
     */
    private Hashtable icons24 = new Hashtable(10);
    private Hashtable icons32 = new Hashtable(10);

    //User Icons
    private Hashtable avatars16 = new Hashtable(10);
    /**
     * Every avatar key loaded below is put into all three avatar tables, so a key found at one
     * size is also found at the other two.
     */
    private Hashtable avatars24 = new Hashtable(10);
    private Hashtable avatars32 = new Hashtable(10);

    //Hashtable to be cached
    protected Hashtable icon16Cache = new Hashtable(1);
    /**
     * An initial capacity of 1 is only a sizing hint: a Hashtable grows as entries are added, and
     * its methods are synchronized.
     */
    protected Hashtable icon24Cache = new Hashtable(1);
    protected Hashtable icon32Cache = new Hashtable(1);
    protected Hashtable avatar16Cache = new Hashtable(1);
    protected Hashtable avatar24Cache = new Hashtable(1);
    protected Hashtable avatar32Cache = new Hashtable(1);

    //Default Constructor
    public IconPaths() {
    }
    
    /**
     * Each path is built by plain concatenation; for example 'res' + '/' + '16x16' + '/' +
     * 'clock.png' gives res/16x16/clock.png. Hashtable.put replaces any value already stored under
     * a key, so calling this again leaves the tables holding the same paths.
     */
    protected final void loadIconPaths() {
        //MENU ARROWS
        menuArrows.put("menu_right", "res" + "/" + "menu_arrow_right.png");
        // The arrow entries have no size folder and sit directly under res.
        menuArrows.put("menu_left", "res" + "/" + "menu_arrow_left.png"); 

        
        //TIME16X16 ICONS 
        icons16.put("location_actual", "res" + "/" + "16x16"+ "/" + "location_actual.png" );
        icons16.put("location_keepme", "res" + "/" + "16x16"+ "/" + "location_keepme.png" );
        icons16.put("share_out", "res" + "/" + "16x16"+ "/" + "share_out.png" ); 
        icons16.put("share_in", "res" + "/" + "16x16"+ "/" + "share_in.png" ); 
        icons16.put("location_invisible", "res" + "/" + "16x16"+ "/" + "location_invisible.png" );

        icons16.put("flag_green", "res" + "/" + "16x16"+ "/" + "flag_green.png" ); 
        icons16.put("flag_blue", "res" + "/" + "16x16"+ "/" + "flag_blue.png" ); 
        // The flag keys are the only icon keys set at all three sizes, and each points into the
        // matching 16x16, 24x24 or 32x32 folder.
        icons24.put("flag_green", "res" + "/" + "24x24"+ "/" + "flag_green.png" ); 
        icons24.put("flag_blue", "res" + "/" + "24x24"+ "/" + "flag_blue.png" ); 
        icons32.put("flag_green", "res" + "/" + "32x32"+ "/" + "flag_green.png" ); 
        icons32.put("flag_blue", "res" + "/" + "32x32"+ "/" + "flag_blue.png" ); 


        icons16.put("battery", "res" + "/" + "16x16"+ "/" + "battery.png" );
        icons16.put("battery_add", "res" + "/" + "16x16"+ "/" + "battery_add.png" );
        // Keys do not always match file names, so lookups must use the key: earthHelp resolves to
        // help_earth.png and starOn to star_yellow.png.
        icons16.put("earthHelp", "res" + "/" + "16x16"+ "/" + "help_earth.png" );
        icons16.put("clock", "res" + "/" + "16x16"+ "/" + "clock.png" );
        icons16.put("lockerOpen", "res" + "/" + "16x16"+ "/" + "lockerOpen.png" );
        icons16.put("lockerClose", "/res" + "/" + "16x16"+ "/" + "lockerClose.png" );
        icons16.put("lockerClock", "res" + "/" + "16x16"+ "/" + "lockClock.png" );
        // The media keys play, stop and pause point to media_play.png, media_stop.png and
        // media_pause.png, and lockerClock above points to lockClock.png.
        icons16.put("play", "res" + "/" + "16x16"+ "/" + "media_play.png" );
        icons16.put("stop", "res" + "/" + "16x16"+ "/" + "media_stop.png" );
        icons16.put("pause", "res" + "/" + "16x16"+ "/" + "media_pause.png" );
        icons16.put("message", "res" + "/" + "16x16"+ "/" + "message.png" );
        icons16.put("starOn", "res" + "/" + "16x16"+ "/" + "star_yellow.png" );
        icons16.put("stopWatch", "res" + "/" + "16x16"+ "/" + "stopwatch.png" );



        //PROFILES AVATARS
        avatars16.put("gray_user", "res" + "/" + "avatars16x16"+ "/" + "gray_user.png" );        
        avatars24.put("gray_user", "res" + "/" + "avatars24x24"+ "/" + "gray_user.png" );
        avatars32.put("gray_user", "res" + "/" + "avatars32x32"+ "/" + "gray_user.png" );

        // At 16 pixels the contact key reuses the gray_user image, while its 24 and 32 pixel
        // entries point to id_card.png.
        avatars16.put("contact", "res" + "/" + "avatars16x16"+ "/" + "gray_user.png" );
        avatars24.put("contact", "res" + "/" + "avatars24x24"+ "/" + "id_card.png" );
        avatars32.put("contact", "res" + "/" + "avatars32x32"+ "/" + "id_card.png" );

        // The default key points to the user1 image at each size rather than to a file named
        // default.
        avatars16.put("default", "res" + "/" + "avatars16x16"+ "/" + "user1.png" );
        avatars24.put("default", "res" + "/" + "avatars24x24"+ "/" + "user1.png" );
        avatars32.put("default", "res" + "/" + "avatars32x32"+ "/" + "user1.png" );

        avatars16.put("holmes", "res" + "/" + "avatars16x16"+ "/" + "holmes.png" );
        avatars24.put("holmes", "res" + "/" + "avatars24x24"+ "/" + "holmes.png" );
        avatars32.put("holmes", "res" + "/" + "avatars32x32"+ "/" + "holmes.png" );

        avatars16.put("robber", "res" + "/" + "avatars16x16"+ "/" + "robber.png" );
        avatars24.put("robber", "res" + "/" + "avatars24x24"+ "/" + "robber.png" );
        avatars32.put("robber", "res" + "/" + "avatars32x32"+ "/" + "robber.png" );

        avatars16.put("scientist", "res" + "/" + "avatars16x16"+ "/" + "scientist.png" );
        avatars24.put("scientist", "res" + "/" + "avatars24x24"+ "/" + "scientist.png" );
        avatars32.put("scientist", "res" + "/" + "avatars32x32"+ "/" + "scientist.png" );

        avatars16.put("angel", "res" + "/" + "avatars16x16"+ "/" + "angel.png" );
        avatars24.put("angel", "res" + "/" + "avatars24x24"+ "/" + "angel.png" );
        avatars32.put("angel", "res" + "/" + "avatars32x32"+ "/" + "angel.png" );

         avatars16.put("apple", "res" + "/" + "avatars16x16"+ "/" + "apple.png" );
        avatars24.put("apple", "res" + "/" + "avatars24x24"+ "/" + "apple.png" );
        avatars32.put("apple", "res" + "/" + "avatars32x32"+ "/" + "apple.png" );

        avatars16.put("devil", "res" + "/" + "avatars16x16"+ "/" + "devil.png" );
        avatars24.put("devil", "res" + "/" + "avatars24x24"+ "/" + "devil.png" );
        avatars32.put("devil", "res" + "/" + "avatars32x32"+ "/" + "devil.png" );

        // Avatar folders follow the pattern avatarsNxN, so the 24 pixel dude1 entry is
        // res/avatars24x24/dude1.png.
        avatars16.put("dude1", "res" + "/" + "avatars16x16"+ "/" + "dude1.png" );
        avatars24.put("dude1", "res" + "/" + "avatars24x24"+ "/" + "dude1.png" );
        avatars32.put("dude1", "res" + "/" + "avatars32x32"+ "/" + "dude1.png" );
        avatars16.put("dude2", "res" + "/" + "avatars16x16"+ "/" + "dude2.png" );
        avatars24.put("dude2", "res" + "/" + "avatars24x24"+ "/" + "dude2.png" );
        avatars32.put("dude2", "res" + "/" + "avatars32x32"+ "/" + "dude2.png" );
        avatars16.put("dude4", "res" + "/" + "avatars16x16"+ "/" + "dude4.png" );
        avatars24.put("dude4", "res" + "/" + "avatars24x24"+ "/" + "dude4.png" );
        avatars32.put("dude4", "res" + "/" + "avatars32x32"+ "/" + "dude4.png" );
        avatars16.put("dude5", "res" + "/" + "avatars16x16"+ "/" + "dude5.png" );
        avatars24.put("dude5", "res" + "/" + "avatars24x24"+ "/" + "dude5.png" );
        avatars32.put("dude5", "res" + "/" + "avatars32x32"+ "/" + "dude5.png" );
        avatars16.put("ghost", "res" + "/" + "avatars16x16"+ "/" + "ghost.png" );
        avatars24.put("ghost", "res" + "/" + "avatars24x24"+ "/" + "ghost.png" );
        avatars32.put("ghost", "res" + "/" + "avatars32x32"+ "/" + "ghost.png" );
        avatars16.put("magician", "res" + "/" + "avatars16x16"+ "/" + "magician.png" );
        avatars24.put("magician", "res" + "/" + "avatars24x24"+ "/" + "magician.png" );
        avatars32.put("magician", "res" + "/" + "avatars32x32"+ "/" + "magician.png" );
        avatars16.put("schoolboy", "res" + "/" + "avatars16x16"+ "/" + "schoolboy.png" );
        avatars24.put("schoolboy", "res" + "/" + "avatars24x24"+ "/" + "schoolboy.png" );
        avatars32.put("schoolboy", "res" + "/" + "avatars32x32"+ "/" + "schoolboy.png" );
         avatars16.put("security_agent", "res" + "/" + "avatars16x16"+ "/" + "security_agent.png" );
        avatars24.put("security_agent", "res" + "/" + "avatars24x24"+ "/" + "security_agent.png" );
        avatars32.put("security_agent", "res" + "/" + "avatars32x32"+ "/" + "security_agent.png" );
        avatars16.put("user3", "res" + "/" + "avatars16x16"+ "/" + "user3.png" );
        avatars24.put("user3", "res" + "/" + "avatars24x24"+ "/" + "user3.png" );
        avatars32.put("user3", "res" + "/" + "avatars32x32"+ "/" + "user3.png" );
        avatars16.put("woman3", "res" + "/" + "avatars16x16"+ "/" + "woman3.png" );
        avatars24.put("woman3", "res" + "/" + "avatars24x24"+ "/" + "woman3.png" );
        avatars32.put("woman3", "res" + "/" + "avatars32x32"+ "/" + "woman3.png" );


    }

}
