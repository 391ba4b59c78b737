package com.melritia.libuic8.keycloak.oauth;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.connectivity.ConnectionBuilder;

/**
 * The connection builder AppAuth uses when the configuration does not require https: it opens
 * http as well as https URLs (AppAuth's DefaultConnectionBuilder refuses http), so the sign-in can
 * run against a server without TLS, such as a test server on this machine.
 */
public final class ConnectionBuilderForTesting implements ConnectionBuilder {
    public static final ConnectionBuilderForTesting INSTANCE = new ConnectionBuilderForTesting();

    private static final int CONNECTION_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 10000;

    private ConnectionBuilderForTesting() {
    }

    @NonNull
    @Override
    public HttpURLConnection openConnection(@NonNull Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("only http and https connections are allowed: " + uri);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
        conn.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // AppAuth reads the first response itself; a redirect is not followed silently.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }
}
