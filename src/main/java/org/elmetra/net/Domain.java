/*
 * Keeps a process-wide table from endpoint type names to base addresses, filled by setEndpoint and
 * carried across activity re-creation through a Bundle under the key "domain"; callers build a
 * request address by appending one of the action paths below to a base. Every accessor is
 * synchronized on the class, so updates and lookups are serialized.
 */
package org.elmetra.net;

import android.os.Bundle;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * web 域名信息.<br>
 *
 */
public final class Domain {
    private static final Logger msLogger = LoggerFactory.getLogger(Domain.class);

    public static final String ENDPOINT_API="hzgamesapi";
    public static final String ENDPOINT_VERSION="version";

    public static HashMap<String, String> msEndpoint = new HashMap<String, String>();

    //API域名
    public static synchronized void setEndpoint(String typename,String endpoint){
        msLogger.debug(Domain.class.getName() + "#setEndpoint(" + typename + ", " + endpoint + ")");
        msEndpoint.put(typename, endpoint);
    }

    public static synchronized String getEndpoint(String endpoint){
        // An unregistered type yields the empty string rather than null.
        return msEndpoint.containsKey(endpoint)?msEndpoint.get(endpoint):"";
    }

    /**
     * Unlike the one-argument form, an unknown type returns the bare action, so getEndpoint("x",
     * API_LOGIN_ACCOUNT) with no "x" entry gives "/account/login".
     */
    public static synchronized String getEndpoint(String endpoint,String action){
        return msEndpoint.containsKey(endpoint)?(msEndpoint.get(endpoint)+action):action;
    }

    /**
     * 从Bundle恢复域名信息.<br>
     *
     * @param savedInstanceState Bundle
     */
    @SuppressWarnings("unchecked")
    public static synchronized void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            HashMap<String, String> endpoints = (HashMap<String, String>) savedInstanceState.getSerializable("domain");
            // Merges rather than replaces: entries set before the restore survive unless the saved
            // map holds the same key.
            if (endpoints!=null && !endpoints.isEmpty()) {
                msEndpoint.putAll(endpoints);
            }
        }
    }

    /**
     * 将域名信息保存到Bundle.<br>
     *
     * @param outState Bundle
     */
    public static synchronized void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("domain", msEndpoint);
    }

    public static final String API_REGIST_ACCOUNT = "/account/regist";
    public static final String API_CREATE_ACCOUNT = "/account/create";
    public static final String API_INQUIRE_ACCOUNT = "/account/inquire";
    public static final String API_LOGIN_ACCOUNT = "/account/login";
    public static final String API_PASSWORD_ACCOUNT = "/account/password";
    public static final String API_BINDING_ACCOUNT = "/account/binding";
}
