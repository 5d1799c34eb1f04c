/*
 * Front door of the stub server (the stand-in for the app's platform server and SMS gateway).
 * The JDK's HttpServer answers 400 to a request line that holds raw non-ASCII bytes, as a client
 * may send for the SMS gateway's URL with Chinese text in it. This relay listens on the public
 * port, percent-encodes such bytes in each connection's request line, sets "Connection: close" on
 * the request and its response (one request per connection) and pipes everything else unchanged.
 */
package com.dorsatro.hdtaxi.stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.*;
import java.net.*;
import java.util.concurrent.ExecutorService;

final class RequestLineRelay {
	private final ServerSocket listener;
	private final int target;
	private final ExecutorService pool;

	RequestLineRelay(int port, int target, ExecutorService pool) throws IOException {
		this.listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.target = target;
		this.pool = pool;
		pool.execute(this::acceptLoop);
	}

	int port() {
		return listener.getLocalPort();
	}

	void close() {
		try {
			listener.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void acceptLoop() {
		while (!listener.isClosed()) {
			try {
				Socket client = listener.accept();
				pool.execute(() -> relay(client));
			} catch (IOException e) {
				// listener closed, or one failed accept
			}
		}
	}

	private void relay(Socket client) {
		try (client; Socket server = new Socket(InetAddress.getByName("127.0.0.1"), target)) {
			InputStream in = new BufferedInputStream(client.getInputStream());
			InputStream down = new BufferedInputStream(server.getInputStream());
			OutputStream up = server.getOutputStream(), back = client.getOutputStream();
			byte[] head = readHead(in);
			if (head == null)
				return;
			up.write(rewrite(head));
			up.flush();
			pool.execute(() -> {
				try {
					in.transferTo(up);
				} catch (IOException e) {
					// either side closed
				}
			});
			boolean interim;
			do { // interim 1xx answers pass as they are, the final one gets "Connection: close"
				head = readHead(down);
				if (head == null)
					return;
				interim = head.length > 9 && head[9] == '1';
				back.write(interim ? head : rewrite(head));
			} while (interim);
			down.transferTo(back);
		} catch (IOException e) {
			// the client or the server went away
		}
	}

	/** Bytes up to and including the blank line that ends the headers, or null if none came. */
	private static byte[] readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b, newlines = 0;
		while ((b = in.read()) != -1 && head.size() < 65536) {
			head.write(b);
			if (b == '\n') {
				if (++newlines == 2)
					return head.toByteArray();
			} else if (b != '\r') {
				newlines = 0;
			}
		}
		return null;
	}

	/** The head with non-ASCII bytes of its first line percent-encoded and "Connection: close". */
	private static byte[] rewrite(byte[] head) {
		String[] lines = new String(head, ISO_8859_1).split("\r?\n");
		StringBuilder out = new StringBuilder();
		for (char c : lines[0].toCharArray())
			out.append(c > 0x7e ? String.format("%%%02X", (int) c) : String.valueOf(c));
		out.append("\r\n");
		for (int i = 1; i < lines.length; i++) {
			if (!lines[i].isEmpty() && !lines[i].toLowerCase().startsWith("connection:"))
				out.append(lines[i]).append("\r\n");
		}
		return out.append("Connection: close\r\n\r\n").toString().getBytes(ISO_8859_1);
	}
}
