package testkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

import dvr.DvrStandIn;

/**
 * The jobs of CellMonitor, run against one part's MIDlet: started by
 * MicroEmulator headless (memory RMS), logging in to the DVR stand-in on
 * 127.0.0.1. Each part subclasses it with the texts of its own screens.
 */
public abstract class CellMonitorJobs {
  // the login form's items, in the order both forms append them
  private static final int HOST = 0, PORT = 1, USER = 2, PASSWORD = 3, SAVE_PASSWORD = 4, CHANNEL = 5, TITLE = 6;

  /**
   * Maps a key to the part's text; if a key is missing, its label is null, command(key) never
   * matches, and awaitCommand times out.
   */
  private final Map<String, String> texts = new HashMap<String, String>();
  /**
   * A new server is started for each test and stopped in stop().
   */
  private DvrStandIn dvr;

  /** Pairs of a key and the part's text: the commands' labels, alert texts, the default host. */
  protected CellMonitorJobs(String... keysAndTexts) {
    // Even indexes are keys and odd indexes are texts; an odd-length argument list throws
    // ArrayIndexOutOfBoundsException on the last key.
    for (int i = 0; i < keysAndTexts.length; i += 2) {
      texts.put(keysAndTexts[i], keysAndTexts[i + 1]);
    }
  }

  @Before
  public void start() throws Exception {
    // Port 0 lets the system choose a free port; login() reads it back through dvr.port().
    dvr = new DvrStandIn(0, "admin", "1234", 4);
    Headless.main(new String[] {"--usesystemclassloader", "CellMonitor"});
    assertEquals("CellMonitor", midlet().getClass().getName());
  }

  @After
  public void stop() {
    // Ends playback first if a canvas with a stop command is showing, so no frame requests are
    // pending when the server stops.
    if (current() instanceof Canvas && command("stop") != null) {
      fire("stop");
    }
    dvr.stop();
  }

  @Test
  public void startWritesDefaultsAndShowsWelcome() throws Exception {
    // Records 1 to 6 hold, in order, the host, port, user, password, save-password flag and
    // channel.
    String[] defaults = {texts.get("defaultHost"), "80", "admin", "", "true", "1"};
    for (int id = 1; id <= 6; id++) {
      assertEquals(defaults[id - 1], setting(id));
    }
    awaitCommand("enter");
    awaitCommand("exit");
  }

  @Test
  public void exitSavesSettingsAndPasswordOnlyWhenTicked() throws Exception {
    fire("enter");
    field(HOST).setString("dvr.test");
    field(PORT).setString("");
    field(PASSWORD).setString("secret");
    ((ChoiceGroup) form().get(SAVE_PASSWORD)).setSelectedIndex(0, false);
    fire("back");
    fire("exit");
    assertFalse("the MIDlet ended", "CellMonitor".equals(midlet().getClass().getName()));
    assertEquals("dvr.test", setting(1));
    assertEquals("", setting(4));

    // The same record store is kept, so the values read back after the restart come from the save
    // made at exit.
    restart();
    fire("enter");
    assertEquals("dvr.test", field(HOST).getString());
    assertEquals("", field(PORT).getString());
    assertEquals("", field(PASSWORD).getString());
    assertFalse(((ChoiceGroup) form().get(SAVE_PASSWORD)).isSelected(0));
  }

  @Test
  public void loginFormIsFilledFromSettingsAndReturnKeepsTypedValues() throws Exception {
    fire("enter");
    assertEquals(texts.get("defaultHost"), field(HOST).getString());
    assertEquals("80", field(PORT).getString());
    assertEquals("admin", field(USER).getString());
    assertEquals("1", field(CHANNEL).getString());
    field(CHANNEL).setString("3");
    fire("back");
    // paused and resumed, as around an incoming call
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    fire("enter");
    assertEquals("3", field(CHANNEL).getString());
  }

  @Test
  public void loginOpensVideoAtTypedChannelAndSavesSettings() {
    play("3");
    assertTrue(dvr.requests().contains("/dvrs?usr=admin+key=1234"));
    // The first frame request uses the two-digit channel, the default bitrate 20 and ptz=null
    // while no move is pending.
    awaitRequest(0, "/open?chn=03+usr=admin+key=1234+bit=20+ptz=null"::equals);

    // saved at login, password included while "save password" is ticked
    fire("stop");
    restart();
    fire("enter");
    // The host and port typed at login were saved; 1234 is kept because save password is ticked by
    // default (record 5 is "true").
    assertEquals("127.0.0.1", field(HOST).getString());
    assertEquals(String.valueOf(dvr.port()), field(PORT).getString());
    assertEquals("1234", field(PASSWORD).getString());
    assertEquals("3", field(CHANNEL).getString());
  }

  @Test
  public void loginAboveChannelCountOpensChannelOne() {
    // Channel 9 is above the four channels, so LoginWorker opens channel 1.
    play("9");
    awaitRequest(0, q -> q.startsWith("/open?chn=01+"));
  }

  @Test
  public void refusedLoginShowsAlertAndDoneBringsFormBackWithErrorTitle() {
    // The server answers "login refused", which contains neither "dvrs=" nor "dvrsx", so the
    // refused alert appears on the first attempt.
    login("wrong", "1");
    Alert alert = awaitAlert();
    assertEquals(texts.get("refused"), alert.getString());
    // Dismissing the alert sends DISMISS_COMMAND to its listener, which is expected to show the
    // form again with the error title and the login command.
    access().commandAction(Alert.DISMISS_COMMAND, alert);
    assertEquals(texts.get("errorTitle"), ((StringItem) form().get(TITLE)).getText());
    awaitCommand("login");
  }

  @Test
  public void unreachableDvrShowsNetworkAlert() {
    // With the server stopped, opening the connection throws, which leads to the unreachable
    // alert.
    dvr.stop();
    login("1234", "1");
    assertEquals(texts.get("unreachable"), awaitAlert().getString());
  }

  @Test
  public void liveVideoStopsContinuesAndReturnsToLogin() throws Exception {
    play("2");
    awaitRequest(0, q -> q.startsWith("/open?chn=02+"));
    fire("stop");
    awaitCommand("play");
    // Allows at most one more request after the stop, for a frame already in flight during the 300
    // ms window.
    int stopped = dvr.requests().size();
    Thread.sleep(300);
    assertTrue("no frames while stopped", dvr.requests().size() <= stopped + 1);
    fire("play");
    awaitNextRequest(q -> q.startsWith("/open?chn=02+"));
    fire("stop");
    fire("toLogin");
    awaitCommand("login");
  }

  @Test
  public void brokenStreamShowsAlertAndDoneResetsWithContinuePlay() {
    play("1");
    awaitRequest(0, q -> q.startsWith("/open?"));
    // Stopping the server mid-stream makes the next frame fetch fail.
    dvr.stop();
    Alert alert = awaitAlert();
    assertEquals(texts.get("streamError"), alert.getString());
    access().commandAction(Alert.DISMISS_COMMAND, alert);
    await(() -> current() instanceof Canvas && command("play") != null, "video screen with Continue play");
  }

  @Test
  public void channelStepsAndWrapsBetweenOneAndCount() {
    play("1");
    awaitRequest(0, q -> q.startsWith("/open?chn=01+"));
    // Channel 1 minus one wraps to 4, the pound key wraps forward to 1, next channel gives 2 and
    // the star key goes back to 1.
    fire("prevChannel");
    awaitNextRequest(q -> q.startsWith("/open?chn=04+"));
    press(Canvas.KEY_POUND);
    awaitNextRequest(q -> q.startsWith("/open?chn=01+"));
    fire("nextChannel");
    awaitNextRequest(q -> q.startsWith("/open?chn=02+"));
    press(Canvas.KEY_STAR);
    awaitNextRequest(q -> q.startsWith("/open?chn=01+"));
  }

  @Test
  public void bitrateStepsByTenWithinTwentyToFifty() {
    play("1");
    awaitRequest(0, q -> q.contains("+bit=20+"));
    // Key 0 jumps to the top value 50; at 50 better picture must leave it there, so better speed's
    // step gives 40.
    press(Canvas.KEY_NUM0);
    awaitNextRequest(q -> q.contains("+bit=50+"));
    fire("betterPicture");
    fire("betterSpeed");
    awaitNextRequest(q -> q.contains("+bit=40+"));
    // Key 2 drops to the floor of 20; better speed must hold it there, so better picture's step
    // gives 30.
    press(Canvas.KEY_NUM2);
    awaitNextRequest(q -> q.contains("+bit=20+"));
    fire("betterSpeed");
    fire("betterPicture");
    awaitNextRequest(q -> q.contains("+bit=30+"));
  }

  @Test
  public void movesReachDvrWithNextRequestOnly() {
    play("1");
    awaitRequest(0, q -> q.startsWith("/open?"));
    fire("left");
    // A move is sent with one request only; the request after it must carry ptz=null again.
    int left = awaitNextRequest(q -> q.endsWith("+ptz=left"));
    awaitRequest(left + 1, q -> q.endsWith("+ptz=null"));
    // The up game action maps to "upup" and key 3 maps to "zmin".
    press(canvas().getKeyCode(Canvas.UP));
    int up = awaitNextRequest(q -> q.endsWith("+ptz=upup"));
    awaitRequest(up + 1, q -> q.endsWith("+ptz=null"));
    press(Canvas.KEY_NUM3);
    awaitNextRequest(q -> q.endsWith("+ptz=zmin"));
  }

  @Test
  public void pictureSizeCyclesSmallFullScreenSmall() {
    play("1");
    awaitRequest(0, q -> q.startsWith("/open?"));
    // above the title: black around a small picture, the picture itself in full screen
    await(() -> topLeftPixel() == 0, "small picture");
    // The fire key switches to full screen, and the enlarge command switches back.
    press(canvas().getKeyCode(Canvas.FIRE));
    await(() -> topLeftPixel() != 0, "full screen picture");
    fire("enlarge");
    await(() -> topLeftPixel() == 0, "small picture again");
  }

  // ---- driving the MIDlet as a user does

  private void login(String password, String channel) {
    fire("enter");
    field(HOST).setString("127.0.0.1");
    field(PORT).setString(String.valueOf(dvr.port()));
    field(USER).setString("admin");
    field(PASSWORD).setString(password);
    field(CHANNEL).setString(channel);
    fire("login");
  }

  private void play(String channel) {
    login("1234", channel);
    await(() -> current() instanceof Canvas, "video screen");
  }

  private static String setting(int id) throws RecordStoreException {
    // Opens the store without creating it, so a missing store throws RecordStoreException; a null
    // record reads as "".
    RecordStore settings = RecordStore.openRecordStore("Cellmonitor", false);
    byte[] record = settings.getRecord(id);
    settings.closeRecordStore();
    return record == null ? "" : new String(record);
  }

  /** Starts the MIDlet again in the same emulator, with the same record store. */
  private static void restart() {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
  }

  private static MIDlet midlet() {
    return MIDletBridge.getCurrentMIDlet();
  }

  private static DisplayAccess access() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private static Displayable current() {
    return Display.getDisplay(midlet()).getCurrent();
  }

  private static Form form() {
    await(() -> current() instanceof Form, "a form");
    return (Form) current();
  }

  private static Canvas canvas() {
    await(() -> current() instanceof Canvas, "a canvas");
    return (Canvas) current();
  }

  private static TextField field(int index) {
    return (TextField) form().get(index);
  }

  /**
   * Looks up the current screen's commands by exact label; returns the first match, or null when
   * there is no screen UI or no match.
   */
  private Command command(String key) {
    String label = texts.get(key);
    DisplayableUI screen = access().getCurrentUI();
    if (screen == null) {
      return null;
    }
    for (Object command : screen.getCommandsUI().toArray()) {
      Command c = ((CommandUI) command).getCommand();
      if (c.getLabel().equals(label)) {
        return c;
      }
    }
    return null;
  }

  /** Fires the current screen's own command, once the screen offers it. */
  private void fire(String key) {
    awaitCommand(key);
    // Delivers the command to the current screen as if the user had chosen it.
    access().commandAction(command(key), current());
  }

  private void awaitCommand(String key) {
    await(() -> command(key) != null, "command " + texts.get(key));
  }

  private static void press(int keyCode) {
    access().keyPressed(keyCode);
    access().keyReleased(keyCode);
  }

  private static Alert awaitAlert() {
    await(() -> current() instanceof Alert, "alert");
    return (Alert) current();
  }

  /** Waits for a request received from now on that matches; returns its index. */
  private int awaitNextRequest(Predicate<String> match) {
    // Starting at the current request count skips every request received before this call.
    return awaitRequest(dvr.requests().size(), match);
  }

  /** Waits for a request from index {@code from} on that matches; returns its index. */
  private int awaitRequest(int from, Predicate<String> match) {
    // The one-element array lets the lambda pass the matching index out.
    int[] found = {-1};
    await(() -> {
      List<String> requests = dvr.requests();
      for (int i = from; i < requests.size(); i++) {
        if (match.test(requests.get(i))) {
          found[0] = i;
          return true;
        }
      }
      return false;
    }, "a matching request to the DVR");
    return found[0];
  }

  private static int topLeftPixel() {
    Canvas canvas = canvas();
    // Paints the current canvas into an image of its size and reads pixel (0,0); the mask drops
    // alpha, so black reads as 0.
    Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    access().paint(screen.getGraphics());
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, 0, 1, 1, 1);
    return pixel[0] & 0xffffff;
  }

  private static void await(BooleanSupplier condition, String what) {
    // Polls every 20 ms until the condition holds; after 10 s, or on interruption, it throws
    // AssertionError naming what was awaited.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
