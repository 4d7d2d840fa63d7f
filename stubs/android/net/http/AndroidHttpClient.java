// Stand-in for android.net.http.AndroidHttpClient (gone from the SDK since API 23): an HTTP client on
// Apache HttpClient 4.5 that one static instance can share between threads (pooled connections).
// Its parameters (timeouts, redirecting) apply to every request; cookies are kept only in the cookie
// store of a context the caller passes; consumeContent() on a response entity reads the rest of the body.
// android-all holds older copies of a few org.apache.http classes (conn.ssl.*, params.HttpConnectionParams,
// conn.ConnectTimeoutException, ...) that win over httpclient's under Robolectric, so this client uses no
// class of org.apache.http.conn.ssl (TLS comes from javax.net.ssl) and makes its own sockets.
package android.net.http;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParamConfig;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class AndroidHttpClient {

    private final CloseableHttpClient client;
    private final HttpParams params = new BasicHttpParams();

    private AndroidHttpClient(String userAgent) {
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        HttpClientParams.setRedirecting(params, false);
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", new Sockets(false))
                        .register("https", new Sockets(true))
                        .build());
        connections.setDefaultMaxPerRoute(10);
        client = HttpClients.custom().setConnectionManager(connections).setUserAgent(userAgent).build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return params;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return execute(request, new BasicHttpContext());
    }

    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        HttpClientContext clientContext = HttpClientContext.adapt(context);
        if (clientContext.getCookieStore() == null) {
            // cookies of this request only
            clientContext.setCookieStore(new BasicCookieStore());
        }
        RequestConfig config = HttpClientParamConfig.getRequestConfig(params);
        clientContext.setRequestConfig(config);
        HttpResponse response = client.execute(request, clientContext);
        if (response.getEntity() != null) {
            response.setEntity(new HttpEntityWrapper(response.getEntity()) {
                /** Reads the rest of the body, so the pooled connection is clean for the next request. */
                @Override
                public void consumeContent() throws IOException {
                    EntityUtils.consume(wrappedEntity);
                }
            });
        }
        return response;
    }

    public void close() {
        try {
            client.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    /**
     * Plain or TLS sockets. TLS comes from the JVM's default SSL socket factory, checking the host name
     * against the certificate. A connect timeout is android-all's ConnectTimeoutException(String), as
     * httpclient's own constructor of it is missing there.
     */
    private static final class Sockets implements LayeredConnectionSocketFactory {

        private final boolean tls;

        Sockets(boolean tls) {
            this.tls = tls;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            try {
                plain.connect(remoteAddress, connectTimeout);
            } catch (SocketTimeoutException e) {
                plain.close();
                throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
            }
            return tls ? createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context) : plain;
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.startHandshake();
            return tls;
        }
    }
}
