/*
 * Keeps the DVR connection settings in six records of the "Cellmonitor" record store and shows the
 * welcome screen at start. The records hold host, port, user name, password, save-password flag
 * and channel, as IDs 1 to 6 in that fixed order. The public setting fields and screen fields are
 * shared state: the login form and checker write the settings, saveSettings persists them, and
 * each screen swaps itself for the next through these fields. exitApp saves before
 * notifyDestroyed, so the values in the fields when the user exits are the ones stored.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class CellMonitor extends MIDlet {

  public String dvrHost = "";
  public String httpPort = "";
  public String userName = "";
  public String password = "";
  /**
   * Holds the text "true" or "false"; it is compared with equals, so any other text counts as not
   * saving in saveSettings.
   */
  public String savePassword = "";
  public String channelNumber = "1";

  private boolean firstRun = false;
  private Display display;
  public WelcomeCanvas welcomeScreen;
  public LoginForm loginScreen;
  public VideoCanvas videoScreen;

  protected void destroyApp(boolean unconditional) {
  }

  protected void pauseApp() {
  }

  public final void exitApp() {
    //save setting
    saveSettings();
    notifyDestroyed();
  }

  public final void saveSettings() {
    RecordStore rs = null;
    try {
        // setRecord only overwrites records that already exist; startApp creates IDs 1 to 6 on the
        // first run, and a missing ID raises InvalidRecordIDException, which is a
        // RecordStoreException and is printed below.
        rs = RecordStore.openRecordStore("Cellmonitor",true);
        if (rs != null)
        {
           rs.setRecord(1,dvrHost.getBytes(),0,dvrHost.length());
           rs.setRecord(2,httpPort.getBytes(),0,httpPort.length());
           rs.setRecord(3,userName.getBytes(),0,userName.length());
           // When the password is not saved, the in-memory password is also cleared, so a caller
           // that still needs it for the session must set it again afterwards.
           if (savePassword.equals("true"))
               rs.setRecord(4, password.getBytes(),0, password.length());
           else {
               password = "";
               rs.setRecord(4, password.getBytes(),0, password.length());
           }
           rs.setRecord(5,savePassword.getBytes(),0, savePassword.length());
           rs.setRecord(6, channelNumber.getBytes(),0,channelNumber.length());
        }
        rs.closeRecordStore();
    }
    catch (RecordStoreException e) {
        System.out.println(e);
    }
  }

  protected void startApp() {
    // resumed after a pause: keep the settings and the current screen
    if (display != null) {
      return;
    }
    /*get settings*/
    RecordStore rs = null;
    try {
     rs = RecordStore.openRecordStore("Cellmonitor",true);
     // A newly created store returns 1 here; after the first run has added six records the next ID
     // is 7, so any value above 1 means the settings already exist.
     int nextRecordId = rs.getNextRecordID();
     if (nextRecordId>1) firstRun = false;
     else  firstRun = true;

     if (firstRun) {
         //initial setting
         dvrHost = ".videohost.example";
         httpPort = "80";
         userName = "admin";
         password = "";
         channelNumber = "1";
         savePassword = "true";
         // addRecord hands out IDs in call order, so this sequence must match the IDs that
         // saveSettings and the reads below use.
         rs.addRecord(dvrHost.getBytes(),0,dvrHost.length());
         rs.addRecord(httpPort.getBytes(),0,httpPort.length());
         rs.addRecord(userName.getBytes(),0,userName.length());
         rs.addRecord(password.getBytes(),0,password.length());
         rs.addRecord(savePassword.getBytes(),0,savePassword.length());
         rs.addRecord(channelNumber.getBytes(),0,channelNumber.length());
     }
     else {
          if (rs != null){
           dvrHost = getStoredRecord(rs,1);
           httpPort = getStoredRecord(rs,2);
           userName = getStoredRecord(rs,3);
           password = getStoredRecord(rs,4);
           savePassword = getStoredRecord(rs,5);
           // A stored "false" flag wins over whatever password text record 4 holds.
           if (savePassword.equals("false")) password = "";
           channelNumber = getStoredRecord(rs,6);
         }
     }
     rs.closeRecordStore();
    }
    catch (RecordStoreException ex) {
        // keep the current values if the settings can't be read
    }

    // The display is set even when reading the settings failed, and a non-null display is what
    // makes a later startApp call return early.
    display = Display.getDisplay(this);
    welcomeScreen = new WelcomeCanvas(display, this);
    display.setCurrent(welcomeScreen);
  }

  /**
   * Returns "" for any failure. This includes a record with no data, where getRecord gives null
   * and building the String throws.
   */
  private static String getStoredRecord(RecordStore rs,int recordID){
    String value = "";
    try {
      byte[] data =rs.getRecord(recordID);
      value = new String(data);
    }
    catch (Exception ex) {
      // an empty record holds no data
    }
    return value;
  }
}
