/*
 * Runs as a background thread that fetches camera frames from the DVR. Each pass opens an HTTP
 * connection to a URL built from the video canvas's channel, user, key, bitrate and PTZ fields. It
 * reads the whole response as one frame and passes the bytes to VideoCanvas.onFrame. The loop ends
 * when stopFetching clears the running flag. Any exception also ends the loop, stops fetching and
 * asks the canvas to show a warning alert.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
  Repeatedly fetches single frames from the DVR over HTTP and hands them to VideoCanvas.
  Builds the request URL from the canvas' current settings.
*/
public final class FrameFetcher
       extends Thread {
  private VideoCanvas videoCanvas;
  /**
   * Both flags are volatile because the UI thread sets them while run loops on this thread.
   */
  private volatile boolean running = true;
  private String url = "";
  private volatile boolean reconnect = false;
  private int lastByte = 0;
  private byte[] frameData = null;
  private InputStream input = null;
  private ByteArrayOutputStream buffer = null;
  private HttpConnection connection = null;

  public FrameFetcher(VideoCanvas vc) {
	  this.videoCanvas=vc;
	  this.running = true;
  }
  public synchronized void run() {
	  buildUrl();
	  try
	  {
	    while (running) {
	      connection = (HttpConnection) Connector.open(url);
	      // The URL rebuild after a reload request comes after this connection is already open, so
	      // it only affects the next request.
	      if (reconnect) {
	          buildUrl();
	          reconnect = false;
	      }
	      input = connection.openInputStream();
	      buffer = new ByteArrayOutputStream();

	      // The stream is read one byte at a time until end of stream, so the complete response
	      // body is the frame.
	      while ((lastByte = input.read()) != -1)
	      {
	        buffer.write(lastByte);
	      }

		  frameData = buffer.toByteArray();
	      buffer.close();
	      input.close();
	      connection.close();
		  videoCanvas.onFrame(frameData);
		  frameData = null;
		  sleep(5);
	    }
	  }
	  catch (Exception ex)
	  {
	    ex.printStackTrace();
	    stopFetching();
	    videoCanvas.showError("Warning",  "Receive DVR Data Error!");
	  }
  }

  public final void buildUrl() {	  
						url =new StringBuffer("http://").append(videoCanvas.serverIp).append(":")
						   .append(videoCanvas.serverPort).append("/open?chn=")
						   .append(videoCanvas.channel).append("+usr=")
						   .append(videoCanvas.userName).append("+key=")
						   .append(videoCanvas.password).append("+bit=")
						   .append(videoCanvas.bitrate).append("+ptz=")
						   .append(videoCanvas.ptzDirection).toString();
  }


  /**
   * Besides rebuilding the URL now, this makes the run loop rebuild it once more on its next pass.
   */
  public final void requestReload() {
	  buildUrl();
	  reconnect = true;
  }

  public  final void stopFetching() {
	  try
	  {
	     running = false;
	     // sleep is the static Thread.sleep, so it pauses the caller, usually the UI thread, and
	     // not the fetcher. The fetcher finishes its current request before it sees the cleared
	     // flag.
	     sleep(30);
	  }
	  catch (Exception ex)
	  {
	    ex.printStackTrace();
	  }
  }

}
