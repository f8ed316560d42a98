package com.belrevan.jdbc.io;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate, so an SSL connection is made to any server, self-signed or not.
 * Used when the connection properties say SSL=true and NaiveTrustManager=true.
 */
public class NaiveTrustManager implements X509TrustManager
{
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        // An empty array, never null, so no issuer is named as accepted when the peer asks for
        // one.
        return new X509Certificate[0];
    }
}
