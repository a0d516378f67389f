/*
 * Login form that shows the connection settings held in the MIDlet and lets the user edit them.
 * From there the user either starts a login or goes back to the main canvas. Login starts a
 * GaugeAnimator thread, adds its gauge to the form and hands the form to a LoginWorker thread. The
 * static accessors give other package code access to the fields, MIDlet, display and animator.
 * Going back copies the field values into the MIDlet, so later screens and saveSettings see the
 * edits.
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

/**
 * LoginForm is a class that the login form.
 */
public final class LoginForm extends Form implements CommandListener {

	private Display display = null;

	private CellMonitor midlet;

	private StringItem titleItem = new StringItem("CellMonitor V2.09", "");

	private TextField hostField = new TextField("IP地址或域名", "", 255,
			TextField.URL);

	private TextField portField = new TextField("HTTP端口", "", 6, TextField.NUMERIC);

	private TextField usernameField = new TextField("用户名称", "", 255, TextField.URL);

	private TextField passwordField = new TextField("用户密码", "", 255, TextField.PASSWORD);// 密码

	private ChoiceGroup savePasswordChoice = null;

	private TextField channelField = new TextField("连接通道", "", 255, TextField.NUMERIC); // 连接通道

	/**
	 * Commands are static and matched by identity in commandAction, so every LoginForm shares
	 * these two instances.
	 */
	private static final Command backCommand = new Command("返回", Command.BACK, 0);

	private static final Command loginCommand = new Command("登录", Command.SCREEN, 1);

	// animated progress gauge
	private GaugeAnimator progress;

	private LoginWorker loginWorker;

	public LoginForm(Display aDisplay, CellMonitor aMIDlet) {
		super("登录DVR服务器");

		// Initialise attributes
		display = aDisplay;
		midlet = aMIDlet;

		// set field values based on RMS
		hostField.setString(midlet.host);
		portField.setString(midlet.port);
		usernameField.setString(midlet.username);
		passwordField.setString(midlet.password);
		channelField.setString(midlet.channel);

		// add fields and commands to the Login Form
		deleteAll();
		// Items go in a fixed order, and the dismiss branch of commandAction rebuilds the same
		// order.
		append(hostField);
		append(portField);
		append(usernameField);
		append(passwordField);
		String[] array = { "保存用户密码" };
		// A MULTIPLE group with one element acts as a checkbox, and index 0 is the save-password
		// flag.
		savePasswordChoice = new ChoiceGroup("", Choice.MULTIPLE, array, null);
		// Only the exact text "true" ticks the box. Any other value, including an empty string
		// from a failed read, leaves it clear.
		if (midlet.savePassword.equals("true")) {
			savePasswordChoice.setSelectedIndex(0, true);
		} else {
			savePasswordChoice.setSelectedIndex(0, false);
		}

		append(savePasswordChoice);
		append(channelField);
		addCommand(backCommand);
		addCommand(loginCommand);
		append(titleItem);
		// this object to be the listener to the Form's command
		this.setCommandListener(this);
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == backCommand) {
			// progress is null until the login command has run once.
			if (progress != null) {
				progress.requestStop();
			}
			// keep user input in the MIDlet
			midlet.host = hostField.getString();
			midlet.port = portField.getString();
			midlet.username = usernameField.getString();
			midlet.channel = channelField.getString();

			// Both branches copy the password and only the flag differs. saveSettings later blanks
			// the password when the flag is "false".
			if (savePasswordChoice.isSelected(0)) {
				midlet.password = passwordField.getString();
				midlet.savePassword = "true";
			} else {
				midlet.password = passwordField.getString();
				midlet.savePassword = "false";
			}

			// A new MainCanvas is built rather than reusing the one the MIDlet already holds.
			midlet.mainScreen = new MainCanvas(display, midlet);
			display.setCurrent(midlet.mainScreen);
		} else if (cmd == loginCommand) {
			// Start Progress
			progress = new GaugeAnimator("登陆中,请稍候...");
			progress.start();
			append(progress.progressGauge);

			loginWorker = new LoginWorker(this, this);
			loginWorker.start();

		} else if (cmd == Alert.DISMISS_COMMAND) {
			// Reached only when this form listens to a dismissed Alert, and it expects progress to
			// be set by an earlier login. Stopping the animator ends its loop, and deleteAll below
			// removes its gauge along with the other items.
			progress.requestStop();
			// add fields and commands to the Login Form
			deleteAll();
			append(hostField);
			append(portField);
			append(usernameField);
			append(passwordField);
			append(savePasswordChoice);
			append(channelField);
			addCommand(backCommand);
			addCommand(loginCommand);
			append(titleItem);
			// The title item now shows an error text in place of its empty value.
			titleItem.setText("操作错误!");
			// Shows whatever form the MIDlet holds as loginScreen. MainCanvas and VideoCanvas both
			// store each new LoginForm there.
			display.setCurrent(midlet.loginScreen);
		}
	}

	// static accessors to the form's state

	static TextField getUsernameField(LoginForm form) {
		// The returned fields are the form's own objects, so changes made through them show on the
		// form.
		return form.usernameField;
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

	static CellMonitor getMidlet(LoginForm form) {
		return form.midlet;
	}

	static ChoiceGroup getSavePasswordChoice(LoginForm form) {
		return form.savePasswordChoice;
	}

	static Command getLoginCommand() {
		return loginCommand;
	}

	static GaugeAnimator getProgress(LoginForm form) {
		return form.progress;
	}

	static Display getDisplay(LoginForm form) {
		return form.display;
	}
}
