import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VideoCanvas extends Canvas implements CommandListener {

	public String user = "";

	public String password = "";

	public String server = "";

	public String port = "";

	public String channel = "";

	String bitrate = "";

	String ptzDirection = "";

	private Display display = null;

	private CellMonitor midlet = null;

	private Command playCommand = new Command("继续播放", Command.ITEM, 1); // 继续播放

	private Command stopCommand = new Command("停止播放", Command.ITEM, 12); // 停止播放

	private static Command backToLoginCommand = new Command("返回登录", Command.EXIT, 1); // 返回登录

	private Command enlargeCommand = new Command("画面放大", Command.ITEM, 1); // 画面放大

	private static Command qualityUpCommand = new Command("画质调高", Command.ITEM, 4); // 画质调高

	private static Command frameRateUpCommand = new Command("帧率调高", Command.ITEM, 5); // 帧率调高

	private static Command nextChannelCommand = new Command("后一通道", Command.ITEM, 2); // 后一通道

	private static Command prevChannelCommand = new Command("前一通道", Command.ITEM, 3); // 前一通道

	private static Command zoomInCommand = new Command("放大", Command.ITEM, 6); // 放大

	private static Command zoomOutCommand = new Command("缩小", Command.ITEM, 7); // 缩小

	private static Command turnLeftCommand = new Command("左转", Command.ITEM, 8); // 左转

	private static Command turnRightCommand = new Command("右转", Command.ITEM, 9); // 右转

	private static Command tiltUpCommand = new Command("向上", Command.ITEM, 10); // 向上

	private static Command tiltDownCommand = new Command("向下", Command.ITEM, 11); // 向下

	private static Command exitCommand = new Command("退出", Command.ITEM, 13);

	private StreamReader streamThread;

	private String sizeMode = "";

	private boolean scaled = false;

	private boolean fullScreen = false;

	private boolean playing = false;

	private String maxChannel = "50"; // Maximum number of channels

	private boolean needsRefresh = true;

	private Image frame = null;

	private boolean fullScreenFrame = false;

	private int frameCount = 0;

	private int gcInterval = 80;

	public VideoCanvas(Display aDisplay, CellMonitor aMIDlet, String aServer,
			String aPort, String aChannel, String aMaxChannel,
			String aUserName, String aPassword) {
		display = aDisplay;
		midlet = aMIDlet;
		server = aServer;
		port = aPort;
		user = aUserName;
		password = aPassword;
		maxChannel = aMaxChannel;
		String padded = "00" + aChannel;
		channel = padded.substring(padded.length() - 2);
		bitrate = "20"; // bitrate default 20

		// Initialize the canvas
		initCanvas();

		// Automatically start play video
		startPlay();
	}

	private void initCanvas() {

		sizeMode = "SSSize";
		scaled = false;
		fullScreen = false;
		playing = false;
		ptzDirection = "null";
		bitrate = "20";

		needsRefresh = true;

		// add commands to this canvas
		this.addCommand(exitCommand);
		this.addCommand(backToLoginCommand);
		this.addCommand(playCommand);
		this.setCommandListener(this);

		try {
			frame = Image.createImage("/idvr-dvs.png");
			fullScreenFrame = false;
			this.repaint();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void commandAction(Command cmd, Displayable dis) {

		if (cmd == playCommand) {
			// ///////////// Start play video////////////////
			startPlay();
		} else if (cmd == enlargeCommand) {
			// ///////////// Resize Canvas ////////////////
			toggleSize();
		} else if (cmd == stopCommand) {
			// ///////////// stop play video ////////////////
			stopPlay();
		}
		// ////////////// zoom in /////////////////
		else if (cmd == zoomInCommand) {
			setPtzDirection("zmin");
		}
		// ////////////// zoom out ///////////////////
		else if (cmd == zoomOutCommand) {
			setPtzDirection("zout");

		}
		// ////////////// turn left ///////////////////
		else if (cmd == turnLeftCommand) {
			setPtzDirection("left");

		}
		// ////////////// turn right //////////////
		else if (cmd == turnRightCommand) {
			setPtzDirection("rght");

		}
		// ////////////// up //////////////
		else if (cmd == tiltUpCommand) {
			setPtzDirection("upup");

		}
		// ////////////// down //////////////
		else if (cmd == tiltDownCommand) {
			setPtzDirection("down");

		}
		// ///////////// change quality ////////////////
		else if (cmd == qualityUpCommand) {
			adjustQuality(true);
		}
		// ///////////// change frame rate ////////////////
		else if (cmd == frameRateUpCommand) {
			adjustQuality(false);
		}
		// ///////////// change next channel////////////////
		else if (cmd == nextChannelCommand) {
			switchChannel(true);
		}
		// ///////////// change last channel ////////////////
		else if (cmd == prevChannelCommand) {
			switchChannel(false);
		}
		// ///////////// exit ////////////////
		else if (cmd == exitCommand) {
			stopPlay();
			midlet.exitApp();
		}
		// ///////////// back to login ////////////////
		else if (cmd == backToLoginCommand) {
			stopPlay();
			midlet.loginScreen = new LoginForm(display, midlet);
			display.setCurrent(midlet.loginScreen);

		} else if (cmd == Alert.DISMISS_COMMAND) {
			initCanvas();
			display.setCurrent(this);
		}
		this.repaint();
	}

	protected final void keyPressed(int keyCode) {
		switch (keyCode) {
		// ////////////////// change bit rate //////////////
		case KEY_NUM2:// Press key 2 to set the bit rate to 20
			setBitrate("20");
			break;
		case KEY_NUM5:// Press key 5 to set the bit rate to 30
			setBitrate("30");
			break;
		case KEY_NUM8:// Press key 8 to set the bit rate to 40
			setBitrate("40");
			break;
		case KEY_NUM0:// Press key 0 to set the bit rate to 50
			setBitrate("50");
			break;
		// ////////////////// zoom //////////////
		case KEY_NUM1:// Press key 1 to zoom out
			setPtzDirection("zout");
			break;
		case KEY_NUM3:// Press key 3 to zoom in
			setPtzDirection("zmin");
			break;
		// ////////////////// change channel //////////////
		case KEY_POUND: // Press POUND/# to gain next channel
			switchChannel(true);
			break;
		case KEY_STAR: // Press STAR/* to gain preceding channel
			switchChannel(false);
			break;
		}
		// keys 2, 5 and 8 set the bit rate only, also where they double as game keys
		int gameAction = (keyCode == KEY_NUM2 || keyCode == KEY_NUM5 || keyCode == KEY_NUM8) ? 0 : getGameAction(keyCode);
		switch (gameAction) {
		case UP:// Press UP key to gain up
			setPtzDirection("upup");
			break;
		case DOWN: // Press Down key to gain down
			setPtzDirection("down");
			break;
		case LEFT: // Press Left key to gain left
			setPtzDirection("left");
			break;
		case RIGHT: // Press Right key to gain right
			setPtzDirection("rght");
			break;
		case FIRE: // Press fire key to use full screen
			toggleSize();
			break;

		}

		this.repaint();
	}

	/**
	 * Set the expected value of PTZ rotation direction
	 * 
	 * @param aDirection
	 *            PTZ rotation direction
	 */
	private void setPtzDirection(String aDirection) {
		ptzDirection = aDirection;
		streamThread.requestRestart();
	}

	/**
	 * Set the video bit rate
	 * 
	 * @param aBitrate
	 *            video bit rates
	 */
	private void setBitrate(String aBitrate) {
		bitrate = aBitrate;
		streamThread.buildUrl();
	}

	/**
	 * Adjust the video quality
	 * 
	 * @param higher
	 *            True: raise the bit rate by 10 False: lower it by 10
	 */
	private void adjustQuality(boolean higher) {
		int bit = Integer.parseInt(bitrate);
		if (higher) {
			if (bit < 50) {
				bit = bit + 10;
				bitrate = String.valueOf(bit);
			}
		} else {
			if (bit > 29) {
				bit = bit - 10;
				bitrate = String.valueOf(bit);
			}
		}
		streamThread.buildUrl();
	}

	/**
	 * Switch channel
	 * 
	 * @param next
	 *            True: back one channel False: before a channel
	 */
	private void switchChannel(boolean next) {
		int intChannel = Integer.parseInt(channel);
		if (next) {
			if (intChannel < Integer.parseInt(maxChannel)) {
				intChannel = intChannel + 1;
			} else {
				intChannel = 1;
			}
		} else {
			if (intChannel > 1) {
				intChannel = intChannel - 1;
			} else {
				intChannel = Integer.parseInt(maxChannel);
			}
		}
		String padded = String.valueOf(intChannel);
		padded = "00" + padded;
		channel = padded.substring(padded.length() - 2);
		streamThread.buildUrl();
	}

	/**
	 * Switch output mode
	 */
	private void toggleSize() {
		if (sizeMode.equals("LSSize")) {
			sizeMode = "SSSize";
			scaled = false;
			fullScreen = false;
			setGcInterval(100);
		} else if (sizeMode.equals("SSSize") && this.getWidth() > 239) { // 320*240
			sizeMode = "MSSize";
			scaled = true;
			fullScreen = false;
			setGcInterval(60);
		} else {
			sizeMode = "LSSize";
			scaled = true;
			fullScreen = true;
			setGcInterval(30);
		}
	}

	/**
	 * scale image to fit-screen size
	 * 
	 * @param src
	 *            The source image or picture
	 * @param width
	 *            The target width of image
	 * @param height
	 *            The target height of image
	 * @return target image
	 */
	private static Image scaleImage(Image src, int width, int height) {
		int sw = src.getWidth();
		int sh = src.getHeight();
		int[] srcrgb = new int[sw * sh];
		src.getRGB(srcrgb, 0, sw, 0, 0, sw, sh);

		int[] offsetY = new int[height];
		int[] offsetX = new int[width];

		int i, j;
		int steps, srcIndex, srcSum, dstSum;

		srcIndex = 0;

		j = 0;

		srcSum = 0;

		dstSum = 0;

		steps = sh > height ? sh : height;

		for (i = 0; i <= steps; i++) {

			offsetY[j] = srcIndex;

			srcSum += sh;

			dstSum += height;

			if (srcSum > steps) {

				srcSum -= steps;

				srcIndex++;

			}

			if (dstSum > steps) {

				dstSum -= steps;

				j++;

			}

		}

		srcIndex = 0;

		j = 0;

		srcSum = 0;

		dstSum = 0;

		steps = sw > width ? sw : width;

		for (i = 0; i <= steps; i++) {

			offsetX[j] = srcIndex;

			srcSum += sw;

			dstSum += width;

			if (srcSum > steps) {

				srcSum -= steps;

				srcIndex++;

			}

			if (dstSum > steps) {

				dstSum -= steps;

				j++;

			}

		}

		int[] result = new int[width * height];

		int srcOffset;
		int dstOffset;
		int lastRow;
		dstOffset = 0;
		lastRow = -1;

		for (i = 0; i < height; i++) {
			if (lastRow != offsetY[i]) {
				srcOffset = offsetY[i] * sw;
				for (j = 0; j < width; j++) {
					result[dstOffset + j] = srcrgb[srcOffset + offsetX[j]];
				}

			} else {
				// same source row as before: repeat the previous target row
				System.arraycopy(result, dstOffset - width, result, dstOffset, width);
			}
			lastRow = offsetY[i];

			dstOffset += width;

		}

		return Image.createRGBImage(result, width, height, false);
	}

	protected final void paint(Graphics g) {
		// first clean up screen
		if (fullScreenFrame) {
			g.drawImage(frame, 0, 0, Graphics.LEFT | Graphics.TOP);
		} else {
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			int width = frame.getWidth();
			int height = frame.getHeight();
			int x = (getWidth() - width) >> 1;
			int y = (getHeight() - height) >> 1;

			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0x0000ff);
			Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			g.setFont(font);
			String message = "通道:" + channel + " (服务器:" + server + ")";
			g.drawString(message, (getWidth() - font.stringWidth(message)) >> 1, 5, Graphics.LEFT | Graphics.TOP);
			// set the image position
			g.drawImage(frame, x, y, Graphics.LEFT | Graphics.TOP);
		}
		// check the received PTZ direction and draws the corresponding
		// directional logo images
		if (ptzDirection.equalsIgnoreCase("null")) {
		} else {
			Image arrowImage = null;
			try {
				arrowImage = Image.createImage("/" + ptzDirection + ".png");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (arrowImage != null) {
				if (ptzDirection.equalsIgnoreCase("left")) {
					g.drawImage(arrowImage, 0, (getHeight() >> 1) - 15, Graphics.LEFT | Graphics.TOP);
				} else if (ptzDirection.equalsIgnoreCase("rght")) {
					g.drawImage(arrowImage, getWidth(), (getHeight() >> 1) - 15, Graphics.RIGHT | Graphics.TOP);
				} else if (ptzDirection.equalsIgnoreCase("upup")) {
					g.drawImage(arrowImage, (getWidth() >> 1) - 15, 0, Graphics.LEFT | Graphics.TOP);
				} else if (ptzDirection.equalsIgnoreCase("down")) {
					g.drawImage(arrowImage, (getWidth() >> 1) - 15, getHeight() - 8, Graphics.LEFT | Graphics.TOP);
				} else if (ptzDirection.equalsIgnoreCase("zout")) {
					g.drawImage(arrowImage, (getWidth() >> 1) - 30, (getHeight() >> 1) - 15, Graphics.LEFT | Graphics.TOP);
				} else if (ptzDirection.equalsIgnoreCase("zmin")) {
					g.drawImage(arrowImage, getWidth() >> 1, (getHeight() >> 1) - 15, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		ptzDirection = "null";
		// update the command in the application according to the current state
		if (needsRefresh) {
			if (playing) {
				this.removeCommand(playCommand);
				this.addCommand(enlargeCommand);
				this.addCommand(qualityUpCommand);
				this.addCommand(frameRateUpCommand);
				this.addCommand(prevChannelCommand);
				this.addCommand(nextChannelCommand);
				this.addCommand(zoomOutCommand);
				this.addCommand(zoomInCommand);
				this.addCommand(turnLeftCommand);
				this.addCommand(turnRightCommand);
				this.addCommand(tiltUpCommand);
				this.addCommand(tiltDownCommand);
				this.addCommand(stopCommand);
			} else {
				this.removeCommand(qualityUpCommand);
				this.removeCommand(frameRateUpCommand);
				this.removeCommand(prevChannelCommand);
				this.removeCommand(nextChannelCommand);
				this.removeCommand(zoomOutCommand);
				this.removeCommand(zoomInCommand);
				this.removeCommand(turnLeftCommand);
				this.removeCommand(turnRightCommand);
				this.removeCommand(tiltUpCommand);
				this.removeCommand(tiltDownCommand);
				this.removeCommand(stopCommand);
				this.removeCommand(enlargeCommand);
				this.addCommand(playCommand);
			}
			needsRefresh = false;
		}
	}

	/**
	 * create a video stream thread
	 */
	private void startPlay() {
		streamThread = new StreamReader(this);
		streamThread.start();
		playing = true;
		needsRefresh = true;
	}

	/**
	 * Stop video stream thread
	 */
	private void stopPlay() {
		if (streamThread != null)
			streamThread.stopStreaming();
		playing = false;
		needsRefresh = true;
		ptzDirection = "null";
		setGcInterval(80);
	}

	/**
	 * Executed when a frame is received from the StreamReader class.
	 * 
	 * @param aData
	 *            encoded image data of the frame
	 */
	public final void onFrameReceived(byte[] aData) {
		if (scaled) {
			if (fullScreen) {
				try {
					frame = scaleImage(Image.createImage(aData, 0, aData.length), this.getWidth(), this.getHeight());
				} catch (Exception e) {
				}

			} else {
				try {
					frame = scaleImage(Image.createImage(aData, 0, aData.length), 176, 144);
				} catch (Exception e) {
				}
			}
			fullScreenFrame = (scaled && fullScreen);
		} else {
			fullScreenFrame = false;
			try {
				frame = Image.createImage(aData, 0, aData.length);
			} catch (Exception e) {
			}
		}

		this.repaint();

		/*** garbage collection ***/
		if (frameCount < gcInterval) {
			frameCount++;
		} else {
			frameCount = 0;
			System.gc();
			Thread.yield();
		}

	}

	private void setGcInterval(int value) {
		gcInterval = value;
		frameCount = 0;
		System.gc();
		Thread.yield();
	}

	// ///////////// display error message in an alert ////////////////
	public final void showError(String aTitle, String aMessage) {
		Alert alertBox = new Alert(aTitle, aMessage, null, AlertType.ERROR);
		alertBox.setTimeout(Alert.FOREVER);
		alertBox.setCommandListener(this);
		display.setCurrent(alertBox);
	}
}
