/*
 * Coordinates the app's screens with a network agent. It reacts to results the agent reports
 * (sign-in, chunked friend, place and contact lists, notifications, positions) by updating the
 * friends, places and map screens. It also turns user actions into agent requests followed by a
 * screen change through flowAction. A single instance is made by createInstance and reached
 * through the static field. flowAction(1) must run before most other methods, because it fetches
 * gui and the three panels they use. While cell mode is 2, two java.util.Timer objects refresh
 * data every 30 seconds, and reset, destroy and setCellMode cancel or recreate them.
 */
package elnono.wizi.controller;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import elnono.wizi.core.AppService;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.core.Log;
import elnono.wizi.model.GeoPoint;
import elnono.wizi.model.Place;
import elnono.wizi.model.Route;
import elnono.wizi.model.Track;
import elnono.wizi.model.Waypoint;
import elnono.wizi.model2.NotificationRecord;
import elnono.wizi.model2.ItemRecord;
import elnono.wizi.store.TagRecord;
import elnono.wizi.store.MessageRecord;
import elnono.wizi.store.FlagRecord;
import elnono.wizi.store.LocationShare;
import elnono.wizi.store.InviteRecord;
import elnono.wizi.store.PlaceRecord;
import elnono.wizi.ui.AskLocationScreen;
import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.MapScreen;
import elnono.wizi.ui.MessageScreen;
import elnono.wizi.ui.PlacesScreen;
import elnono.wizi.ui.SharePlaceScreen;
import elnono.wizi.ui.ShareLocationScreen;
import elnono.wizi.ui.EditPlaceScreen;

public final class AppController {
    /**
     * Set by createInstance and null until then, so createInstance must run before anything reads
     * it.
     */
    public static AppController instance;

    private GuiController gui;
    private FriendsScreen friendsPanel;
    private PlacesScreen placesPanel;
    private MapScreen mapPanel;

    /**
     * Both the first delay and the repeat period of the friends refresh task, in milliseconds:
     * 30000 ms is 30 seconds.
     */
    private int cellPeriod = 30000;
    private FriendsRefreshTask cellTask;
    private Timer cellTimer;

    /**
     * Delay and period in milliseconds for the task that calls refreshIfLoggedIn.
     */
    private int refreshPeriod = 30000;
    private AutoRefreshTask refreshTask;
    private Timer refreshTimer;

    /**
     * Kept by setListener and cleared by flowAction(6).
     */
    private Screen listener;
    /**
     * Notification currently shown in the alert dialog; showNotification sets it and
     * handleNotificationAction clears it.
     */
    private NotificationRecord pendingNotification = null;
    /**
     * Set to 3 for an invisible record, 2 for keepMeAt and 1 otherwise, as onLoginComplete,
     * resumeTracking, applyPendingJoin and pauseTracking assign it.
     */
    private byte locationMode = 1;
    /**
     * 2 keeps the refresh timers and GPS running and 1 stops them; setCellMode holds the rules.
     */
    private byte cellMode = 2;
    private boolean loggedIn = false;
    /**
     * Set by sendCheckIn and forceJoin and consumed by applyPendingJoin.
     */
    private boolean joinPending = false;

    /**
     * Both timers start here with a 30 s first delay, so a run can come before flowAction(1) sets
     * gui. refreshIfLoggedIn tests loggedIn first, and loggedIn stays false until a sign-in
     * succeeds.
     */
    private AppController() {
        cellTimer = new Timer();
        cellTask = new FriendsRefreshTask();
        refreshTask = new AutoRefreshTask();

        // schedule(task, delay, period) uses 30000 for both, so the first run comes 30 s after
        // construction and then every 30 s.
        cellTimer.schedule(cellTask, cellPeriod, cellPeriod);
        refreshTimer = new Timer();
        refreshTimer.schedule(refreshTask, refreshPeriod, refreshPeriod);
    }

    public static void createInstance() {
        instance = new AppController();
    }

    public final void setListener(Screen screen) {
        listener = screen;
    }

    /**
     * Converts a server record into display data. Both timestamps are read as UTC, shifted by the
     * local offset and compared with now to pick an availability category, and the remaining
     * fields are copied across.
     */
    private static FlagRecord buildPlaceInfo(ItemRecord item) {
        // Timestamps are read by fixed character positions: year 0–4, month 5–7, day 8–10, hour
        // 11–13, minute 14–16, second 17–19. A shorter or differently laid out string makes
        // substring or parseInt throw.
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getDefault();
        // local time zone offset, added to the UTC timestamps from the server
        long offset = timeZone.getOffset(GregorianCalendar.AD, calendar.get(Calendar.YEAR), 
        		calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_WEEK), 0);
        FlagRecord info = new FlagRecord();

        // A UTC calendar starts at the current instant, which is kept as serverTime before its
        // fields are overwritten with the parsed time.
        calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date serverTime = calendar.getTime();
        String date = item.lastUpdate;
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(8, 10)));
        // Calendar months count from 0, so month text 03 becomes 2.
        calendar.set(Calendar.MONTH, Integer.parseInt(date.substring(5, 7)) - 1);
        calendar.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(11, 13)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(date.substring(14, 16)));
        calendar.set(Calendar.SECOND, Integer.parseInt(date.substring(17, 19)));
        Date startTime = calendar.getTime();
        // The offset was computed for the current local day at millisecond 0, so both timestamps
        // get the same fixed shift; a +2 h zone adds 7,200,000 ms.
        startTime.setTime(startTime.getTime() + offset);
        calendar.setTime(startTime);
        Date start = calendar.getTime();

        // Worked example: 90 minutes between start and now gives minutesSinceArrive 90 and
        // hoursSinceArrive 1.
        long minutesSinceArrive = (serverTime.getTime() - start.getTime())/(1000 * 60);
        // Integer division truncates, so 119 minutes gives 1 hour.
        long hoursSinceArrive = (serverTime.getTime() - start.getTime())/(1000 * 3600);

        // The same calendar is reused, and every date and time field is set again from lastUsed.
        date = item.lastUsed;
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(8, 10)));
        calendar.set(Calendar.MONTH, Integer.parseInt(date.substring(5, 7)) - 1);
        calendar.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(11, 13)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(date.substring(14, 16)));
        calendar.set(Calendar.SECOND, Integer.parseInt(date.substring(17, 19)));
        Date endTime = calendar.getTime();
        endTime.setTime(endTime.getTime() + offset);
        calendar.setTime(endTime);
        Date end = calendar.getTime();
        long minutesSinceDepart = (serverTime.getTime() - end.getTime())/(1000 * 60);
        
        // category reflects how recent the position is
        if (item.keepMeAt) {
        	// 720 hours is 30 days: keepMeAt with 100 hours since arrival gives 4, and with 800
        	// hours gives 5.
        	if (hoursSinceArrive < 720) {
        		info.availability = 4;
        	} else {
        		info.availability = 5;
        	}
        } else if (item.invisible) {
        	if (hoursSinceArrive < 720) {
        		info.availability = 7;
        	} else {
        		info.availability = 8;
        	}
        } else if (minutesSinceDepart < 15) {
	        if (minutesSinceArrive < 5) {
	        	info.availability = 1;
	        } else if (minutesSinceArrive < 15) {
	        	info.availability = 2;
	        } else if (minutesSinceArrive < 30) {
	        	info.availability = 3;
	        } else if (hoursSinceArrive < 24) {
	        	info.availability = 4;
	        }
        } else {
        	// A departure 15 minutes or more ago is judged only by whether arrival is under 30
        	// days, giving 7 or 8 as in the invisible case.
        	if (hoursSinceArrive < 720) {
        		info.availability = 7;
        	} else {
        		info.availability = 8;
        	}
        }

        info.locationUnknown = item.invisible;
        info.keepMeAt = item.keepMeAt;
        info.avatar = item.avatar;
        info.url = item.namespace;
        // Starts as an empty string, so a null item.placeName never reaches the result.
        info.placeName = "";
        if (item.placeName != null) {
        	info.placeName = item.placeName;
        }
        info.pinned = item.readEulaMobile;
        info.title = item.name;
        info.name = item.friendlyName;
        info.privacy = (byte)item.privacy;
        // Any myPrivacy text other than exactly Invisible counts as visible.
        info.visible = !item.myPrivacy.equals("Invisible");

        // Without a track the coordinates are not set, and hasLocation tells readers to ignore
        // them.
        if (item.track == null) {
            info.hasLocation = false;
        } else {
            info.hasLocation = true;
            info.longitude = item.track.longitude;
            info.latitude = item.track.latitude;
        }
        return info;
	}

    /**
     * Polls for notifications and the user's own record. It is skipped before sign-in and while an
     * alert dialog is showing. AutoRefreshTask calls it every 30 s, and the refresh methods call
     * it after each fetch.
     */
    private void refreshIfLoggedIn() {
        if (loggedIn && !gui.hasAlertDialog()) {
            Agent.instance.getNotification();
            Agent.instance.getMeFromServer();
        }
    }

    /**
     * Expects pendingNotification to be set by showNotification, and clears it so the next
     * notification can be shown. Reply 5 also opens the message screen addressed to the notifying
     * tag, when it is one of the friend tags.
     */
    public final void handleNotificationAction(int reply) {
        gui.clearAlertDialog();
        // The tag is looked up before pendingNotification is cleared, because both this lookup and
        // notificationReply read it.
        Route tag = (Route)Agent.instance.getFriendTagFromId(pendingNotification.timeTagIdOrigin);

        Agent.instance.notificationReply(pendingNotification, reply);
        pendingNotification = null;
        if (reply == 5 && tag != null) {
            writeMessage(tag.name, tag.friendlyName);
        }
    }

    /**
     * Receives the sign-in result, and an item with id above zero counts as success. On success it
     * sets the location mode from the record (invisible wins over keepMeAt), updates the panels,
     * starts GPS, shows a screen and starts the first friends and places fetch. On failure it
     * returns to sign-in and shows an alert.
     */
    public final void onLoginComplete(ItemRecord item) {
        Log.debug("### Entering AppControler.loginComplete ###");
        if (item != null && item.id > 0) {
        	loggedIn = true;

            if (item.invisible) {
            	locationMode = 3;
            } else if (item.keepMeAt) {
            	locationMode = 2;
            } else {
            	locationMode = 1;
            }

            friendsPanel.applyLocationMode(locationMode);
            placesPanel.applyLocationMode(locationMode);
            mapPanel.applyLocationMode(locationMode);

            Agent.instance.startGPS();

            // In state 3 the sign-in screen stays up marked busy. From any other state the friends
            // screen is shown.
            if (gui.getCurrentState() == 3) {
                // Both branches refresh the user's own entry and the routes; only the other branch
                // checks the version.
                friendsPanel.refreshSelf();
                mapPanel.refreshRoutes();
                gui.getSignInScreen().onDialogClosed(true);
            } else {
                friendsPanel.refreshSelf();
                mapPanel.refreshRoutes();
                Agent.instance.checkVersion();
                
                flowAction(5);
            }
            friendsPanel.setStatusMessage(LocaleBundle.instance.getLabel("Friends.Fetching"));
            placesPanel.showStatusText(LocaleBundle.instance.getLabel("Places.Fetching"));
            mapPanel.setStatusDetail(LocaleBundle.instance.getLabel("Map.Refresh"));
            // Both fetches pass true, as refreshFriendsPanel and refreshPlacesPanel do.
            Agent.instance.getFriends(true);
            Agent.instance.getPlaces(true);
            // After reset has nulled the timers, this restarts them while cell mode is still 2. On
            // the first sign-in the constructor's timers exist and are left alone.
            if (cellMode == 2 && cellTimer == null) {
                setCellMode(cellMode);
            }

            refreshIfLoggedIn();
        } else {
        	// Clearing loggedIn stops the timer polls from calling the agent, and the alert
        	// follows the screen change.
        	loggedIn = false;
            if (gui.getCurrentState() == 3) {
                gui.getSignInScreen().onDialogClosed(false);
            } else {
                gui.showSignIn();
            }
            gui.showAlertBox(LocaleBundle.instance.getLabel("SignIn.Fail"));
        }
    }

    /**
     * Chunked places load: begin clears the list count and the map group chunks, add appends each
     * chunk to both, and end trims the list and closes the map chunks. The calls are meant to come
     * in that order. All three do nothing while placesPanel is null, that is before flowAction(1)
     * or after flowAction(6).
     */
    public final void beginPlacesChunks() {
        Log.debug("### Entering AppControler.getPlacesChunksStart ###");
        if (placesPanel != null) {
            placesPanel.showStatusText(LocaleBundle.instance.getLabel("Places.Fetching"));
            mapPanel.setStatusDetail(LocaleBundle.instance.getLabel("Places.Fetching"));
            placesPanel.resetPlaceCount();
            mapPanel.clearGroupChunks();
        }
    }

    public final void endPlacesChunks() {
        Log.debug("### Entering AppControler.getPlacesChunksEnd ###");
        if (placesPanel != null) {
            placesPanel.trimPlaces();
            mapPanel.endGroupChunks();
        }
    }

    /**
     * Both screens receive the same array, and the status text is set again for every chunk.
     */
    public final void addPlacesChunks(Place[] list) {
        Log.debug("### Entering AppControler.getPlacesChunks ###");
        if (placesPanel != null) {
            placesPanel.showStatusText(LocaleBundle.instance.getLabel("Places.Fetching"));
            mapPanel.setStatusDetail(LocaleBundle.instance.getLabel("Places.Fetching"));
            placesPanel.addPlaces(list);
            mapPanel.addGroupChunk(list);
        }
    }

    /**
     * Friends follow the same begin, add and end order as places, updating both the list and the
     * map, with the guard on friendsPanel.
     */
    public final void beginFriendsChunks() {
        Log.debug("### Entering AppControler.getFriendsChunksStart ###");
        if (friendsPanel != null) {
            friendsPanel.setStatusMessage(LocaleBundle.instance.getLabel("Friends.Fetching"));
            mapPanel.setStatusDetail(LocaleBundle.instance.getLabel("Friends.Fetching"));
            friendsPanel.resetFriendsIndex();
            mapPanel.startFriendsChunks();
        }
    }

    public final void endFriendsChunks() {
        Log.debug("### Entering AppControler.getFriendsChunksEnd ###");
        if (friendsPanel != null) {
            friendsPanel.endFriendChunks();
            mapPanel.endFriendsChunks();
        }
    }

    /**
     * Each friends chunk goes to both the friends screen and the map.
     */
    public final void addFriendsChunks(Place[] list) {
        Log.debug("### Entering AppControler.getFriendsChunks ###");
        if (friendsPanel != null) {
            friendsPanel.setStatusMessage(LocaleBundle.instance.getLabel("Friends.Fetching"));
            mapPanel.setStatusDetail(LocaleBundle.instance.getLabel("Friends.Fetching"));
            friendsPanel.addFriendChunk(list);
            mapPanel.addFriendsChunk(list);
        }
    }

    /**
     * Contacts go to the friends screen only; the map is not involved.
     */
    public final void beginContactsChunks() {
        Log.debug("### Entering AppControler.getContactsChunksStart ###");
        if (friendsPanel != null) {
            friendsPanel.setStatusMessage(LocaleBundle.instance.getLabel("Contacts.Fetching"));
            friendsPanel.resetContactsIndex();
        }
    }

    public final void addContactsChunks(Place[] list) {
        Log.debug("### Entering AppControler.getContactsChunks ###");
        if (friendsPanel != null) {
            friendsPanel.setStatusMessage(LocaleBundle.instance.getLabel("Contacts.Fetching"));
            friendsPanel.addContactChunk(list);
        }
    }

    /**
     * endContactChunks runs after the label is set, so any status it sets takes its place.
     */
    public final void endContactsChunks() {
        Log.debug("### Entering AppControler.getContactsChunksEnd ###");
        if (friendsPanel != null) {
            friendsPanel.setStatusMessage(LocaleBundle.instance.getLabel("Contacts.Fetching"));
            friendsPanel.endContactChunks();
        }
    }

    /**
     * Ignored while the map panel is not yet available.
     */
    public final void showRoute(GeoPoint[] route) {
        if (mapPanel != null) {
            mapPanel.showRoute(route);
        }
    }

    /**
     * Empty or null version text is ignored. Both versions are compared as floats, so server 1.3
     * against local 1.2 shows the update alert, while an equal or lower server version only logs.
     * Text that is not a number makes parseFloat throw NumberFormatException.
     */
    public final void checkServerVersion(String versionNumber) {
        if (versionNumber != null && !versionNumber.equals("")) {
            Log.debug("Server Version:" + versionNumber);
            Log.debug("Local Version:" + AppService.getVersionNumber());
            float serverVersion = Float.parseFloat(versionNumber);

            if (serverVersion > Float.parseFloat(AppService.getVersionNumber())) {
                Log.debug("Wizi Needs Update");
                gui.showNewVersionAlert();
            } else {
                Log.debug("Wizi Don't Need Update");
            }
        }
    }

    /**
     * State 4 refetches friends and state 5 refetches places; in any other state nothing is
     * fetched.
     */
    public final void resumeFetchByState() {
        if (gui.getCurrentState() == 4) {
            refreshFriendsPanel();
        } else if (gui.getCurrentState() == 5) {
            refreshPlacesPanel();
        }
    }

    /**
     * Invites are passed whole to the friends screen, which must already be set.
     */
    public final void setNotifications(Place[] list) {
        Log.debug("### Entering AppControler.getNotificationsByTypeComplete ###");
        friendsPanel.updateInvites(list);
    }

    /**
     * Shows one notification as an alert. It goes ahead only when no notification is pending, or
     * one is pending with no dialog up, and the item is non-null with a non-zero id and at least
     * one friend tag exists. Otherwise the call is dropped.
     */
    public final void showNotification(NotificationRecord item) {
        if (((pendingNotification == null) || ((pendingNotification != null) && (gui.hasAlertDialog() == false)))  && ((item != null) && (item.id != 0) && (Agent.instance.getFriendTagCount() > 0))) {
            Route friend = (Route)Agent.instance.getFriendTagFromId(item.timeTagIdOrigin);
            // The icon is 1 unless the notification came from someone else. In that case Invite,
            // Ask and Share use 2, Message uses 3, and any other type keeps 1.
            int icon = 1;

            if (Agent.instance.getCurrentState().name.equalsIgnoreCase(item.timeTagOrigin) == false) {
                if (item.type.equals("Invite")) {
                    icon = 2;
                } else if (item.type.equals("Ask")) {
                    icon = 2;
                } else if (item.type.equals("Message")) {
                    icon = 3;
                } else if (item.type.equals("Share")) {
                    icon = 2;
                }
            }

            // Stored before the dialog opens so that handleNotificationAction can answer it.
            pendingNotification = item;
            StringBuffer messageText = new StringBuffer(50);
            String friendId = "";
            String friendRef = "";

            // Names come from the friend tag when it is found, else from the origin text when data
            // is present; otherwise both stay empty.
            if (friend != null) {
                friendId = friend.name;
                friendRef = friend.friendlyName;
            } else if (item.data != null) {
                friendId = item.timeTagOrigin;
                friendRef = item.timeTagOrigin;
            }
            
            // notificationTime has the same fixed layout as in buildPlaceInfo and gets the same
            // local offset.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    		String date = item.notificationTime;
    	    calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(8, 10)));
    	    calendar.set(Calendar.MONTH, Integer.parseInt(date.substring(5, 7)) - 1);
    	    calendar.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
    	    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(11, 13)));
    	    calendar.set(Calendar.MINUTE, Integer.parseInt(date.substring(14, 16)));
    	    calendar.set(Calendar.SECOND, Integer.parseInt(date.substring(17, 19)));
    	    Calendar localCalendar = Calendar.getInstance();
    	    TimeZone timeZone = TimeZone.getDefault();
    		long offset = timeZone.getOffset(GregorianCalendar.AD, localCalendar.get(Calendar.YEAR), 
    				localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DAY_OF_MONTH), localCalendar.get(Calendar.DAY_OF_WEEK), 0);
    	    Date startTime = calendar.getTime();
    	    startTime.setTime(startTime.getTime() + offset);
    	    calendar.setTime(startTime);
            // The hour is not padded but the minute is, so 9 h 5 min gives "9:05 ".
            messageText.append(calendar.get(Calendar.HOUR_OF_DAY)).append(":");

            if (calendar.get(Calendar.MINUTE) < 10) {
                messageText.append("0");
            }
            messageText.append(calendar.get(Calendar.MINUTE)).append(" ");

            // When the current user sent the original item, the dialog names the receiver and
            // shows a fixed confirmation text, and an accepted Invite also refetches friends. Any
            // other type adds no text after the name.
            if (Agent.instance.getCurrentState().name.equalsIgnoreCase(item.timeTagOrigin) == true) {
                friendId = item.timeTagDestination;
                friendRef = item.timeTagDestination;

                messageText.append(friendRef).append(" : ");

                if (item.type.equals("Ask")) {
                    messageText.append("read your message and is visible to you.");
                } else if (item.type.equals("Invite")) {
                    messageText.append("accepted your invitation and will appear in your Friends list.");
                    refreshFriendsPanel();
                } else if (item.type.equals("Message")) {
                    messageText.append("your message was read by ").append(friendRef);
                } else if (item.type.equals("Share")) {
                    messageText.append("You're now sharing ").append(item.message).append(" with ").append(friendRef);
                }
            } else {
                // Incoming notifications show the sender name followed by the message text.
                messageText.append(friendRef).append(" : ");
                messageText.append(item.message);
            }
            gui.showAlertDialog(messageText.toString(), icon, friendId, friendRef);
        }
    }

    public final void resumeFetchByStateAgain() {
        if (gui.getCurrentState() == 4) {
            refreshFriendsPanel();
        } else if (gui.getCurrentState() == 5) {
            refreshPlacesPanel();
        }
    }

    /**
     * Routes a position answer: records whose icon is Person update the friends screen, and all
     * others go to the places screen. Invisible items carry only a title, items with vias get full
     * info plus a travel time, and others send an empty FlagRecord. A null item clears both
     * screens.
     */
    public final void handleTimeTagPosition(ItemRecord item) {
        Log.debug("### Entering AppControler.getTimeTagPositionComplete ###");
        if (item != null) {
            FlagRecord info = new FlagRecord();
            if (item.invisible) {
                info.title = item.name;
                info.travelTime = "";
                info.locationUnknown = true;
            } else if (item.vias != null) {
                info = AppController.buildPlaceInfo(item);
                // The travel time is the minutes of the first time of the first via, so both
                // arrays need an element; an empty one throws ArrayIndexOutOfBoundsException.
                info.travelTime = String.valueOf(item.vias[0].times[0].minutes);
            }
            if (!item.icon.equals("Person")) {
                placesPanel.updateTravelTime(info);
            } else {
                friendsPanel.updateFriendLocation(info);
            }
        } else {
            friendsPanel.updateFriendLocation(null);
            placesPanel.updateTravelTime(null);
        }
    }

    /**
     * Tells the friends screen the user's record changed, without a fetch; refreshFriendsOnly does
     * the same.
     */
    public final void refreshFriends() {
        friendsPanel.onMeChanged();
    }

    /**
     * Also refetches friends and polls, through refreshFriendsPanel.
     */
    public final void refreshFriendsAndMap() {
        friendsPanel.onMeChanged();
        refreshFriendsPanel();
    }

    public final void refreshFriendsOnly() {
        friendsPanel.onMeChanged();
    }

    /**
     * Only friendsPanel is checked; flowAction(1) and reset assign all three panels together.
     */
    public final void applyLocationModeAll(byte mode) {
        if (friendsPanel == null) {
            return;
        }
        friendsPanel.applyAvailabilityMode(mode);
        placesPanel.applyAvailabilityMode(mode);
        mapPanel.applyAvailabilityMode(mode);
    }

    /**
     * Only the friends screen is told the new mode; the places and map screens keep theirs.
     */
    public final void updateLocationMode(byte mode) {
        Log.debug("### Entering AppControler.updateLocationMode ###");
        locationMode = mode;
        friendsPanel.applyLocationMode(locationMode);
    }

    public final void updateImHereStatus(String status) {
        Log.debug("### Entering AppControler.updateImHereStatus ###");
        mapPanel.refreshRoutes();

        if (status == null || status.equals("")) {
            friendsPanel.setMyPlaceName("");
            friendsPanel.setStatusHint("");
            placesPanel.setStatusText("");
            mapPanel.setStatusText("");
            return;
        }
        friendsPanel.setMyPlaceName(status);
        friendsPanel.setStatusHint(new StringBuffer().append("I'm @ ").append(status).toString());
        placesPanel.setStatusText(new StringBuffer().append("I'm @ ").append(status).toString());
        mapPanel.setStatusText(new StringBuffer().append("I'm @ ").append(status).toString());
    }

    /**
     * Each show-on-map method positions the map first, then switches to it with action 15.
     */
    public final void showMap() {
        mapPanel.showMeOnMap();
        flowAction(15);
    }

    public final void showFriendOnMap(String name) {
        mapPanel.showFriendOnMap(name);
        flowAction(15);
    }

    public final void showPlaceOnMap(String placeName) {
        mapPanel.showGroupOnMap(placeName);
        flowAction(15);
    }

    public final boolean isLoggedIn() {
        return loggedIn;
    }

    public final void openUrl(String url) {
        gui.openUrl(url);
    }

    public final void showInfo(String message) {
        gui.showAlertBox(message);
    }

    public final byte getCellMode() {
        return cellMode;
    }

    /**
     * Mode 2 starts GPS and the refresh timers, cancelling any running ones; any other value is
     * stored as 1 and stops them. New TimerTask and Timer objects are created because a TimerTask
     * can be scheduled only once and a cancelled Timer accepts no new tasks.
     */
    public final void setCellMode(byte mode) {
        cellMode = mode;
        // mode 2 starts the periodic refresh timers, any other mode stops them
        if (cellMode == 2) {
            friendsPanel.setCellMode(2);
            cellMode = 2;
            // cellTimer and refreshTimer are created and nulled together, so checking cellTimer
            // covers both.
            if (cellTimer != null) {
                cellTimer.cancel();
                refreshTimer.cancel();
            }
            cellTask = new FriendsRefreshTask();
            refreshTask = new AutoRefreshTask();
            cellTimer = new Timer();

            cellTimer.schedule(cellTask, cellPeriod, cellPeriod);
            refreshTimer = new Timer();
            refreshTimer.schedule(refreshTask, refreshPeriod, refreshPeriod);
            Agent.instance.startGPS();
            Log.debug("### Entering Agent.startCellID ###");
        } else {
            friendsPanel.setCellMode(1);
            cellMode = 1;
            Agent.instance.stopGPS();
            Log.debug("### Entering Agent.stopCellID ###");

            if (cellTimer != null) {
                cellTimer.cancel();
                cellTimer = null;
                refreshTimer.cancel();
                refreshTimer = null;
                cellTask = null;
                refreshTask = null;
            }
        }
    }

    public final byte getLocationMode() {
        return locationMode;
    }

    /**
     * A place with this name must exist, as the looked-up tag is dereferenced. isNew false makes
     * editPlace update the place rather than add it.
     */
    public final void showEditPlace(String placeName) {
        PlaceRecord record = new PlaceRecord();
        record.isNew = false;

        Waypoint tag = (Waypoint)Agent.instance.getPlaceTagFromName(placeName);
        record.latitude = tag.latitude;
        record.longitude = tag.longitude;
        record.title = tag.friendlyName;
        record.privacy = tag.privacy;
        record.description = tag.description;
        record.id = tag.id;

        EditPlaceScreen screen = gui.createEditPlaceScreen();
        screen.loadPlace(record);
        gui.showEditPlace();
    }

    /**
     * isNew true sends the record down the add path of editPlace, and only the coordinates are
     * filled.
     */
    public final void addPlaceAt(double latitude, double longitude) {
        PlaceRecord record = new PlaceRecord();
        record.isNew = true;
        record.latitude = latitude;
        record.longitude = longitude;

        EditPlaceScreen screen = gui.createEditPlaceScreen();
        screen.loadPlace(record);
        gui.showEditPlace();
    }

    public final void showShareLocation(String contactName) {
        ShareLocationScreen screen = gui.getShareLocationScreen();
        screen.setContactName(contactName);
        gui.showShareLocation();
    }

    /**
     * The message screen is created even with a null recipient, but it is shown only when both
     * values are present.
     */
    public final void writeMessage(String recipientId, String recipientName) {
        MessageScreen screen = gui.createMessageScreen();

        if (!(recipientId == null || recipientName == null)) {
            screen.setRecipient(recipientId, recipientName);
            gui.showMessage();
        }
    }

    /**
     * As in writeMessage, the request screen is shown only when friendName and friendId are
     * non-null; locationName is not checked.
     */
    public final void askLocation(String friendName, String friendId, String locationName) {
        AskLocationScreen screen = gui.createAskLocationScreen();

        if (!(friendName == null || friendId == null)) {
            screen.setRequest(friendName, friendId, locationName);
            gui.showAskLocation();
        }
    }

    /**
     * One TagRecord is built per friend tag, copying name and friendlyName. With no tags the
     * screen gets an empty array.
     */
    public final void sharePlace(String tagName, String displayName) {
        SharePlaceScreen screen = gui.createSharePlaceScreen();

        if (!(tagName == null || displayName == null)) {
            screen.setPlace(tagName, displayName);

            Place[] tags = Agent.instance.getFriendTags();
            TagRecord[] entries = new TagRecord[tags.length];

            for (int i = 0;i < entries.length; i++) {
                entries[i] = new TagRecord();
                entries[i].tag = tags[i].name;
                entries[i].name = tags[i].friendlyName;
            }
            screen.showTags(entries);
            gui.showSharePlace();
        }
    }

    /**
     * After sending, returns to the screen the user came from: previous state 4 shows friends (5),
     * 5 shows places (8) and 6 shows the map (15). Any other state leaves the current screen.
     */
    public final void sendMessage(MessageRecord message) {
        Agent.instance.sendMessage(message);

        if (gui.getPreviousState() == 4) {
            flowAction(5);
        } else if (gui.getPreviousState() == 5) {
            flowAction(8);
        } else if (gui.getPreviousState() == 6) {
            flowAction(15);
        }
    }

    /**
     * The update path changes the cached tag object from getPlaceTagFromId in place before
     * updateTag sends it, and privacy is narrowed to a byte.
     */
    public final void editPlace(PlaceRecord request) {
        if (request.isNew == true) {
            Agent.instance.addPlace(request);
        } else {
            Log.debug("### Entering Agent.editPlace ###");
            Waypoint place = (Waypoint)Agent.instance.getPlaceTagFromId(request.id);
            place.friendlyName = request.title;
            place.description = request.description;
            place.privacy = (byte)request.privacy;
            place.latitude = request.latitude;
            place.longitude = request.longitude;
            Agent.instance.updateTag(place);
        }

        // The return to the previous screen maps states as in sendMessage.
        if (gui.getPreviousState() == 4) {
            flowAction(5);
        } else if (gui.getPreviousState() == 5) {
            flowAction(8);
        } else if (gui.getPreviousState() == 6) {
            flowAction(15);
        }
    }

    /**
     * Sends the share, then returns by the same state mapping as sendMessage.
     */
    public final void shareMyLocation(LocationShare share) {
        Agent.instance.sendShareMyLocation(share);

        if (gui.getPreviousState() == 4) {
            flowAction(5);
        } else if (gui.getPreviousState() == 5) {
            flowAction(8);
        } else if (gui.getPreviousState() == 6) {
            flowAction(15);
        }
    }

    /**
     * Sends the invite, then returns to the screen it came from, as sendMessage does.
     */
    public final void inviteFriend(InviteRecord invite) {
        Agent.instance.sendInviteFriend(invite);

        if (gui.getPreviousState() == 4) {
            flowAction(5);
        } else if (gui.getPreviousState() == 5) {
            flowAction(8);
        } else if (gui.getPreviousState() == 6) {
            flowAction(15);
        }
    }

    /**
     * Save, delete and update all return by the same previous-state mapping.
     */
    public final void routeAfterSave() {
        if (gui.getPreviousState() == 4) {
            flowAction(5);
        } else if (gui.getPreviousState() == 5) {
            flowAction(8);
        } else if (gui.getPreviousState() == 6) {
            flowAction(15);
        }
    }

    public final void routeAfterDelete() {
        if (gui.getPreviousState() == 4) {
            flowAction(5);
        } else if (gui.getPreviousState() == 5) {
            flowAction(8);
        } else if (gui.getPreviousState() == 6) {
            flowAction(15);
        }
    }

    public final void routeAfterUpdate() {
        if (gui.getPreviousState() == 4) {
            flowAction(5);
        } else if (gui.getPreviousState() == 5) {
            flowAction(8);
        } else if (gui.getPreviousState() == 6) {
            flowAction(15);
        }
    }

    public final void showConnectionFail() {
        friendsPanel.setStatusMessage(LocaleBundle.instance.getLabel("Common.Label.Connection.Fail"));
        placesPanel.showStatusText(LocaleBundle.instance.getLabel("Common.Label.Connection.Fail"));
        mapPanel.setStatusDetail(LocaleBundle.instance.getLabel("Common.Label.Connection.Fail"));
    }

    /**
     * These static helpers pass straight to the agent without touching controller state.
     */
    public static void signIn(String username, String password) {
        Agent.instance.signIn(username, password);
    }

    public static void requestRoute(String tagName, int minDistance) {
        Agent.instance.requestTagsAround(tagName, minDistance);
    }

    /**
     * The record from getPlaceTagFromName is changed in place, and the int is cast to byte, so 300
     * would become 44.
     */
    public static void setPlacePrivacy(String placeName, int privacy) {
        Place tag = Agent.instance.getPlaceTagFromName(placeName);
        tag.privacy = (byte)privacy;
        Agent.instance.updateTag(tag);
    }

    /**
     * The two values from getMapCenter are sent in the latitude and longitude fields of a single Track,
     * with every other field zeroed. joinPending lets applyPendingJoin switch the mode once the
     * update is answered.
     */
    public final void sendCheckIn() {
        double[] mapAngles = mapPanel.getMapCenter();
        double latitude = mapAngles[0];
        double longitude = mapAngles[1];
        Track track = new Track();

        track.latitude = latitude;
        track.longitude = longitude;
        track.altitude = 0D;
        track.lac = 0;
        track.operatorId = 0;
        track.cellId = 0;
        track.time = "";
        track.bearing = 0;
        track.signalStrength = 0;

        Track[] parameters = new Track[1];
        parameters[0] = track;
        Agent.instance.positionPoolUpdate(parameters);
        joinPending = true;
    }

    /**
     * Runs only once per sendCheckIn or forceJoin, because it clears the flag. It switches all
     * panels to mode 2, stops GPS and sets the friends screen's availability to 2.
     */
    public final void applyPendingJoin() {
        if (joinPending == true) {
            Agent.instance.setKeepMeAt();
            locationMode = 2;
            friendsPanel.applyLocationMode(locationMode);
            placesPanel.applyLocationMode(locationMode);
            mapPanel.applyLocationMode(locationMode);

            Agent.instance.stopGPS();
            friendsPanel.applyAvailabilityMode((byte) 2);
            joinPending = false;
        }
    }

    /**
     * Sets the flag itself so the join happens without a check-in, then tells the friends screen
     * the record changed.
     */
    public final void forceJoin() {
        joinPending = true;
        applyPendingJoin();
        refreshFriends();
    }

    /**
     * Mode 1 goes to all three panels after the agent is told to use the actual position, and GPS
     * restarts last.
     */
    public final void resumeTracking() {
        locationMode = 1;
        Agent.instance.setImAtActual();
        friendsPanel.applyLocationMode(locationMode);
        placesPanel.applyLocationMode(locationMode);
        mapPanel.applyLocationMode(locationMode);

        Agent.instance.startGPS();
    }

    /**
     * Mode 3 goes to all panels; GPS is not stopped here.
     */
    public final void pauseTracking() {
        locationMode = 3;
        Agent.instance.setImInvisible();
        friendsPanel.applyLocationMode(locationMode);
        placesPanel.applyLocationMode(locationMode);
        mapPanel.applyLocationMode(locationMode);
    }

    /**
     * Returns null when the agent has no current record.
     */
    public final FlagRecord getCurrentPlaceInfo() {
        if (Agent.instance.getCurrentState() != null) {
            return AppController.buildPlaceInfo(Agent.instance.getCurrentState());
        }
        return null;
    }

    /**
     * Also the FriendsRefreshTask body, so it runs every 30 s while the timers exist, and it ends
     * with the login-gated poll.
     */
    public final void refreshFriendsPanel() {
        friendsPanel.setStatusMessage(LocaleBundle.instance.getLabel("Friends.Fetching"));
        mapPanel.setStatusDetail(LocaleBundle.instance.getLabel("Map.Refresh"));

        Agent.instance.getFriends(true);
        refreshIfLoggedIn();
    }

    /**
     * The places counterpart, which neither timer calls.
     */
    public final void refreshPlacesPanel() {
        placesPanel.showStatusText(LocaleBundle.instance.getLabel("Places.Fetching"));
        mapPanel.setStatusDetail(LocaleBundle.instance.getLabel("Map.Refresh"));

        Agent.instance.getPlaces(true);
        refreshIfLoggedIn();
    }

    /**
     * Timers are cancelled here. The next sign-in starts them again unless economy mode is on. The
     * panels are fetched again with true after the old friends menus are closed and the loops of
     * both old lists end.
     */
    public final void reset() {
        // The sign-in screen is shown before the service and the agent are reset.
        flowAction(10);

        AppService.instance.reset();
        loggedIn = false;
        Agent.instance.reset();

        // Both timers and tasks are cancelled and nulled, which lets onLoginComplete find
        // cellTimer null and restart them.
        if (cellTimer != null) {
            cellTimer.cancel();
        }

        if (cellTask != null) {
            cellTask.cancel();
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        if (refreshTask != null) {
            refreshTask.cancel();
        }
        cellTimer = null;
        refreshTimer = null;
        cellTask = null;
        refreshTask = null;

        // A null friendsPanel means flowAction(1) never ran or destroy cleared it, and placesPanel
        // is stopped only together with it.
        if (friendsPanel != null) {
            friendsPanel.closeMenus();
            placesPanel.stop();
        }
        friendsPanel = gui.getFriendsScreen(true);
        placesPanel = gui.getPlacesScreen(true);
        mapPanel = gui.getMapScreen(true);
    }

    /**
     * Runs a screen or lifecycle step by number. 1 or 99 starts the app, 6 destroys it, 5 shows
     * friends, 8 places, 15 the map, 10 sign-in, 11 invite, 12 follows a sign-in, 13 shows
     * loading, 2 accepts the EULA, and 3, 4 and 7 show the shutdown screen. Other numbers do
     * nothing, and several cases call flowAction again for a second screen.
     */
    public final void flowAction(int action) {
        switch (action) {
        case 1:
        case 99:
        	Log.debug("### Entering AppControler.flowAction.StartApp ###");
        	// gui must be set before the panels are taken from it and before any other action
        	// uses it.
        	gui = AppService.instance.getController();
            LocaleBundle.instance.loadSystemLocale();
            Agent.instance.startAgent();

            // Panels are taken with false at start, while reset asks for them with true.
            friendsPanel = gui.getFriendsScreen(false);
            placesPanel = gui.getPlacesScreen(false);
            mapPanel = gui.getMapScreen(false);

            friendsPanel.applyLocationMode((byte) 1);
            placesPanel.applyLocationMode((byte) 1);
            mapPanel.applyLocationMode((byte) 1);
            
            // Login type 1 shows the loading screen and signs in with the stored username and
            // password; any other type shows the sign-in screen.
            if (AppService.instance.getLoginType() == 1) {
            	flowAction(13);
                AppController.signIn(AppService.instance.getUsername(), AppService.instance.getPassword());
            } else {
            	flowAction(10);
            }
            break;
        case 6:
        	Log.debug("### Entering AppControler.flowAction.Destroy ###");
            // Destroy cancels the timers and drops the friends and places panels and the listener
            // before the gui exits and the service is released.
            if (cellTimer != null) {
                cellTimer.cancel();
            }

            if (cellTask != null) {
                cellTask.cancel();
            }
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            cellTask = null;
            refreshTask = null;
            cellTimer = null;
            friendsPanel = null;
            placesPanel = null;
            listener = null;
            gui.exitApp();
            gui.disposeScreens();
            AppService.instance.release();
            break;
        case 5:
        	Log.debug("### Entering AppControler.flowAction.Friends ###");
            gui.showFriends();
            break;
        case 2:
        	// Friends is shown first, then the sync flag and settings are saved and the agent
        	// accepts the EULA and checks the version.
        	flowAction(5);
        	Log.debug("### Entering AppControler.flowAction.EulaAccept ###");
        	// Sync flag 1 makes a later sign-in (case 12) go straight to the friends screen instead
        	// of the EULA.
        	AppService.instance.setSyncFlag(1);
            AppService.instance.saveSettings();
            Agent.instance.acceptEula();
            Agent.instance.checkVersion();
            break;
        case 3:
        case 4:
        	Log.debug("### Entering AppControler.flowAction.Sign.Eula.Cancel ###");
            gui.showShutdown();
            break;
        case 7:
        	Log.debug("### Entering AppControler.flowAction.Shutdown ###");
            gui.showShutdown();
            break;
        case 10:
        	Log.debug("### Entering AppControler.flowAction.SignIn ###");
        	
            gui.showSignIn();
            break;
        case 12:
        	Log.debug("### Entering AppControler.flowAction.SignOK ###");
            // Sync flag 0 shows the EULA; any other value goes to friends and checks the version.
            if (AppService.instance.getSyncFlag() == 0) {
                gui.showEula();
            } else {
                flowAction(5);
                Agent.instance.checkVersion();
            }
            break;
        case 13:
        	Log.debug("### Entering AppControler.flowAction.Loading ###");
            gui.showLoading();
            break;
        case 15:
        	Log.debug("### Entering AppControler.flowAction.Map ###");
            gui.showMap();
            break;
        case 8:
        	Log.debug("### Entering AppControler.flowAction.Places ###");
            gui.showPlaces();
            break;
        case 11:
        	Log.debug("### Entering AppControler.flowAction.Invite ###");
        	gui.showInvite();
            break;
        default:
        	break;
        }
    }

    /**
     * Timer task for the 30 s poll. It runs on the Timer's own thread, not a UI thread, and calls
     * back into the enclosing controller through owner.
     */
    final class AutoRefreshTask extends TimerTask {
        private final AppController owner;

        AutoRefreshTask() {
            super();
            owner = AppController.this;
        }

        public final void run() {
            owner.refreshIfLoggedIn();
        }
    }

    /**
     * Timer task that refetches friends every 30 s through refreshFriendsPanel, also on its
     * Timer's thread.
     */
    final class FriendsRefreshTask extends TimerTask {
        private final AppController owner;

        FriendsRefreshTask() {
            super();
            owner = AppController.this;
        }

        public final void run() {
            owner.refreshFriendsPanel();
        }
    }
}
