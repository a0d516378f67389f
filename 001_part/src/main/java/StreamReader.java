import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The StreamReader class actually connects to DVR server and handles the
 * streamed images
 * 
 */
public final class StreamReader extends Thread {
	private VideoCanvas videoView;

	private volatile boolean running = true;

	private String url = "";

	private volatile boolean restartRequested = false;

	private int lastByte = 0;

	private byte[] frameData = null;

	private InputStream input = null;

	private ByteArrayOutputStream buffer = null;

	private HttpConnection connection = null;

	public StreamReader(VideoCanvas videoView) {
		this.videoView = videoView;
		running = true;
	}

	/**
	 * Fetches frames repeatedly; each response is read into a buffer one byte
	 * at a time until the end of the stream
	 */
	public final synchronized void run() {
		buildUrl();
		try {
			while (running) {
				connection = (HttpConnection) Connector.open(url);
				if (this.restartRequested) {
					buildUrl();
					this.restartRequested = false;
				}
				input = connection.openInputStream();
				buffer = new ByteArrayOutputStream();
				// Read image stream;
				while ((lastByte = input.read()) != -1) {
					buffer.write(lastByte);
				}

				frameData = buffer.toByteArray();
				// Release the resource
				buffer.close();
				input.close();
				connection.close();
				// Display individual frames
				videoView.onFrameReceived(frameData);
				frameData = null;
				// Each display frame cycle interval
				Thread.sleep(5);
			}

		} catch (Exception e) {
			e.printStackTrace();
			stopStreaming();
			videoView.showError("提示", "接收DVR服务器数据错误！");
		}
	}

	public final void buildUrl() {
		url = "http://" + videoView.server + ":" + videoView.port + "/open"
				+ "?chn=" + videoView.channel + "+usr=" + videoView.user
				+ "+key=" + videoView.password + "+bit=" + videoView.bitrate
				+ "+ptz=" + videoView.ptzDirection;
	}

	public final void requestRestart() {
		buildUrl();
		this.restartRequested = true;
	}

	/**
	 * Stop video stream
	 */
	public final void stopStreaming() {
		try {
			running = false;
			Thread.sleep(30);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
