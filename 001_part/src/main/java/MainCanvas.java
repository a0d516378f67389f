/*
 * Splash canvas that draws a logo and the application name and offers two commands. Entering
 * builds a fresh LoginForm from the MIDlet's current settings and shows it. Exiting goes through
 * the MIDlet's exitApp, which saves the settings first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements CommandListener {

	private Display display = null;

	private CellMonitor midlet;

	/**
	 * Static commands are shared by all instances and matched by identity in commandAction.
	 */
	private static final Command enterCommand = new Command("进入", Command.OK, 1);

	private static final Command exitCommand = new Command("退出", Command.EXIT, 1);

	public MainCanvas(Display aDisplay, CellMonitor aMIDlet) {
		display = aDisplay;
		midlet = aMIDlet;

		this.addCommand(enterCommand);
		this.addCommand(exitCommand);
		this.setCommandListener(this);

		// (re)paint the canvas
		this.repaint();
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == enterCommand) {
			// A new form each time, so it reads the settings the MIDlet holds now.
			midlet.loginScreen = new LoginForm(display, midlet);
			display.setCurrent(midlet.loginScreen);
		} else if (cmd == exitCommand) {
			midlet.exitApp();
		}
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	protected final void paint(Graphics g) {

		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		Image logoImage = null;
		try {
			// The logo is loaded on every paint. If loading fails, only the white background is
			// drawn.
			logoImage = Image.createImage("/idvr-dvs.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (logoImage != null) {
			int x;
			int y;
			int width = logoImage.getWidth();
			int height = logoImage.getHeight();

			// Centred horizontally and placed one third down. For example, on a 240x320 screen a
			// 200x100 logo lands at x 20, y 73.
			x = (getWidth() - width) / 2;
			y = (getHeight() - height) / 3;
			g.drawImage(logoImage, x, y, Graphics.LEFT | Graphics.TOP);
			g.setColor(0x000d3ef3);
			Font font = Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_LARGE);
			g.setFont(font);
			String appName = "CellMonitor V2.09";
			// Centred by halving the spare width with a right shift, and drawn 5 pixels below the
			// logo.
			g.drawString(appName, (getWidth() - font.stringWidth(appName)) >> 1, y + height + 5, Graphics.LEFT | Graphics.TOP);
		}
	}
}
