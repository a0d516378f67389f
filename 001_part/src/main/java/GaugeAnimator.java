import javax.microedition.lcdui.Gauge;

/**
 *
 * The <code>GaugeAnimator</code> class is a progress bar animator class.
 */
public final class GaugeAnimator extends Thread {

	public Gauge progressGauge;

	private int maxValue = 10;

	private int step = 1;

	private boolean stopRequested = false;

	public GaugeAnimator(String label) {
		progressGauge = new Gauge(label, false, 30, 0);
		maxValue = 30;
	}

	/**
	 * The run() method of the <code>GaugeAnimator</code>
	 * moves the value of the progress bar back and forth between zero and the
	 * maximum value until a stop is requested.
	 */
	public final void run() {
		while (!stopRequested) {
			int value = progressGauge.getValue() + step;

			if (value == maxValue) // progress bar has reach maximum
			{
				// set the step to be negative to decrease the progress bar
				step = -1;
			} else if (value == 0)
				step = 1;
			progressGauge.setValue(value);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {

			}
		}
	}

	final void requestStop() {
		stopRequested = true;
		progressGauge = null;

	}
}
