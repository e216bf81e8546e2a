/*
 * Logs messages through the platform log and, when WifiService.enabled is set and enableLogging
 * has run, also appends them to a per-session text file. Each log method formats a tag, sends
 * errors to the platform log under one fixed tag, and passes type, tag and message to the shared
 * LogWriter, which queues the write on a single background thread. That thread opens the file
 * lazily under the app's external "linklogs" directory, with one folder per day and one file per
 * start time, and flushes every line as it is written.
 */
package app.link;

import android.util.Log;

import app.core.WifiService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LinkLog {
	
	public static final String TAG_TCPSOC = "TcpSocketConnection";

	/**
	 * Single shared writer; it does nothing until enable() has created its executor and set
	 * enabled.
	 */
	public static LogWriter writer = new LogWriter();
	
	public static class LogWriter {
		public OutputStream stream;
		public boolean enabled;
		public ExecutorService executor;
		
		/**
		 * The timestamp is taken here, at call time, so lines queued behind a slow write still
		 * carry the moment they were logged.
		 */
		public void write2(final String type, final String tag, final String msg, final Throwable tr) {
			if (enabled && msg != null && type != null && tag != null) {
				final long now = System.currentTimeMillis();
				executor.execute(new Runnable() {
					@Override
					public void run() {
						if (msg == null || type == null || tag == null)
							return;
						// The executor has one thread, so the stream is only opened and written
						// from that thread, one task at a time.
						if (stream == null) {
							try {
								Date date = new Date();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
								String dateStr = sdf.format(date);
								File fileDir = WifiService.getContext().getExternalFilesDir("linklogs");
								File dateDir = new File(fileDir, dateStr);
								dateDir.mkdirs();
							    sdf = new SimpleDateFormat("HH-mm-ss-SSS");
							    String timeStr = sdf.format(date);
								File destDir = new File(dateDir, timeStr);
								if (!destDir.exists()) {
									destDir.createNewFile();
								}
								stream = new BufferedOutputStream(new FileOutputStream(destDir));
							} catch (IOException e) {
							}
						}
						// If the open above failed, stream is still null and this message is lost;
						// the next call tries the open again.
						if (stream != null) {
							try {
								// Each record is the timestamp, ":<", the type, ">", the tag in
								// square brackets, the message and a newline, followed by the
								// throwable's stack trace when one is given.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss-SSS");
								stream.write(sdf.format(new Date(now)).getBytes());
								stream.write(":<".getBytes());
								stream.write(type.getBytes());
								stream.write(">".getBytes());
								stream.write("[".getBytes());
								stream.write(tag.getBytes());
								stream.write("]".getBytes());
								stream.write(msg.getBytes());
								stream.write("\n".getBytes());
								if (tr != null) {
									stream.write(Log.getStackTraceString(tr).getBytes());
									stream.write("\n".getBytes());
								}
								stream.flush();
							} catch (IOException e) {
							}
						}
					}
				});
			}
		}

		public void enable() {
			// Enabling depends on WifiService.enabled at this moment; if it is false, enabled
			// stays false and write2 ignores every call, so the executor is never used while null.
			if (WifiService.enabled) {
				if (executor == null) {
					executor = Executors.newSingleThreadExecutor();
				}
				enabled = true;
			}
		}
	}
	
	public static void enableLogging() {
		writer.enable();
	}

	public static void logDebug(String tag, String msg) {
		if (WifiService.enabled) {
			// the formatted line is built but not printed
			new StringBuilder().append(formatTag(tag)).append(msg);
		}
		if (WifiService.enabled) {
			writer.write2("d", tag, msg, null);
		}
	}
	
	public static void logVerbose(String tag, String msg) {
		if (WifiService.enabled) {
			// the formatted line is built but not printed
			new StringBuilder().append(formatTag(tag)).append(msg);
		}
		if (WifiService.enabled) {
			writer.write2("v", tag, msg, null);
		}
	}

	public static void logWarning(String tag, String msg) {
		// the formatted line is built but not printed
		new StringBuilder().append(formatTag(tag)).append(msg);
		if (WifiService.enabled) {
			writer.write2("w", tag, msg, null);
		}
	}

	public static void logWarningException(String tag, String msg, Throwable tr) {
		// the formatted line is built but not printed
		new StringBuilder().append(formatTag(tag)).append(msg);
		if (WifiService.enabled) {
			writer.write2("w", tag, msg, tr);
		}
	}

	public static void logError(String tag, String msg) {
		// Errors always reach the platform log under the fixed tag, whatever WifiService.enabled
		// says; only the file copy depends on it.
		Log.e("GroupLink", formatTag(tag) + msg);
		if (WifiService.enabled) {
			writer.write2("e", tag, msg, null);
		}
	}

	public static void logException(String tag, String msg, Exception e) {
		Log.e("GroupLink", formatTag(tag) + msg, e);
		if (WifiService.enabled) {
			writer.write2("e", tag, msg, e);
		}
	}
	
	/**
	 * With WifiService.enabled the tag carries the calling thread's name and id, e.g. thread
	 * "main" with id 1 and tag "X" gives "[main-1]{X}"; otherwise it is just "{X}".
	 */
	public static String formatTag(String tag) {
		if (WifiService.enabled) {
			return "[" + Thread.currentThread().getName() + "-"
					+ Thread.currentThread().getId() + "]" + "{"
					+ tag + "}";
		} else {
			return "{" + tag + "}";
		}
	}
	

	/**
	 * Print StackTrace for debugging purpose
	 */
	public static void logStackTrace(String tag, String msg) {
		if (!WifiService.enabled)
			return;
		// The current thread's whole call stack, one indented frame per line, is folded into the
		// message and written to the file as a verbose entry.
		StringBuilder builder = new StringBuilder(formatTag(tag) + msg + " stacktrace:\n");
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		for (StackTraceElement e : trace) {
			builder.append("    " + e + "\n");
		}
		msg = builder.toString();
		if (WifiService.enabled) {
			writer.write2("v", tag, msg, null);
		}
	}
}
