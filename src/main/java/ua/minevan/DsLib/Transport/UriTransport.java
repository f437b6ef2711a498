/*
 * Abstract transport that subclasses implement to fetch a URI or post a body to it through the
 * given proxy, returning the response bytes.
 */
package ua.minevan.DsLib.Transport;

import java.io.IOException;
import java.net.Proxy;

public abstract class UriTransport {

	public abstract byte[] get(String uri, String accept, Proxy proxy) throws IOException;

	public abstract byte[] post(String uri, byte[] body, String contentType, Proxy proxy) throws IOException;
}
