package au.com.elrebex.myfoodlink.model;

/**
 * Config Model Class
 */
public class ConfigModel {

  // Public Instance Properties
  public ShopModel[] shops;

}
