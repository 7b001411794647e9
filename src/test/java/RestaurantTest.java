/*
 * These tests boot the real webapp from src/main/webapp in an embedded Jetty server on a free
 * loopback port, then drive the chef, master and waitress servlets over HTTP, with each Person
 * acting as one cookie-carrying browser. A day runs in order: the chef posts stock, the master
 * posts prices, and then customers order, while the master form is reopened to read what stock is
 * left. Only one open form may hold the menu, so a second visitor's GET blocks until the holder
 * posts or its session ends, which the tests detect by running that GET on another thread. The
 * last test checks the busy flag class directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** 本物の web.xml で 3 つのサーブレットを Jetty に載せ、ブラウザと同じく HTTP で一日を回します。 */
public class RestaurantTest {
	/**
	 * Servlet names that are appended to base to form each request URL.
	 */
	private static final String CHEF = "RestaurantChef", MASTER = "RestaurantMaster", WAITRESS = "RestaurantWaitress";
	// 仕込み: Sweet Potato=5, Pesto Shrimp=2, Key Lime Pie は数字でない仕込数（0 扱い）
	private static final String CHEF_FORM = "Item=11&Item=0&Item=3&Stock=5&Stock=0&Stock=0&Stock=2&Stock=0&Stock=0"
			+ "&Stock=0&Stock=0&Stock=0&Stock=0&Stock=0&Stock=x";
	// 単価: Sweet Potato=800, Pesto Shrimp=1200, Key Lime Pie は数字でない単価（0 になる）
	private static final String PRICES = "Selections=Sweet+Potato+and+Coconut+Milk&Selections=Pesto+Shrimp"
			+ "&Selections=Key+Lime+Pie&Price=800&Price=1200&Price=abc";
	/**
	 * Each use appends one Number per selection, matched by position.
	 */
	private static final String ORDER = "Selections=Sweet+Potato+and+Coconut+Milk&Selections=Pesto+Shrimp&Selections=Key+Lime+Pie";

	private Server server;
	private WebAppContext webapp;
	private String base;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the connector once
		// the server has started.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		// The context is kept so tests can reach the servlet context attributes and the session
		// handler.
		server.setHandler(webapp = new WebAppContext("src/main/webapp", "/"));
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/servlet/";
	}

	@After
	public void stop() throws Exception {
		// Each test gets a fresh server, so no menu or busy flag carries over between tests.
		server.stop();
	}

	/** クッキーを持ち回るお客様ひとり（ブラウザひとつ）。 */
	private class Person {
		/**
		 * Only the name=value part of the last Set-Cookie, resent on every request, so one Person
		 * keeps one session.
		 */
		private String cookie;

		String get(String page) throws Exception {
			return send(page, null);
		}

		String post(String page, String form) throws Exception {
			return send(page, form);
		}

		private String send(String page, String form) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL(base + page).openConnection();
			c.setReadTimeout(5000); // メニューが解放されないまま待たされたら失敗
			if (cookie != null) c.setRequestProperty("Cookie", cookie);
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.getBytes("US-ASCII"));
				}
			}
			// Checking the status before reading makes an error page fail the test instead of
			// returning its body.
			assertEquals(200, c.getResponseCode());
			String set = c.getHeaderField("Set-Cookie");
			if (set != null) cookie = set.split(";")[0];
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;) body.write(b, 0, n);
			}
			// Pages are decoded as Shift_JIS because the assertions match Japanese text.
			return body.toString("Shift_JIS");
		}
	}

	private void makeMenu() throws Exception {
		Person chef = new Person();
		// The GET opens the form and holds the menu; the POST fills it and lets it go.
		chef.get(CHEF);
		chef.post(CHEF, CHEF_FORM);
	}

	private void openDay() throws Exception {
		makeMenu();
		Person master = new Person();
		master.get(MASTER);
		master.post(MASTER, PRICES);
	}

	/** マスターの次の価格設定フォームで仕込（残り）数を確かめ、価格を戻して閉じます。 */
	private void assertStock(int sweetPotato, int pestoShrimp) throws Exception {
		// Opening this form takes the menu, so the same prices are posted back to release it for
		// later steps.
		Person master = new Person();
		String form = master.get(MASTER);
		master.post(MASTER, PRICES);
		assertTrue(form.contains("<TD>Sweet Potato and Coconut Milk</TD><TH>" + sweetPotato + "</TH>"));
		assertTrue(form.contains("<TD>Pesto Shrimp</TD><TH>" + pestoShrimp + "</TH>"));
	}

	/** 別のスレッドで開きます。1 秒たっても返らなければメニューの空きを待っています。 */
	private static Future<String> waiting(Person person, String page) throws Exception {
		FutureTask<String> answer = new FutureTask<>(() -> person.get(page));
		new Thread(answer).start();
		// One second is only a heuristic; if the GET has not returned by then, it is taken to be
		// waiting for the menu.
		Thread.sleep(1000);
		assertFalse(answer.isDone());
		return answer;
	}

	/** フォームを開いて処理できない内容を送っても、メニューは解放されます。 */
	private void assertBrokenFormFreesMenu(String page, String form) throws Exception {
		Person next = new Person();
		next.get(page);
		next.post(page, form);
		// The flag lives in the servlet context under menuBusyFlag, so it can be read without
		// going through HTTP.
		assertFalse(((RestaurantMenuBusyFlag) webapp.getServletContext().getAttribute("menuBusyFlag")).isBusyFlagOn());
	}

	private static int count(String page, String part) {
		// A limit of -1 keeps trailing empty pieces, so a match at the very end still counts: for
		// example, "aXbX" split on "X" gives 3 pieces, which counts as 2.
		return page.split(part, -1).length - 1;
	}

	@Test
	public void chefMakesTodaysMenu() throws Exception {
		Person chef = new Person();
		String form = chef.get(CHEF);
		assertEquals(12, count(form, "NAME=\"Item\""));
		assertTrue(form.contains("Seared Beef Tenderloin"));
		String menu = chef.post(CHEF, CHEF_FORM);
		assertTrue(menu.contains("本日のメニューです"));
		assertTrue(menu.indexOf("<TD>Sweet Potato and Coconut Milk</TD><TH>5</TH>") < menu.indexOf("<TD>Pesto Shrimp</TD><TH>2</TH>"));
		assertTrue(menu.indexOf("<TD>Pesto Shrimp</TD><TH>2</TH>") < menu.indexOf("<TD>Key Lime Pie</TD><TH>0</TH>"));
		// Dishes that were not selected are left out, so only three rows appear.
		assertEquals(3, count(menu, "<TR><TD>"));
		assertBrokenFormFreesMenu(CHEF, "Stock=1"); // 何も選ばずに送る
	}

	@Test
	public void masterSetsPrices() throws Exception {
		Person chef = new Person();
		chef.get(CHEF);
		Person master = new Person();
		Future<String> waited = waiting(master, MASTER); // シェフのフォームが開いている間は待つ
		chef.post(CHEF, CHEF_FORM);
		String form = waited.get(5, TimeUnit.SECONDS);
		assertTrue(form.contains("<TD>Sweet Potato and Coconut Milk</TD><TH>5</TH>"));
		assertTrue(form.contains("<TD>Pesto Shrimp</TD><TH>2</TH>"));
		assertEquals(3, count(form, "NAME=\"Price\""));
		String table = master.post(MASTER, PRICES);
		assertTrue(table.contains("<TD>Sweet Potato and Coconut Milk</TD><TD ALIGN=\"right\">5</TD><TD ALIGN=\"right\">800</TD>"));
		assertTrue(table.contains("<TD>Pesto Shrimp</TD><TD ALIGN=\"right\">2</TD><TD ALIGN=\"right\">1200</TD>"));
		// The non-numeric price "abc" shows as 0.
		assertTrue(table.contains("<TD>Key Lime Pie</TD><TD ALIGN=\"right\">0</TD><TD ALIGN=\"right\">0</TD>"));
		assertBrokenFormFreesMenu(MASTER, "Selections=Nothing&Price=1"); // メニューにない品を送る
	}

	@Test
	public void orderIsCookedAndBilled() throws Exception {
		openDay();
		Person leaver = new Person();
		leaver.get(WAITRESS);
		Person customer = new Person();
		Future<String> waited = waiting(customer, WAITRESS);
		// メニューを見て帰ったお客様のセッションが時間切れで閉じられると、次のお客様に回る
		String id = leaver.cookie.split("=")[1];
		// The cookie value is the session id; invalidating that session stands in for a timeout
		// and should free the menu for the waiting customer.
		webapp.getSessionHandler().getSession(webapp.getSessionHandler().getSessionIdManager().getId(id)).invalidate();
		String menu = waited.get(5, TimeUnit.SECONDS);
		assertTrue(menu.contains("<TD>Pesto Shrimp</TD><TD>1200</TD>"));
		// An empty Number for Key Lime Pie is accepted: 2×800 + 1×1200 = 2800.
		String bill = customer.post(WAITRESS, ORDER + "&Number=2&Number=1&Number=");
		assertTrue(bill.contains("お造りしました（シェフ）"));
		assertTrue(bill.contains("ご会計は2800円"));
		// Stock drops from 5 to 3 and from 2 to 1.
		assertStock(3, 1);
	}

	@Test
	public void orderBeyondStockIsRefused() throws Exception {
		openDay();
		Person customer = new Person();
		customer.get(WAITRESS);
		// Three Pesto Shrimp exceed the stock of 2, while one Sweet Potato is within stock and
		// gets no message.
		String page = customer.post(WAITRESS, ORDER + "&Number=1&Number=3&Number=");
		assertTrue(page.contains("Pesto Shrimp は 2しかおつくりできません"));
		assertFalse(page.contains("Sweet Potato and Coconut Milk は"));
		assertFalse(page.contains("お造りしました"));
		assertTrue(page.contains("もう一度メニューをどうぞ") && page.contains("NAME=\"Number\""));
		// 注文し直すまでメニューは次のお客様に渡らない
		Person next = new Person();
		Future<String> waited = waiting(next, WAITRESS);
		// 2×1200 = 2400, after which stock reaches 5−1 = 4 and 2−2 = 0 once the next customer
		// orders.
		assertTrue(customer.post(WAITRESS, ORDER + "&Number=0&Number=2&Number=").contains("ご会計は2400円"));
		assertTrue(waited.get(5, TimeUnit.SECONDS).contains("メニューをどうぞ"));
		next.post(WAITRESS, ORDER + "&Number=1&Number=0&Number=");
		assertStock(4, 0);
	}

	@Test
	public void waitressTurnsAwayWhatSheCannotServe() throws Exception {
		// Before the chef and master have run, there is no menu to serve.
		assertTrue(new Person().get(WAITRESS).contains("開店の用意が出来ておりません"));
		openDay();
		Person customer = new Person();
		customer.get(WAITRESS);
		// Both a missing Number and too few Numbers send the customer back to the order form.
		for (String wrong : new String[] { ORDER, ORDER + "&Number=1" }) {
			String page = customer.post(WAITRESS, wrong);
			assertTrue(page.contains("もう一度注文をお願いします") && page.contains("NAME=\"Number\""));
			assertFalse(page.contains("ご注文頂きました"));
		}
		assertTrue(customer.post(WAITRESS, ORDER + "&Number=1&Number=0&Number=0").contains("ご会計は800円"));
	}

	@Test
	public void busyFlagRules() throws Exception {
		final RestaurantMenuBusyFlag flag = new RestaurantMenuBusyFlag();
		// The same thread can take the flag again, so tryGetBusyFlag succeeds while it already
		// holds it.
		flag.getBusyFlag();
		assertTrue(flag.tryGetBusyFlag());
		final boolean[] got = new boolean[2];
		Thread other = new Thread(() -> {
			got[0] = flag.tryGetBusyFlag();
			flag.getBusyFlag();
			got[1] = true;
		});
		// The other thread first fails tryGetBusyFlag, then blocks in getBusyFlag; the loop waits
		// for the WAITING state before freeing.
		other.start();
		while (other.getState() != Thread.State.WAITING) Thread.sleep(10);
		flag.freeBusyFlag();
		other.join(5000);
		assertFalse(got[0]);
		assertTrue(got[1]);
		// Once the other thread owns the flag, this thread can no longer take it.
		assertFalse(flag.tryGetBusyFlag());
		// セッションに結び付けたら、同じスレッドが次のお客様に使い回されても取れない
		HttpSession visitor = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, method, args) -> "visitor");
		// The proxy returns "visitor" from every HttpSession method, which is just enough to build
		// the binding event.
		RestaurantMenuBusyFlag menu = new RestaurantMenuBusyFlag();
		menu.getBusyFlag();
		// After binding, the flag belongs to the session rather than the thread, so even the
		// thread that took it fails tryGetBusyFlag.
		menu.valueBound(new HttpSessionBindingEvent(visitor, "menuBusyFlag"));
		assertFalse(menu.tryGetBusyFlag());
	}
}
