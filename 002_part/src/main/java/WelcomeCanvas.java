/*
 * Shows the start screen: the logo and a version line on a white background. Enter opens a new
 * login form filled from the current settings. Exit calls exitApp, which saves the settings and
 * ends the MIDlet. The logo is loaded again on every paint; if it cannot be loaded, only the white
 * background is drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WelcomeCanvas extends Canvas implements CommandListener {

  private Display display = null;
  private CellMonitor app = null;


  public WelcomeCanvas(Display display,CellMonitor app) {
    this.display = display;
    this.app = app;
    addCommand(enterCommand);
    addCommand(exitCommand);
    setCommandListener(this);
    repaint();
  }


  // Create the commands
  private static final Command enterCommand = new Command("Enter", Command.OK, 1);
  private static final Command exitCommand = new Command("Exit", Command.EXIT, 1);

  public final void commandAction(Command c, Displayable d) {
    if (c == enterCommand) {
      app.loginScreen = new LoginForm(display,app);
      display.setCurrent(app.loginScreen);
    }
    else if (c == exitCommand) {
      app.exitApp();
    }
  }



  protected final void paint(Graphics g) {
  // paint background
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());

    Image logoImage = null;
    try {
            logoImage =Image.createImage("/idvr-dvs.png");
    }catch (Exception ioe) {
          ioe.printStackTrace();
    }

    if(logoImage != null) {
        // paint the image centered horizontally, in the upper third
        int imw = logoImage.getWidth();
        int imh = logoImage.getHeight();
        int xc = (getWidth() - imw) / 2;
        // The logo is placed a third of the free height down. Example: a height of 208 and an
        // image 100 high give 36.
        int yc = (getHeight() - imh) / 3;
        g.drawImage(logoImage, xc, yc, Graphics.LEFT | Graphics.TOP);

        // show version
        g.setColor(0x0d3ef3);
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
        Font.SIZE_LARGE);
        g.setFont(f);
        // The version text is centred horizontally and drawn 5 pixels below the logo's bottom
        // edge.
        g.drawString("CellMonitor V2.10", getWidth() - f.stringWidth("CellMonitor V2.10") >>1,
        yc + imh + 5, Graphics.LEFT | Graphics.TOP);
     }

  }
}
