package au.com.elrebex.myfoodlink.model;

/**
 * Shop Model Class
 */
public class ShopModel {

  // Public Instance Properties
  public String        id;
  public String        name;
  public ShopThemeModel theme;
  public ShopURLModel   urls;

  // Object Instance Methods
  @Override
  public String toString() {
    // Returns the name unchanged, so this is null when no name was set.
    return name;
  }

}
