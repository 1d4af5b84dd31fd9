/*
 * Builds Retrofit REST clients that talk JSON through Gson and sign every request with an
 * Authorization header and a fixed User-Agent. getService makes a new adapter on each call, bound
 * to the given session id, against the main endpoint. verifySessionWithURL does the same against
 * any base URL and fetches a session from its root. The header text comes from
 * getAuthorizationHeader, which reads the app id through StoreList.resources, so that field must
 * be set before any request is sent.
 */
package au.com.elrebex.myfoodlink;

import au.com.elrebex.myfoodlink.model.SessionModel;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class NetworkManager {
    /**
     * Holds the most recently built service; each getService call overwrites it.
     */
    private static NetworkManagerService _service = null;

    static final String MAIN_ENDPOINT = "https://mobile.shopapp.example/v1/";

    /**
     * The endpoint can be overridden with the JVM system property "myfoodlink.endpoint"; otherwise
     * MAIN_ENDPOINT is used. Passing null gives a client that identifies only the app, with no
     * session.
     */
    public static NetworkManagerService getService(String sessionID) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("myfoodlink.endpoint", MAIN_ENDPOINT))
                .setLogLevel(BuildConfig.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(getRequestInterceptor(sessionID))
                .setConverter(getGsonConverter())
                .build();

        _service = restAdapter.create(NetworkManagerService.class);
        return _service;
    }

    /**
     * Maps camelCase Java fields to lower-case underscore JSON keys, so a field fooBar reads the
     * key foo_bar, unless a field declares its own name.
     */
    private static GsonConverter getGsonConverter() {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        return new GsonConverter(gson);
    }

    /**
     * The interceptor runs at the moment each request is sent. The session id is captured once,
     * when the adapter is built, so a client keeps the same id for its whole life.
     */
    private static RequestInterceptor getRequestInterceptor(final String sessionID) {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("Authorization", getAuthorizationHeader(sessionID));
                request.addHeader("User-Agent", "Myfoodlink Android 1.0");
            }
        };
    }

    /**
     * For example, with app id "abc" and session "s1" this gives MYFOODLINK app_id="abc",
     * session_id="s1". With a null session it gives only MYFOODLINK app_id="abc". StoreActivity
     * also uses it for headers on WebView page loads.
     */
    public static String getAuthorizationHeader(String sessionID) {
        // the app id comes from the string resources
        String APP_ID = StoreList.resources.getString(R.string.app_id);

        String authHeader;
        if (sessionID == null) {
            authHeader = String.format("MYFOODLINK app_id=\"%s\"", APP_ID);
        } else {
            authHeader = String.format("MYFOODLINK app_id=\"%s\", session_id=\"%s\"", APP_ID, sessionID);
        }
        return authHeader;
    }

    /**
     * Sends a GET to the root of the given URL and parses the reply as a SessionModel. The result
     * goes to cb; nothing is returned here.
     */
    public static void verifySessionWithURL(String url, String sessionID, Callback<SessionModel> cb) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(url)
                .setLogLevel(BuildConfig.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(getRequestInterceptor(sessionID))
                .setConverter(getGsonConverter())
                .build();

        StoreService service = restAdapter.create(StoreService.class);
        service.getSession(cb);
    }

}
