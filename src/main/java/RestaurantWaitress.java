/*
 * Servlet that runs a restaurant ordering page, with GET and POST both handled by performTask. On
 * a customer's first request it takes the shared menu busy flag, keeps it in the session and
 * renders the order form via getOrder. On later requests it parses the submitted Selections and
 * Number arrays and totals the prices. It then either includes RestaurantMaster and shows the form
 * again when a quantity exceeds stock, or includes RestaurantChef, releases the flag, ends the
 * session and shows the bill. The menu and flag are shared across requests as context attributes
 * created in init.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RestaurantWaitress extends javax.servlet.http.HttpServlet{

	public void doGet(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException
	{
		performTask(req, res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException
	{

		performTask(req, res);

	}

	public void getOrder(PrintWriter out, HttpServletRequest req, HttpServletResponse res, RestaurantMenu menu, HttpSession session) {
		out.println("<BR>メニューをどうぞ<BR>");
		// The absolute URL of this servlet, so the form posts back here.
		String url = "http://" + req.getServerName() + ":" + req.getServerPort() + req.getRequestURI();
		String actionUrl = res.encodeURL(url);
		// Without a session cookie, the id is appended explicitly so the next POST joins the same
		// session instead of looking new.
		if(!req.isRequestedSessionIdFromCookie())
			actionUrl = url + ";jsessionid=" + session.getId();
		out.println("<FORM ACTION=\"" + actionUrl + "\" METHOD=\"POST\">");
		out.println("<TABLE><TR><TH>本日のセレクション</TH><TH>値段</TH><TH>ご注文数</TH></TR>");

		String[] repertory = menu.repertory;

		// Rows follow repertory order, scanning every menu key for each entry. Each row pairs one
		// hidden Selections input with one Number input, so the submitted arrays line up by index.
		for(int i=0; i<repertory.length; i++) {
			Enumeration keys = menu.keys();
			while(keys.hasMoreElements()) {
				RestaurantMenuItem item = menu.getItem((String)keys.nextElement());
				if(repertory[i] == item.selection) {
					out.println("<INPUT TYPE=\"hidden\" NAME=\"Selections\" VALUE=\"" + item.selection + "\">");
					out.println("<TR><TD>" + item.selection + "</TD><TD>" + item.price + "</TD>");
					out.println("<TD><INPUT TYPE=\"text\" MAXLENGTH=\"2\" NAME=\"Number\" VALUE=\"\"></TD></TR>");
				}
			}
		}
		out.println("</TABLE>");
		out.println("<INPUT TYPE=\"reset\" VALUE=\"リセット\">");
		out.println("<INPUT TYPE=\"submit\" VALUE=\"送信\"></FORM>");

	}


	public String getServletInfo() {
		return "RestaurantWaitress, Version 1.0 by Sample Author";
	}

	public void init() {
		ServletContext context = getServletContext();
		// Menu and flag are created together only when no menu exists yet, so an existing menu is
		// never replaced.
		if(context.getAttribute("menu") == null) {
			context.setAttribute("menu", new RestaurantMenu());
			context.setAttribute("menuBusyFlag", new RestaurantMenuBusyFlag());
		}
	}

	//リクエスト値をHTMLに出力するためのエスケープ
	private static String escapeHtml(String text) {
		// Null input yields the text "null", as string concatenation of null would.
		if(text == null)
			return "null";
		StringBuffer escaped = new StringBuffer();
		for(int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '&': escaped.append("&amp;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	public void performTask (HttpServletRequest req, HttpServletResponse res) {
		try {
		        res.setContentType("text/html; charset=Shift_JIS");
			res.setHeader("Cache-Control", "no-cache");
		        PrintWriter out = res.getWriter();
			ServletContext context = getServletContext();
			HttpSession session = req.getSession();

			// The session expires after 300 seconds without a request.
			session.setMaxInactiveInterval(5 * 60);

			out.println("<HTML><HEAD><TITLE>Restaurant Waitress</TITLE>");
			out.println("<META HTTP-EQUIV=\"pragma\" CONTENT=\"no-cache\">");
			out.println("<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
			out.println("</HEAD><BODY><H1>レストラン・クレス</H1><BR>");


			RestaurantMenu menu = (RestaurantMenu)context.getAttribute("menu");
			RestaurantMenuBusyFlag busyFlag = (RestaurantMenuBusyFlag)context.getAttribute("menuBusyFlag");

			// With an empty menu or no repertory, only the not-ready message is written.
			if(!menu.isEmpty() && menu.repertory != null) {

				if(session.isNew()) {
					//新規の場合

					//メニュー使用中フラグを取得
					busyFlag.getBusyFlag();
					session.setAttribute("menuBusyFlag", busyFlag);
					menu = (RestaurantMenu)context.getAttribute("menu"); //待つ間に変わったメニューを読み直す

					//メニューをどうぞ

					getOrder(out, req, res, menu, session);


				} else {
					//すでに注文を取った顧客か

					//受注・オーダー用アトリビュートの設定

					req.setAttribute("Sender", "Waitress");
					String tempNumbers[] = req.getParameterValues("Number"); //注文数
					String selections[] = req.getParameterValues("Selections"); //注文品目
					// Quantities are read by the same index as selections, so unequal lengths
					// cannot be paired and the form is shown again.
					if(tempNumbers==null || tempNumbers.length == 0
							|| selections == null || selections.length != tempNumbers.length) { //異常発生！
						out.println("申し訳ありません、もう一度注文をお願いします<BR>");
						getOrder(out, req, res, menu, session);
					} else {
						int[] numbers = new int[tempNumbers.length];
						for(int j=0; j<tempNumbers.length;j++) {
							try {
								// For example, "3" gives 3, "" or "a" gives 0, and "-2" or an
								// unknown selection also gives 0, so later lookups for nonzero
								// counts find an item.
								numbers[j] = Integer.valueOf(tempNumbers[j]).intValue();
							} catch(NumberFormatException e) { //数字以外ならば０扱いにする
								numbers[j] = 0;
							}
							if(numbers[j] < 0 || menu.getItem(selections[j]) == null) {
								numbers[j] = 0;
							}
						}
						req.setAttribute("Selections", selections);
						req.setAttribute("Numbers", numbers);

						//受注の準備

						int total = 0;

						for(int k=0; k<selections.length; k++) {
							if(numbers[k] != 0) {
								out.println(escapeHtml(selections[k]) + " を " + numbers[k] + "<BR>");

								RestaurantMenuItem item = menu.getItem(selections[k]);
								// For example, a price of 500 ordered 2 times adds 1000.
								total = total + (numbers[k] * item.price);
								// A single item over stock is enough to send the whole order back.
								if(item.stock < numbers[k]) {
									req.setAttribute("Cause", "toMuchOrder");
								}
							}
						}
						out.println("ご注文頂きました（ウェイトレス）<BR>");



						if(req.getAttribute("Cause") == "toMuchOrder") {
							// The master's output is written into this same page before the form
							// reappears, and the session is kept.
							RequestDispatcher dispatcher = context.getRequestDispatcher("/servlet/RestaurantMaster");
							dispatcher.include(req, res);

							out.println("もう一度メニューをどうぞ（ウェイトレス）<BR>");
							//もう一度メニューを表示する
							getOrder(out, req, res, menu, session);
							//使用中フラグは注文が済むまで持ったまま

						} else { //注文に問題ない場合

							RequestDispatcher dispatcher = context.getRequestDispatcher("/servlet/RestaurantChef");
							dispatcher.include(req, res);

							// This runs while the session id is still usable, before invalidate
							// discards the session.
							busyFlag.getBusyFlag(session.getId()); //セッションが持っているフラグを引き継いで解放する
							session.invalidate();
							busyFlag.freeBusyFlag();

				     			out.println("お食事をごゆっくりどうぞ（ウェイトレス）<BR>");
				     			out.println("ご会計は" + total + "円になります、またお越しください（ウェイトレス）");
							// Since the session has been invalidated, the next request starts a
							// new session and is treated as a new customer.
							String url = "http://" + req.getServerName() + ":" + req.getServerPort() + req.getRequestURI();
							out.println("<FORM ACTION=\"" + url + "\" METHOD=\"GET\">");
				        		out.println("<INPUT TYPE=\"submit\" VALUE=\"新規顧客ご来店\"></FORM>");


						}
					}
				}
			} else {
				//厨房の準備が出来ていない
				out.println("申し訳ありません、開店の用意が出来ておりません。またお越しください。");

				out.println("<BR>");
			}

			out.println("</BODY></HTML>");

			out.flush();

	      		out.close();

	      	} catch (Throwable ignored) {
	      	}
	}

}
