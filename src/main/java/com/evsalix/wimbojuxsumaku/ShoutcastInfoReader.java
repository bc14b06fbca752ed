/*
 * Fetches a stream's response headers and its first metadata block with a raw HTTP/1.0 request on
 * a background thread, then reports a ShoutcastInfo or an error kind. run opens the socket and
 * sends the request, read parses the status line and headers and chooses the outcome, and every
 * result goes through the main-looper handler, so the listener never runs on this thread. A
 * failure anywhere, whether on connect, on read or on a malformed header value, ends up as
 * ERROR_IO.
 */
package com.evsalix.wimbojuxsumaku;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a stream's icy headers and the first StreamTitle on a background thread. A plain socket
 * is used because HttpURLConnection rejects Shoutcast's "ICY 200 OK" status line. The listener is
 * called on the main thread.
 */
class ShoutcastInfoReader extends Thread {

	interface StreamListener {
		void onShoutcastInfo(ShoutcastInfo shoutcastInfo);

		void onStreamError(String reason, int kind);
	}

	/** The server sent a web page instead of a stream; the reason is that page. */
	static final int ERROR_HTML_PAGE = -1;
	/** The stream could not be connected to or read; the reason is the message. */
	static final int ERROR_IO = -2;
	/** The server answered with an error status; the reason is its error page. */
	static final int ERROR_STATUS = -3;

	private static final int TIMEOUT_MILLIS = 10000;
	private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

	private final String uri;
	private final StreamListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	ShoutcastInfoReader(final String uri, final StreamListener listener) {
		this.uri = uri;
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			final URL url = new URL(uri);
			final Socket socket = new Socket();
			try {
				// URL.getPort is -1 when the URL names no port, so the scheme's default port is
				// used instead (80 for http); the timeout limits only the connect.
				socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()),
						TIMEOUT_MILLIS);
				// Without a read timeout, a server that accepts and then sends nothing would block
				// the thread; with it, the stall throws and is reported as ERROR_IO.
				socket.setSoTimeout(TIMEOUT_MILLIS);
				final OutputStream out = socket.getOutputStream();
				out.write(("GET " + (url.getFile().length() > 0 ? url.getFile() : "/") + " HTTP/1.0\r\nHost: " + url.getHost()
						+ "\r\nIcy-MetaData: 1\r\nConnection: close\r\n\r\n").getBytes(LATIN_1));
				out.flush();
				read(new BufferedInputStream(socket.getInputStream()));
			}
			finally {
				// Closing in finally also cuts off a live stream, which would otherwise never end.
				socket.close();
			}
		}
		catch (IOException | RuntimeException e) {
			// RuntimeException covers a non-numeric icy-metaint from Integer.parseInt; a null
			// message becomes the text "null".
			postError(String.valueOf(e.getMessage()), ERROR_IO);
		}
	}

	private void read(final InputStream in) throws IOException {
		// Both "ICY 200 OK" and "HTTP/1.0 200 OK" split with the code at index 1.
		final String[] status = readLine(in).split(" ");
		final Map<String, String> headers = new HashMap<>();
		// The loop ends at the blank line, or at end of stream, because readLine also returns
		// empty there. Names are lowercased for lookup, a repeated header keeps its last value,
		// and a line whose colon is missing or first is dropped.
		for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
			final int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
			}
		}

		// Any status other than 200, including a line with no code at all, reports the rest of the
		// body as the reason.
		if (status.length < 2 || !"200".equals(status[1])) {
			postError(readPage(in), ERROR_STATUS);
			return;
		}
		final String contentType = headers.get("content-type");
		if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("text/html")) {
			postError(readPage(in), ERROR_HTML_PAGE);
			return;
		}

		String streamTitle = "";
		final String metaint = headers.get("icy-metaint");
		if (metaint != null) {
			// icy-metaint is the number of audio bytes before the first metadata block; they are
			// read and discarded.
			readFully(in, Integer.parseInt(metaint));
			// The length byte counts 16-byte units, so a byte of 2 gives 32 bytes. At end of
			// stream read() gives -1, the length becomes -16, and readFully clamps it to an empty
			// block.
			final String metadata = new String(readFully(in, in.read() * 16), "UTF-8");
			final int start = metadata.indexOf("StreamTitle='");
			if (start >= 0) {
				final int end = metadata.indexOf("';", start);
				// 13 is the length of "StreamTitle='", so "StreamTitle='Band - Song';" yields
				// "Band - Song"; without a closing "';" the rest of the block is taken.
				streamTitle = metadata.substring(start + 13, end < 0 ? metadata.length() : end);
			}
		}

		final ShoutcastInfo info = new ShoutcastInfo(headers.get("icy-name"), headers.get("icy-genre"),
				headers.get("icy-url"), headers.get("icy-br"), streamTitle);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onShoutcastInfo(info);
			}
		});
	}

	private void postError(final String reason, final int kind) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStreamError(reason, kind);
			}
		});
	}

	/** A header line without its line end; empty at the end of the headers or the stream. */
	private static String readLine(final InputStream in) throws IOException {
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Stops at \n or end of stream and drops \r, so both CRLF and bare LF line ends work.
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return new String(line.toByteArray(), LATIN_1);
	}

	private static byte[] readFully(final InputStream in, final int length) throws IOException {
		// A negative length gives an empty array, so nothing is read.
		final byte[] bytes = new byte[Math.max(length, 0)];
		for (int done = 0; done < bytes.length;) {
			final int count = in.read(bytes, done, bytes.length - done);
			// A stream that ends before the array is full throws EOFException, which run reports
			// as ERROR_IO.
			if (count < 0) {
				throw new EOFException();
			}
			done += count;
		}
		return bytes;
	}

	private static String readPage(final InputStream in) throws IOException {
		final ByteArrayOutputStream page = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
			page.write(buffer, 0, count);
		}
		// The page body is decoded as UTF-8, while header lines are decoded as Latin-1.
		return page.toString("UTF-8");
	}
}
