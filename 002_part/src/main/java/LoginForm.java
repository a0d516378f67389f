/*
 * Lets the user edit the DVR host, port, user name, password, save-password choice and channel,
 * starting from the application's current settings. Return copies the fields into the application
 * and goes back to a new welcome screen without writing the record store. Login shows a progress
 * item and starts a LoginChecker, which removes the Login command and, on failure, shows an alert
 * with this form as its listener. Dismissing that alert rebuilds the form's items and commands and
 * marks the title "Error!". The static getters give LoginChecker access to the private fields and
 * commands.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends Form implements CommandListener {
  private Display display = null;
  private CellMonitor app = null;

  /**
   * Added after the input items and changed to "Error!" after a failed login.
   */
  private StringItem titleItem = new StringItem("CellMonitor V2.09","") ;
  private TextField  hostField = new TextField("IP or Domain Name","",255,TextField.URL);
  /**
   * At most six numeric characters.
   */
  private TextField  portField  = new TextField("HTTP Port","",6,TextField.NUMERIC);
  private TextField  userField = new TextField("User Name","",255,TextField.URL);
  private TextField passwordField = new TextField("Password","",255,TextField.PASSWORD);
  private ChoiceGroup saveChoice = null;
  private TextField channelField = new TextField("Channel Number","",255,TextField.NUMERIC);

  private static final Command returnCommand = new Command("Return", Command.BACK, 0);
  private static final Command loginCommand = new Command("Login", Command.SCREEN, 1);
  private ProgressThread progress;
  private LoginChecker loginThread;

   public LoginForm(Display display, CellMonitor app){
     super("Login DVR Server");
     this.display = display;
     this.app = app;

     hostField.setString(app.dvrHost);
     portField.setString(app.httpPort);
     userField.setString(app.userName);
     passwordField.setString(app.password);
     channelField.setString(app.channelNumber);

     deleteAll();
     append(hostField);
     append(portField);
     append(userField);
     append(passwordField);
     String[] items ={"Save Password"};
     // A one-item MULTIPLE group works as a checkbox; index 0 is the save-password state
     // throughout.
     saveChoice = new ChoiceGroup("",Choice.MULTIPLE,items,null);
     if (app.savePassword.equals("true"))
          saveChoice.setSelectedIndex(0, true);
     else
          saveChoice.setSelectedIndex(0, false);
     append(saveChoice);
     append(channelField);

     addCommand(returnCommand);
     addCommand(loginCommand);
     append(titleItem);
     setCommandListener(this);
   }



   public final void commandAction(Command c,Displayable d)  {
       if (c == returnCommand) {
           // progress stays null until Login has been chosen once.
           if (progress!= null)
           progress.cancel();
           app.dvrHost = hostField.getString();
           app.httpPort = portField.getString();
           app.userName = userField.getString();
           app.channelNumber = channelField.getString();

           // Both branches keep the typed password in memory and differ only in the flag. Nothing
           // is written to the record store here, so the flag takes effect at the next
           // saveSettings.
           if (saveChoice.isSelected(0)){
              app.password = passwordField.getString();
              app.savePassword = "true";
           }
           else  {
              app.password = passwordField.getString();
              app.savePassword = "false";
           }

           app.welcomeScreen = new WelcomeCanvas(display,app);
           display.setCurrent(app.welcomeScreen);
       } else if(c == loginCommand) {
           // The progress item is appended to this form so the status shows under the fields while
           // the checker runs.
           progress = new ProgressThread("Connecting,please wait...");
           progress.start();
           append(progress.item);
           // This form is both source and target for the checker.
           loginThread = new LoginChecker(this, this);
           loginThread.start();
       }  else if(c  == Alert.DISMISS_COMMAND) {
           progress.cancel();

           // deleteAll also drops the progress item added at Login. The items are then appended
           // again in the constructor's order.
           deleteAll();
           append(hostField);
           append(portField);
           append(userField);
           append(passwordField);
           append(saveChoice);
           append(channelField);
           // Adding a command that is already on the screen has no effect, so only Login, removed
           // by the checker, actually comes back.
           addCommand(returnCommand);
           addCommand(loginCommand);
           append(titleItem);
           titleItem.setText("Error!");
           // Both shown creators of this form store it in app.loginScreen, so this normally
           // redisplays this same form.
           display.setCurrent(app.loginScreen);
       }

   }

   /**
    * Package-level static accessors used by LoginChecker to read this form's private fields.
    */
   static TextField getUserField(LoginForm form) {
       return form.userField;
   }

   static TextField getPasswordField(LoginForm form) {
       return form.passwordField;
   }

   static TextField getHostField(LoginForm form) {
       return form.hostField;
   }

   static TextField getPortField(LoginForm form) {
       return form.portField;
   }

   static TextField getChannelField(LoginForm form) {
       return form.channelField;
   }

   static CellMonitor getApp(LoginForm form) {
       return form.app;
   }

   static ChoiceGroup getSaveChoice(LoginForm form) {
       return form.saveChoice;
   }

   static Command getLoginCommand() {
       return loginCommand;
   }

   static ProgressThread getProgress(LoginForm form) {
       return form.progress;
   }

   static Display getDisplay(LoginForm form) {
       return form.display;
   }
}
