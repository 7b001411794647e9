/*
 * Holds the shared menu as a Hashtable from selection name to RestaurantMenuItem, with repertory
 * fixing display order; getItem returns null for absent names.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/**
 RestaurantMenu は、店としての仕入れ種目（メニューのセレクションにもなる）をもったＤＢ
 *　そのものです（もちろんバックアップ体制ゼロのリアルタイムＤＢ＝HashTable）
 */
 public class RestaurantMenu extends Hashtable
 {
  public String[] repertory;
  
  public void addMenuItem(RestaurantMenuItem item){
  	put(item.selection , item);
  }
  
  public RestaurantMenuItem getItem(String s){
  	if(containsKey(s)){
  		return (RestaurantMenuItem) get(s);
  	} else {
		return null;
  	}
  }
  
  public Enumeration getTodaysSelection(){
   	return this.keys();
  }
   
}
