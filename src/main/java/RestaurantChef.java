/*
 * Serves the kitchen side of a menu shared through the ServletContext. It shows a form for
 * choosing items and setting their stock, and it also has a cooking step, used when the request
 * carries a Sender attribute, that subtracts ordered amounts from stock. The form cycle spans two
 * requests in one session. The first request, on a new session, takes the RestaurantMenuBusyFlag,
 * binds it to the session and shows the form. The next request in that session reclaims the flag,
 * invalidates the session, rebuilds the menu from the submitted fields and frees the flag in a
 * finally block.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RestaurantChef extends HttpServlet
{
	/**
	 * The index of each entry is its checkbox value and the position of its Stock field, and
	 * doMakeMenu stores these same String objects as each item's selection.
	 */
	public String[] repertory={
		"Sweet Potato and Coconut Milk",
		"Tomato Basil Bisque With Grilled Lobster Tail",
		"Pan Seared Crab Cakes",
		"Pesto Shrimp",
		"Baked Goat Cheese",      
		"Entree: Lamb",
		"Entree: Duck",
		"Braised Chilean Sea Bass",
		"Grilled Chicken and Italian Sausage",
		"Chipotle Marinated Shrimp With Rice and Salad",
		"Seared Beef Tenderloin",
		"Key Lime Pie"
	};


	/**
	 * RestaurantChef  の doCook  を提供します。クライアントからのお客様の request attribute の
	 * データをもとにお料理をし、menu のストックを更新します。
	 */
	public void doCook(HttpServletRequest request, HttpServletResponse response) {

		try {
			java.io.PrintWriter o=response.getWriter();


			ServletContext context=getServletContext();

			RestaurantMenu menu=(RestaurantMenu)context.getAttribute("menu");
			//ここでエラーになるのはプログラミング エラーだから null チェックは無視。
			String[] selections=(String[]) request.getAttribute("Selections");
			int[] amounts=(int[]) request.getAttribute("Numbers");



			// Selections and Numbers are parallel arrays, so amounts[iwk] is the count for
			// selections[iwk], and a zero count leaves that item's stock untouched.
			for(int iwk=0;iwk<selections.length;iwk++) {
				//Enumeration 構文だと以降の repertories の順番が保証されないためここはインデックスを使用する。
				if(amounts[iwk]==0){
					continue;
				}
				o.println(selections[iwk]+" を "+amounts[iwk]+"<BR>");
				// The item is changed in place and put back under the same key; for example, stock
				// 10 and amount 3 leaves 7.
				RestaurantMenuItem ro=menu.getItem(selections[iwk]);
				//ストックを減らして
				ro.stock=ro.stock-amounts[iwk];
				//戻す
				menu.addMenuItem(ro);

			}

			o.println("お造りしました（シェフ）<BR>");

			//変更結果をコンテキストに書き込む
			context.setAttribute("menu",menu);
		} catch (Throwable e) {}
	}

	/**
	 * RestaurantChef をGET メソッドで実行した時の処理を提供します。 performTask メソッドを
	 * 呼び出すように設計されています。
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		performTask(request, response);
	}


	/**
	 * RestaurantChef の doMakeMenu  を提供します。Server に保存されているセッション パラ
	 * メータ（メニュー ハッシュテーブル）をもとに「本日のセレクション」を作成し客へ提供します。
	 * （クライアントから見ると、同じＵＲＬなので画面は一つに見える）
	 */

	public void doMakeMenu( HttpServletRequest request, HttpServletResponse response) {

		try {
			response.setContentType("text/html; charset=Shift_JIS");
			//ブラウザが逆戻りしても、サーバー上のセッションに戻せないようにしておいて、
			//再度サーバー上のセッションと整合性を保たれるひとつのやり方＝ブラウザのキャッシュ機能を機能させないようにする。
			response.setHeader("Cache-Control","no-cache");
			java.io.PrintWriter o=response.getWriter();

			o.println("<HTML><HEAD><TITLE>RestaurantChef</TITLE>");
			o.println("<META HTTP-EQUIV=\"pragma\" CONTENT=\"no-cache\">");
			o.println("</HEAD><BODY><H1>本日のメニュー作成</H1><PRE>");


			//ServletContext の取得        
			ServletContext context= getServletContext();


			//Server に保存されているメニューとビジーフラグを取得


			RestaurantMenu menu=(RestaurantMenu)context.getAttribute("menu");
			RestaurantMenuBusyFlag busyflag=(RestaurantMenuBusyFlag)context.getAttribute("menuBusyFlag");

			//post 先のURL をrequest のserver name から作成
			String postURL="http://"+request.getServerName()+":"+
					request.getServerPort()+request.getRequestURI();

			//セッションオブジェクトの取得
			HttpSession session = request.getSession();



			//セッション タイムアウト指定
			session.setMaxInactiveInterval(5*60);

			// A new session starts a cycle by showing the form; otherwise this request is the
			// submission within the session that the form carried.
			if (session.isNew()) {

				//セッション同期
				busyflag.getBusyFlag();
				// Binding fires valueBound, which moves the flag's owner from this thread to the
				// session id, so the flag stays held until the submission or until 300 idle
				// seconds expire the session and unbind it.
				session.setAttribute("menuBusyFlag", busyflag);
				menu=(RestaurantMenu)context.getAttribute("menu"); //待つ間に変わったメニューを読み直す
				o.println("本日のセレクションを指定");
				o.println("</PRE>");

				//セレクションを入力するフォームを作成

				String encodedURL=response.encodeURL(postURL);
				// When the session id did not arrive by cookie, as on a first visit, the id is
				// appended as a path parameter so the submission returns to this session.
				if (!request.isRequestedSessionIdFromCookie()) {
					encodedURL = postURL + ";jsessionid=" + session.getId();
				}	
				o.println("<FORM ACTION=\""+encodedURL+"\" METHOD=\"POST\">");

				o.println("<TABLE><TR><TH>選択</TH><TH>仕込数</TH></TR>");
				RestaurantMenuItem ro;
				for(int iwk=0;iwk<repertory.length;iwk++){
					ro=new RestaurantMenuItem();
					// Items absent from the current menu show stock 0 and are unchecked, while any
					// nonzero stock pre-checks the box.
					if(menu.getItem(repertory[iwk])==null){
						ro.selection=repertory[iwk];
						ro.stock=0;
					} else {
						ro=menu.getItem(repertory[iwk]);
					}
					String jtItemChecked = "";
					if(ro.stock != 0){
						jtItemChecked="CHECKED";
					}

					o.println("<TR><TD><INPUT TYPE=\"checkbox\" NAME=\"Item\" VALUE=\""+iwk+"\" "+jtItemChecked+">"+repertory[iwk]+"</TD>");
					o.println("<TD><INPUT TYPE=\"text\" MAXLENGTH=\"6\" NAME=\"Stock\" VALUE=\""+ro.stock+"\"></TD></TR>");

				}

				o.println("</TABLE>");
				o.println("<INPUT TYPE=\"reset\" VALUE=\"リセット\">");
				o.println("<INPUT TYPE=\"submit\" VALUE=\"送信\">");
				o.println("</FORM></BODY></HTML>");

			} else {

				//セッション同期（セッションが持っているフラグを引き継ぐ）
				busyflag.getBusyFlag(session.getId());
				// Invalidating makes the next visit start a new form cycle; the unbind finds a
				// thread string as owner, not this session id, so the flag stays held until the
				// finally.
				session.invalidate();
				try {

				//入力セッションが返ってきた場合

				//入力パラメータを menu のセレクションアイテムとして保存

				RestaurantMenu mnuwk=new RestaurantMenu();

				// Only checked boxes are submitted, but every row sends a Stock value, so the
				// stock for item index n is jtWkStock[n]; for example, Item ["2"] with Stock
				// ["0","5","3",…] gives repertory[2] a stock of 3.
				String[] jtWkItem=request.getParameterValues("Item");
				String[] jtWkStock=request.getParameterValues("Stock");
				RestaurantMenuItem ro;
				for(int iwk=0;iwk<jtWkItem.length;iwk++){
					int iItemNo;
					try{
						iItemNo=Integer.valueOf(jtWkItem[iwk]);
					} catch (NumberFormatException e) {
						iItemNo=0;
					}

					// Reusing an existing item keeps its price, and unchecked items are left out
					// of the new menu.
					ro=menu.getItem(repertory[iItemNo]);
					if(ro==null){
						ro=new RestaurantMenuItem();
					}

					ro.selection=repertory[iItemNo];
					try{
						ro.stock=Integer.valueOf(jtWkStock[iItemNo]);
					} catch (NumberFormatException e) {
						ro.stock=0;
					}
					mnuwk.put(ro.selection, ro);
				}

				mnuwk.repertory=repertory;
				context.setAttribute("menu",mnuwk);

				//本日のメニューをGET メソッドで表示し、メニュー変更ボタンを表示
				o.println("<BODY>本日のメニューです.　変更は再度入力してください<BR>");
				o.println("<TABLE><TR><TH>アイテム</TH><TH>仕込数</TH></TR>");

				//表示ロジック（repertories の順番）
				menu=(RestaurantMenu)context.getAttribute("menu");
				String[] repertory= menu.repertory;
				// For each repertory entry, all keys are scanned and matched by reference, so rows
				// follow repertory order rather than Hashtable order.
				for(int iwk=0;iwk<repertory.length;iwk++) {
					for (Enumeration e = menu.keys(); e.hasMoreElements();) {
						ro= menu.getItem((String)e.nextElement());
						if(repertory[iwk]==ro.selection){
							o.println("<TR><TD>"+ro.selection+"</TD><TH>"+ro.stock+"</TH></TR>");
						}
					}
				}

				o.println("</TABLE><FORM ACTION=\""+postURL+"\" METHOD=\"GET\">");
				o.println("<INPUT TYPE=\"submit\" VALUE=\"メニュー変更\"></FORM></BODY></HTML>");

				} finally {
				//セッション同期解除
				busyflag.freeBusyFlag();
				}
			}

			o.flush();
			o.close();
		} catch (Throwable e) {// もし何かのエラーが起こったら
		}
	}

	/**
	 * RestaurantChef をPOST メソッドで実行した時の処理を提供します。performTask メソッドを
	 * 呼び出すように設計されています。
	 */

	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		performTask(request, response);
	}



	/** RestaurantChef に 与えられている end-user による説明を戻します。
	* @return end-user による説明
	*/
	public String getServletInfo() {
		return "RestaurantChef, Version 1.0 by Sam";
	}



	/**
	 * RestaurantChef を開始するときの init を提供します。
	 * ServletContext の menu が 定義されていなければRestaurantMenuオブジェクトを一個生成し、
	 * ビジーフラグと共に ServletContext に保存します。
	 */
	public void init() {

		RestaurantMenu menu;
		RestaurantMenuBusyFlag busyflag;
		ServletContext context= getServletContext();

		//ServletContext の menu が定義されていたら何もしない

		if (context.getAttribute("menu")==null) {

			// Runs only when no menu is stored yet, and the busy flag is created and stored with
			// it.
			menu=new RestaurantMenu();
			menu.repertory=repertory;
			context.setAttribute("menu",menu);
			busyflag=new RestaurantMenuBusyFlag();
			context.setAttribute("menuBusyFlag", busyflag);
		}
	}

	/**
	 * RestaurantChef の実行の処理を提供します。request オブジェクトの Attribute に Sender が
	 * なければ doMakeMenu メソッド（メニュー作成）を、あれば doCook メソッド（調理）を
	 * 呼び出します。
	 */
	public void performTask(HttpServletRequest request, HttpServletResponse response) {

		try {

			// Only server code can set request attributes, so plain browser requests lack Sender
			// and get the menu form.
			if(request.getAttribute("Sender")==null){
				doMakeMenu(request, response);
			} else {
				doCook(request, response);
			}
		} catch (Throwable e) {}
	}

}
