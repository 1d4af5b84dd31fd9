package au.com.elrebex.myfoodlink.model;

/**
 * Shop Theme Model Class
 */
public class ShopThemeModel {

  // Public Instance Properties
  public String navigationBG;
  public String navigationFG;

}
