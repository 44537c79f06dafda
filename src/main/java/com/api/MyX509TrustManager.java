/*
 * Implements X509TrustManager with check methods that return without throwing, so every client and
 * server chain passes, and reports no accepted issuers.
 */
package com.api;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * 信任所有证书的X509TrustManager，供RestClient.getSSLSocketFactory使用。
 */
public class MyX509TrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// An empty array is returned rather than null.
		return new X509Certificate[0];
	}
}
