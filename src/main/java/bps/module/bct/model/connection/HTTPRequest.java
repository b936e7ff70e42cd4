/*
 * Sends HTTP requests through HttpURLConnection and returns the status code with the whole body as
 * bytes in an HTTPResponse. Every request first calls init, which builds one shared TLS context
 * once; its socket factory is set on each HTTPS connection. The POST overloads all end in the
 * five-argument executePOST, which writes the body once and reads the reply without following
 * redirects. The execute overloads end in the seven-argument execute, which follows redirects
 * itself, carries cookies between hops and sets timeouts per call. Both add Basic authentication
 * when a non-blank user and a password are given.
 */
package bps.module.bct.model.connection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.tomcat.util.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPRequest {
    private final static Logger logger = LoggerFactory.getLogger(HTTPRequest.class);

	/**
	 * Shared by all calls and built once by init; it stays null if TLS setup fails.
	 */
	private static SSLContext sslContext = null;

	/**
	 * Synchronized so that concurrent first calls build the context only once; later calls find it
	 * set and return. A setup failure is logged, not thrown.
	 */
	public static synchronized void init() {
		if (sslContext == null) {
			try {
				// Use the platform's default trust managers
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, null, new java.security.SecureRandom());
			} catch (Exception e) {
				logger.error("Unable to initialize SSL", e);
			}
		}

	}

	public static HTTPResponse executePOST(String request, Map<String, String> headers, byte[] data) throws Exception {
		return executePOST(request, headers, data, null, null);
	}

	public static HTTPResponse executePOST(String request, byte[] data) throws Exception {
		return executePOST(request, data, null, null);
	}

	/**
	 * Returns the code and body for error statuses too, so callers must check the code themselves;
	 * URL, connection and write failures propagate as exceptions.
	 */
	public static HTTPResponse executePOST(String request, Map<String, String> headers, byte[] data, String user,
			String password) throws Exception {
		logger.debug("Sending POST request to [{}]", request);

		init();
		URL url = new URL(request);

		HttpURLConnection conn = null;
		int code = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStream os = null;
		BufferedInputStream bis = null;

		try {
			conn = (HttpURLConnection) url.openConnection();
			if (conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			// Credentials are sent only when user is non-blank and password is non-null; e.g. user
			// a and password b give the value Basic YTpi. The bytes come from the platform default
			// charset.
			if (user != null && !"".equals(user.trim()) && password != null) {
				String basicAuth = "Basic " + new String(
						new Base64().encode((user + ":" + password).getBytes()));
				conn.setRequestProperty("Authorization", basicAuth);
			}
			// Output is enabled only when there is a body, so a null or empty data array sends a
			// POST with no body.
			if (data != null && data.length > 0) {
				conn.setDoOutput(true);
			}
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(5_000);
			// A default that is set before the caller's headers are applied, so a Content-Type
			// entry in headers replaces it.
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
			// Connecting may take 5 seconds, but the reply may take up to 125 seconds to arrive.
			conn.setReadTimeout(125_000);
			conn.setUseCaches(false);

			if (headers != null && !headers.isEmpty()) {
				Set<Map.Entry<String, String>> entries = headers.entrySet();
				for (Map.Entry<String, String> e : entries) {
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}

			if (data != null && data.length > 0) {
				os = conn.getOutputStream();
				os.write(data);
				os.flush();
				os.close();
				// Clearing the reference keeps the finally block from closing the stream a second
				// time.
				os = null;
			}

			// getInputStream throws for error statuses such as 404 or 500, so the error stream is
			// tried next to keep the server's error body; if neither is available the body stays
			// empty.
			try {
				bis = new BufferedInputStream(conn.getInputStream());
			} catch (Exception ignored) {
			}
			if (bis == null && conn.getErrorStream() != null) {
				try {
					bis = new BufferedInputStream(conn.getErrorStream());
				} catch (Exception ignored) {
				}
			}
			int ch;
			while (bis != null && (ch = bis.read()) != -1) {
				baos.write(ch);
			}
			// Read after the body, and returned together with whatever bytes were gathered.
			code = conn.getResponseCode();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ignored) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception ignored) {
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ignored) {
				}
			}
		}

		return new HTTPResponse(code, baos.toByteArray());
	}

	public static HTTPResponse executePOST(String request, byte[] data, String user, String password)
			throws Exception {
		return executePOST(request, null, data, user, password);
	}

	public static HTTPResponse execute(String request) throws Exception {
		return execute(request, null, null);
	}

	/**
	 * Uses GET, follows redirects, passes no cookie map and sets a 60-second timeout.
	 */
	public static HTTPResponse execute(String request, String user, String password) throws Exception {
		return execute(request, "GET", true, null, 60, user, password);
	}

	/**
	 * timeout is in seconds and covers both connect and read, with null meaning 15 seconds. When
	 * cookiesMap is given, it supplies the Cookie header and is updated from Set-Cookie on each
	 * hop.
	 */
	public static HTTPResponse execute(String request, String method, boolean followRedirects, Map cookiesMap,
			Integer timeout, String user, String password) throws Exception {

		init();

		int redirectDeepness = 0;
		boolean done = false;
		ByteArrayOutputStream baos = null;
		int code = 0;

		// At most five connections are made; after five redirect responses the loop stops and
		// returns the last redirect response as it is.
		while (redirectDeepness < 5 && !done) {
			URL url = new URL(request);

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			if (con instanceof HttpsURLConnection) {
				((HttpsURLConnection) con).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			con.setConnectTimeout(timeout == null ? 15000 : timeout * 1000);
			con.setReadTimeout(timeout == null ? 15000 : timeout * 1000);

			con.setRequestMethod(method);
			con.setUseCaches(false);
			// Redirects are handled by this loop instead, so cookies and credentials are sent
			// again on every hop.
			con.setInstanceFollowRedirects(false);
			if (user != null && !"".equals(user.trim()) && password != null) {
				String basicAuth = "Basic " + new String(
						new Base64().encode((user + ":" + password).getBytes()));
				con.setRequestProperty("Authorization", basicAuth);
			}

			// The Cookie header always starts with a random placeholder pair such as
			// tmp_4821937=0, and each map entry is then appended as ;key=value.
			String cookies = "tmp_" + ((int) (Math.random() * 10000000)) + "=0";
			if (cookiesMap != null) {
				Iterator iterator = cookiesMap.keySet().iterator();
				while (iterator.hasNext()) {
					Object key = iterator.next();
					cookies += ";" + key.toString() + "=" + cookiesMap.get(key).toString();
				}
			}

			con.setRequestProperty("Cookie", cookies);
			code = con.getResponseCode();

			if (cookiesMap != null) {
				String cookieString = con.getHeaderField("Set-Cookie");
				if (cookieString != null) {
					// Only the first pair is the cookie; the others are its attributes (Path, Expires, ...)
					String[] cooks = cookieString.split(";");
					String[] pv = cooks[0].trim().split("=");
					// E.g. Set-Cookie SID=abc; Path=/ stores SID with value abc, and the next
					// redirect hop sends it back.
					cookiesMap.put(pv[0], pv.length > 1 ? pv[1] : "");
				}
			}

			baos = new ByteArrayOutputStream();
			// Only GET and POST bodies are read, in any letter case; other methods return their
			// code with an empty body.
			if (method != null && ("GET".equals(method.toUpperCase()) || "POST".equals(method.toUpperCase()))) {
				BufferedInputStream bis = null;
				try {
					bis = new BufferedInputStream(con.getInputStream());
				} catch (Exception ignored) {
				}
				if (bis == null) {
					try {
						bis = new BufferedInputStream(con.getErrorStream());
					} catch (Exception ignored) {
					}
				}
				if (bis != null) {
					try {
						int ch;
						while ((ch = bis.read()) != -1) {
							baos.write(ch);
						}
					} catch (Exception ignored) {
					} finally {
						try {
							bis.close();
						} catch (Exception ignored) {
						}
					}
				}
			}

			// Follows 302, 301, 303 and 307; any other code ends the loop.
			if (followRedirects && (code == HttpURLConnection.HTTP_MOVED_TEMP
					|| code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307)) {
				redirectDeepness++;
				String redirect = con.getHeaderField("Location");
				if (redirect != null) {
					if (redirect.toLowerCase().startsWith("http")) {
						request = redirect;
					} else {
						request = url.getProtocol() + "://" + url.getHost()
								+ (url.getPort() > 0 ? ":" + url.getPort() : "") + redirect;
					}
				} else {
					throw new Exception("Invalid redirect");
				}
			} else {
				done = true;
			}
		}

		// The loop runs at least once and sets baos on every pass, so it is not null here.
		return new HTTPResponse(code, baos.toByteArray());
	}
}
