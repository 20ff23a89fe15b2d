/*
 * Drives the game's startup. The loading layout shows progress while a background thread reads the
 * server's version. The UI thread then queues downloads for every version after the local one up
 * to the server's, and runs the queue. Html5Package holds the queue and the loading views as
 * static state, so InitHandler must run before any command is pushed.
 */
package yao.game.packet91;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import yao.game.packet.R;

/**
 * The start of the app: unpacks the bundled game on first start, brings it up to the update
 * server's version through Html5Package's command queue, then shows it in a WebView.
 */
public class YaoGameActivity extends Activity {
	/**
	 * Set in onCreate, so it always refers to the most recently created instance.
	 */
	public static YaoGameActivity g_context = null;
	// the update server's base URL, ending in "/"
	public static String HomeURL = "http://127.0.0.1:8080/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		g_context = this;
		setContentView(R.layout.loading);
		Html5Package.InitHandler(this, (ProgressBar) findViewById(R.id.progress),
				(TextView) findViewById(R.id.text),
				(Button) findViewById(R.id.button), Html5Package.m_deviceMet);

		// A missing v.html reads as empty text, which version() turns into 0.
		int local = version(Html5Package.ReadText(getFilesDir().toString()
				+ "/assets/v.html"));
		if (local == 0) {
			// first start: unpack the game bundled in the app's own package
			Html5Package.PushCommand(1, 0);
			local = Html5Package.s_serverV;
		}
		// A local version of 1, for example, gives from 2, so a server at 3 means downloads of 2
		// and then 3.
		final int from = local + 1;

		// the network is not to be used on the main thread
		new Thread() {
			public void run() {
				// An unreachable server or an unreadable body gives 0 here.
				final int server = version(Html5Package.DownloadHtml(HomeURL
						+ "v.html"));
				// The queue and its views belong to the UI thread, so the download commands are
				// pushed and started there.
				runOnUiThread(new Runnable() {
					public void run() {
						Html5Package.PushDownload(from, server, getCacheDir()
								.toString() + "/");
						Html5Package.StartCommand();
					}
				});
			}
		}.start();
	}

	// 0 when the text is no version (a missing file, an unreachable server)
	private static int version(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void startGame() {
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		setContentView(web);
		web.loadUrl(Html5Package.GetHomeUrl(this) + "index.html");
	}
}
