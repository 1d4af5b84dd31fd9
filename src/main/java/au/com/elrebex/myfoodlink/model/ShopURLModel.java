package au.com.elrebex.myfoodlink.model;

import java.net.URL;

/**
 * Shop URL Model Class
 */
public class ShopURLModel {

  // Public Instance Properties
  public URL base;
  /**
   * Gson reads each of these from a JSON string, and any key that is absent leaves its field null.
   */
  public URL pushToken;
  public URL scan;
  public URL session;

}
