/*
 * Supplies Volley with HTTP connections made by an OkHttp client. The constructor installs a TLS
 * socket factory on the client before wrapping it in a URL factory. Every connection the stack
 * creates then comes from that factory.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.toolbox.HurlStack;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * An {@link com.android.volley.toolbox.HttpStack HttpStack} implementation which
 * uses OkHttp as its transport.
 */
public class OkHttpStack extends HurlStack {
    private final OkUrlFactory mFactory;

    public OkHttpStack() {
        this(new OkHttpClient());
    }

    public OkHttpStack(OkHttpClient client) {
        if (client == null) {
            throw new NullPointerException("Client must not be null.");
        }
        try {
            // Passing null for the key managers, trust managers and random source makes the
            // context use the platform defaults. If TLS is unavailable, the client keeps its own
            // socket factory.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            client.setSslSocketFactory(sslContext.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            // do nothing
        } catch (KeyManagementException e) {
            throw new AssertionError("Could not establish encryption key");
        }
        // The client is wrapped only after the socket factory is set, so the connections it opens
        // use this TLS context.
        mFactory = new OkUrlFactory(client);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) {
        if (mFactory instanceof OkUrlFactory){
            return OkHttp2Instrumentation.open(mFactory, url);
        }
        return mFactory.open(url);
    }
}
