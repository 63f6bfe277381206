/*
 * Runs one HTTP request per sendRequest or sendRequestBytes call on a new thread and collects the
 * whole response body into responseData. Failures are reported to the BattleCanvas through
 * onNetworkError with codes 10 to 13. The instance field state is 1 while a request runs and 0
 * once it finishes or fails. The static status is shared by every instance, and cancel() sets it
 * to 0 to stop reading. Fields are reused by each call, so a new request on the same instance
 * should wait until state is 0.
 */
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
	/**
	 * Used only for method "POST"; "POSTBYTES" sends bodyBytes with bodyLength instead.
	 */
	private String body = null;
	/**
	 * Encodes the POST body and decodes getResponseText, so both sides use the same charset.
	 */
	private String encoding = "utf-8";
	private byte[] bodyBytes = null;
	private int bodyLength;
	private int bufferSize = 5120;
	private BattleCanvas canvas;
	/**
	 * Grows one chunk at a time and keeps the partial data if reading is cancelled.
	 */
	public byte[] responseData;
	public byte state = 0;
	/**
	 * Static, so a cancel or failure in any instance stops reading in all of them.
	 */
	private static byte status;
	/** 1 routes requests through the WAP gateway proxy. */
	public static byte proxyMode = 0;

	public HttpDownloader(BattleCanvas canvas) {
		// Resets the shared flag so an earlier cancel does not stop the next download.
		status = -1;
		this.canvas = canvas;
	}

	/**
	 * The method is upper-cased, so "post" also works. Any method other than POST or POSTBYTES
	 * sends no body.
	 */
	public final void sendRequest(String method, String url, String body) {
		this.url = url;
		this.method = method.toUpperCase();
		this.body = body;
		status = -1;
		state = 1;
		new Thread(this).start();
	}

	/**
	 * Expects method "POSTBYTES". Content-Length comes from bodyLength while the whole array is
	 * written.
	 */
	public final void sendRequestBytes(String method, String url,
			byte[] bodyBytes, int bodyLength) {
		this.url = url;
		this.method = method.toUpperCase();
		this.bodyBytes = bodyBytes;
		status = -1;
		state = 1;
		this.bodyLength = bodyLength;
		new Thread(this).start();
	}

	/**
	 * The read loop checks this after each chunk, so reading stops at the next read.
	 */
	public static final void cancel() {
		status = 0;
	}

	public final void run() {
		try {
			if (proxyMode == 1) {
				this.connection = (HttpConnection) Connector.open(new StringBuffer().append("http://").append(setting("sango.gateway", "10.0.0.172:80")).append("/").append(this.url.substring(this.url.indexOf("/", 8) + 1)).toString());
				this.connection.setRequestProperty("X-Online-Host", this.url.substring(7, this.url.indexOf("/", 8)));
				this.connection.setRequestProperty("Accept", "*/*");
				this.connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			} else {
				// The sango.server property, if set, replaces the host but keeps the path with its
				// leading slash.
				this.connection = (HttpConnection) Connector.open(new StringBuffer().append("http://").append(setting("sango.server", this.url.substring(7, this.url.indexOf("/", 8)))).append(this.url.substring(this.url.indexOf("/", 8))).toString());
			}
			if ("POST".equals(this.method)) {
				this.connection.setRequestMethod("POST");
				this.connection.setRequestProperty("User-Agent", "Mozilla/4.0");
				this.connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				// Counts encoded bytes rather than characters, so multi-byte text gets the right
				// length.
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
			// The request body is closed before the response code is read.
			if (this.output != null)
				this.output.close();
			this.output = null;
			// A non-200 reply is code 13; any exception while connecting or sending is code 10.
			if (this.connection.getResponseCode() != 200) {
				fail((byte) 13);
				return;
			}
		} catch (Exception e) {
			fail((byte) 10);
			return;
		}
		try {
			// Any exception while reading the response is code 11.
			this.input = this.connection.openInputStream();
			this.connection.getType();
			this.bodyLength = (int) this.connection.getLength();
			readResponse(this.input);
			this.input.close();
			this.input = null;
		} catch (Exception e) {
			fail((byte) 11);
			return;
		}
		try {
			// A failed close is reported as code 12 even though responseData is already complete.
			this.connection.close();
		} catch (Exception e) {
			fail((byte) 12);
			return;
		}
		this.state = 0;
	}

	/** A setting (system property) naming the save server or the WAP gateway as host:port. */
	private static String setting(String name, String codeDefault) {
		String value = System.getProperty(name);
		return value == null ? codeDefault : value;
	}

	/**
	 * Returns null if decoding throws, for example when responseData is still null.
	 */
	public final String getResponseText() {
		try {
			return new String(this.responseData, this.encoding);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads until read returns 0 or -1 and copies into a new array each time. If reads return
	 * 5120, 5120 and 1760 bytes, responseData grows to 5120, 10240, then 12000.
	 */
	private final void readResponse(InputStream input) throws IOException {
		int bytesRead;
		byte buffer[] = new byte[this.bufferSize];
		this.responseData = new byte[0];
		while ((bytesRead = input.read(buffer)) > 0) {
			// While status is 2, state becomes 2 and the loop sleeps in 100 ms steps until status
			// changes.
			waitPaused: {
				if (status == 2) {
					this.state = 2;
					while (true) {
						if (status != 2) {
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
			// A chunk read just before a cancel is dropped.
			if (status == 0) {
				this.state = 0;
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
	 * Sets the shared status to 0, which stops reading in any instance. The canvas callback runs
	 * on the download thread before state returns to 0.
	 */
	private final void fail(byte error) {
		status = 0;
		this.canvas.onNetworkError(error);
		this.state = 0;
	}
}
