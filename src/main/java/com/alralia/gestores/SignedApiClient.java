/*
 * Passes the address unchanged to HttpClient2.get and returns its result, adding no signing of its
 * own.
 */
package com.alralia.gestores;

import com.network.http.HttpClient2;

/**
 * GET of an address that already carries its secretKey; the body, or null when there is no answer.
 */
public class SignedApiClient {

    public static String fetchSignedResponse(String url) {
        return HttpClient2.get(url);
    }
}
