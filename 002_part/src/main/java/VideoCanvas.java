/*
 * Shows live DVR frames and turns user commands and keys into changes to the request sent to the
 * DVR. The constructor sets defaults and starts a FrameFetcher thread at once. That thread reads
 * the public and package fields (channel, bitrate, ptzDirection, credentials) to build its URL and
 * returns each frame through onFrame. onFrame decodes the frame, scales it to the current size
 * mode and requests a repaint. paint draws the frame, shows the last PTZ move's arrow once, and
 * swaps the menu between playback and resume commands when needsRebuild is set. When the fetcher
 * fails, its error alert comes back here as DISMISS_COMMAND, which resets the canvas to its
 * stopped state.
 */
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

public final class VideoCanvas
       extends Canvas
       implements CommandListener {
  private Display display = null;
  private CellMonitor app = null;

  /**
   * Shown only while not playing; paint swaps it with the playback commands.
   */
  private Command resumeCommand = new Command("conitue play", Command.ITEM, 1);
  private Command stopCommand = new Command("stop", Command.ITEM, 12);
  private static Command returnCommand = new Command("Return Main", Command.EXIT, 1);

  private Command zoomCommand = new Command("zoom piture", Command.ITEM, 1);

  private static Command betterPictureCommand = new Command("better picture", Command.ITEM, 4);
  private static Command betterSpeedCommand = new Command("better speed", Command.ITEM, 5);
  private static Command nextChannelCommand = new Command("next ch", Command.ITEM, 2);
  private static Command prevChannelCommand = new Command("prev ch", Command.ITEM, 3);
  private static Command zoomInCommand = new Command("zoom+", Command.ITEM, 6);
  private static Command zoomOutCommand = new Command("zoom-", Command.ITEM, 7);
  private static Command leftCommand = new Command("left", Command.ITEM, 8);
  private static Command rightCommand = new Command("right", Command.ITEM, 9);
  private static Command upCommand = new Command("up", Command.ITEM, 10);
  private static Command downCommand = new Command("down", Command.ITEM, 11);
  private static Command exitCommand = new Command("exit", Command.ITEM, 13);

  private FrameFetcher frameFetcher;

  /**
   * One of "SSSize", "MSSize" or "LSSize"; toggleSize keeps scaled and fullSize in step with it.
   */
  private String sizeMode = "";
  private boolean scaled = false;
  private boolean fullSize = false;
  /**
   * A change here must set needsRebuild, because paint only updates the menu when that flag is
   * set.
   */
  private boolean playing = false;

  public String userName = "";
  public String password = "";
  public String serverIp = "";
  public String serverPort = "";
  /**
   * Always two digits after the constructor or changeChannel, e.g. "07".
   */
  public String channel = "";
  String bitrate = "";
  /**
   * The text "null" means no PTZ move; paint resets it to that after each drawing.
   */
  String ptzDirection = "";
  private String maxChannel = "50";

  private boolean needsRebuild = true;



  private Image frameImage = null;
  private boolean fullScreenFrame = false;
  /**
   * Counts frames since the last forced garbage collection; gcInterval is the threshold and
   * depends on the frame size.
   */
  private int frameCount = 0;
  private int gcInterval = 80;

  public VideoCanvas(Display display, CellMonitor app, String serverIp, String serverPort ,
                        String channel,String maxChannel, String userName, String password) {
    this.display = display;
    this.app = app;
    this.serverIp = serverIp;
    this.serverPort=serverPort;
    // Left-pads to two digits: "3" becomes "003" and then "03", "12" stays "12", and "123" would
    // become "23".
    this.channel = (new StringBuffer("00").append(channel).toString());
    this.channel = this.channel.substring(this.channel.length()-2);
    this.bitrate = "20";
    this.userName = userName;
    this.password= password;
    this.maxChannel = maxChannel;
    initCommands();
    // Fetching starts before the caller shows this canvas, so early frames may arrive while
    // another screen is current.
    startStream();
  }

  /**
   * Resets to the stopped state, with small size, no PTZ move and bitrate 20. It is used by the
   * constructor and after an error alert is dismissed, and it shows the logo as a placeholder
   * frame.
   */
  private void initCommands() {
    this.sizeMode = "SSSize";
    this.scaled = false;
    this.fullSize = false;
    this.playing = false;
    this.ptzDirection = "null";
    this.bitrate = "20";
    this.needsRebuild = true;
    // addCommand ignores a command that is already present, so repeated calls do not duplicate the
    // menu.
    this.addCommand(exitCommand);
    this.addCommand(returnCommand);
    this.addCommand(resumeCommand);
    this.setCommandListener(this);

     try {
            frameImage =Image.createImage("/idvr-dvs.png");
            fullScreenFrame = false;
            repaint();
    }catch (Exception ioe) {
          ioe.printStackTrace();
    }
  }

  /**
   * Every branch falls through to the repaint at the end, which lets paint apply any pending menu
   * change.
   */
  public final void commandAction(Command c, Displayable d) {
    if (c== resumeCommand) {
       startStream();
    }
    else  if (c== zoomCommand) {
       toggleSize();
    }
    else if (c==stopCommand) {
       stopStream();
    }
    else if (c== zoomInCommand) {
       ptzMove("zmin");
    }
    else if (c== zoomOutCommand) {
      ptzMove("zout");
    }
    else if (c==leftCommand) {
       ptzMove("left");
    }

    else if (c== rightCommand) {
       ptzMove("rght");
    }
    else if (c== upCommand) {
       ptzMove("upup");
    }
    else if (c== downCommand) {
       ptzMove("down");
    }
    else if (c== betterPictureCommand) {
       changeBitrate(true);
    }
    else if (c== betterSpeedCommand) {
       changeBitrate(false);
    }
    else if (c== nextChannelCommand) {
       changeChannel(true);
    }
    else if (c== prevChannelCommand) {
       changeChannel(false);
    }
    else if (c== exitCommand) {
       // The fetcher is stopped before exitApp saves the settings and ends the MIDlet.
       stopStream();
       app.exitApp();
    }
    else if (c== returnCommand) {
       stopStream();
       // A new login form is built from the application's current settings.
       app.loginScreen = new LoginForm(display, app);
       display.setCurrent(app.loginScreen);
    }
    else if (c== Alert.DISMISS_COMMAND) {
       initCommands();
       display.setCurrent(this);
    }
    repaint();
  }

  /**
   * Keys 0, 2, 5 and 8 set the bitrate to 50, 20, 30 and 40; 1 and 3 zoom out and in; # and * step
   * the channel up and down.
   */
  protected final void keyPressed(int keyCode) {
    switch (keyCode) {
      case KEY_POUND:
        changeChannel(true);
        break;
      case KEY_STAR:
        changeChannel(false);
        break;
      case KEY_NUM0:
        setBitrate("50");
        break;
      case KEY_NUM1:
        ptzMove("zout");
        break;
      case KEY_NUM2:
        setBitrate("20");
        break;
      case KEY_NUM3:
        ptzMove("zmin");
        break;
      case KEY_NUM5:
        setBitrate("30");
        break;
      case KEY_NUM8:
        setBitrate("40");
        break;
      default:
        break;
    }
    // keys 2, 5 and 8 set the bitrate only, also where they double as game keys
    switch (keyCode == KEY_NUM2 || keyCode == KEY_NUM5 || keyCode == KEY_NUM8 ? 0 : getGameAction(keyCode)) {
      case UP:
        ptzMove("upup");
        break;
      case LEFT:
        ptzMove("left");
        break;
      case RIGHT:
        ptzMove("rght");
        break;
      case DOWN:
        ptzMove("down");
        break;
      case FIRE:
        toggleSize();
        break;
      default:
        break;
    }
    repaint();
  }

  /**
   * requestReload rebuilds the URL now and again on the fetcher's next pass, so the direction is
   * sent with the next request.
   */
  private void ptzMove(String direction) {
    this.ptzDirection = direction;
    frameFetcher.requestReload();
  }

  /**
   * Only rebuilds the URL, which the fetcher uses from its next request.
   */
  private void setBitrate(String bitrate) {
    this.bitrate = bitrate;
    frameFetcher.buildUrl();
  }

  // raises or lowers the bitrate in steps of 10, between 20 and 50
  private void changeBitrate(boolean better) {
    // Example: "20" made better becomes "30"; "50" stays the top. Made worse, "30" becomes "20",
    // and "20" stays because it is not above 29.
    int value = Integer.parseInt(bitrate);
    if (better) {
      if (value < 50) {
        value += 10;
        bitrate = String.valueOf(value);
      }
    }
    else if (value > 29) {
      value -= 10;
      bitrate = String.valueOf(value);
    }
    frameFetcher.buildUrl();
  }

  // steps the channel, wrapping around between 1 and maxChannel
  private void changeChannel(boolean next) {
    // Example with maxChannel "16": next from 16 gives 1, previous from 1 gives 16, and 7 is
    // stored as "07".
    int value = Integer.parseInt(channel);
    if (next) {
      if (value < Integer.parseInt(maxChannel)) {
        value++;
      }
      else {
        value = 1;
      }
    }
    else if (value > 1) {
      value--;
    }
    else {
      value = Integer.parseInt(maxChannel);
    }
    String padded = new StringBuffer("00").append(String.valueOf(value)).toString();
    channel = padded.substring(padded.length() - 2);
    frameFetcher.buildUrl();
  }

  // cycles the frame size: small -> medium (wide screens only) -> large -> small
  private void toggleSize() {
    if (sizeMode.equals("LSSize")) {
      sizeMode = "SSSize";
      scaled = false;
      fullSize = false;
      setGcInterval(100);
      return;
    }
    // On screens narrower than 240 pixels the medium step is skipped, so small goes straight to
    // large.
    if (sizeMode.equals("SSSize") && getWidth() > 239) {
      sizeMode = "MSSize";
      scaled = true;
      fullSize = false;
      setGcInterval(60);
      return;
    }
    sizeMode = "LSSize";
    scaled = true;
    fullSize = true;
    // Larger frames use more memory per frame, so garbage is collected more often: every 100, 60
    // or 30 frames for small, medium and large.
    setGcInterval(30);
  }

  // nearest-neighbour resize using integer step accumulators
  private static Image scaleImage(Image source, int newWidth, int newHeight) {
    int width = source.getWidth();
    int height = source.getHeight();
    int[] sourcePixels = new int[width * height];
    source.getRGB(sourcePixels, 0, width, 0, 0, width, height);
    int[] rowMap = new int[newHeight];
    int[] columnMap = new int[newWidth];
    int srcRow = 0;
    int dstRow = 0;
    int srcRowAcc = 0;
    int dstRowAcc = 0;
    // The step count is the larger of the two sizes. Each step adds the source size to one
    // accumulator and the target size to the other, and an index advances when its accumulator
    // passes the step count, so both indices move in proportion. Example: height 2 to newHeight 4
    // gives 4 steps and rowMap [0,0,1,1].
    int rowSteps = height <= newHeight ? newHeight : height;
    for (int step = 0; step <= rowSteps; step++) {
      rowMap[dstRow] = srcRow;
      srcRowAcc += height;
      dstRowAcc += newHeight;
      if (srcRowAcc > rowSteps) {
        srcRowAcc -= rowSteps;
        srcRow++;
      }
      if (dstRowAcc > rowSteps) {
        dstRowAcc -= rowSteps;
        dstRow++;
      }
    }
    int srcCol = 0;
    int dstCol = 0;
    int srcColAcc = 0;
    int dstColAcc = 0;
    // Columns use the same accumulator scheme to fill columnMap.
    int colSteps = width <= newWidth ? newWidth : width;
    for (int step = 0; step <= colSteps; step++) {
      columnMap[dstCol] = srcCol;
      srcColAcc += width;
      dstColAcc += newWidth;
      if (srcColAcc > colSteps) {
        srcColAcc -= colSteps;
        srcCol++;
      }
      if (dstColAcc > colSteps) {
        dstColAcc -= colSteps;
        dstCol++;
      }
    }
    int[] scaledPixels = new int[newWidth * newHeight];
    int dstOffset = 0;
    int lastRow = -1;
    // Each output row is built from its mapped source row; repeated rows reuse the row just
    // written.
    for (int y = 0; y < newHeight; y++) {
      if (lastRow != rowMap[y]) {
        int srcOffset = rowMap[y] * width;
        for (int col = 0; col < newWidth; col++) {
          scaledPixels[dstOffset + col] = sourcePixels[srcOffset + columnMap[col]];
        }
      }
      else {
        // same source row as before: copy the previous output row
        System.arraycopy(scaledPixels, dstOffset - newWidth, scaledPixels, dstOffset, newWidth);
      }
      lastRow = rowMap[y];
      dstOffset += newWidth;
    }
    // Passing false ignores the alpha channel, so the result is opaque.
    return Image.createRGBImage(scaledPixels, newWidth, newHeight, false);
  }

  protected final void paint(Graphics g) {
    // A full-screen frame already covers the canvas, so it is drawn at the origin without clearing
    // first.
    if (fullScreenFrame) {
      g.drawImage(frameImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
    else {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      int imw = frameImage.getWidth();
      int imh = frameImage.getHeight();
      // Subtraction binds before the shift, so this is (canvas width minus image width) halved.
      // Example: 176 minus 160 gives 8.
      int xc = getWidth() - imw >> 1;
      int yc = getHeight() - imh >> 1;
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0x0000ff);
      Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      g.setFont(f);
      String title = new StringBuffer("ch:").append(channel).append(" (server:").append(serverIp).append(")").toString();
      // The title is centred horizontally, 5 pixels from the top, above the centred frame.
      g.drawString(title, getWidth() - f.stringWidth(title) >> 1, 5, Graphics.LEFT | Graphics.TOP);
      g.drawImage(frameImage, xc, yc, Graphics.LEFT | Graphics.TOP);
    }
    // show an arrow for the last PTZ move
    Image arrow = null;
    try {
      if (!ptzDirection.equalsIgnoreCase("null")) {
        // The resource name comes from the direction code, e.g. "/left.png"; a resource that
        // cannot be loaded is printed and no arrow is drawn.
        arrow = Image.createImage(new StringBuffer("/").append(ptzDirection).append(".png").toString());
      }
    }
    catch (Exception ioe) {
      ioe.printStackTrace();
    }
    if (arrow != null) {
      if (ptzDirection.equalsIgnoreCase("left")) {
        g.drawImage(arrow, 0, (getHeight() >> 1) - 15, Graphics.LEFT | Graphics.TOP);
      }
      else if (ptzDirection.equalsIgnoreCase("rght")) {
        // The RIGHT anchor at the canvas width puts the arrow's right edge on the screen edge.
        g.drawImage(arrow, getWidth(), (getHeight() >> 1) - 15, Graphics.RIGHT | Graphics.TOP);
      }
      else if (ptzDirection.equalsIgnoreCase("upup")) {
        g.drawImage(arrow, (getWidth() >> 1) - 15, 0, Graphics.LEFT | Graphics.TOP);
      }
      else if (ptzDirection.equalsIgnoreCase("down")) {
        g.drawImage(arrow, (getWidth() >> 1) - 15, getHeight() - 8, Graphics.LEFT | Graphics.TOP);
      }
      else if (ptzDirection.equalsIgnoreCase("zout")) {
        g.drawImage(arrow, (getWidth() >> 1) - 30, (getHeight() >> 1) - 15, Graphics.LEFT | Graphics.TOP);
      }
      else if (ptzDirection.equalsIgnoreCase("zmin")) {
        g.drawImage(arrow, getWidth() >> 1, (getHeight() >> 1) - 15, Graphics.LEFT | Graphics.TOP);
      }
    }
    // Resetting here means an arrow appears only on the first paint after a move.
    ptzDirection = "null";
    // Playing shows the control commands; stopped shows only resume, besides the exit and return
    // commands added in initCommands.
    if (needsRebuild) {
      if (playing) {
        removeCommand(resumeCommand);
        addCommand(zoomCommand);
        addCommand(betterPictureCommand);
        addCommand(betterSpeedCommand);
        addCommand(prevChannelCommand);
        addCommand(nextChannelCommand);
        addCommand(zoomOutCommand);
        addCommand(zoomInCommand);
        addCommand(leftCommand);
        addCommand(rightCommand);
        addCommand(upCommand);
        addCommand(downCommand);
        addCommand(stopCommand);
      }
      else {
        removeCommand(betterPictureCommand);
        removeCommand(betterSpeedCommand);
        removeCommand(prevChannelCommand);
        removeCommand(nextChannelCommand);
        removeCommand(zoomOutCommand);
        removeCommand(zoomInCommand);
        removeCommand(leftCommand);
        removeCommand(rightCommand);
        removeCommand(upCommand);
        removeCommand(downCommand);
        removeCommand(stopCommand);
        removeCommand(zoomCommand);
        addCommand(resumeCommand);
      }
      needsRebuild = false;
    }
  }

  private void startStream() {
    // Each start creates a new thread, because a thread whose run has ended cannot be started
    // again.
    frameFetcher = new FrameFetcher(this);
    frameFetcher.start();
    playing = true;
    needsRebuild = true;
  }

  private void stopStream() {
    if (frameFetcher != null) {
      // stopFetching only clears the fetcher's flag; the request in progress still completes.
      frameFetcher.stopFetching();
    }
    playing = false;
    needsRebuild = true;
    ptzDirection = "null";
    setGcInterval(80);
  }

  /**
   * Runs on the fetcher thread. Full size scales each frame to the canvas, medium scales it to 176
   * by 144, and small uses it as decoded. A frame that fails to decode leaves the previous image
   * in place.
   */
  public final void onFrame(byte[] data) {
    if (scaled) {
      if (fullSize) {
        try {
          frameImage = scaleImage(Image.createImage(data, 0, data.length), getWidth(), getHeight());
        }
        catch (Exception ex) {
        }
      }
      else {
        try {
          frameImage = scaleImage(Image.createImage(data, 0, data.length), 176, 144);
        }
        catch (Exception ex) {
        }
      }
      fullScreenFrame = scaled && fullSize;
    }
    else {
      fullScreenFrame = false;
      try {
        frameImage = Image.createImage(data, 0, data.length);
      }
      catch (Exception ex) {
      }
    }
    repaint();
    // collect garbage every gcInterval frames
    if (frameCount < gcInterval) {
      frameCount++;
      return;
    }
    frameCount = 0;
    System.gc();
    Thread.yield();
  }

  /**
   * Besides changing the threshold, this restarts the count and collects garbage at once, freeing
   * the images of the previous size.
   */
  private void setGcInterval(int interval) {
    gcInterval = interval;
    frameCount = 0;
    System.gc();
    Thread.yield();
  }

  public final void showError(String title, String message) {
    Alert alert = new Alert(title, message, null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    // With this canvas as listener, dismissing the alert reaches the DISMISS_COMMAND branch of
    // commandAction.
    alert.setCommandListener(this);
    display.setCurrent(alert);
  }
}
