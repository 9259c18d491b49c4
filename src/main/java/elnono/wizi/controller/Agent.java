/*
 * Agent sits between the UI controller and the REST connection. Outgoing methods copy the stored
 * username and password into a request object and submit a Runnable to AppService, so the
 * WsServiceRest call runs as a queued task rather than inline. The on-prefixed methods take server
 * results, store the returned user state and tell AppController what to refresh. Tag lists arrive
 * in chunks: for each type, beginTagsChunk, onTagsChunk and finishTagsChunk must run in that
 * order, and the result is copied into the friend, place or contact array that the lookup methods
 * search. startAgent must run before any request, signIn sets the credentials every later request
 * carries, and GPS positions are sent with a UTC timestamp built here.
 */
package elnono.wizi.controller;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import elnono.wizi.core.AppService;
import elnono.wizi.core.Log;
import elnono.wizi.core.WsServiceRest;
import elnono.wizi.model.Contact;
import elnono.wizi.model.GeoPoint;
import elnono.wizi.model.Place;
import elnono.wizi.model.Route;
import elnono.wizi.model.Track;
import elnono.wizi.model2.AcceptEulaRequest;
import elnono.wizi.model2.AddTimeTagByPropertiesRequest;
import elnono.wizi.model2.AskTimeTagRequest;
import elnono.wizi.model2.NotificationRecord;
import elnono.wizi.model2.Credentials;
import elnono.wizi.model2.DeletePendingInvitationRequest;
import elnono.wizi.model2.DeleteTimetagRequest;
import elnono.wizi.model2.GetNotificationsByTypeRequest;
import elnono.wizi.model2.GenericNotificationRequest;
import elnono.wizi.model2.GetMeRequest;
import elnono.wizi.model2.GetNotificationRequest;
import elnono.wizi.model2.InviteOtherRequest;
import elnono.wizi.model2.InviteTagDurationRequest;
import elnono.wizi.model2.InviteTagRequest;
import elnono.wizi.model2.ItemRecord;
import elnono.wizi.model2.GetTagsRestRequest;
import elnono.wizi.model2.UpdatePositionRequest;
import elnono.wizi.model2.NotificationReplyRequest;
import elnono.wizi.model2.GetTimeTagPositionRequest;
import elnono.wizi.model2.SetInvisibleRequest;
import elnono.wizi.model2.SetKeepMeAtRequest;
import elnono.wizi.model2.SetMyLocationAtRequest;
import elnono.wizi.model2.SetPrivacyRequest;
import elnono.wizi.model2.ShareMyLocationRequest;
import elnono.wizi.model2.ShareTimeTagByOtherDestinationRequest;
import elnono.wizi.model2.ShareTimeTagRequest;
import elnono.wizi.model2.GetRouteRestRequest;
import elnono.wizi.model2.UpdatePositionsRequest;
import elnono.wizi.model2.UpdateTagRestRequest;
import elnono.wizi.model2.Utils;
import elnono.wizi.store.AskShareRecord;
import elnono.wizi.store.InviteRecord;
import elnono.wizi.store.LocationShare;
import elnono.wizi.store.MessageRecord;
import elnono.wizi.store.PlaceRecord;
import elnono.wizi.store.SharePlaceRecord;

public final class Agent {

	/**
	 * Must be assigned before startAgent runs, because startAgent hands this static field to the
	 * connection, not the current object.
	 */
	public static Agent instance;

	/**
	 * Created in startAgent; every request Runnable dereferences it when the task runs, so no
	 * request may be queued before startAgent.
	 */
	private WsServiceRest connection = null;
	/**
	 * Null until onSignInComplete receives a non-null user, then replaced by later callbacks.
	 * requestTagsAround, addPlace, setImAtPlace and getTimeTagPosition read it without a null
	 * check, so they require a signed-in user; getFriends, getPlaces and acceptEula check it and
	 * do nothing when it is null.
	 */
	private ItemRecord userState = null;
	/**
	 * Set by signIn and cleared to empty strings by reset; every request copies them, sendMessage
	 * also sends username as data, and getMeFromServer uses it as the tag name.
	 */
	private String username, password;
	/**
	 * Taken from AppController.instance in startAgent; every callback forwards to it.
	 */
	private AppController controller;

	/**
	 * Only created when the device reports a location API version, so it stays null on devices
	 * without one.
	 */
	private GpsTracker gpsTracker = null;
	private LocationSource locationSource = null;

	/**
	 * True only when gpsTracker was created, which lets startGPS call start without its own null
	 * check.
	 */
	private boolean gpsEnabled = false;
	private Utils requestQueue[] = new Utils[3];

	/**
	 * Each array stays null until the first finishTagsChunk of its type, and is then replaced whole
	 * on every later refresh.
	 */
	private Place friendTags[], placeTags[], contactTags[];

	/**
	 * Guards getNotification so only one notification request is outstanding; it is cleared only
	 * in onGetNotificationComplete, so if that callback never arrives, later getNotification calls
	 * send nothing.
	 */
	private boolean notificationPending = false;

	/**
	 * A buffer is created by beginTagsChunk, filled by onTagsChunk and read by finishTagsChunk. If
	 * it is used before its begin call, the code throws NullPointerException.
	 */
	private Vector friendsBuffer, placesBuffer, contactsBuffer;

	/**
	 * Clears the credentials and the user state and stops the tracker, but leaves the connection,
	 * controller and loaded tag arrays in place, so lookups still return the previous user's tags
	 * until the next load.
	 */
	public final void reset() {
		Log.debug("### Entering Agent.reset ###");
		userState = null;
		requestQueue = null;
		username = "";
		password = "";
		if(gpsTracker != null) gpsTracker.stop();
	}

	public final void startAgent() {
		Log.debug("### Entering Agent.startAgent ###");
		controller = AppController.instance;
		// microedition.location.version is the system property set by the Java ME location API; a
		// non-empty value is taken as proof that GPS can be used.
		if (System.getProperty("microedition.location.version") != null && !System.getProperty("microedition.location.version").equals("")) {
			gpsTracker = new GpsTracker(this, null);
			gpsEnabled = true;
		}
		connection = new WsServiceRest();
		// Passes the static field, so a null instance here would give the connection a null agent.
		connection.setAgent(instance);
	}

	public final void pauseGPS() {
		if(gpsTracker!=null) gpsTracker.pause();
	}

	public final ItemRecord getCurrentState() {
		return userState;
	}

	/**
	 * Returns 0 until the first friends load finishes.
	 */
	public final int getFriendTagCount() {
		if (friendTags != null) {
			return friendTags.length;
		}
		return 0;
	}

	public final void startGPS() {
		Log.debug("### Entering Agent.startGPS ###");
		if (gpsEnabled) {
			gpsTracker.start();
		}
	}

	public final void stopGPS() {
		Log.debug("### Entering Agent.stopGPS ###");
		if (gpsEnabled) {
			if(gpsTracker!=null) gpsTracker.stop();
		}
	}

	/**
	 * Linear search by exact name over the last completed friends load; returns the first match,
	 * or null when nothing matches or nothing has loaded yet.
	 */
	public final Place getFriendTagFromName(String tagName) {
		Log.debug("### Entering Agent.getFriendTagFromName ###");
		if (friendTags != null) {
			for (int c = 0; c < friendTags.length; c++) {
				if (friendTags[c].name.equals(tagName)) {
					return friendTags[c];
				}
			}
		}
		return null;
	}

	/**
	 * Same search over places; an empty name list or an unknown name both give null.
	 */
	public final Place getPlaceTagFromName(String tagName) {
		Log.debug("### Entering Agent.getPlaceTagFromName ###");
		if (placeTags != null) {
			for (int c = 0; c < placeTags.length; c++) {
				if (placeTags[c].name.equals(tagName)) {
					return placeTags[c];
				}
			}
		}
		return null;
	}

	/**
	 * Matches on the numeric id instead of the name, again returning the first match.
	 */
	public final Place getPlaceTagFromId(long tagId) {
		Log.debug("### Entering Agent.getPlaceTagFromId ###");
		if (placeTags != null) {
			for (int c = 0; c < placeTags.length; c++) {
				if (placeTags[c].id == tagId) {
					return placeTags[c];
				}
			}
		}
		return null;
	}

	/**
	 * Id lookup over friends; returns null before the first friends load completes.
	 */
	public final Place getFriendTagFromId(long tagId) {
		Log.debug("### Entering Agent.getFriendTagFromID ###");
		if (friendTags != null) {
			for (int c = 0; c < friendTags.length; c++) {
				if (friendTags[c].id == tagId) {
					return friendTags[c];
				}
			}
		}
		return null;
	}

	/**
	 * Maps tracker status onto the controller's location modes: 1 stays 1, and every other value,
	 * for example 0 or 3, becomes mode 2.
	 */
	public final void gpsStatusUpdate(byte gpsMode) {
		Log.debug("### Entering Agent.gpsStatusUpdate ###");
		if(gpsMode == 1) controller.applyLocationModeAll((byte)1);
		else controller.applyLocationModeAll((byte)2);
	}

	/**
	 * The credentials are stored on the caller's thread before the task is queued, and the
	 * Runnable reads the fields when it runs. A reset or another signIn before the task executes
	 * therefore changes what is sent.
	 */
	public final void signIn(final String userName, final String passWord) {
		Log.debug("### Entering Agent.SignIn(user,pass) ###");
		username = userName;
		password = passWord;
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doSignIn(new Credentials(username, password));
			}
		});
	}

	/**
	 * Asks for a route from the user's last known track position to the named tag, passing size as
	 * the minimum distance; userState must already be set.
	 */
	public final void requestTagsAround(String tagName, int size) {
		final GetRouteRestRequest request = new GetRouteRestRequest();
		request.username=username;
		request.password=password;
		request.longitude=userState.track.longitude;
		request.latitude=userState.track.latitude;
		request.timeTagName=tagName;
		request.minDistance=size;
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doGetRoutePosition2TimeTag(request);
			}
		});
	}

	/**
	 * Stores the signed-in user and sets the location mode: invisible gives 3 and takes priority
	 * over keepMeAt, keepMeAt gives 2, and otherwise 1. onLoginComplete is still called with a
	 * null user, so the controller must handle a failed sign-in.
	 */
	public final void onSignInComplete(ItemRecord user) {
		Log.debug("### Entering Agent.doGetSignInComplete ###");
		userState = user;
		if (userState != null) {
			if (user.placeName != null) {
				controller.updateImHereStatus(user.placeName);
			}

            if (user.invisible){
				 controller.updateLocationMode((byte) 3);
			 }else{
				if (user.keepMeAt) {
					controller.updateLocationMode((byte) 2);
				} else {
					controller.updateLocationMode((byte) 1);
				}
			 }
         }
		controller.onLoginComplete(user);
	}

	/**
	 * Hands decoded route points straight to the controller for display.
	 */
	public final void onDataReceived(GeoPoint[] gps) {
		controller.showRoute(gps);
	}

	/**
	 * Accepts only "Friends", "Places" and "Contacts"; any other type is ignored. A fresh Vector
	 * replaces the old one, so a partial load that never finished is discarded.
	 */
	public final void beginTagsChunk(String type){
		if(type.equals("Friends")) {
			friendsBuffer = new Vector();
			controller.beginFriendsChunks();
		} else if(type.equals("Places")) {
			placesBuffer = new Vector();
			controller.beginPlacesChunks();
		} else if(type.equals("Contacts")) {
			contactsBuffer = new Vector();
			controller.beginContactsChunks();
		}
	}

	/**
	 * The controller is told the load has ended before the array is rebuilt, so during
	 * endFriendsChunks, getFriendTags still returns the previous array. The copy keeps the order
	 * in which entries were buffered.
	 */
	public final void finishTagsChunk(String type){
		if(type.equals("Friends")) {
			controller.endFriendsChunks();
			friendTags = new Place[friendsBuffer.size()];
			for(int i=0;i<friendsBuffer.size();i++){
				friendTags[i] = (Place) friendsBuffer.elementAt(i);
			}
		} else if(type.equals("Places")) {
			controller.endPlacesChunks();
			placeTags = new Place[placesBuffer.size()];
			for(int i=0;i<placesBuffer.size();i++){
				placeTags[i] = (Place) placesBuffer.elementAt(i);
			}
		} else if(type.equals("Contacts")) {
			controller.endContactsChunks();
			contactTags = new Place[contactsBuffer.size()];
			for(int i=0;i<contactsBuffer.size();i++){
				contactTags[i] = (Place) contactsBuffer.elementAt(i);
			}
		}
	}

	/**
	 * For each non-null entry, friends get visibility, location and availability computed, and
	 * contacts get their available flag, before being buffered. Friend entries are cast to Route
	 * and contact entries to Contact, so the chunk's element types must match its type string.
	 * Null entries are skipped but remain in the array passed to the controller.
	 */
	public final void onTagsChunk(Place[] tag, String type) {
		Log.info("### Entering Agent.doGetTagsChunkComplete ###");

		boolean changed = false;

		final TimeZone localTimeZone = TimeZone.getDefault();
        // Offset in milliseconds of the default zone at local midnight of today, including any
        // daylight saving: era 1 is AD and the last argument is milliseconds into the day. Four
        // separate Calendar instances are read, so a call made exactly at midnight could mix two
        // days.
        long offsetFromUtc = localTimeZone.getOffset(1, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Calendar.getInstance().get(Calendar.DAY_OF_WEEK), 0);
        // getTime on this calendar gives epoch milliseconds, which do not depend on the calendar's
        // zone; the UTC zone does not change currentTime.
        Calendar c_GMT = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		for (int i = 0; i < tag.length; i++) {
			if (tag[i] != null) {
				if(type.equals("Friends")){
					long currentTime = c_GMT.getTime().getTime();
					((Route)tag[i]).locationVisible = !(((Place)tag[i]).myPrivacyStatus.equals("Invisible"));
					((Route)tag[i]).hasLocation = (tag[i].longitude != 0 || ((Route)tag[i]).latitude != 0);
					// Server lastUpdateDate and lastUsedDate are in seconds and are shifted by the
					// local offset. Example: lastUpdateDate 1,000,000 with offset 3,600,000 gives
					// 1,003,600,000. Against a now of 1,005,400,000 that is 30 minutesAgo and 0
					// hoursAgo, which yields availability 4.
					long lastUpdate = ((Route)tag[i]).lastUpdateDate * 1000L + offsetFromUtc;
					// Integer division truncates. For example, 90 minutes gives minutesAgo 90 and
					// hoursAgo 1, and a negative difference from a timestamp in the future counts
					// as very recent.
					long minutesAgo = (currentTime -lastUpdate) / 60000;
					long hoursAgo = (currentTime - lastUpdate) / 3600000;
					// Measures minutes since lastUsedDate rather than lastUpdateDate; this value,
					// not minutesAgo, decides whether the entry counts as active below.
					long minutesVisited = (currentTime - (((Route)tag[i]).lastUsedDate * 1000L + offsetFromUtc))/ 60000;
						//Garder les entrées cachés jusqu'à 720 heures
						if (((Route)tag[i]).keepMeAt) {
							// keepMeAt is checked before invisible, so an entry with both set gets
							// 4 or 5. The limit of 720 hours is 30 days.
							if (hoursAgo < 720) {
								((Route)tag[i]).availability = 4;
							} else {
								((Route)tag[i]).availability = 5;
							}
						//garder ces entrées jusqu'à 720 heures
						} else if (((Route)tag[i]).invisible) {
							// Invisible entries get 7 within 30 days and 8 after, the same codes
							// as idle entries.
							if (hoursAgo < 720) {
								((Route)tag[i]).availability = 7;
							} else {
								((Route)tag[i]).availability = 8;
							}
					//Garder les entrées actives jusqu'à 24 heures
						} else if (minutesVisited < 15) {
							// When hoursAgo is 24 or more, no branch matches and availability keeps
							// whatever value the entry already had.
							if (minutesAgo < 5) {
								((Route)tag[i]).availability = 1;
							} else if (minutesAgo < 15) {
								((Route)tag[i]).availability = 2;
							} else if (minutesAgo < 30) {
							((Route)tag[i]).availability = 3;
							} else if (hoursAgo < 24) {
								((Route)tag[i]).availability = 4;
							}
					} else {
						// Reached when the friend was last used 15 or more minutes ago; only
						// hoursAgo then picks 7 or 8.
						if (hoursAgo < 720) {
							((Route)tag[i]).availability = 7;
						} else {
							((Route)tag[i]).availability = 8;
						}
					}
				// Any buffered entry marks the chunk as changed, so a chunk made only of nulls is
				// not forwarded to the controller.
				changed = true;

				// Inserting at size() appends, keeping server order.
				friendsBuffer.insertElementAt(tag[i], friendsBuffer.size());
				} else if (type.equals("Places")) {
				// Places are buffered as they come, with no derived fields.
				placesBuffer.insertElementAt(tag[i], placesBuffer.size());
				changed = true;
				} else if (type.equals("Contacts")) {
							((Contact)tag[i]).available = (!(((Contact)tag[i]).myPrivacyStatus.equals("Invisible")));
				// The available flag is false only for the exact privacy status "Invisible"; any
				// other status counts as available.
				contactsBuffer.addElement(tag[i]);
						changed = true;
					}
				}
		}

		// The controller receives the raw chunk array, nulls included, not the buffered copy.
		if(changed){
			if (type.equals("Friends")) {
				controller.addFriendsChunks(tag);
			} else if (type.equals("Places")) {
				controller.addPlacesChunks(tag);
			} else if (type.equals("Contacts")) {
				controller.addContactsChunks(tag);
			}
		}

		Log.info("### Exiting Agent.doGetTagsChunkComplete ###");
	}

	/**
	 * Refreshes friends whether or not the deletion succeeded.
	 */
	public final void onDeletePendingInvitationComplete(boolean complete) {
		Log.debug("### Entering Agent.doDeletePendingInvitationComplete ###");
		Log.debug("### Entering AppControler.deletePendingInvitationComplete ###");
		controller.refreshFriends();
	}

	/**
	 * Resumes fetching whatever the result flag says.
	 */
	public final void onSetPrivacyComplete(boolean complete) {
		Log.debug("### Entering Agent.doSetPrivacyComplete ###");
		controller.resumeFetchByState();
	}

	/**
	 * Refreshes friends regardless of the result flag.
	 */
	public final void onShareMyLocationComplete(boolean complete) {
		Log.debug("### Entering Agent.doShareMyLocationComplete ###");
		controller.refreshFriends();
	}

    /**
     * Forwards the version string unchanged for the controller to compare.
     */
    public final void onCheckVersionComplete(String version) {
        Log.debug("### Entering Agent.doCheckVersionComplete ###");
        controller.checkServerVersion(version);
    }

	/**
	 * Unlike the delete and privacy callbacks, this one refreshes only on success; the two invite
	 * callbacks below behave the same way.
	 */
	public final void onSendInviteTagComplete(boolean complete) {
		Log.debug("### Entering Agent.doSendInviteTagComplete ###");
		if (complete) controller.refreshFriends();
	}

	public final void onSendInviteTagDurationComplete(boolean complete) {
		Log.debug("### Entering Agent.doSendInviteTagDurationComplete ###");
		if (complete) controller.refreshFriends();
	}

	public final void onSendInviteOtherComplete(boolean complete) {
		Log.debug("### Entering Agent.doSendInviteOtherComplete ###");
		if (complete) controller.refreshFriends();
	}

	/**
	 * Builds a new place with fixed tagType 0 and origin 2. Privacy 0, 1 and 2 map to "Private",
	 * "Friends" and "Public"; any other value leaves request.privacy at its default. The tag name
	 * is the user's name, a slash and the title, for example "u1/Home"; userState must be set.
	 */
	public final void addPlace(final PlaceRecord async_addTimeTagByPropertiesRequest){
		Log.debug("### Entering Agent.addPlace ###");
		final AddTimeTagByPropertiesRequest request = new AddTimeTagByPropertiesRequest();
		request.username=username;
		request.password=password;
		request.tagType=0;
		request.description=async_addTimeTagByPropertiesRequest.description;
		request.friendlyName=async_addTimeTagByPropertiesRequest.title;
		request.longitude=async_addTimeTagByPropertiesRequest.longitude;
		request.latitude=async_addTimeTagByPropertiesRequest.latitude;
		request.origin=2;

		if(async_addTimeTagByPropertiesRequest.privacy==0){
			request.privacy="Private";
		}else if (async_addTimeTagByPropertiesRequest.privacy==1){
			request.privacy="Friends";
		}else if (async_addTimeTagByPropertiesRequest.privacy==2){
			request.privacy="Public";
		}

		request.timeTagName=userState.name+"/"+async_addTimeTagByPropertiesRequest.title;

		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doAddTimeTagByProperties(request);
			}
		});
	}

	/**
	 * Shows the user's time and position to the tag for 1000 minutes; setInvisibleToTag sends -1
	 * instead.
	 */
	public final void setVisibleToTag(final String tagName){
		Log.debug("### Entering Agent.setVisibleToTag ###");
		final SetPrivacyRequest request = new SetPrivacyRequest();
		request.username=username;
		request.password=password;
		request.timeTagName=tagName;
		request.privacy="ShowTimeAndPosition";
		request.minutesUntilExpiration=1000;
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doSetPrivacy(request);
			}
		});
	}

	/**
	 * Copies the edited Place fields into one update request; the tag is identified by place.name.
	 */
	public final void updateTag(final Place place){
		Log.debug("### Entering Agent.updateTag ###");
		final UpdateTagRestRequest request = new UpdateTagRestRequest();
		request.username=username;
		request.password=password;
		request.avatar=place.avatar;
		request.description=place.description;
		request.friendlyName=place.friendlyName;
		request.longitude=place.longitude;
		request.latitude=place.latitude;
		request.myPrivacy=place.myPrivacyStatus;
		request.privacy=place.privacy;
		request.tagName=place.name;
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doUpdateTagRest(request);
			}
		});
	}

	/**
	 * Picks one of three requests. A non-null destination always sends an invite to that
	 * destination, even if a duration is also set; otherwise duration -1 sends a plain tag invite,
	 * and any other duration, 0 included, sends a timed invite.
	 */
	public final void sendInviteFriend(final InviteRecord async_inviteRecord){
		Log.debug("### Entering Agent.sendInviteFriend ###");
		if(async_inviteRecord.destination != null){
			final InviteOtherRequest request = new InviteOtherRequest();
			request.username=username;
			request.password=password;
			request.otherDestination=async_inviteRecord.destination;
			request.message=async_inviteRecord.message;
			AppService.instance.submitMain(new Runnable() {
				public void run() {
					connection.doSendInviteOther(request);
				}
			});
		} else if(async_inviteRecord.duration == -1){
			final InviteTagRequest request = new InviteTagRequest();
			request.username=username;
			request.password=password;
			request.tagName=async_inviteRecord.tagName;
			request.message=async_inviteRecord.message;
			AppService.instance.submitMain(new Runnable() {
				public void run() {
					connection.doSendInviteTag(request);
				}
			});
		} else {
			final InviteTagDurationRequest request = new InviteTagDurationRequest();
			request.username=username;
			request.password=password;
			request.tagName=async_inviteRecord.tagName;
			request.message=async_inviteRecord.message;
			request.duration=async_inviteRecord.duration;
			AppService.instance.submitMain(new Runnable() {
				public void run() {
					connection.doSendInviteTagDuration(request);
				}
			});

		}
	}


	/**
	 * A null destination shares the place with a user named by recipient; otherwise it goes to the
	 * external destination and recipient is not used.
	 */
	public final void sendSharePlace(final SharePlaceRecord async_sharePlaceRecord){
		Log.debug("### Entering Agent.sendSharePlace ###");
		if(async_sharePlaceRecord.destination == null){
			final ShareTimeTagRequest request = new ShareTimeTagRequest();
			request.username=username;
			request.password=password;
			request.timeTagName=async_sharePlaceRecord.placeName;
			request.otherUsername=async_sharePlaceRecord.recipient;
			AppService.instance.submitMain(new Runnable() {
				public void run() {
					connection.doShareTimeTag(request);
				}
			});
		}else{
			final ShareTimeTagByOtherDestinationRequest shareRequest = new ShareTimeTagByOtherDestinationRequest();
			shareRequest.username=username;
			shareRequest.password=password;
			shareRequest.timeTagName=async_sharePlaceRecord.placeName;
			shareRequest.otherDestination=async_sharePlaceRecord.destination;
			AppService.instance.submitMain(new Runnable() {
				public void run() {
					connection.doShareTimeTagByOtherDestination(shareRequest);
				}
			});
		}
	}

	/**
	 * The recipient name is sent as the tag name being asked for, with a 1000-minute expiry.
	 */
	public final void sendAskShare(final AskShareRecord async_askShareRecord){
		Log.debug("### Entering Agent.sendAskShare ###");
		final AskTimeTagRequest request = new AskTimeTagRequest();
		request.minutesUntilExpiration = 1000;
		request.username=username;
		request.password=password;
		request.timeTagName=async_askShareRecord.recipient;
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doAskTimeTag(request);
			}
		});
	}

	/**
	 * Sends a generic "Message" notification to the recipient's tag, with an empty external
	 * destination, the sender's username as data and a ttl of 1000.
	 */
	public final void sendMessage(MessageRecord async_messageRecord){
		Log.debug("### Entering Agent.sendMessage ###");
		final GenericNotificationRequest request = new GenericNotificationRequest();
		request.username=username;
		request.password=password;
		request.otherDestination="";
		request.timeTagNameDestiny=async_messageRecord.recipient;
		request.type="Message";
		request.protocol="Online";
		request.data=username;
		request.message=async_messageRecord.message;
		request.ttl=1000;
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doGenericNotification(request);
			}
		});
	}

	/**
	 * Passes the share duration in minutes together with the contact, display name and message.
	 */
	public final void sendShareMyLocation(LocationShare async_shareRecord){
		Log.debug("### Entering Agent.sendShareMyLocation ###");
		final ShareMyLocationRequest request = new ShareMyLocationRequest();
		request.username=username;
		request.password=password;
		request.friendlyName=async_shareRecord.friendlyName;
		request.contact=async_shareRecord.contact;
		request.duration=async_shareRecord.durationMinutes;
		request.message=async_shareRecord.message;
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doShareMyLocation(request);
			}
		});
	}

	/**
	 * Refreshes the places panel regardless of the result flag.
	 */
	public final void onAddTimeTagByPropertiesComplete(boolean complete) {
		controller.refreshPlacesPanel();
		Log.debug("### Entering Agent.doAddTimeTagByPropertiesComplete ###");
	}

	/**
	 * Always sends keepMeAt true; setImAtActual is the path that sends false.
	 */
	public final void setKeepMeAt() {
		Log.debug("### Entering Agent.setKeepMeAt ###");
		final SetKeepMeAtRequest request = new SetKeepMeAtRequest();
		request.username=username;
		request.password=password;
		request.keepMeAt=true;
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doSetKeepMeAt(request);
			}
		});
	}

	/**
	 * A null user keeps the previous state, but the friends refresh still runs.
	 */
	public final void onSetKeepMeAtComplete(ItemRecord user) {
		if(user != null) {
			userState = user;
			//update user object
		}
		controller.refreshFriends();
		Log.debug("### Entering Agent.setKeepMeAtComplete ###");
	}

	/**
	 * Does nothing when no user is signed in; otherwise accepts the "Mobile" EULA.
	 */
	public final void acceptEula() {
		if(userState!=null){
			Log.debug("### Entering Agent.acceptEula ###");
			final AcceptEulaRequest request = new AcceptEulaRequest();
			request.password=password;
			request.username=username;
			request.eula="Mobile";
			AppService.instance.submitMain(new Runnable() {
				public void run() {
					connection.doAcceptEula(request);
				}
			});
		}
	}

	/**
	 * AppService.platform 2 sends "Blackberry"; every other value sends "Java".
	 */
	public final void checkVersion() {
		Log.debug("### Entering Agent.checkVersion ###");
		final String platform;
		if (AppService.platform == 2) {
			platform = "Blackberry";
		} else {
			platform = "Java";
		}
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doCheckVersion(platform);
			}
		});
	}

	/**
	 * placeTags must be loaded before this is called. Only when a place with this exact name
	 * exists is the local track moved to it, the status updated and the request queued; an unknown
	 * name sends nothing.
	 */
	public final void setImAtPlace(String placeName) {
		Log.debug("### Entering Agent.setImAtPlace ###");
		final SetMyLocationAtRequest request = new SetMyLocationAtRequest();
		request.username=username;
		request.password=password;
		request.timeTagName=placeName;
		for (int i = 0; i < placeTags.length; i++) {
			if (placeTags[i].name.equals(placeName)) {
				// The local location is set to the place before the server confirms, with speed 0.
				userState.track.longitude = placeTags[i].longitude;
				userState.track.latitude = placeTags[i].latitude;
				userState.track.speed = 0;
				controller.updateImHereStatus(placeTags[i].friendlyName);
				AppService.instance.submitMain(new Runnable() {
					public void run() {
						connection.doSetMyLocationAt(request);
					}
				});
				// Stops at the first matching place, so at most one request is queued.
				break;
			}
		}
	}

	/**
	 * Forces a join whatever the result flag says.
	 */
	public final void onSetMyLocationAtComplete(boolean setMyLocationAtResult) {
		controller.forceJoin();
		Log.debug("### Entering Agent.setMyLocationAtComplete ###");
	}

	/**
	 * Both requests run in one task, visibility first and keepMeAt second, so they go out one
	 * after the other and always in that order.
	 */
	public final void setImAtActual() {
		Log.debug("### Entering Agent.setImAtActual ###");
		final SetInvisibleRequest request = new SetInvisibleRequest();
		request.username=username;
		request.password=password;
		request.invisible=false;
		final SetKeepMeAtRequest keepMeAtRequest = new SetKeepMeAtRequest();
		keepMeAtRequest.username=username;
		keepMeAtRequest.password=password;
		keepMeAtRequest.keepMeAt=false;
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doSetInvisible(request);
				connection.doSetKeepMeAt(keepMeAtRequest);
			}
		});
	}

	/**
	 * Turns on global invisibility; keepMeAt is left as it is.
	 */
	public final void setImInvisible() {
		Log.debug("### Entering Agent.setImInvisible ###");
		final SetInvisibleRequest request = new SetInvisibleRequest();
		request.username=username;
		request.password=password;
		request.invisible=true;
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doSetInvisible(request);
			}
		});
	}

	/**
	 * Same handling as onSetKeepMeAtComplete: keep the old state on null, always refresh.
	 */
	public final void onSetInvisibleComplete(ItemRecord user) {
		if(user != null) {
			userState = user;
			//update user object
		}
		controller.refreshFriends();
		Log.debug("### Entering Agent.setInvisibleComplete ###");
	}

	/**
	 * Expiry -1 is sent for invisibility, where visibility uses 1000 minutes.
	 */
	public final void setInvisibleToTag(final String tagName){
		Log.debug("### Entering Agent.setInvisibleToTag ###");
		final SetPrivacyRequest request = new SetPrivacyRequest();
		request.username=username;
		request.password=password;
		request.timeTagName=tagName;
		request.privacy="Invisible";
		request.minutesUntilExpiration=-1;
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doSetPrivacy(request);
			}
		});
	}

	public final void getNotification() {
		Log.debug("### Entering Agent.getNotification ###");
		// The flag is set before queuing, so repeated polls while a request is outstanding are
		// dropped.
		if(!notificationPending) {
			notificationPending = true;
			final GetNotificationRequest request = new GetNotificationRequest();
			request.password=password;
			request.username=username;
			AppService.instance.submitMain(new Runnable() {
				public void run() {
					connection.doGetNotification(request);
				}
			});
		}
	}

	/**
	 * Queues deletion of the pending invitation by id; onDeletePendingInvitationComplete refreshes
	 * friends afterward.
	 */
	public final void deletePendingInvitation(long pendingId) {
		Log.debug("### Entering Agent.deletePendingInvitation ###");
		final DeletePendingInvitationRequest request = new DeletePendingInvitationRequest();
		request.username=username;
		request.password=password;
		request.invitationId=pendingId;
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doDeletePendingInvitation(request);
			}
		});
	}

	/**
	 * Deletes a tag by name; no local array is changed until the next load.
	 */
	public final void deleteTag(String tagName) {
		Log.debug("### Entering Agent.deleteTag ###");
		final DeleteTimetagRequest request = new DeleteTimetagRequest();
		request.username=username;
		request.password=password;
		request.timeTagName=tagName;
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doDeleteTimetag(request);
			}
		});
	}

	/**
	 * The flag is cleared only after showNotification returns, so an exception there leaves
	 * polling blocked.
	 */
	public final void onGetNotificationComplete(NotificationRecord record) {
		Log.debug("### Entering Agent.getNotificationComplete ###");
		controller.showNotification(record);
		notificationPending = false;
	}

	/**
	 * Passes the notification tags straight to the controller.
	 */
	public final void onGetNotificationsByTypeComplete(Place[] tags) {
		Log.debug("### Entering Agent.doGetNotificationsByTypeComplete ###");
		controller.setNotifications(tags);
	}

	/**
	 * Flag 1 replies "Yes" and 3 replies "No"; 2, 5 and every other value reply "Accept". data is
	 * always "2".
	 */
	public final void notificationReply(NotificationRecord record, int flag) {
		Log.debug("### Entering Agent.notificationReply ###");
		final NotificationReplyRequest request = new NotificationReplyRequest();
		request.username=username;
		request.password=password;
		request.notificationId=record.id;
		switch (flag){
			case 1:request.response="Yes";break;
			case 2:request.response="Accept";break;
			case 3:request.response="No";break;
			case 5:
			default:request.response="Accept";break;
		}
		request.data="2";
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doNotificationReply(request);
			}
		});
	}

	/**
	 * Resumes fetching regardless of the reply result.
	 */
	public final void onNotificationReplyComplete(boolean result) {
		Log.debug("### Entering Agent.notificationReplyComplete ###");
		controller.resumeFetchByStateAgain();
	}

	/**
	 * The first argument is not used. When signed in, one I/O task fetches friends, then contacts,
	 * then outgoing invitations, in that order; the credentials are read when the task runs.
	 */
	public final void getFriends(boolean first) {
		Log.debug("### Entering Agent.getFriends ###");
		if(userState != null) {
			AppService.instance.submitIo(new Runnable() {
				public void run() {
					connection.doGetTags(new GetTagsRestRequest(username, password, "Friends"));
					connection.doGetTags(new GetTagsRestRequest(username, password, "Contacts"));
					connection.doGetNotificationsByType(new GetNotificationsByTypeRequest(username, password, "Invite", "Out"));
				}
			});
		}
	}

	/**
	 * Fetches places on the I/O queue only when a user is signed in; the argument is not used.
	 */
	public final void getPlaces(boolean first) {
		Log.debug("### Entering Agent.getPlaces ###");
		if(userState != null) {
			AppService.instance.submitIo(new Runnable() {
				public void run() {
					connection.doGetTags(new GetTagsRestRequest(username, password, "Places"));
				}
			});
		}
	}

	/**
	 * Returns the field itself, not a copy; a held reference keeps the old array after
	 * finishTagsChunk replaces it.
	 */
	public final Place[] getFriendTags() {
		return friendTags;
	}

	/**
	 * Requests the tag's position relative to the user's current track, asking for both driving
	 * and walking times; userState must be set.
	 */
	public final void getTimeTagPosition(String timeTag) {
		Log.debug("### Entering Agent.getTimeTagPosition ###");
		final GetTimeTagPositionRequest record = new GetTimeTagPositionRequest();

		record.username = username;
		record.password = password;
		record.longitude=userState.track.longitude;
		record.latitude=userState.track.latitude;
		record.showDrivingTime=true;
		record.showWalkingTime=true;
		record.timeTagName = timeTag;

		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doGetTimeTagPosition(record);
			}
		});
	}

	/**
	 * Forwards the returned record to the controller unchanged.
	 */
	public final void onGetTimeTagPositionComplete(ItemRecord user) {
		Log.debug("### Entering Agent.getTimeTagPositionComplete ###");
		controller.handleTimeTagPosition(user);
	}

	/**
	 * Ignored unless a user is already signed in and the server returned one. Otherwise it
	 * replaces the state, refreshes friends and applies the same mode rule as sign-in, with
	 * invisible first, then keepMeAt, else 1, before applying any pending join.
	 */
	public final void onUpdatePositionComplete(ItemRecord user) {
		Log.debug("### Entering Agent.doUpdatePositionComplete ###");
		if(userState!=null && user!=null){
			userState = user;
			controller.refreshFriendsOnly();
			controller.updateImHereStatus(user.placeName);
			if(user.invisible){
				controller.updateLocationMode((byte)3);
			}else if(user.keepMeAt){
				controller.updateLocationMode((byte)2);
			}else{
				controller.updateLocationMode((byte)1);
			}
			controller.applyPendingJoin();
		}
	}

	/**
	 * Same handling as onUpdatePositionComplete, including the pending join.
	 */
	public final void onUpdatePositionsComplete(ItemRecord user) {
		Log.debug("### Entering Agent.doUpdatePositionsComplete ###");
		if(userState!=null && user!=null){
			userState = user;
			controller.refreshFriendsOnly();
			controller.updateImHereStatus(user.placeName);
			if(user.invisible){
				controller.updateLocationMode((byte)3);
			}else if(user.keepMeAt){
				controller.updateLocationMode((byte)2);
			}else{
				controller.updateLocationMode((byte)1);
			}
			controller.applyPendingJoin();
		}
	}

	/**
	 * Same update as the position callbacks, but it does not apply a pending join.
	 */
	public final void onGetMeComplete(ItemRecord user) {
		Log.debug("### Entering Agent.doGetMeComplete ###");
		if(userState!=null && user!=null){
			userState = user;
			controller.refreshFriendsOnly();
			controller.updateImHereStatus(user.placeName);
			if(user.invisible){
				controller.updateLocationMode((byte)3);
			}else if(user.keepMeAt){
				controller.updateLocationMode((byte)2);
			}else{
				controller.updateLocationMode((byte)1);
			}
		}
	}

	/**
	 * Asks the server for the user's own tag, using the username as the tag name.
	 */
	public final void getMeFromServer() {
		Log.debug("### Entering Agent.getMeFromServer ###");
		final GetMeRequest record = new GetMeRequest();
		record.username = username;
		record.password = password;
		record.tagName = username;
		AppService.instance.submitMain(new Runnable() {
			public void run() {
				connection.doGetMe(record);
			}
		});
	}

	/**
	 * Builds a zero-padded UTC timestamp of the form year-MM-ddTHH:mm:ssZ from the time of
	 * sending, not from the fix; for example, a month of 3 is written "03". It then copies every
	 * field of the position into the request.
	 */
	public final void positionUpdated(Track position) {
		Log.debug("### Entering Agent.positionUpdated ###");
		try{
			final UpdatePositionRequest timeTagFromGPSRecord = new UpdatePositionRequest();

			Calendar c_GMT = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			StringBuffer gpsDate = new StringBuffer(20);
			gpsDate.append(c_GMT.get(Calendar.YEAR)).append("-");

			// Calendar.MONTH is zero-based, hence the +1 before padding.
			if ((c_GMT.get(Calendar.MONTH) + 1) < 10) {
				gpsDate.append("0");
			}
			gpsDate.append((c_GMT.get(Calendar.MONTH) + 1)).append("-");

			if (c_GMT.get(Calendar.DAY_OF_MONTH) < 10) {
				gpsDate.append("0");
			}
			gpsDate.append(c_GMT.get(Calendar.DAY_OF_MONTH)).append("T");

			if (c_GMT.get(Calendar.HOUR_OF_DAY) < 10) {
				gpsDate.append("0");
			}
			gpsDate.append(c_GMT.get(Calendar.HOUR_OF_DAY)).append(":");

			if (c_GMT.get(Calendar.MINUTE) < 10) {
				gpsDate.append("0");
			}
			gpsDate.append(c_GMT.get(Calendar.MINUTE)).append(":");

			if (c_GMT.get(Calendar.SECOND) < 10) {
				gpsDate.append("0");
			}
			gpsDate.append(c_GMT.get(Calendar.SECOND));

			gpsDate.append("Z");

			timeTagFromGPSRecord.username = username;
			timeTagFromGPSRecord.password = password;

			timeTagFromGPSRecord.latitude = position.latitude;
			timeTagFromGPSRecord.longitude = position.longitude;
			timeTagFromGPSRecord.altitude = position.altitude;
			timeTagFromGPSRecord.speed = position.speed;
			timeTagFromGPSRecord.bearing = position.bearing;
			timeTagFromGPSRecord.cellId = position.cellId;
			timeTagFromGPSRecord.lac = position.lac;
			// This records when the update was sent, so a delayed fix still carries the current
			// time.
			timeTagFromGPSRecord.gpsTime = gpsDate.toString();
			timeTagFromGPSRecord.operatorId = position.operatorId;
			timeTagFromGPSRecord.signalStrength = position.signalStrength;
			timeTagFromGPSRecord.otherInfo = position.otherInfo;
			AppService.instance.submitMain(new Runnable() {
				public void run() {
					connection.doUpdatePosition(timeTagFromGPSRecord);
				}
			});
		}catch (Exception e) {
			Log.debug("Agent.positionUpdated() : " + e.getMessage());
		}
	}

	/**
	 * Every Track gets the same UTC timestamp in its time field, which changes the caller's
	 * array. An empty pool still sends a request with no positions.
	 */
	public final void positionPoolUpdate(Track[] pool) {
		Log.debug("### Agent positionPoolUpdate ###");

		// Same timestamp format as positionUpdated, computed once for the whole pool.
		Calendar c_GMT = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		StringBuffer gpsDate = new StringBuffer(20);
		gpsDate.append(c_GMT.get(Calendar.YEAR)).append("-");

		if ((c_GMT.get(Calendar.MONTH) + 1) < 10) {
			gpsDate.append("0");
		}
		gpsDate.append((c_GMT.get(Calendar.MONTH) + 1)).append("-");

		if (c_GMT.get(Calendar.DAY_OF_MONTH) < 10) {
			gpsDate.append("0");
		}
		gpsDate.append(c_GMT.get(Calendar.DAY_OF_MONTH)).append("T");

		if (c_GMT.get(Calendar.HOUR_OF_DAY) < 10) {
			gpsDate.append("0");
		}
		gpsDate.append(c_GMT.get(Calendar.HOUR_OF_DAY)).append(":");

		if (c_GMT.get(Calendar.MINUTE) < 10) {
			gpsDate.append("0");
		}
		gpsDate.append(c_GMT.get(Calendar.MINUTE)).append(":");

		if (c_GMT.get(Calendar.SECOND) < 10) {
			gpsDate.append("0");
		}
		gpsDate.append(c_GMT.get(Calendar.SECOND));

		gpsDate.append("Z");

		final UpdatePositionsRequest record = new UpdatePositionsRequest();
		record.username = username;
		record.password = password;

		for(int i=0;i<pool.length;i++){
				// Overwrites each track's time, so every position in one batch shares a single
				// timestamp.
				pool[i].time = gpsDate.toString();
		}
		// The caller's array is sent by reference, so changes made to it before the task runs are
		// what gets sent.
		record.positions = pool;
		// Uses the network queue, unlike the single update, which goes through submitMain.
		AppService.instance.submitNet(new Runnable() {
			public void run() {
				connection.doUpdatePositions(record);
			}
		});
	}

	/**
	 * Only tells the controller to show the failure; no request is retried here.
	 */
	public final void connectionTimeOut() {
		Log.debug("### Entering Agent.connectionTimeOut ###");
		controller.showConnectionFail();
	}
}
