/*
 * Runs the shared CellMonitorJobs tests against this part's screens, mapping each key to this
 * part's label or alert text and giving a default host that ends in .camhost.example.
 */
import testkit.CellMonitorJobs;

/** The jobs, through the Chinese screens of V2.09. */
public class CellMonitorTest extends CellMonitorJobs {
	public CellMonitorTest() {
		super("defaultHost", ".camhost.example",
				"enter", "进入", "exit", "退出", "back", "返回", "login", "登录",
				"refused", "连接服务器失败！", "unreachable", "网络连接失败！", "errorTitle", "操作错误!",
				"play", "继续播放", "stop", "停止播放", "toLogin", "返回登录", "enlarge", "画面放大",
				"betterPicture", "画质调高", "betterSpeed", "帧率调高",
				"nextChannel", "后一通道", "prevChannel", "前一通道", "left", "左转",
				"streamError", "接收DVR服务器数据错误！");
	}
}
