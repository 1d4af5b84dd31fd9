/*
 * Declares the Retrofit calls for the store API: loading the shop list config, and creating,
 * checking and updating a shop's session and push token. Every call is asynchronous through a
 * Callback.
 */
package au.com.elrebex.myfoodlink;

import au.com.elrebex.myfoodlink.model.ConfigModel;
import au.com.elrebex.myfoodlink.model.SessionModel;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

interface NetworkManagerService {
    @GET("/config")
    void getConfig(Callback<ConfigModel> callback);

    /**
     * Sends the push token as form fields push[token] and push[platform].
     */
    @FormUrlEncoded
    @POST("/shops/{shop}/session")
    void createSession(@Path("shop") String shopID, @Field("push[token]") String token, @Field("push[platform]") String platform, Callback<SessionModel> callback);

    /**
     * Used when there is no push token, so the POST carries no form body.
     */
    @POST("/shops/{shop}/session")
    void createSession(@Path("shop") String shopID, Callback<SessionModel> callback);

    /**
     * The session being checked is the one in the Authorization header, not in the path.
     */
    @GET("/shops/{shop}/session")
    void validateSession(@Path("shop") String shopID, Callback<SessionModel> callback);

    @POST("/shops/{shop}/push_token")
    void updatePushToken(@Path("shop") String shopID, @Field("token") final String token, @Field("platform") final String platform);
}
