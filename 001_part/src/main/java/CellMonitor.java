/*
 * Loads six connection settings from a record store at start, writing defaults when the store is
 * empty, and then shows the main canvas. The public string fields are the state the screens read
 * and write. exitApp writes them back through saveSettings before ending the MIDlet. Record IDs
 * are positional, so the order of the first-run addRecord calls fixes which ID holds which value.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class CellMonitor extends MIDlet {
	private boolean firstRun = false;
	private Display display;

	public VideoCanvas videoScreen;

	public MainCanvas mainScreen;

	public LoginForm loginScreen;

	public String host = "";

	public String port = "";

	public String username = "";

	public String password = "";

	/**
	 * Holds the text "true" or "false", compared as strings when loading and saving.
	 */
	public String savePassword = "";

	public String channel = "";

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	public final void exitApp() {
		this.saveSettings();
		notifyDestroyed();
	}

	public final void saveSettings() {
		try {
			RecordStore appData = null;
			// Opening with create set to true makes the store if it is absent. setRecord then
			// needs records 1 to 6 to exist, which startApp's first-run path provides.
			appData = RecordStore.openRecordStore("Cellmonitor", true);
			if (appData != null) {
				// save preferences to record store
				// Id = 1
				appData.setRecord(1, host.getBytes(), 0, host.length());
				// Id = 2
				appData.setRecord(2, port.getBytes(), 0, port.length());
				// Id = 3
				appData.setRecord(3, username.getBytes(), 0, username.length());

				if (savePassword.equals("true")) {
					// Id = 4
					appData.setRecord(4, password.getBytes(), 0, password
							.length());
				} else {
					// An unsaved password is blanked in memory as well as in record 4.
					password = "";
					appData.setRecord(4, password.getBytes(), 0, password
							.length());
				}
				// Id = 5
				appData.setRecord(5, savePassword.getBytes(), 0, savePassword
						.length());
				// Id = 6
				appData.setRecord(6, channel.getBytes(), 0, channel.length());
			}
			appData.closeRecordStore();
		} catch (RecordStoreException ex) {
			System.out.println(ex);
		}
	}

	/**
	 * Returns an empty string when reading fails for any reason, such as a missing ID.
	 */
	private static String readRecord(RecordStore appData, int id) {
		try {
			byte[] byteData = appData.getRecord(id);
			return new String(byteData);
		} catch (Exception e) {
			return "";
		}
	}

	protected void startApp() {
		// resumed after a pause: keep the settings and the current screen
		if (display != null) {
			return;
		}
		// Read data from RMS
		try {
			RecordStore appData = null;
			appData = RecordStore.openRecordStore("Cellmonitor", true);
			// A new, empty store reports 1 as its next ID, which marks the first run.
			if (appData.getNextRecordID() > 1) {
				firstRun = false;
			} else {
				firstRun = true;
			}

			if (firstRun) {

				host = ".camhost.example";
				port = "80";
				username = "admin";
				password = "";
				channel = "1";
				savePassword = "true";
				// Added in this order to an empty store, the records get IDs 1 to 6, the IDs that
				// saveSettings and readRecord use.
				appData.addRecord(host.getBytes(), 0, host.length());
				appData.addRecord(port.getBytes(), 0, port.length());
				appData.addRecord(username.getBytes(), 0, username.length());
				appData.addRecord(password.getBytes(), 0, password.length());
				appData.addRecord(savePassword.getBytes(), 0, savePassword
						.length());
				appData.addRecord(channel.getBytes(), 0, channel.length());
			} else if (appData != null) {
				host = readRecord(appData, 1);
				port = readRecord(appData, 2);
				username = readRecord(appData, 3);
				password = readRecord(appData, 4);
				savePassword = readRecord(appData, 5);
				// With saving turned off, a password stored earlier is ignored on load.
				if (savePassword.equals("false")) {
					password = "";
				}
				channel = readRecord(appData, 6);
			}
			appData.closeRecordStore();
		} catch (RecordStoreException ex) {
		}

		// Reached even after a RecordStoreException, so the main screen still appears with
		// whatever fields were set.
		display = Display.getDisplay(this);
		mainScreen = new MainCanvas(display, this);
		display.setCurrent(mainScreen);
	}
}
