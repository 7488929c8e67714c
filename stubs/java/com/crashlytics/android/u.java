// Stand-in for Crashlytics' report store: the last crash's stack trace, kept in a file of the app.
package com.crashlytics.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

final class u {

	private final File file;

	u(Context context) {
		file = new File(context.getFilesDir(), "crash_report.txt");
	}

	void save(Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		try {
			Files.write(file.toPath(), trace.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The recorded report, or null when there is none. */
	String read() {
		try {
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
		} catch (IOException e) {
			return null;
		}
	}

	void clear() {
		file.delete();
	}
}
