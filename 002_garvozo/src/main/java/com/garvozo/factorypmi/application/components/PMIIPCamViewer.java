/*
 * Shows a live camera image fetched over HTTP, either by parsing a continuous multipart MJPEG
 * stream or by repeatedly polling a single JPEG URL. startupComponent enables threading, and
 * reconnect then starts a FrameProducer on its own thread; the producer connects with retries,
 * decodes frames and calls nextFrame or notifyStateChanged, which post repaints to the event
 * queue. paintComponent reads the producer's state, frame and statistics to draw either the image
 * or a centred status message. Setting url or mode restarts the producer through reconnect, while
 * the other settings are read by the producer each time it next uses them.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.util.ConnectionAnimator;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PMIIPCamViewer extends JComponent implements ComponentLifecycle {

	/**
	 * reconnect picks MJPEGParser only for MODE_MJPEG; any other value, MODE_JPEG included, picks
	 * JPEGPoller.
	 */
	public static final int MODE_MJPEG = 0;
	public static final int MODE_JPEG = 1;

		protected String url = null;
		protected boolean useAuthentication = false;
		protected String username = null;
		protected String password = null;
		protected int mode = MODE_MJPEG;
		/**
		 * Milliseconds JPEGPoller sleeps between one image and the next request.
		 */
		protected int refreshRate = 1000;
		/**
		 * Upper bound in bytes on the MJPEG read buffer: append throws once doubling would pass
		 * it.
		 */
		protected int cameraBufferSize = 500 * 1024;
		protected boolean showStats = false;
		/**
		 * Extra attempts after the first, so run makes connectRetries + 1 attempts; retryDelay is
		 * the pause in milliseconds after each failed one.
		 */
		protected int connectRetries = 3;
		protected int retryDelay = 2000;
		protected boolean scaleVideo = false;
		/**
		 * Passed as the hints to Image.getScaledInstance, used only while scaleVideo is true.
		 */
		protected int scaleMode = Image.SCALE_DEFAULT;
		protected String userAgent = "";

	/**
	 * One shared Runnable, so nextFrame posts a repaint per frame without allocating a new task.
	 */
	Runnable repainter;
	/**
	 * Current producer, replaced on every reconnect and null while stopped or without a URL; it is
	 * written by the caller of reconnect and read on the event thread.
	 */
	FrameProducer parser;
	/**
	 * Size of the last frame, written from the producer thread by nextFrame and used by
	 * paintComponent to centre the image.
	 */
	Dimension frameDimension = null;

	/**
	 * reconnect only starts a producer while this is true; startupComponent and shutdownComponent
	 * toggle it.
	 */
	protected boolean threadingEnabled = false;
	protected int cursorCode = Cursor.DEFAULT_CURSOR;

	ConnectionAnimator animator;
	LoggerEx log;
	VisionClientContext context;

	public PMIIPCamViewer() {

		animator = new ConnectionAnimator(this);
		log = VisionModule.getLogger("Components.IPCamViewer");

		this.setOpaque(true);
		setBackground(new Color(64, 64, 64));
		setForeground(Color.WHITE);
		setFont(new Font("Dialog", Font.BOLD, 12));
		setPreferredSize(new Dimension(352, 240));

		this.repainter = new Runnable() {
			public void run() {
				PMIIPCamViewer.this.repaint();
			}
		};
	}

	public int getCursorCode() {
		return cursorCode;
	}
	/**
	 * Values outside 0..13, the span of AWT's predefined cursor constants, are ignored with no
	 * event fired.
	 */
	public void setCursorCode(int cursorCode) {
		if (cursorCode<0 || cursorCode>13)
			return;
		int old = this.cursorCode;
		this.cursorCode = cursorCode;
		this.setCursor(Cursor.getPredefinedCursor(cursorCode));
		firePropertyChange("cursorCode", old, cursorCode);
	}

	/**
	 * Calling reconnect here means enabling starts a producer, and disabling cancels the running
	 * one and sets parser to null.
	 */
	private void setThreadedProcessEnabled(boolean en) {

		threadingEnabled = en;
		reconnect();
	}


	public void startupComponent(VisionClientContext context) {
		this.context = context;
		setThreadedProcessEnabled(true);
		firePropertyChange("componentRunning",false,true);
	}
	/**
	 * Threading is switched off, which cancels the producer, before the context is dropped.
	 */
	public void shutdownComponent() {
		setThreadedProcessEnabled(false);
		firePropertyChange("componentRunning",true,false);
		context = null;
	}
	public VisionClientContext getAppContext() {
		return context;
	}

	/**
	 * Reports non-opaque when the background has any transparency or the border is not opaque, so
	 * Swing paints whatever lies behind; a background with alpha 128, for example, gives false.
	 */
	public boolean isOpaque() {
		if (getBackground().getAlpha() < 0xff) {
			return false;
		} else if ((getBorder() == null) || getBorder().isBorderOpaque()) {
			return super.isOpaque();
		} else {
			return false;
		}
	}

	public void setVisible(boolean visible) {
		boolean oldValue = isVisible();
		super.setVisible(visible);		
		firePropertyChange("visible", oldValue, visible);
	}


	/**
	 * cancel() only sets a flag, so the old producer's thread ends on its own at its next check of
	 * that flag while the new producer starts at once.
	 */
	public void reconnect() {

		if (parser != null) {
			parser.cancel();
		}

		// With threading off or a blank url, parser becomes null and paintComponent shows "Video
		// URL not set."
		if (threadingEnabled && StringUtils.isNotBlank(url)) {
			if (mode == MODE_MJPEG) {
				log.trace("Connecting in MJPEG mode");
				parser = new MJPEGParser(this);
			}
			else {
				log.trace("Connecting in JPEG Polling mode");
				parser = new JPEGPoller(this);
			}
			new Thread(parser, "IPCamViewer-FrameProducer").start();
			// The connecting animation stays on until notifyStateChanged sees a state other than
			// CONNECTING.
			animator.setAnimating(true);
			
		} else {
			parser = null;
		}

		repaint();
	}

	/**
	 * One decimal place with grouping, so 1234.56 prints as "1,234.6".
	 */
	NumberFormat decFormat = new DecimalFormat("#,##0.0");
	private Rectangle area = null;

	public void paintComponent(Graphics g) {

		// The rectangle is reused between paints; the inner area leaves out the border insets.
		area = SwingUtilities.calculateInnerArea(this, area);
		Graphics2D g2 = (Graphics2D)g;

		g.setColor(getBackground());
		g.fillRect(area.x, area.y, area.width, area.height);
		g.setColor(getForeground());
		g.setFont(getFont());

		if (parser != null) {

			switch (parser.getState()) {
				case RUNNING:
					Image frame = parser.getFrame();
					if (frame != null) {
						// When the frame size differs from the area, it is offset by half the
						// difference: a 320x200 frame in a 352x240 area at (0,0) lands at (16,20),
						// and a larger frame gets negative offsets and is cropped evenly.
						if (frameDimension != null && !frameDimension.equals(area.getSize())) {
							int x = ((area.width - frameDimension.width) / 2) + area.x;
							int y = ((area.height - frameDimension.height) / 2) + area.y;
							g.drawImage(frame, x, y, this);
						} else {
							g.drawImage(frame, area.x, area.y, this);
						}
					} else {
						drawStatusMessage(g2, area, "Connected.");
					}
					break;
				case CONNECTING:
					// Counts failed attempts so far, so 0 means the first attempt is still
					// running.
					int attempt = parser.getConnectionAttempt();
					if (attempt < 1) {
						drawStatusMessage(g2, area, "Connecting to video stream...");
					} else {
						drawStatusMessage(g2, area, "Connecting to video stream (retry #" + attempt + ") ...");
					}
					break;
				case ERROR:
					Throwable ex = parser.getException();
					if (ex != null) {
						drawStatusMessage(g2, area, ex.getClass().getSimpleName() + ": " + ex.getMessage());
					} else {
						drawStatusMessage(g2, area, "Unknown exception");
					}
					break;
				case CANCELED:
					drawStatusMessage(g2, area, "Stream ended.");
					break;
				default:
					drawStatusMessage(g2, area, "Parser state: " + parser.getState());
					break;
			}

			if (showStats) {
				// Places two baselines so the second one ends up exactly the descent plus 3 pixels
				// above the bottom of the area.
				int y = area.y + area.height - g.getFontMetrics().getHeight() - g.getFontMetrics().getDescent() - 3;
				String fps = decFormat.format(parser.getFPS()) + " fps";
				g.drawString(fps, area.x + 4, y);

				String bps = decFormat.format(parser.getKbps()) + " Kbps";
				g.drawString(bps, area.x + 4, y + g.getFontMetrics().getHeight());
			}
		} else {
			drawStatusMessage(g2, area, "Video URL not set.");
		}

		animator.paintAnimation(g2);
	}

	/**
	 * Messages are skipped in areas under 15 pixels wide; text that fits is centred horizontally
	 * within the width and vertically by half the ascent.
	 */
	private void drawStatusMessage(Graphics2D g, Rectangle area, String s) {
		if (area.width < 15) {
			return;
		}
		int stringWidth = g.getFontMetrics().stringWidth(s);
		if (stringWidth < area.width) {
			g.drawString(s, ((area.width - stringWidth) / 2), ((area.height / 2) + (g.getFontMetrics().getAscent() / 2)));
		} else {
			// Too wide for one line: wrap the message over several lines
			AttributedString as = new AttributedString(s);
			as.addAttribute(TextAttribute.FONT, g.getFont());
			AttributedCharacterIterator iter = as.getIterator();
			// Lines break at the width minus 10 pixels with a 5 pixel left margin; the first
			// baseline sits at the vertical middle and each later line moves down by ascent plus
			// descent plus leading.
			LineBreakMeasurer lbm = new LineBreakMeasurer(iter, g.getFontRenderContext());
			int pad = 10;
			int y = (area.height / 2) + area.y;
			while (lbm.getPosition() < iter.getEndIndex()) {
				TextLayout layout = lbm.nextLayout(area.width - pad);
				layout.draw(g, area.x + pad / 2, y);
				y += (layout.getAscent() + layout.getDescent() + layout.getLeading());
			}
		}
	}

	/**
	 * Called on the producer thread right after it stores a frame, and reads that frame back
	 * through parser; a width or height of 1 or less, such as the -1 of an image whose size is not
	 * yet known, never resizes the component.
	 */
	public void nextFrame() {
		Image frame = parser.getFrame();
		Dimension dim = new Dimension(frame.getWidth(null), frame.getHeight(null));
		if (!TypeUtilities.equals(dim, frameDimension)) {
			frameDimension = dim;
			if (dim.width > 1 && dim.height > 1) {
				// Only in a design tool and without scaling, the preferred size follows the frame
				// on the event thread so the component shows the camera's native size.
				if (Beans.isDesignTime() && !isScaleVideo()) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							PMIIPCamViewer.this.setPreferredSize(PMIIPCamViewer.this.frameDimension);
							PMIIPCamViewer.this.revalidate();
						}
					});
				}
			}
		}
		EventQueue.invokeLater(repainter);
	}

	/**
	 * The posted task reads parser when it runs, so it reflects whichever producer is current
	 * then, not necessarily the one that called.
	 */
	public void notifyStateChanged() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				if (parser != null) {
					animator.setAnimating(parser.getState() == FrameProducer.State.CONNECTING);
					repaint();
				}
			}
		});
	}



	public int getConnectRetries() {
		return connectRetries;
	}
	/**
	 * Negative values become 0, which still allows one attempt; setRetryDelay clamps the same way,
	 * so Thread.sleep never receives a negative delay.
	 */
	public void setConnectRetries(int connectRetries) {
		if (connectRetries <= 0) {
			connectRetries = 0;
		}
		this.connectRetries = connectRetries;
	}

	public int getMode() {
		return mode;
	}
	/**
	 * Changing the mode restarts the stream at once, as setUrl does; the credential setters do
	 * not, and take effect at the next connect.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		reconnect();
	}

	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	public int getRefreshRate() {
		return refreshRate;
	}
	public void setRefreshRate(int refreshRate) {
		this.refreshRate = refreshRate;
	}

	public int getRetryDelay() {
		return retryDelay;
	}
	public void setRetryDelay(int retryDelay) {
		if (retryDelay <= 0) {
			retryDelay = 0;
		}
		this.retryDelay = retryDelay;
	}

	public boolean isShowStats() {
		return showStats;
	}
	public void setShowStats(boolean showStats) {
		this.showStats = showStats;
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
		reconnect();
	}

	public boolean isUseAuthentication() {
		return useAuthentication;
	}
	public void setUseAuthentication(boolean useAuthentication) {
		this.useAuthentication = useAuthentication;
	}

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserAgent() {
		return userAgent;
	}
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public boolean isScaleVideo() {
		return scaleVideo;
	}
	public void setScaleVideo(boolean scaleVideo) {
		this.scaleVideo = scaleVideo;
	}

	public int getScaleMode() {
		return scaleMode;
	}
	public void setScaleMode(int scaleMode) {
		this.scaleMode = scaleMode;
	}

	public int getCameraBufferSize() {
		return cameraBufferSize;
	}
	public void setCameraBufferSize(int cameraBufferSize) {
		this.cameraBufferSize = cameraBufferSize;
	}







	/**
	 * Base for the two stream readers: run handles connecting with retries, and subclasses supply
	 * connect and produceFrames. Its state, frame and statistics fields are written on the
	 * producer thread and read by the event thread while painting.
	 */
	abstract static class FrameProducer implements Runnable {

		public static enum State {
			CONNECTING, RUNNING, CANCELED, ERROR,
		}

		protected boolean canceled = false;
		protected State state = State.CONNECTING;
		protected Throwable exception;
		protected float fps = 0.0f;
		protected float kbps = 0.0f;
		protected long totalBytesRead = 0;
		protected PMIIPCamViewer consumer;
		protected Image frame;
		protected int connectionAttempt = 0;

		/**
		 * Rolling window of the last ten frame timestamps and cumulative byte totals, used by
		 * calcStats.
		 */
		protected static final int STAT_LEN = 10;
		protected long[] frameTimes = new long[STAT_LEN];
		protected long[] frameByteTotals = new long[STAT_LEN];
		protected LoggerEx log;


		protected FrameProducer(PMIIPCamViewer consumer) {
			this.consumer = consumer;
			this.log = consumer.log;
		}

		protected abstract void connect() throws Exception;

		protected abstract void produceFrames() throws Exception;

		private Rectangle rect;

		/**
		 * ImageIO.read returns null when no reader recognises the bytes; with scaling on, the
		 * image is resized to the component's current inner area while it is decoded.
		 */
		protected Image createFrame(byte[] input) throws IOException {
			Image img = ImageIO.read(new ByteArrayInputStream(input));
			if (img != null && consumer.isScaleVideo()) {
				rect = SwingUtilities.calculateInnerArea(consumer, this.rect);
				img = img.getScaledInstance(rect.width, rect.height, consumer.getScaleMode());
			}
			return img;
		}

		/**
		 * With connectRetries of 3 there are up to 4 attempts; each failure increments
		 * connectionAttempt, notifies the viewer and sleeps retryDelay, the last failure included.
		 * An interrupt during that sleep ends the thread in CANCELED.
		 */
		public void run() {
			log.trace("FrameProduce.state=CONNECTING");
			state = State.CONNECTING;

			boolean connectSuccess = false;
			Exception connectEx = null;
			for (int tries = 0; !connectSuccess && tries < consumer.getConnectRetries()+1; tries++) {
				try {
					log.tracef("Connect attempt #%d",tries+1);
					connect();
					log.trace("Connect successful.");
					connectSuccess = true;
				} catch (Exception e) {
					log.trace("Connect failed.", e);
					connectionAttempt++;
					consumer.notifyStateChanged();
					connectEx = e;
					try {
						log.tracef("Sleeping for retry delay of %d", consumer.getRetryDelay());
						Thread.sleep(consumer.getRetryDelay());
					} catch (InterruptedException e1) {
						log.trace("Retry delay interrupted.");
						state = State.CANCELED;
						return;
					}
				}
			}

			// canceled is checked before success, so a producer cancelled while connecting ends in
			// CANCELED even when it did connect.
			if (canceled) {
				state = State.CANCELED;
				return;
			} else if (!connectSuccess) {
				log.trace("FrameProduce.state=ERROR (unable to connect)");
				exception = connectEx;
				state = State.ERROR;
				consumer.notifyStateChanged();
				return;
			}

			log.trace("FrameProduce.state=RUNNING");
			state = State.RUNNING;
			consumer.notifyStateChanged();

			try {
				produceFrames();
			} catch (Exception e) {
				log.trace("FrameProduce.state=ERROR (produceFrames() threw error)", e);
				exception = e;
				state = State.ERROR;
				consumer.notifyStateChanged();
				return;
			}
			// produceFrames returning normally, at end of stream or after cancel, ends in
			// CANCELED.
			state = State.CANCELED;
			consumer.notifyStateChanged();
		}

		/**
		 * Credentials are scoped to the URL's host and port, with an unspecified port taken as the
		 * protocol's default port.
		 */
		protected HttpResponse getResponse() throws Exception {
			log.tracef("Connecting to %s...",consumer.getUrl());
	    DefaultHttpClient client = new DefaultHttpClient();
	    if (consumer.isUseAuthentication()) {
	      String username = consumer.getUsername();
	      String password = consumer.getPassword();
				URL url = new URL(consumer.getUrl());
	      int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
	      client.getCredentialsProvider().setCredentials(
					new AuthScope(url.getHost(), port),
					new UsernamePasswordCredentials(username, password));
	    }
	    HttpGet httpGet = new HttpGet(consumer.getUrl());
	    HttpResponse response = client.execute(httpGet);
			return response;
		}

		/**
		 * Only sets the flag; the subclasses check it between bytes, frames and polls.
		 */
		public void cancel() {
			this.canceled = true;
		}

		public State getState() {
			return state;
		}

		public Throwable getException() {
			return exception;
		}

		public float getFPS() {
			return fps;
		}

		public float getKbps() {
			return kbps;
		}

		public Image getFrame() {
			return frame;
		}

		public int getConnectionAttempt() {
			return connectionAttempt;
		}

		/**
		 * Shifts the window left and appends the current time and byte total. fps is 1000 divided
		 * by the average gap, so 100 ms gaps give 10 fps; kbps is the window's bytes divided by
		 * 1024 and then by its span in seconds, so 512000 bytes over 900 ms gives 500 / 0.9, about
		 * 555.6.
		 */
		protected void calcStats() {
			for (int i = 0; i < STAT_LEN - 1; i++) {
				frameTimes[i] = frameTimes[i + 1];
				frameByteTotals[i] = frameByteTotals[i + 1];
			}
			frameTimes[STAT_LEN - 1] = System.currentTimeMillis();
			frameByteTotals[STAT_LEN - 1] = totalBytesRead;

			// Until ten frames have arrived, the window still holds its initial zeros, so one gap
			// spans the full epoch timestamp and fps reads near zero.
			long timeBetweenFrames = 0;
			for (int i = 0; i < STAT_LEN - 1; i++) {
				timeBetweenFrames += frameTimes[i + 1] - frameTimes[i];
			}
			timeBetweenFrames = timeBetweenFrames / (STAT_LEN - 1);

			long bytesRead = frameByteTotals[STAT_LEN - 1] - frameByteTotals[0];
			long frameMillis = frameTimes[STAT_LEN - 1] - frameTimes[0];

			// A zero average gap leaves the previous values in place instead of dividing by zero.
			if (timeBetweenFrames > 0) {
				fps = (1000.0f / (float) timeBetweenFrames);
				kbps = bytesRead / 1024 / (frameMillis / 1000.0f);
			}
		}
	}

	/**
	 * Reads the stream one byte at a time into a growing buffer. Whenever the buffer ends with the
	 * boundary bytes, the part from the first JPEG start marker up to the boundary is decoded and
	 * the buffer starts over.
	 */
	static class MJPEGParser  extends FrameProducer {

		// JPEG start-of-image marker
		private static final byte[] JPEG_START = new byte[] { (byte) 0xFF, (byte) 0xD8 };
		/**
		 * The buffer starts at 8 KiB and doubles in append as needed.
		 */
		private static final int INITIAL_BUFFER_SIZE = 8192;

		HttpResponse response;
		InputStream in;
		byte[] boundary;
		byte[] buf;
		/**
		 * cur is the number of bytes held and the next write index, and len is the buffer's
		 * capacity.
		 */
		int cur;
		int len;

		long framesProcessed = 0;

		public MJPEGParser(PMIIPCamViewer consumer) {
			super(consumer);
			this.buf = new byte[INITIAL_BUFFER_SIZE];
			this.cur = 0;
			this.len = INITIAL_BUFFER_SIZE;
		};


		/**
		 * Status 400 or above fails the attempt. The boundary is everything after "boundary=" in
		 * Content-Type, trimmed and unquoted, so "multipart/x-mixed-replace; boundary=\"frame\""
		 * gives frame; otherwise "--myboundary" is kept.
		 */
		protected void connect() throws Exception {
			response = getResponse();
			int responseCode = response.getStatusLine().getStatusCode();

			if (responseCode >= 400) {
				throw new Exception("Received HTTP " + responseCode + ": "
						+ response.getStatusLine().getReasonPhrase());
			}

			HttpEntity responseEntity = response.getEntity();

			String boundary = "--myboundary";
			Header contentTypeHeader = responseEntity.getContentType();
			String contentType = contentTypeHeader != null ? contentTypeHeader.getValue() : null;

			if (contentType != null) {
				Pattern pattern = Pattern.compile("boundary=(.*)$");
				Matcher matcher = pattern.matcher(contentType);

				try {
					// When find() matches nothing, group(1) throws IllegalStateException, which
					// the catch below turns into a warning while the default boundary stays.
					matcher.find();
					boundary = matcher.group(1);
					boundary = boundary.trim();
					if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
						boundary = boundary.substring(1, boundary.length()-1);
					}
					log.tracef("Found boundary string: \"%s\"", boundary);
				} catch (Exception e) {
					log.warnf("Content type \"%s\"in unexpected format. Unable to detect boundary string.",contentType);
				}
			} else {
				log.warn("No content type defined. Unable to detect boundary string.");
			}

			this.in = responseEntity.getContent();
			// The boundary is converted with the platform's default charset.
			this.boundary = boundary.getBytes();
		}


		/**
		 * A stream that ends without a single decoded part, and without cancel, raises an
		 * IOException, which run turns into ERROR; the stream is closed on every exit.
		 */
		protected void produceFrames() throws IOException {
			try {
				int b;

				while ((b = in.read()) != -1 && canceled == false) {
					append(b);
					if (checkBoundary()) {
						processSegment();
						cur = 0;
					}
				}

				if (canceled == false && framesProcessed == 0) {
					throw new IOException("Stream is not an MJPEG stream.");
				}
			} finally {
				IOUtils.closeQuietly(in);
			}
		}

		/**
		 * The copied bytes run from the FF D8 marker up to the boundary, so any line break and
		 * dashes before the boundary come along; with cur 5000, a 5-byte boundary and the marker
		 * at 60, the copy is 4935 bytes. The text before the first boundary has no marker and is
		 * skipped.
		 */
		protected void processSegment() throws IOException {
			boolean found = false;
			int segStart = 0;
			for (segStart = 0; segStart < cur - JPEG_START.length; segStart++) {
				if (segmentsEqual(buf, segStart, JPEG_START, 0, JPEG_START.length)) {
					found = true;
					break;
				}
			}

			if (found == true) {
				calcStats();
				int segLength = cur - boundary.length - segStart;
				byte[] segment = new byte[segLength];
				System.arraycopy(buf, segStart, segment, 0, segLength);
				if (canceled == false) {
					frame = createFrame(segment);
					if (canceled == false && frame != null) {
						consumer.nextFrame();
					}
				}
				// Counted whenever a marker is found, even if decoding returned null.
				framesProcessed++;
			}
		}

		/**
		 * Out-of-range starts return false instead of throwing, so checkBoundary is simply false
		 * while fewer bytes than the boundary length are buffered.
		 */
		protected boolean segmentsEqual(byte[] b1, int b1Start, byte[] b2, int b2Start, int len) {
			if (b1Start < 0 || b2Start < 0 || b1Start + len > b1.length || b2Start + len > b2.length) {
				return false;
			}
			for (int i = 0; i < len; i++) {
				if (b1[b1Start + i] != b2[b2Start + i]) {
					return false;
				}
			}
			return true;
		}

		protected boolean checkBoundary() {
			return segmentsEqual(this.buf, cur - boundary.length, boundary, 0, boundary.length);
		}

		/**
		 * With the default limit of 512000 the buffer grows from 8192 to 262144; the next
		 * doubling, 524288, exceeds the limit and throws, so any part above 262144 bytes fails the
		 * stream.
		 */
		protected void append(int i) throws IOException {
			if (cur >= len) {
				if (len * 2 > consumer.getCameraBufferSize()) {
					throw new IOException("Max buffer size reached.");
				}
				byte[] newBuf = new byte[len * 2];
				System.arraycopy(buf, 0, newBuf, 0, len);
				buf = newBuf;
				len = len * 2;
			}
			buf[cur++] = (byte) i;
			totalBytesRead++;
		}
	}

	/**
	 * Each loop reads the whole body of the current response, decodes it as one image, sleeps
	 * refreshRate and sends a new request through connect.
	 */
	static class JPEGPoller extends FrameProducer {

		static final int CHUNK_SIZE = 4096;

		byte[] chunk;
		boolean firstFrame = true;
		HttpResponse httpResponse;

		public JPEGPoller(PMIIPCamViewer consumer) {
			super(consumer);
			this.chunk = new byte[CHUNK_SIZE];
		}


		protected void connect() throws Exception {
			httpResponse = getResponse();
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			String responseMessage = httpResponse.getStatusLine().getReasonPhrase();

			log.tracef("Connected. response=%d", responseCode);

			if (responseCode >= 400) {
				throw new Exception("Received HTTP " + responseCode + ": " + responseMessage);
			}
		}


		/**
		 * The body is read in 4 KiB chunks and its stream is closed even on failure. An empty body
		 * records no statistics but still sleeps and polls again; a body that does not decode
		 * throws and ends in ERROR.
		 */
		protected void produceFrames() throws Exception {
			while (canceled == false) {
				InputStream in = httpResponse.getEntity().getContent();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(CHUNK_SIZE);

				try {
					int bytesRead = 0;
					while ((bytesRead = in.read(chunk)) != -1) {
						buffer.write(chunk, 0, bytesRead);
						totalBytesRead += bytesRead;
					}
				} finally {
					in.close();
				}

				if (canceled == false) {
					byte[] imageData = buffer.toByteArray();
					log.tracef("End of JPEG reached. bytes.length=%s", imageData.length);

					if (imageData.length > 0) {
						calcStats();
						frame = createFrame(imageData);
						if (frame == null) {
							throw new IOException("URL is not a JPEG image.");
						}
						if (canceled == false) {
							consumer.nextFrame();
							firstFrame = false;
						}
					}

					if (canceled == false) {
						log.tracef("Sleeping for %d before next JPEG", consumer.getRefreshRate());
						Thread.sleep(consumer.getRefreshRate());

						if (canceled == false) {
							// Failures here are not retried: connect's exception leaves
							// produceFrames, and run sets ERROR.
							connect();
						}
					}
				}
			}
		}
	}

}
