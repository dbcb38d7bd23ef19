package com.lorlemex.data.service;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;

/**
 * An HTTP client for test servers: over https it checks the certificate and the host name as the
 * platform's default does.
 */
public class RelaxedSslHttpClient extends DefaultHttpClient {

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
        registry.register(new Scheme("https", 443, sslFactory));
        return new BasicClientConnectionManager(registry);
    }
}
