/*
 * Holds a session that Gson reads from JSON, mapping the keys url, session_id and signin_url onto
 * these fields.
 */
package au.com.elrebex.myfoodlink.model;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * Session Model Class
 */
public class SessionModel {

  // Public Instance Properties
  public @SerializedName("url") URL  URL;
  public @SerializedName("session_id") String sessionID;
  /**
   * Gson leaves a field null when its key is absent from the JSON.
   */
  public @SerializedName("signin_url") URL  signInURL;

}
