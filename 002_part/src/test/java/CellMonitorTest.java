/*
 * Runs the CellMonitorJobs tests against this part's screens; each text must match the part's
 * label or alert exactly, spelling included, because commands and alerts are matched by string
 * equality.
 */
import testkit.CellMonitorJobs;

/** The jobs, through the English screens of V2.10. */
public class CellMonitorTest extends CellMonitorJobs {
  public CellMonitorTest() {
    super("defaultHost", ".videohost.example",
        "enter", "Enter", "exit", "Exit", "back", "Return", "login", "Login",
        "refused", "Connect to Server fail!", "unreachable", "Nerwork Connect fail!", "errorTitle", "Error!",
        "play", "conitue play", "stop", "stop", "toLogin", "Return Main", "enlarge", "zoom piture",
        "betterPicture", "better picture", "betterSpeed", "better speed",
        "nextChannel", "next ch", "prevChannel", "prev ch", "left", "left",
        "streamError", "Receive DVR Data Error!");
  }
}
