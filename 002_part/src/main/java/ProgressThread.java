import javax.microedition.lcdui.Gauge;

/**
  Animates a progress gauge: moves its value back and forth between zero and
  the maximum until it is cancelled.
*/
public final class ProgressThread
       extends Thread {
  public Gauge item;
  private int maxValue = 10;
  private int step = 1;
  private boolean cancelled = false;

  public ProgressThread(String label) {
    item = new Gauge(label, false, 30, 0);
    // Kept equal to the gauge's maximum of 30 so the value turns at both ends.
    maxValue = 30;
  }

  public final void run() {
    while (!cancelled) {
      int value = item.getValue() + step;
      if (value == maxValue) {
        step = -1;
      }
      else if (value == 0) {
        step = 1;
      }
      item.setValue(value);
      try {
        // With 30 steps of 300 ms, one sweep from empty to full takes 9 s.
        sleep(300);
      }
      catch (InterruptedException ex) {
      }
    }
  }

  final void cancel() {
    cancelled = true;
    item = null;
  }
}
