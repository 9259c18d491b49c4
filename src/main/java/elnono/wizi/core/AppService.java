/*
 * Holds the app-wide singleton with the login settings and three worker pools that are created on
 * first use. create builds the instance, and its constructor loads username, password, login type
 * and sync flag from UserSettings; saveSettings writes them back. submitMain, submitIo and
 * submitNet queue tasks on separate ThreadPools, and reset, release and awaitNet block until those
 * pools have drained. The static version field decides which number and date getVersionInfo and
 * getVersionNumber return.
 */
package elnono.wizi.core;

import elnono.wizi.controller.GuiController;
import elnono.wizi.model.UserSettings;
import util.pool.ThreadPool;

public final class AppService {
	public static AppService instance;

	private GuiController controller;

	public static void create() {
		instance = new AppService();
	}

	
	private AppService() {
		Log.info("Application Starting");
		// Field initializers run before this body even though they are written below it, so the
		// default values never overwrite what initSettings reads here.
		initSettings();
		
	}
	
	private String username = "";

	private String password = "";
	
	private int loginType = 0;
	
	private int syncFlag =0; 
	
	public static byte version=AppService.V1_1;
	public static byte platform;
	public static final byte V1_1 = 1;
	
	private ThreadPool mainPool;

	private ThreadPool ioPool;

	private ThreadPool netPool;

	/**
	 * Waits in turn for the main, IO and network pools to finish every queued task, skipping any
	 * pool that was never used and is still null. The pools stay alive for later submits.
	 */
	public final void reset() {
		if (mainPool != null) {
			mainPool.awaitAll();
		}
		if (ioPool != null) {
			ioPool.awaitAll();
		}
		if (netPool != null) {
			netPool.awaitAll();
		}

	}

	/**
	 * Does the same waits as reset, then drops the controller and all pools, so the next submit of
	 * each kind builds a new pool.
	 */
	public final void release() {
		if (mainPool != null) {
			mainPool.awaitAll();
		}
		if (ioPool != null) {
			ioPool.awaitAll();
		}
		if (netPool != null) {
			netPool.awaitAll();
		}
		controller = null;
		mainPool = null;
		ioPool = null;
		netPool = null;
	}

	public final void submitMain(Runnable task) {
		if (mainPool == null) {
			// The main pool has two workers, so up to two main tasks run at once. The IO and
			// network pools have one worker each, so their tasks run one at a time in the order
			// they were submitted.
			mainPool = new ThreadPool(2, Thread.NORM_PRIORITY);
		}
		mainPool.submit(task);
	}

	public final void submitIo(Runnable task) {
		if (ioPool == null) {
			ioPool = new ThreadPool(1, Thread.MIN_PRIORITY);
		}
		ioPool.submit(task);

	}

	public final void submitNet(Runnable task) {
		if (netPool == null) {
			netPool = new ThreadPool(1, Thread.MIN_PRIORITY);
		}
		netPool.submit(task);
	}
	public final void awaitNet() {
		if (netPool != null) {
			netPool.awaitAll();
		}
	}

	/**
	 * Any version other than V1_1 gets the other pair of values. The result is the number, then "
	 * - ", then the date.
	 */
	public static String getVersionInfo(){
		StringBuffer sb=new StringBuffer(30);
		if (version == V1_1){
			final String VERSIONNUMBER = "0.77";
			final String VERSIONDATE = "09.02.15";
			sb.append(VERSIONNUMBER).append(" - ")
			.append(VERSIONDATE);
		}
		else{
			final String VERSIONNUMBER = "0.9";
			final String VERSIONDATE = "08.06.28";
			sb.append(VERSIONNUMBER).append(" - ")
			.append(VERSIONDATE);
		}
		return sb.toString();
	}
	
	public static String getVersionNumber(){
		if (version == V1_1){
			final String VERSIONNUMBER = "0.77";
			return VERSIONNUMBER;
		}
		else{
			final String VERSIONNUMBER = "0.9";
			return VERSIONNUMBER;
		}
	}
	public final GuiController getController() {
		return controller;
	}

	public final void setController(GuiController controller) {
		this.controller = controller;
	}

	public final String getUsername() {
		return username;
	}

	public final String getPassword() {
		return password;
	}
	
	public final int getLoginType() {
		return loginType;
	}

	public final int getSyncFlag() {
		return syncFlag;
	}


	public final void setUsername(String username) {
		this.username = username;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setLoginType(int lt) {
		this.loginType = lt;
	}
	
	public final void setSyncFlag(int sf) {
		this.syncFlag = sf;
	}	

	public static boolean isValidEmail(String email) {
		if (email.equals("")) {
			return false;
		}

		if (email.indexOf("@") == -1) {
			return false;
		}
		if (email.indexOf("@") == 0) {
			return false;
		}
		if ((email.indexOf("@") + 1) == email.length()) {
			return false;
		}
		if (email.indexOf(".") == -1) {
			return false;
		}
		if (email.indexOf(".") == 0) {
			return false;
		}
		if ((email.indexOf(".") + 1) == email.length()) {
			return false;
		}
		String atStr = email.substring(
				email.indexOf("@") + 1, email.length());
		if (atStr.indexOf(".") == -1) {
			return false;
		}
		if (atStr.indexOf(".") == 0) {
			return false;
		}

		return true;
	}

	private void initSettings() {
		UserSettings settings = new UserSettings();
		try {
			settings.open();
			username = settings.getUsername();
			password = settings.getPassword();
			// Login type and sync flag are kept in the settings' width and height slots, and
			// saveSettings writes them back to the same slots.
			loginType = settings.getWidth();
			syncFlag = settings.getHeight();
		} catch (Exception e) {
			// On failure each field keeps whatever had been read before the error, starting from
			// the "" and 0 defaults.
			Log.debug("ApplicationService.initSettings(): " + e.getMessage());
		} finally {
			settings.close();
		}
	}


	public final void saveSettings() {
		UserSettings settings = new UserSettings();
		try {
			settings.open();
			settings.setUsername(username);
			settings.setPassword(password);
			settings.setWidth(loginType);
			settings.setHeight(syncFlag);
			settings.saveSettings();
		} catch (Exception e) {
			Log.debug("ApplicationService.updateSettings(): "
					+ e.getMessage());
		} finally {
			settings.close();
		}

	}

}
