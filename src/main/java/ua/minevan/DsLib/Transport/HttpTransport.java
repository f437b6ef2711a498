/*
 * Fetches a resource by GET or sends a body by POST over HttpURLConnection, reading the whole
 * reply into memory. Both methods share open, which rejects non-HTTP URLs, and readResponse, which
 * accepts only status 200. The connection is disconnected on every exit.
 */
package ua.minevan.DsLib.Transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class HttpTransport extends UriTransport {

	public HttpTransport() {
	}

	public byte[] get(String uri, String accept, Proxy proxy) throws IOException {
		HttpURLConnection con = open(uri, proxy);
		try {
			if (accept != null)
				con.setRequestProperty("Accept", accept);
			return readResponse(con);
		} finally {
			con.disconnect();
		}
	}

	public byte[] post(String uri, byte[] body, String contentType, Proxy proxy) throws IOException {
		HttpURLConnection con = open(uri, proxy);
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			if (contentType != null)
				con.setRequestProperty("Content-Type", contentType);
			// Sends the exact length and streams the body without buffering. This must be set
			// before getOutputStream.
			con.setFixedLengthStreamingMode(body.length);
			OutputStream os = con.getOutputStream();
			try {
				os.write(body);
			} finally {
				os.close();
			}
			return readResponse(con);
		} finally {
			con.disconnect();
		}
	}

	private HttpURLConnection open(String uri, Proxy proxy) throws IOException {
		URL url = new URL(uri);
		// A null proxy means a direct connection, not the system proxy settings.
		URLConnection con = url.openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
		if (!(con instanceof HttpURLConnection))
			throw new IOException("Not an HTTP address: " + uri);
		con.setUseCaches(false);
		return (HttpURLConnection) con;
	}

	private byte[] readResponse(HttpURLConnection con) throws IOException {
		// Sends the request if it hasn't been sent yet. Any other status, including other 2xx
		// codes, becomes an IOException.
		int status = con.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP status " + status + " from " + con.getURL());
		InputStream is = con.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1)
				bos.write(buf, 0, n);
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}
}
