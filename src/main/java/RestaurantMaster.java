/*
 * Serves the price-setting screen for the shared ServletContext menu. When the request carries a
 * Sender attribute, it instead reports items whose stock is below the requested amount. Pricing
 * spans two requests in one session. The first, on a new session, waits for and takes the
 * RestaurantMenuBusyFlag, binds it to the session and lists the current items with price fields.
 * The next request in that session reclaims the flag, invalidates the session, stores the prices
 * and frees the flag in a finally block.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RestaurantMaster extends HttpServlet
{

  /**
   * RestaurantMaster をGET メソッドで実行した時の処理を提供します。performTask メソッドを
   * 呼び出すように設計されています。
   */

  public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
    performTask(request, response);
  }

  /**
   * RestaurantMaster をPOST メソッドで実行した時の処理を提供します。performTask メソッドを
   * 呼び出すように設計されています。
   */

  public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
    performTask(request, response);
  }


  /**
   * RestaurantMaster に与えられている end-user による説明を戻します。
   * @return end-user による説明
   */
  public String getServletInfo() {
    return "RestaurantChef, Version 1.0 by Sam";
  }

  /**
   * RestaurantMaster を開始するときの init を提供します。
   * RestaurantMenu のオブジェクトを Container に保持しておくように設定されています。
   */
  public void init() {
    //ServletContext の取得
    ServletContext context = getServletContext();
    
    //ローカル変数の定義
    RestaurantMenu cmenu;
    RestaurantMenuBusyFlag busyflag;

    // Creates the menu and flag only when no menu is stored yet, so an existing shared menu is
    // kept.
    if (context.getAttribute("menu")==null) {
		  cmenu=new RestaurantMenu();
		  context.setAttribute("menu",cmenu);
		  busyflag=new RestaurantMenuBusyFlag();
		  context.setAttribute("menuBusyFlag", busyflag);
    } 
    
    
  }

  /**
   * RestaurantMaster の実行の処理を提供します。request オブジェクトの Attribute に Sender が
   * なければ doEditMenu メソッド（商品の単価設定）を、あれば doCustomerService メソッドを
   * 呼び出します。
   */

  public void performTask(HttpServletRequest request, HttpServletResponse response) {

      try {

		if (request.getAttribute("Sender")==null) {
			doEditMenu(request, response);
		} else {
			doCustomerService(request, response);
		}
	  } catch (Throwable e) {}

}


	/* RestaurantMaster の doEditMenu メソッドを提供します。Server に保存されているセッション パラ
	   メータ（メニュー ハッシュテーブル）をもとに「本日のメニュー」を表示し、商品の単価を設定します。
	   （クライアントから見ると、同じＵＲＬなので画面は一つに見える）
	*/

public void doEditMenu(HttpServletRequest request, HttpServletResponse response){

	try {
      response.setContentType("text/html; charset=Shift_JIS");
      //ブラウザが逆戻りしても、サーバー上のセッションに戻せないようにしておいて、
      //再度サーバー上のセッションと整合性を保たれるひとつのやり方＝ブラウザのキャッシュ機能を機能させないようにする。
      response.setHeader("Cache-Control","no-cache");
      java.io.PrintWriter o=response.getWriter();


      o.println("<HTML><HEAD><TITLE>Restaurant Master</TITLE>");
      o.println("<META HTTP-EQUIV=\"pragma\" CONTENT=\"no-cache\">");
      o.println("</HEAD><BODY><H1>本日のメニューの価格設定</H1><PRE>");
		
      //セッションオブジェクトの取得
      HttpSession session = request.getSession();


      //セッション タイムアウト指定
      session.setMaxInactiveInterval(6*60);
      
      ServletContext context= getServletContext(); 
      RestaurantMenu menu=(RestaurantMenu)context.getAttribute("menu");
      RestaurantMenuBusyFlag busyflag=(RestaurantMenuBusyFlag)context.getAttribute("menuBusyFlag");
      
      //post 先のURL をrequest のserver name から作成
      String postURL="http://"+request.getServerName()+":"+
               request.getServerPort()+request.getRequestURI();
      
      // A new session is the first request of a pricing cycle and gets the form.
      if (session.isNew()) {
 
		//セッション同期
		while(busyflag.isBusyFlagOn()){
    	  try  {
    	    Thread.sleep(250);
    	  } catch(InterruptedException ei) {}
    	}
		// After the 250 ms polling sees the flag free, getBusyFlag takes it, still waiting on the
		// monitor if another request took it first.
		busyflag.getBusyFlag();
		// Binding moves ownership to the session id; it is released by the submission or when 360
		// idle seconds expire the session.
		session.setAttribute("menuBusyFlag", busyflag);
		menu=(RestaurantMenu)context.getAttribute("menu"); //待つ間に変わったメニューを読み直す
		
		o.println("単価を記入");
		o.println("</PRE>");
		
		//単価を入力するフォームを作成
		
		String encodedURL=response.encodeURL(postURL);
		if (!request.isRequestedSessionIdFromCookie()) {
			encodedURL = postURL + ";jsessionid=" + session.getId();
		}	
		o.println("<FORM ACTION=\""+encodedURL+"\" METHOD=\"POST\">");
		o.println("<TABLE><TR><TH>アイテム</TH><TH>仕込（残り）数</TH><TH>単価</TH></TR>");
		
		
		///表示ロジック（repertories の順番）
		String[] repertory=menu.repertory;
		RestaurantMenuItem ro;
		// Each matched item emits a hidden Selections field and a Price field in the same order,
		// so the submitted arrays pair by position.
		for(int iwk=0;iwk<repertory.length;iwk++){
			for (Enumeration ei=menu.keys(); ei.hasMoreElements();){
				ro=menu.getItem((String)ei.nextElement());
				// This is a reference match, and items stored by RestaurantChef hold the same
				// String objects as the repertory array.
				if(repertory[iwk]==ro.selection){
					o.println("<INPUT TYPE=\"hidden\" NAME=\"Selections\" VALUE=\""+ro.selection+"\">");
					o.println("<TR><TD>"+ro.selection+"</TD><TH>"+ro.stock+"</TH>");
					o.println("<TD><INPUT TYPE=\"text\" MAXLENGTH=\"5\" NAME=\"Price\" VALUE=\""+ro.price+"\"></TD></TR>");
				}
			}
		}
			
		
		
		o.println("</TABLE>");
		o.println("<INPUT TYPE=\"reset\" VALUE=\"リセット\">");
		o.println("<INPUT TYPE=\"submit\" VALUE=\"送信\">");
		o.println("</FORM></BODY></HTML>");
		
	} else {

      //セッション同期（セッションが持っているフラグを引き継ぐ）
      busyflag.getBusyFlag(session.getId());
      // Unbinding here finds a thread string as owner, so the flag is kept until the finally.
      session.invalidate();
      try {
    	  
	  //入力セッションが返ってきた場合
	  //入力された単価を menu のセレクションアイテムに保存
      

	  String jtWkPrice[]=request.getParameterValues("Price");
	  String jtWkPickedItem[]=request.getParameterValues("Selections");
	  int iPrice=0;
	  RestaurantMenuItem ro;
	  // Price[i] belongs to Selections[i], and a non-numeric price becomes 0; for example, Price
	  // ["1200","abc"] sets 1200 and 0.
	  for(int iwk=0;iwk<jtWkPrice.length;iwk++){
		  ro=menu.getItem(jtWkPickedItem[iwk]);
		  try {
			  iPrice=Integer.valueOf(jtWkPrice[iwk]);
		  } catch(NumberFormatException e){
			  iPrice=0;
		  }
		  ro.price=iPrice;
		  menu.addMenuItem(ro);
	  }
	
	  context.setAttribute("menu",menu);
	
	  //本日のメニューをGETメソッドで表示し、メニュー変更ボタンを表示

	  o.println("<BODY>本日の設定価格です.　変更は再度入力してください<BR>");
	  o.println("<TABLE><TR><TH>アイテム</TH><TH>仕込数</TH><TH>単価</TH></TR>");	
	  menu=(RestaurantMenu)context.getAttribute("menu");
	  String[] repertory= menu.repertory;
	  for(int iwk=0;iwk<repertory.length;iwk++){
		  for (Enumeration e1=menu.keys(); e1.hasMoreElements();){
			  ro=menu.getItem((String)e1.nextElement());
			  if(repertory[iwk]==ro.selection){
				  o.println("<TR><TD>"+ro.selection+"</TD><TD ALIGN=\"right\">"+ro.stock+"</TD><TD ALIGN=\"right\">"+ro.price+"</TD></TR>");
			  }
		  }
	  }
	  o.println("</TABLE><FORM ACTION=\""+postURL+"\" METHOD=\"GET\">");
	  o.println("<INPUT TYPE=\"submit\" VALUE=\"設定価格変更\"></FORM></BODY></HTML>");
	
      } finally {
	  //セッション同期解除
	  busyflag.freeBusyFlag();
      }
      }

      o.flush();
      o.close();
    } catch (Throwable e) { 
    }
  }
  
  //doCustomerService

	/** doCustomerService を提供します。クライアントからのお客様の request attribute の
	 *  データをもとに、在庫が足りないアイテムを表示します。
	 *  @param   request  ブラウザからサーブレットへの HTTP リクエスト。
	 *  @param   response ブラウザへの HTTP レスポンス。
	 */

public void doCustomerService(HttpServletRequest request, HttpServletResponse response) {

	try {
		java.io.PrintWriter o=response.getWriter();
	      
	
		ServletContext context=getServletContext();
		
		RestaurantMenu menu=(RestaurantMenu)context.getAttribute("menu");
		//ここでエラーになるのはプログラミング エラーだから nullチェックは無視。
		String[] selections=(String[]) request.getAttribute("Selections");
		int[] amounts=(int[]) request.getAttribute("Numbers");
		RestaurantMenuItem ro;
		
	
		// Only nonzero amounts are checked, and stock is read, not changed; for example, stock 3
		// with an order of 5 prints that only 3 can be made.
		for(int iwk=0;iwk<selections.length;iwk++){
			//Enumeration構文だと以降のrepertoriesの順番が保証されないためここはインデックスを使用する。
			if(amounts[iwk]==0){
				continue;
			}
			ro=menu.getItem(selections[iwk]);
			
			if(ro.stock<amounts[iwk]){
				//在庫が足りない場合
				
				o.println(ro.selection+" は "+ro.stock+"しかおつくりできません<BR>");
			}
		}
	
		// This line is printed whether or not any item was short.
		o.println("ご注文をやり直してください（マスター）<BR>");
	
		//変更結果をコンテキストに書き込む
		context.setAttribute("menu",menu);
	
	} catch (Throwable e) {}
}


}
