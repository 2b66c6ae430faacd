package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import com.quavovia.Roshan.GatewayThread;
import com.quavovia.Roshan.Main;

/**
 * The connection to the gateway. In socket mode each request is written to the socket and a reader
 * thread hands every packet that arrives to the owner; in HTTP mode each request (null for a poll)
 * is posted to gatewayUrl and the packets of the answer are returned. Pages (998) and images (999)
 * are fetched from the URL they carry and answered with a packet 1.
 */
public final class TextLayout implements Runnable {

	public static String sessionId = null;
	private GatewayThread owner;
	private StreamConnection socket = null;
	private DataInputStream in = null;
	private OutputStream out = null;
	private boolean closed = false;

	public TextLayout(GatewayThread owner) {
		this.owner = owner;
		// Setting 10 is -1 until a connection has worked: start with the socket then.
		if (Main.connectionMode == -1) {
			Main.connectionMode = Main.MODE_TCP;
		}
	}

	public final void open(String host, String port) throws IOException {
		socket = (StreamConnection) Connector.open("socket://" + host + ":" + port);
		in = socket.openDataInputStream();
		out = socket.openOutputStream();
		new Thread(this).start();
	}

	public final boolean isOpen() {
		return socket != null && !closed;
	}

	public final void close() {
		closed = true;
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads packets until the socket fails. A failure is reported only while this is still the
	 * owner's connection and was not closed.
	 */
	public final void run() {
		try {
			while (true) {
				DataPacket packet = new DataPacket();
				packet.readFrom(in);
				if (closed || owner.connection != this) {
					return;
				}
				owner.processResponses(new DataPacket[] { packet });
			}
		} catch (Exception ex) {
			if (!closed && owner.connection == this) {
				owner.handleError(ex.toString());
			}
		}
	}

	/**
	 * Socket mode returns null once the request is written (the answer comes through run), or an
	 * empty array when writing failed.
	 */
	public final DataPacket[] exchange(DataPacket request) throws IOException {
		if (request != null && request.packetId == 998) {
			DataPacket reply = new DataPacket((short) 1);
			try {
				String form = request.getStringValue((short) 2);
				byte[] page = fetch(request.getStringValue((short) 1), form == null ? null : form.getBytes(), "application/x-www-form-urlencoded");
				HtmlView.pendingLines = HtmlTokenizer.tokenize(new String(page, "UTF-8"));
			} catch (Exception ex) {
				reply = new DataPacket((short) 0);
				reply.putEntry(new TypedValue((short) 2, ex.toString()));
			}
			reply.setFlags(request.getFlags());
			return new DataPacket[] { reply };
		}
		if (Main.connectionMode == Main.MODE_TCP) {
			try {
				out.write(request.toBytes());
				out.flush();
				return null;
			} catch (Exception ex) {
				return new DataPacket[0];
			}
		}
		return DataPacket.parseAll(fetch(GatewayThread.gatewayUrl + (sessionId == null ? "" : "?sid=" + sessionId),
				request == null ? new byte[0] : request.toBytes(), "application/octet-stream"));
	}

	/**
	 * Answers an image request with packet 1 holding the bytes under key 2, or without key 2 when
	 * the image could not be loaded.
	 */
	public final DataPacket[] exchangeData(DataPacket request) {
		DataPacket reply = new DataPacket((short) 1);
		try {
			byte[] image = fetch(request.getStringValue((short) 1), null, null);
			reply.putEntry(new TypedValue((short) 1, image.length));
			reply.putEntry(new TypedValue((short) 2, image));
		} catch (Exception ex) {
		}
		reply.setFlags(request.getFlags());
		return new DataPacket[] { reply };
	}

	/**
	 * GET, or POST when there is a body.
	 */
	private static byte[] fetch(String url, byte[] body, String type) throws IOException {
		HttpConnection http = (HttpConnection) Connector.open(url);
		InputStream is = null;
		try {
			if (body != null) {
				http.setRequestMethod(HttpConnection.POST);
				http.setRequestProperty("Content-Type", type);
				OutputStream os = http.openOutputStream();
				os.write(body);
				os.close();
			}
			if (http.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + http.getResponseCode());
			}
			is = http.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = is.read(buffer)) != -1) {
				data.write(buffer, 0, n);
			}
			return data.toByteArray();
		} finally {
			if (is != null) {
				is.close();
			}
			http.close();
		}
	}
}
