/*
 * Runs a startup update pipeline for a game whose content is HTML files: it unpacks the app's own
 * package, downloads numbered zip archives over HTTP, and unpacks them into files/assets, then
 * starts the game. Steps are Bundles queued in g_list and run one at a time. StartCommand launches
 * the head step on a worker thread, and the worker reports progress through sendProgress to a
 * Handler. On a final id-3 message with value 0, the Handler calls CompleteCommand, which records
 * the version in v.html, dequeues the step and starts the next. InitHandler must run first,
 * because sendProgress and the queue use s_handler and s_context. Small helpers cover files,
 * preferences and the device id.
 */
package yao.game.packet91;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.EncodingUtils;

/**
 * Holds only static state and methods, so every caller shares one queue, one Handler and one set
 * of views.
 */
public class Html5Package {
	/**
	 * Unzip checks this value: when it equals 5620, "=160" in html files is written unchanged, and
	 * any other value rewrites it to "=142".
	 */
	public static int m_deviceMet = 5620;
	public static String s_unpackFile = "";
	public static String s_unpackDir = "";
	public static ProgressBar s_progress = null;
	public static TextView s_text = null;
	/**
	 * Created once by InitHandler and tied to the Looper of the thread that called it, so worker
	 * threads can update the views only by posting messages to it.
	 */
	public static Handler s_handler = null;
	public static Button s_button = null;
	public static String m_user = "";
	public static String m_pass = "";
	public static String s_unpackName = "";
	public static String s_downloadDest = "";
	public static String s_downloadSrc = "";
	public static int s_start = 0;
	public static int s_end = 0;
	public static String s_destPath = "";
	/**
	 * Written into v.html when an id-1 (copy package) step completes.
	 */
	public static int s_serverV = 1;

	/**
	 * Each Bundle has an "id" (1 copy package, 2 download N.zip, 3 unzip N.zip) and a "value" (the
	 * archive number N). Element 0 is always the step currently running.
	 */
	public static Vector<Bundle> g_list = new Vector<Bundle>();
	public static Context s_context = null;

	public static Map<String, String> g_keyMap = new HashMap<String, String>();

	/**
	 * Deletes the tree depth first and returns false if the path is missing or any child could not
	 * be removed. The directory itself is removed only when every child delete succeeded.
	 */
	public static boolean deleteDir(String dirPath) {
		File file = new File(dirPath);
		boolean flag = true;
		if (file.exists()) {
			File files[] = file.listFiles();
			if (files != null) {
				int len = files.length;
				for (int i = 0; i < len; i++) {
					if (files[i].isDirectory()) {
						if (deleteDir(files[i].getPath()) == false)
							flag = false;
					} else {
						if (files[i].delete() == false)
							flag = false;
					}
				}
			}
		} else
			flag = false;
		// A directory that still has children would fail to delete, so it is tried only after all
		// of them are gone.
		if (flag) {
			flag = file.delete();
		}

		return flag;
	}

	/**
	 * Returns the file: URL of files/assets, where Unzip places the downloaded archives, or "" if
	 * the URL cannot be built.
	 */
	public static String GetHomeUrl(Context c) {
		File destDir = new File(c.getFilesDir().toString() + "/assets");

		String url_str = "";
		try {
			URL url = destDir.toURL();
			url_str = url.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return url_str;
	}

	/**
	 * The package file is a zip, so its assets/ entries land under files/assets. Completion comes
	 * later, through the Handler.
	 */
	public static void CopyAssets(Context c) throws MalformedURLException {
		File cacheDir = c.getFilesDir();

		// unpack the application's own package file into the files directory
		String apkFilePath = c.getPackageResourcePath();
		Unzip("初始化数据:", apkFilePath, cacheDir.toString() + "/");
	}

	/**
	 * Overwrites the file with the text in the platform default charset and swallows any error.
	 */
	public static void WriteText(String filepath, String text) {
		try {
			FileOutputStream fout = new FileOutputStream(filepath);
			byte[] bytes = text.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sizes the buffer from available() and makes a single read, decoding the bytes as UTF-8.
	 * Returns "" if the file cannot be opened.
	 */
	public static String ReadText(String filepath) {
		String res = "";
		try {
			FileInputStream fin = new FileInputStream(filepath);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Can be called again to swap the views, context and deviceMet value, but the first Handler is
	 * kept.
	 */
	public static void InitHandler(Context c, ProgressBar prog, TextView text,
			Button btn, int deviceMet) {
		m_deviceMet = deviceMet;
		s_context = c;
		s_progress = prog;
		s_text = text;
		s_button = btn;

		if (s_handler == null) {
			s_handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bundle b = msg.getData();
					int id = b.getInt("id");
					// Message ids: 1 shows the bar and sets its max, 2 sets the progress and text,
					// 3 hides both and ends the current step. For id 3, value 0 means success.
					if (id == 1) {
						Html5Package.s_progress.setVisibility(ProgressBar.VISIBLE);
						Html5Package.s_text
								.setVisibility(TextView.VISIBLE);
						Html5Package.s_progress.setMax(b.getInt("value"));
						Html5Package.s_text.setText(b.getString("text"));
					} else if (id == 2) {
						Html5Package.s_progress.setProgress(b.getInt("value"));
						Html5Package.s_text.setText(b.getString("text"));
					} else if (id == 3) {
						Html5Package.s_progress.setVisibility(ProgressBar.GONE);
						Html5Package.s_text
								.setVisibility(TextView.GONE);

						if (b.getInt("value") == 0) {
							CompleteCommand();
						} else {
							// a failed step ends the update; v.html keeps the last
							// version installed, so the next start tries again
							g_list.clear();
							StartCommand();
						}
					}
				}
			};// end Handler
		}
	}

	/**
	 * Needs s_handler, so it may only be called after InitHandler.
	 */
	public static void sendProgress(int id, int value, String text) {
		Message msg = new Message();
		Bundle b = new Bundle();// 存放数据
		b.putInt("id", id);
		b.putInt("value", value);
		b.putString("text", text);
		msg.setData(b);
		s_handler.sendMessage(msg); // 向Handler发送消息,更新UI
	}

	/**
	 * Returns the text after the last dot. For example, "a.tar.gz" gives "gz", while "README" and
	 * "x." come back unchanged because there is no usable dot.
	 */
	public static String getExtensionName(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			int dot = filename.lastIndexOf('.');
			if ((dot > -1) && (dot < (filename.length() - 1))) {
				return filename.substring(dot + 1);
			}
		}
		return filename;
	}

	/**
	 * Compares canonical paths, so ".." parts and symlinks are resolved first. An entry that
	 * resolves to the base itself or below it counts as inside.
	 */
	private static boolean isInsideDir(File f, String dir) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	/**
	 * Passes its arguments through static fields to the worker thread. This holds because the
	 * queue starts a step only after the previous one has sent its final id-3 message. It always
	 * ends with one id-3 message, whose value is -1 if any entry or the stream failed.
	 */
	public static void Unzip(String name, String file, String dir) {
		// parameter
		s_unpackFile = file;
		s_unpackDir = dir;
		s_unpackName = name;
		// create thread
		new Thread() {
			public void run() {
				int BUFFER = 1024 * 128;
				FileInputStream fis;
				int result = 0;

				try {
					fis = new FileInputStream(s_unpackFile);
					if (fis == null) {
						sendProgress(3, -1, "");
						return;
					}
				} catch (FileNotFoundException e) {
					sendProgress(3, -1, "");
					e.printStackTrace();
					return;
				}

				// calc number of files.
				int file_max = 0;
				// The archive is read twice: a first pass counts the entries so the progress bar
				// gets its maximum before extraction starts.
				int file_pos = 0;
				FileInputStream countFis = null;
				try {
					countFis = new FileInputStream(s_unpackFile);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				ZipInputStream countZis = new ZipInputStream(
						new BufferedInputStream(countFis));

				try {
					while (countZis.getNextEntry() != null) {
						file_max++;
					}
					countZis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				sendProgress(1, file_max, s_unpackName);

				ZipInputStream zis = new ZipInputStream(
						new BufferedInputStream(fis));

				try {
					String filename = "";
					String ext = "";

					ZipEntry entry;
					while ((entry = zis.getNextEntry()) != null) {
						FileOutputStream fos = null;
						try {
							Log.i("Unzip: ", "=" + entry);
							filename = entry.getName();
							File destFile = new File(s_unpackDir + filename);
							// Entries whose path would resolve outside the target directory are
							// skipped without being written.
							if (!isInsideDir(destFile, s_unpackDir)) {
								continue;
							}
							File destDir = new File(destFile.getParent());

							if (entry.isDirectory()) {
								if (!destFile.exists()) {
									destFile.mkdirs();
								}
								continue;
							} else {
								if (!destDir.exists()) {
									destDir.mkdirs();
								}
							}
							// Only non-directory entries advance the position. For example, the
							// 30th of 120 entries shows 25 %.
							file_pos++;

							String s = s_unpackName + (int) ((double) file_pos / file_max * 100.0) + " %";
							sendProgress(2, file_pos, s);

							// sound files are not extracted
							ext = getExtensionName(filename);
							// Sound entries still count toward progress but are never written to
							// disk.
							if (ext.equals("mp3") || ext.equals("wav")) {
								continue;
							}

							if (destFile.exists()) {
								destFile.delete();
							}

							int count;
							fos = new FileOutputStream(destFile);
							BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);

							byte data[] = new byte[BUFFER];
							while ((count = zis.read(data, 0, BUFFER)) != -1) {

								// rewrite "=160" in html files depending on the device
								if (ext.equals("html")) {
									// The bound count - 3 keeps i + 3 inside the bytes actually
									// read in this chunk.
									for (int i = 0; i < count - 3; ++i) {
										if (data[i] == '=' && data[i + 1] == '1' && data[i + 2] == '6' && data[i + 3] == '0') {
											if (m_deviceMet == 5620) {
												data[i + 1] = '1';
												data[i + 2] = '6';
												data[i + 3] = '0';
											} else {
												data[i + 1] = '1';
												data[i + 2] = '4';
												data[i + 3] = '2';
											}
										}
									}
								}

								dest.write(data, 0, count);
							}

							dest.flush();
							dest.close();

						} catch (Exception e) {
							// A failure on one entry marks the whole unpack as failed but does not
							// stop the loop, so the remaining entries are still written.
							result = -1;
							e.printStackTrace();
							try {
								if (fos != null)
									fos.close();
							} catch (IOException e2) {
							}
						}
					}

				} catch (IOException e) {
					result = -1;
					e.printStackTrace();
				}

				sendProgress(3, result, "");

				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				System.out.println("Thread is running.");
			};// end run
		}.start();

		return;
	}

	/**
	 * Joins the lines with their line breaks removed. On any error it returns whatever was read so
	 * far, possibly "".
	 */
	public static String DownloadHtml(String url_txt) {
		URL url = null;
		HttpURLConnection conn = null;
		InputStream in = null;
		BufferedReader br = null;
		String html = "";
		try {
			url = new URL(url_txt);
			conn = (HttpURLConnection) url.openConnection();
			// 1.getInputStream返回的是一个InputStream
			in = conn.getInputStream();
			// 2.InputStream->Reader
			br = new BufferedReader(new InputStreamReader(in));
			String line = null;
			// 3.BufferedReader.readLine()

			while ((line = br.readLine()) != null) {
				html += line;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		return html;
	}

	/**
	 * Only appends. Nothing runs until StartCommand is called.
	 */
	public static void PushCommand(int cmd, int value) {
		Bundle b = new Bundle();// 存放数据
		b.putInt("id", cmd);
		b.putInt("value", value);

		g_list.add(b);
	}

	/**
	 * Called from the Handler only after a step reported success. It writes the version first,
	 * then removes the step, so v.html never names a version whose files are not unpacked.
	 */
	public static void CompleteCommand() {
		Bundle b = g_list.elementAt(0);
		int id = b.getInt("id");
		int val = b.getInt("value");

		// A finished download records nothing. Only the unzip that follows it updates v.html.
		if (id == 2) {
		} else if (id == 3) {
			// 解凍したものを書き込みバージョン
			WriteText(
					s_context.getFilesDir().toString() + "/assets"
							+ "/v.html", val + "\r\n");
		} else if (id == 1) {
			// copyassetsを書き込みバージョン
			WriteText(
					s_context.getFilesDir().toString() + "/assets"
							+ "/v.html", s_serverV + "\r\n");
		}

		// The head must be removed before StartCommand, or the same step would run again.
		g_list.remove(0);

		StartCommand();
	}

	/**
	 * With an empty queue the game starts at once. Otherwise it starts the head step without
	 * removing it.
	 */
	public static void StartCommand() {
		if (g_list.size() == 0) {
			YaoGameActivity.g_context.startGame();
		} else {
			Bundle b = g_list.elementAt(0);
			int id = b.getInt("id");
			int val = b.getInt("value");

			if (id == 1) {
				try {
					CopyAssets(s_context);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} else if (id == 2) {
				DownloadFile(val + ".zip");
			} else if (id == 3) {
				File cacheDir = s_context.getFilesDir();
				Unzip("初始化" + val + ".zip:", s_destPath + val + ".zip",
						cacheDir.toString() + "/assets/");
			}
		}
	}

	/**
	 * For start 3 and end 4 the queue gets download 3, unzip 3, download 4, unzip 4, in that
	 * order, so each archive is fetched before it is unpacked.
	 */
	public static void PushDownload(int start, int end, String destPath) {
		s_start = start;
		s_end = end;
		s_destPath = destPath;

		for (int index = start; index <= end; ++index) {
			PushCommand(2, index);
			PushCommand(3, index);
		}
	};

	/**
	 * Concatenating with "" turns a null id into the text "null", so hashCode is still safe. The
	 * result is the same on every call for the same device and SIM.
	 */
	public static String GetDeviceID(Context c) {
		final TelephonyManager tm = (TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure.getString(c
						.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();

		// The UUID string has the form 8-4-4-4-12. Here m_user takes the first 18 characters
		// ("xxxxxxxx-xxxx-xxxx"), and m_pass skips the hyphen at index 18 and takes the remaining
		// 17.
		m_user = deviceId.substring(0, 18);
		m_pass = deviceId.substring(19, 36);

		return deviceId;
	}

	/**
	 * Stored in the private "yaogame" preferences. commit() writes synchronously before returning.
	 */
	public static void setKey(String name, String value) {
		SharedPreferences settings = s_context.getSharedPreferences("yaogame",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString(name, value);
		Log.d("javaname", "setkey:" + name + "," + value);
		ed.commit();
	}

	public static String getKey(String name) {
		SharedPreferences settings = s_context.getSharedPreferences("yaogame",
				Context.MODE_PRIVATE);
		String s = settings.getString(name, "");
		Log.d("javaname", "getkey:" + name + "," + s);
		return (s == null ? "" : s);
	}

	public static void delKey(String name) {
		SharedPreferences settings = s_context.getSharedPreferences("yaogame",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.remove(name);

		ed.commit();
	}

	/**
	 * Truncates toward zero rather than rounding: 1.239 gives 123 / 100 = 1.23.
	 */
	public static float round2(double d) {
		int n = (int) (d * 100);
		return (float) ((float) n / 100.0);
	}

	/**
	 * Downloads HomeURL + file into s_destPath + file, replacing any old copy.
	 */
	public static void DownloadFile(String file) {
		// parameter
		s_downloadSrc = file;
		// create thread
		new Thread() {
			public void run() {
				// path
				String fullPath = YaoGameActivity.HomeURL + s_downloadSrc;

				// open
				OutputStream output = null;
				HttpURLConnection conn = null;
				boolean done = false;

				int chunk_pos = 0;
				try {
					// open connect
					URL url = new URL(fullPath);
					conn = (HttpURLConnection) url
							.openConnection();

					if (conn == null) {
						return;
					}

					String pathName = s_destPath + s_downloadSrc;

					// input stream
					InputStream input = conn.getInputStream();
					if (input == null) {
						sendProgress(3, 0, "");
						return;
					}

					int BUFFER_SIZE = 1024 * 4;

					int file_length = conn.getContentLength();
					// Each 4096-byte read counts as one chunk: 10000 bytes gives 2 + 1 = 3 chunks.
					int chunk_max = file_length / BUFFER_SIZE + 1;

					sendProgress(1, chunk_max,
							"更新" + s_downloadSrc + ":" + round2(file_length
									/ (1024.0 * 1024.0)) + "mb");

					File file = new File(pathName);
					if (file.exists()) {
						file.delete();
					}

					output = new FileOutputStream(pathName);

					byte[] data = new byte[BUFFER_SIZE];
					int nLen = 0;
					int totalLen = 0;
					while ((nLen = input.read(data)) != -1) {
						output.write(data, 0, nLen);
						chunk_pos++;
						totalLen += nLen;

						sendProgress(
								2,
								chunk_pos,
								"更新"
										+ s_downloadSrc
										+ ":"
										+ (int) ((double) chunk_pos / chunk_max * 100.0)
										+ "% , "
										+ round2(totalLen
												/ (1024.0 * 1024.0)) + "mb");
					}

					output.flush();

					sendProgress(3, 0, "");
					done = true;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// clear
					try {
						if (conn != null) {
							conn.disconnect();
						}
						if (output != null) {
							output.close();
						}
						// The done flag makes every path that did not reach the success message
						// report -1, so the queue is never left waiting.
						if (!done) {
							sendProgress(3, -1, "");
						}
						System.out.println("success");
					} catch (IOException e) {
						System.out.println("fail");
						e.printStackTrace();
					}
				}
			};// end run
		}.start();
	}
}
