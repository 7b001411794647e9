/**
 RestaurantMenuItem は、店としての仕入れ種目（メニューのセレクションにもなる）を持っ
 *　ＤＢです。
 */
 public class RestaurantMenuItem {
	String selection;
	int stock;
	int price;
}
