/*
 * Runs the login attempt on its own thread, started by the login form. It first copies the form's
 * fields into the application settings and saves them. It then requests /dvrs from the server,
 * reads the reply as text, and looks for the markers "dvrs=" or "dvrsx". On success it builds a
 * VideoCanvas with the server's channel count and shows it. A "dvrsx" reply is retried after a
 * short pause. Any other reply, too many retries, or any exception shows an error alert whose
 * listener is the form.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class LoginChecker extends Thread {
  private LoginForm sourceForm;
  private  LoginForm targetForm;
  private HttpConnection connection;
  private InputStream input;
  private boolean running;
  private int retries;




  /**
   * The only shown caller passes the same form as both arguments; the save choice, progress,
   * channel check and display come from targetForm, the rest from sourceForm.
   */
  public LoginChecker(LoginForm targetForm, LoginForm sourceForm)
  {
    this.targetForm = targetForm;
    connection = null;
    input = null;
    running = true;
    retries = 0;
    this.sourceForm = sourceForm;
  }

  public final void run()
  {
    String userName = LoginForm.getUserField(sourceForm).getString();
    String password = LoginForm.getPasswordField(sourceForm).getString();
    String host = LoginForm.getHostField(sourceForm).getString();
    String port = LoginForm.getPortField(sourceForm).getString();
    String channel = LoginForm.getChannelField(sourceForm).getString();
    String loginUrl = ((new StringBuffer("http://")).append(host).append(":").append(port)).append("/dvrs?usr=").append(userName).append("+key=").append(password).toString();

    System.out.println((new StringBuffer("http://")).append(host).append(":").append(port).append("/dvrs?usr=").append(userName).toString());
    LoginForm.getApp(sourceForm).dvrHost = host;
    LoginForm.getApp(sourceForm).httpPort = port;
    LoginForm.getApp(sourceForm).userName = userName;
    if (LoginForm.getSaveChoice(targetForm).isSelected(0))
    {
      LoginForm.getApp(sourceForm).password = password;
      LoginForm.getApp(sourceForm).savePassword = "true";
    } else
    {
      LoginForm.getApp(sourceForm).password = "";
      LoginForm.getApp(sourceForm).savePassword = "false";
    }
    LoginForm.getApp(sourceForm).channelNumber = channel;
    LoginForm.getApp(sourceForm).saveSettings();
    // saveSettings clears the in-memory password when saving is off, so the typed password is put
    // back here for this login and the video session.
    LoginForm.getApp(sourceForm).password = password;
    while (running)
    {
      try
      {
        // Removing Login keeps a second checker from starting during the attempt; the form's
        // alert-dismiss handler adds the command back.
        sourceForm.removeCommand(LoginForm.getLoginCommand());
        connection = (HttpConnection)Connector.open(loginUrl);
        input = connection.openInputStream();
        String response = "";
        int ch;
        while ((ch = input.read()) != -1) 
        {
          // Each byte becomes one char, so the reply is handled as single-byte text.
          response = new StringBuffer(response).append((char)ch).toString();
        }
        input.close();
        connection.close();
        if (response.indexOf("dvrs=") != -1)
        {
          running = false;
          LoginForm.getProgress(targetForm).cancel();
          // The two characters at positions 18 and 19 are read as the channel count; a shorter or
          // non-numeric reply throws and ends in the network alert below.
          int serverChannels = Integer.parseInt(response.substring(18, 20));
          System.out.println((new StringBuffer("server chs:")).append(serverChannels).toString());
          // A requested channel above the server's count falls back to channel "1". Example:
          // channel 9 with a count of 4 opens channel 1.
          if (Integer.parseInt(LoginForm.getChannelField(targetForm).getString()) <= serverChannels)
          {
            LoginForm.getApp(targetForm).videoScreen = new VideoCanvas(LoginForm.getDisplay(targetForm), LoginForm.getApp(targetForm), host, port, channel, String.valueOf(serverChannels), userName, password);
          } else
          {
            LoginForm.getApp(targetForm).videoScreen = new VideoCanvas(LoginForm.getDisplay(targetForm), LoginForm.getApp(targetForm), host, port, "1", String.valueOf(serverChannels), userName, password);
          }
          LoginForm.getDisplay(targetForm).setCurrent(LoginForm.getApp(targetForm).videoScreen);
        } else
        if (response.indexOf("dvrsx") == -1 || retries >= 3)
        {
          running = false;
          Alert alert = new Alert("Warning", "Connect to Server fail!", null, AlertType.ERROR);
          alert.setTimeout(Alert.FOREVER);
          alert.setCommandListener(sourceForm);
          LoginForm.getDisplay(targetForm).setCurrent(alert);
        } else
        {
          // "dvrsx" reply: try again, at most three more times
          retries++;
          sleep(100);
        }
        // Only drops the references; on this path the stream and connection were already closed
        // above.
        closeStreams();
        System.gc();
        Thread.yield();
      }
      catch (Exception exception)
      {
        // Parsing errors and network errors both end the loop here, with the same network warning.
        running = false;
        exception.printStackTrace();
        closeStreams();
        Alert alert = new Alert("Warning", "Nerwork Connect fail!", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(sourceForm);
        LoginForm.getDisplay(targetForm).setCurrent(alert);
      }
    }
  }

  private void closeStreams()
  {
    input = null;
    connection = null;
  }

}
