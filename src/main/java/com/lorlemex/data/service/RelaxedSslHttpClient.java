/*
 * Builds the connection manager for this DefaultHttpClient subclass: plain http goes to port 80,
 * and https goes to port 443 through a socket factory whose certificate check and host name check
 * pass every server.
 */
package com.lorlemex.data.service;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * An HTTP client for test servers: over https it accepts any certificate and any host name.
 */
public class RelaxedSslHttpClient extends DefaultHttpClient {

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        // The registry maps each scheme name to its default port and socket factory, and the
        // returned BasicClientConnectionManager uses it for every connection.
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        try {
            SSLSocketFactory sslFactory = new SSLSocketFactory(new TrustStrategy() {
                @Override
                public boolean isTrusted(X509Certificate[] chain, String authType) {
                    // Returning true for every chain means no certificate is checked against a
                    // trust store.
                    return true;
                }
            }, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            registry.register(new Scheme("https", 443, sslFactory));
        } catch (GeneralSecurityException e) {
            // The factory constructor declares a checked security exception, which the overridden
            // method cannot throw, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return new BasicClientConnectionManager(registry);
    }
}
