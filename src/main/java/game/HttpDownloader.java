package game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpDownloader implements Runnable {
	
	private HttpConnection connection;
	private InputStream input;
	private OutputStream output;
	private String url;
	private String method;
	private String body = null;
	private String encoding = "utf-8";
	private byte[] bodyBytes = null;
	private int bodyLength;
	private int bufferSize = 5120;
	private BattleCanvas canvas;
	public byte[] responseData;
	/**
	 * 1 while a request runs, 2 while a read waits on pause, 0 when finished, cancelled or failed.
	 */
	public byte state = 0;
	/**
	 * Static, so one cancel or pause reaches every downloader; -1 means running, 2 pause, 0
	 * cancel.
	 */
	private static byte status;
	/** 1 routes requests through the WAP gateway proxy. */
	public static byte proxyMode = 0;

	public HttpDownloader(BattleCanvas canvas) {
		status = (byte) -1;
		this.canvas = canvas;
	}

	public final void sendRequest(String method, String url, String body) {
		this.url = url;
		this.method = method.toUpperCase();
		this.body = body;
		status = (byte) -1;
		state = (byte) 1;
		new Thread(this).start();
	}

	public final void sendRequestBytes(String method, String url,
			byte[] bodyBytes, int bodyLength) {
		this.url = url;
		this.method = method.toUpperCase();
		this.bodyBytes = bodyBytes;
		status = (byte) -1;
		state = (byte) 1;
		this.bodyLength = bodyLength;
		new Thread(this).start();
	}

	public static final void cancel() {
		status = (byte) 0;
	}

	public final void run() {
		try {
			String temp;
			if (proxyMode == (byte) 1) {
				temp = this.url;
				this.connection = (HttpConnection) Connector.open(new StringBuffer().append("http://").append(setting("sango.gateway", "10.0.0.172:80")).append("/").append(temp.substring(temp.indexOf("/", 8) + 1)).toString());
				temp = this.url;
				this.connection.setRequestProperty("X-Online-Host", temp.substring(7, temp.indexOf("/", 8)));
				this.connection.setRequestProperty("Accept", "*/*");
				this.connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			} else {
				temp = this.url;
				this.connection = (HttpConnection) Connector.open(new StringBuffer().append("http://").append(setting("sango.server", temp.substring(7, temp.indexOf("/", 8)))).append(temp.substring(temp.indexOf("/", 8))).toString());
			}
			// The method was upper-cased on entry, so "post" also matches.
			if ("POST".equals(this.method)) {
				this.connection.setRequestMethod("POST");
				this.connection.setRequestProperty("User-Agent", "Mozilla/4.0");
				this.connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				this.connection.setRequestProperty("Content-Length",
						Integer.toString(this.body.getBytes(this.encoding).length));
				this.output = this.connection.openOutputStream();
				this.output.write(this.body.getBytes(this.encoding));
			} else {
				if ("POSTBYTES".equals(this.method)) {
					this.connection.setRequestMethod("POST");
					this.connection.setRequestProperty("User-Agent",
							"Mozilla/4.0");
					this.connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					this.connection.setRequestProperty("Content-Length",
							Integer.toString(this.bodyLength));
					this.output = this.connection.openOutputStream();
					this.output.write(this.bodyBytes);
				}
			}
			if (this.output != null)
				this.output.close();
			this.output = null;
			// Any status other than 200, redirects included, is reported as error 13.
			if (this.connection.getResponseCode() != 200) {
				fail((byte) 13);
				return;
			}
		} catch (Exception e) {
			fail((byte) 10);
			e.toString();
			return;
		}
		try {
			this.input = this.connection.openInputStream();
			this.connection.getType();
			// Replaces the request body length; this is -1 when the server sends no length.
			this.bodyLength = (int) this.connection.getLength();
			readResponse(this.input);
			this.input.close();
			this.input = null;
		} catch (Exception e) {
			fail((byte) 11);
			return;
		}
		try {
			this.connection.close();
		} catch (Exception e) {
			fail((byte) 12);
			return;
		}
		this.state = (byte) 0;
	}

	/** A setting (system property) naming the save server or the WAP gateway as host:port. */
	private static String setting(String name, String codeDefault) {
		String value = System.getProperty(name);
		return value == null ? codeDefault : value;
	}

	public final String getResponseText() {
		try {
			return new String(this.responseData, this.encoding);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Appends each chunk to responseData, starting empty, so a cancel keeps only the chunks read
	 * before it.
	 */
	private final void readResponse(InputStream input) throws IOException {
		int bytesRead;
		byte buffer[] = new byte[this.bufferSize];
		this.responseData = new byte[0];
		while ((bytesRead = input.read(buffer)) > 0) {
			waitPaused: {
				// Holds the connection open, checking every 100 ms until status leaves 2.
				if (status == (byte) 2) {
					this.state = (byte) 2;
					while (true) {
						if (status != (byte) 2) {
							break waitPaused;
						} else {
							try {
								Thread.sleep(100L);
							} catch (Exception e) {
							}
						}
					}
				}
			}
			// The chunk just read is dropped and the loop ends normally, so run still closes the
			// connection.
			if (status == (byte) 0) {
				this.state = (byte) 0;
				break;
			} else {
					byte merged[] = new byte[this.responseData.length
							+ bytesRead];
					System.arraycopy(this.responseData, 0, merged, 0,
							this.responseData.length);
					System.arraycopy(buffer, 0, merged,
							this.responseData.length, bytesRead);
					this.responseData = merged;
					continue;
				}
			}
		}

	/**
	 * Error codes: 10 connect or send, 11 read, 12 close, 13 non-200 reply. The canvas is told
	 * before state drops to 0.
	 */
	private final void fail(byte error) {
		status = (byte) 0;
		this.canvas.onNetworkError(error);
		this.state = (byte) 0;
	}
}
