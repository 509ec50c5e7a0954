package net.alnetro.linkus.sdk.http;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Builds the one HttpClient the HTTP managers share: pooled connections, fixed timeouts. The API is
 * plain HTTP, so only the "http" scheme is registered (Android's own older org.apache.http.conn.ssl
 * classes clash with the library's TLS socket factory).
 */
public final class HttpClientHelper {

	private static final int CONNECT_TIMEOUT = 20000;
	private static final int SOCKET_TIMEOUT = 20000;

	private HttpClientHelper() {
	}

	public static HttpClient getHttpClient() {
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(RegistryBuilder
				.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		connectionManager.setMaxTotal(10);
		connectionManager.setDefaultMaxPerRoute(5);
		RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
				.setConnectionRequestTimeout(CONNECT_TIMEOUT).setSocketTimeout(SOCKET_TIMEOUT).build();
		return HttpClients.custom().setConnectionManager(connectionManager).setDefaultRequestConfig(config).build();
	}
}
