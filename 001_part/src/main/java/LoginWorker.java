/*
 * Runs a login on its own thread: it copies the typed host, port, user, password and channel into
 * the MIDlet and saves them, then fetches a /dvrs URL from the DVR over HTTP. A reply containing
 * "dvrs=" opens a VideoCanvas, a "dvrsx" reply is retried, and any other reply or an exception
 * ends with an error alert.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * The LoginWorker class saves the settings typed in the login form, asks the
 * DVR server to accept the user and opens the video screen.
 */
final class LoginWorker extends Thread {
	/**
	 * Supplies the typed values, loses its login command once connecting starts, and receives the
	 * alert's commands.
	 */
	private LoginForm sourceForm;

	/**
	 * Supplies the save-password choice, the progress gauge, the display and the channel that is
	 * compared with the server's count.
	 */
	private LoginForm targetForm;

	private HttpConnection connection = null;

	private InputStream input = null;

	private boolean running = true;

	/**
	 * Counts the "dvrsx" replies retried so far; once it reaches 3, the next such reply ends with
	 * the refused alert.
	 */
	private int retries = 0;

	public LoginWorker(LoginForm aTargetForm, LoginForm aSourceForm) {
		targetForm = aTargetForm;
		sourceForm = aSourceForm;
	}

	public final void run() {
		String username = LoginForm.getUsernameField(sourceForm).getString();
		String password = LoginForm.getPasswordField(sourceForm).getString();
		String host = LoginForm.getHostField(sourceForm).getString();
		String port = LoginForm.getPortField(sourceForm).getString();
		String channel = LoginForm.getChannelField(sourceForm).getString();
		String loginUrl = "http://" + host + ":" + port + "/dvrs?usr=" + username + "+key=" + password;

		System.out.println("http://" + host + ":" + port + "/dvrs?usr=" + username);
		CellMonitor midlet = LoginForm.getMidlet(sourceForm);
		midlet.host = host;
		midlet.port = port;
		midlet.username = username;
		if (LoginForm.getSavePasswordChoice(targetForm).isSelected(0)) {
			midlet.password = password;
			midlet.savePassword = "true";
		} else {
			midlet.password = "";
			midlet.savePassword = "false";
		}
		midlet.channel = channel;
		midlet.saveSettings();
		// After the save, the typed password is put back in memory, even when a blank one was
		// stored.
		midlet.password = password;
		while (running) {
			try {
				sourceForm.removeCommand(LoginForm.getLoginCommand());
				connection = (HttpConnection) Connector.open(loginUrl);
				input = connection.openInputStream();
				StringBuffer response = new StringBuffer();
				int ch;
				while ((ch = input.read()) != -1) {
					response.append((char) ch);
				}
				input.close();
				connection.close();
				String reply = response.toString();
				if (reply.indexOf("dvrs=") != -1) {
					running = false;
					LoginForm.getProgress(targetForm).requestStop();
					// The two-digit channel count sits at characters 18-19, so
					// "dvrs=accepted;chs=04" gives 4; a shorter or non-numeric reply throws and
					// ends in the network alert.
					int serverChannels = Integer.parseInt(reply.substring(18, 20));
					System.out.println("server chs:" + serverChannels);
					CellMonitor targetMidlet = LoginForm.getMidlet(targetForm);
					// A typed channel above the count, such as 9 with 4 channels, opens channel
					// "1" instead.
					if (Integer.parseInt(LoginForm.getChannelField(targetForm).getString()) <= serverChannels) {
						targetMidlet.videoScreen = new VideoCanvas(LoginForm.getDisplay(targetForm), targetMidlet, host, port, channel, String.valueOf(serverChannels), username, password);
					} else {
						targetMidlet.videoScreen = new VideoCanvas(LoginForm.getDisplay(targetForm), targetMidlet, host, port, "1", String.valueOf(serverChannels), username, password);
					}
					LoginForm.getDisplay(targetForm).setCurrent(targetMidlet.videoScreen);
				} else if (reply.indexOf("dvrsx") == -1 || retries >= 3) {
					running = false;
					showAlert("连接服务器失败！");
				} else {
					// "dvrsx" reply: try again, at most three more times
					retries++;
					sleep(100);
				}
				closeStreams();
				System.gc();
				Thread.yield();
			} catch (Exception e) {
				running = false;
				e.printStackTrace();
				closeStreams();
				showAlert("网络连接失败！");
			}
		}
	}

	private void showAlert(String aMessage) {
		Alert alert = new Alert("提示", aMessage, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		alert.setCommandListener(sourceForm);
		LoginForm.getDisplay(targetForm).setCurrent(alert);
	}

	/**
	 * Only drops the references; the stream and connection are closed right after the reply has
	 * been read.
	 */
	private void closeStreams() {
		input = null;
		connection = null;
	}
}
