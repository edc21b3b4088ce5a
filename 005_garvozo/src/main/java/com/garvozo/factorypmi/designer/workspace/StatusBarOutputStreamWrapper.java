/*
 * Passes each write straight through to the delegate stream while reporting progress on the
 * designer status bar's secondary progress bar. The constructor shows the bar at 0 with a
 * "Starting..." message, each write updates the kilobyte count and percentage about once per 4096
 * bytes, and close() hides the bar after closing the delegate.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.ignition.designer.model.DesignerContext;

import java.io.IOException;
import java.io.OutputStream;

// Wrap an output stream, similar to BufferedOutput/InputStream.  Writes pass through to
// the underlying delegate.  This simply provides status bar feedback to the user.
public class StatusBarOutputStreamWrapper extends OutputStream {

	static final int MSG_INTERVAL = 4096;

	DesignerContext context;
	OutputStream delegate;
	String prefix;
	int bytesWritten;
	/**
	 * Index of the next 4096-byte block that will trigger a status update.
	 */
	int interval;
	int totalBytesExpected;


	public StatusBarOutputStreamWrapper(DesignerContext context, OutputStream delegate, String prefix, int totalBytesExpected ) {

		bytesWritten = 0;
		interval = 0;

		this.context = context;
		this.delegate = delegate;
		this.prefix = prefix;
		this.totalBytesExpected = totalBytesExpected;

		context.getStatusBar().setSecondaryProgressBarVisible(true);
		context.getStatusBar().setSecondaryProgressBarValue(0);
		context.getStatusBar().setMessage(prefix+"Starting...", true);
	}

	@Override
	public void close() throws IOException {
		delegate.close();
		context.getStatusBar().setSecondaryProgressBarVisible(false);
	}

	@Override
	public void flush() throws IOException {
		delegate.flush();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		delegate.write(b,off,len);
		bytesWritten += len;
		message();
	}

	@Override
	public void write(int b) throws IOException {
		delegate.write(b);
		bytesWritten++;
		message();
	}

	private void message() {
		// Reports once per new block. For example, a first write of 10 bytes reports "0kb" and
		// sets interval to 1, and later writes stay silent until 4096 bytes are reached. A single
		// 20000-byte write jumps to block 4 and sets interval to 5, so skipped blocks are never
		// reported.
		int curIvl = bytesWritten / MSG_INTERVAL;
		if (curIvl >= interval) {

			context.getStatusBar().setMessage(prefix+(bytesWritten / 1024)+"kb", true);

			// The long cast keeps bytesWritten*100 from overflowing past about 21 MB. For example,
			// 4096 of 8192 bytes gives 50. Writing more than expected is capped at 100.
			int pct = (int) (((long) bytesWritten * 100) / totalBytesExpected);
			if (pct > 100) pct = 100;
			context.getStatusBar().setSecondaryProgressBarValue(pct);

			interval = curIvl + 1;
		}
	}
}
