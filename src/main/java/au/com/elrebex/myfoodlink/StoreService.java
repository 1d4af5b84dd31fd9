/*
 * Retrofit call that reads a session from the root of any base URL.
 */
package au.com.elrebex.myfoodlink;

import au.com.elrebex.myfoodlink.model.SessionModel;

import retrofit.Callback;
import retrofit.http.GET;

interface StoreService {
    @GET("/")
    void getSession(Callback<SessionModel> callback);
}
