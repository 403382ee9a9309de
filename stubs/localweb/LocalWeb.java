// Stand-in for the network: answers the app's HTTP and HTTPS requests in this process from the stand-in servers here.
package localweb;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Points every http and https URL of this JVM at the stand-in servers of this package, in-process: there is
 * no network here. Each server looks at what a request carries (its path and query) and answers the ones it
 * knows; any other request gets 404. The app's URLs stay as the app builds them.
 */
public final class LocalWeb {

    /** One stand-in server. */
    interface Server {
        /** The answer to a GET of this URL, or null when the request is none of this server's. */
        Reply answer(URL url);
    }

    /** A status code and a body. */
    static final class Reply {
        final int code;
        final byte[] body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static final List<Server> SERVERS = Arrays.asList(new GeocodingServer(), new RouteServer());
    private static boolean installed;

    private LocalWeb() {
    }

    /**
     * Installs the URL handler once. The JVM takes a handler factory only once: when one is already set (by
     * an earlier class loader of this JVM, such as another Robolectric sandbox), that one stays.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        try {
            URL.setURLStreamHandlerFactory(protocol ->
                    "http".equals(protocol) || "https".equals(protocol) ? new Handler() : null);
        } catch (Error alreadySet) {
            // set before in this JVM
        }
    }

    /** The first server's answer to the URL, or 404. */
    static Reply dispatch(URL url) {
        for (Server server : SERVERS) {
            Reply reply = server.answer(url);
            if (reply != null) {
                return reply;
            }
        }
        return new Reply(HttpURLConnection.HTTP_NOT_FOUND, "");
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) {
            return new Connection(url);
        }
    }

    /** A connection whose answer comes from {@link #dispatch} when it connects. */
    private static final class Connection extends HttpURLConnection {
        private Reply reply;

        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            if (reply == null) {
                // Only the URL reaches the servers: the request method, headers, body and timeouts
                // set on this connection are ignored, so every request is answered as a GET.
                reply = dispatch(url);
            }
            connected = true;
        }

        @Override
        public int getResponseCode() {
            connect();
            return reply.code;
        }

        @Override
        public InputStream getInputStream() throws FileNotFoundException {
            connect();
            // Every code of 400 or more throws FileNotFoundException here, while a real
            // HttpURLConnection throws it only for 404 and 410 and a plain IOException for other
            // codes; getErrorStream is not overridden, so it gives null and an error body is never
            // readable.
            if (reply.code >= HTTP_BAD_REQUEST) {
                throw new FileNotFoundException(url.toString());
            }
            return new ByteArrayInputStream(reply.body);
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
