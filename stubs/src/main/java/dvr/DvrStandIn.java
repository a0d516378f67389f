/*
 * Stand-in for the DVR (the digital video recorder that CellMonitor logs in
 * to): a small HTTP server on 127.0.0.1, written from what the MIDlet sends
 * and reads. It is not the device; it only lets the program's own code run.
 *
 *   GET /dvrs?usr=U+key=K                          login; the channel count
 *                                                  stands at characters 18-19
 *   GET /open?chn=NN+usr=U+key=K+bit=BB+ptz=P      one 176x144 PNG picture
 */
package dvr;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class DvrStandIn {
  private final HttpServer server;
  private final String user;
  private final String key;
  private final int channels;
  // camera view of each channel: pan, tilt and zoom steps
  private final int[] pan;
  private final int[] tilt;
  private final int[] zoom;
  private final List<String> requests = new ArrayList<String>();

  public DvrStandIn(int port, String user, String key, int channels) throws IOException {
    this.user = user;
    this.key = key;
    this.channels = channels;
    pan = new int[channels + 1];
    tilt = new int[channels + 1];
    zoom = new int[channels + 1];
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** The path and query of every request received, oldest first. */
  public synchronized List<String> requests() {
    return new ArrayList<String>(requests);
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
    synchronized (this) {
      requests.add(path + "?" + exchange.getRequestURI().getRawQuery());
    }
    boolean account = user.equals(query.get("usr")) && key.equals(query.get("key"));
    if (path.equals("/dvrs")) {
      // "dvrs=" and the channel count as two digits at characters 18 and 19
      reply(exchange, 200, "text/plain", (account ? String.format("dvrs=accepted;chs=%02d", channels) : "login refused").getBytes("US-ASCII"));
    } else if (path.equals("/open")) {
      int channel;
      try {
        channel = Integer.parseInt(query.get("chn"));
      } catch (NumberFormatException e) {
        channel = 0;
      }
      if (!account) {
        reply(exchange, 403, "text/plain", "forbidden".getBytes("US-ASCII"));
      } else if (channel < 1 || channel > channels) {
        reply(exchange, 404, "text/plain", "no such channel".getBytes("US-ASCII"));
      } else {
        reply(exchange, 200, "image/png", picture(channel, query.get("bit"), query.get("ptz")));
      }
    } else {
      reply(exchange, 404, "text/plain", "not found".getBytes("US-ASCII"));
    }
  }

  // the query is "name=value" pairs joined by '+'
  private static Map<String, String> parse(String rawQuery) {
    Map<String, String> values = new HashMap<String, String>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("\\+")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          values.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
      }
    }
    return values;
  }

  private synchronized byte[] picture(int channel, String bitrate, String move) throws IOException {
    if ("left".equals(move)) {
      pan[channel]--;
    } else if ("rght".equals(move)) {
      pan[channel]++;
    } else if ("upup".equals(move)) {
      tilt[channel]--;
    } else if ("down".equals(move)) {
      tilt[channel]++;
    } else if ("zmin".equals(move)) {
      zoom[channel] = Math.min(zoom[channel] + 1, 4);
    } else if ("zout".equals(move)) {
      zoom[channel] = Math.max(zoom[channel] - 1, 0);
    }
    BufferedImage image = new BufferedImage(176, 144, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.getHSBColor(channel / 8f, 0.35f, 0.95f));
    g.fillRect(0, 0, 176, 144);
    // the scene: a grid of blocks, shifted by pan and tilt, larger with zoom
    int cell = 24 + 8 * zoom[channel];
    int offsetX = Math.floorMod(-pan[channel] * 8, cell);
    int offsetY = Math.floorMod(-tilt[channel] * 8, cell);
    g.setColor(Color.getHSBColor(channel / 8f, 0.8f, 0.5f));
    for (int y = offsetY - cell; y < 144; y += cell) {
      for (int x = offsetX - cell; x < 176; x += cell) {
        g.fillRect(x + cell / 4, y + cell / 4, cell / 2, cell / 2);
      }
    }
    g.setColor(Color.BLACK);
    g.fillRect(0, 120, 176, 24);
    g.setColor(Color.WHITE);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
    g.drawString("CH " + channel + "  BIT " + bitrate, 6, 137);
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
  }

  private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  /** Arguments: port user password channels. */
  public static void main(String[] args) throws IOException {
    if (args.length != 4) {
      System.err.println("usage: DvrStandIn <port> <user> <password> <channels>");
      System.exit(2);
    }
    DvrStandIn dvr = new DvrStandIn(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]));
    System.out.println("DVR stand-in on 127.0.0.1:" + dvr.port() + ", user " + args[1] + ", " + args[3] + " channels");
  }
}
