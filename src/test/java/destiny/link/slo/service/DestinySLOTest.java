package destiny.link.slo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import com.sun.net.httpserver.HttpServer;

import destiny.link.slo.stub.DestinySLOServer;

/**
 * Signs on with DestinySLO against the stand-in SLO server on a free loopback port.
 */
public class DestinySLOTest {
	
	private static HttpServer server;
	private static String hostUrl;
	
	private HttpServletRequest request;
	private HttpServletResponse response;
	
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 picks a free port, and hostUrl is built from the port actually bound.
		server = DestinySLOServer.start(0);
		hostUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}
	
	@Before
	public void mockServlet() {
		request = mock(HttpServletRequest.class);
		response = mock(HttpServletResponse.class);
		when(request.getRemoteAddr()).thenReturn("127.0.0.1");
	}
	
	/** the last cookie added to the response, which must be SLO_SESSION_KEY */
	private Cookie sessionCookie() {
		ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
		verify(response, atLeastOnce()).addCookie(cookie.capture());
		// getValue gives only the last captured cookie, so earlier cookies in the same test are
		// not checked here.
		Cookie last = cookie.getValue();
		assertEquals(DestinySLO.SESSION_KEY, last.getName());
		return last;
	}
	
	/** the Location of a move address's answer, which must be a redirect */
	private static String follow(String moveUrl) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(moveUrl).openConnection();
		// Redirects are not followed, so the 302 and its Location are read directly and the target
		// page never has to exist.
		con.setInstanceFollowRedirects(false);
		assertEquals(302, con.getResponseCode());
		return con.getHeaderField("Location");
	}
	
	@Test
	public void authKeepsTheIssuedSessionKeyInTheCookie() throws Exception {
		DestinySLO slo = new DestinySLO(request, response, hostUrl, "alice", "sales");
		assertTrue(slo.auth());
		String key = sessionCookie().getValue();
		assertEquals(key, slo.getSessionKey());
		// The server answers 302 only when the move address carries a session key it knows, and
		// 403 otherwise.
		assertEquals("http://127.0.0.1/home", follow(slo.getTargetUrl("http://127.0.0.1/home")));
	}
	
	@Test
	public void authAndMoveRedirectsToTheMoveAddress() throws Exception {
		String url = "http://127.0.0.1/home?a=1&b=2";
		DestinySLO slo = new DestinySLO(request, response, hostUrl, "alice", null);
		slo.authAndMove(url);
		slo.authAndMove(url, false);
		ArgumentCaptor<String> location = ArgumentCaptor.forClass(String.class);
		verify(response, atLeastOnce()).sendRedirect(location.capture());
		String key = slo.getSessionKey();
		String move = hostUrl + "/authSLO/move.do?FLAG_SLO=true&";
		// authAndMove(url) sends TARGET_URL unencoded, so ?a=1&b=2 keeps its & in the query; the
		// server takes everything before the last &SLO_SESSION_KEY= as the target. The false form
		// sends REDIRECT_URL URL-encoded instead, and both must land on the same url.
		assertEquals(move + "TARGET_URL=" + url + "&SLO_SESSION_KEY=" + key, location.getAllValues().get(0));
		assertEquals(move + "REDIRECT_URL=" + URLEncoder.encode(url, "UTF-8") + "&SLO_SESSION_KEY=" + key,
				location.getAllValues().get(1));
		assertEquals(url, follow(location.getAllValues().get(0)));
		assertEquals(url, follow(location.getAllValues().get(1)));
	}
	
	@Test
	public void settingsComeFromCookiesAndSystemProperty() throws Exception {
		// The two-argument constructor reads the address from this system property. It is cleared
		// in finally so that no later test sees it.
		System.setProperty(DestinySLO.ADDR_PARAM_KEY, hostUrl);
		try {
			when(request.getCookies()).thenReturn(new Cookie[] {
					new Cookie(DestinySLO.ACCOUNT, "bob"), new Cookie(DestinySLO.GROUP_CODE, "hr") });
			DestinySLO slo = new DestinySLO(request, response);
			assertEquals("bob", slo.getAccount());
			assertEquals("hr", slo.getGroupCode());
			assertTrue(slo.auth());
			String key = sessionCookie().getValue();
			
			// Fresh mocks, so the captor below sees only cookies from the second sign-on.
			mockServlet();
			when(request.getCookies()).thenReturn(new Cookie[] {
					new Cookie(DestinySLO.ACCOUNT, "bob"), new Cookie(DestinySLO.SESSION_KEY, key) });
			slo = new DestinySLO(request, response);
			assertEquals(key, slo.getSessionKey());
			// When the SESSION_KEY cookie is sent back, the server keeps that known key rather
			// than issuing a new one, so the cookie written is unchanged.
			assertTrue(slo.auth());
			assertEquals(key, sessionCookie().getValue());
		} finally {
			System.clearProperty(DestinySLO.ADDR_PARAM_KEY);
		}
	}
	
	@Test
	public void initNeedsAnAccountAndAnAddress() throws Exception {
		try {
			new DestinySLO(request, response, hostUrl, null, "sales");
			fail();
		} catch (Exception ex) {
			// Each required value is left null on its own, and the message must match exactly.
			assertEquals("slo account is null.", ex.getMessage());
		}
		try {
			new DestinySLO(request, response, null, "alice", "sales");
			fail();
		} catch (Exception ex) {
			assertEquals("slo address is null.", ex.getMessage());
		}
	}
	
	@Test
	public void refusedOrUnreachableServerExpiresTheCookie() throws Exception {
		DestinySLO slo = new DestinySLO(request, response, hostUrl, "alice", null);
		slo.setSloAPIKey("anotherKey");
		try {
			// The server cannot decrypt parameters made with the wrong key, so auth.do answers
			// 401. No redirect follows and the cookie is expired with max age 0. The original key
			// is put back in finally whether or not this throws.
			slo.authAndMove("http://127.0.0.1/home");
		} finally {
			slo.setSloAPIKey("changeThisStatement");
		}
		verify(response, never()).sendRedirect(anyString());
		assertEquals(0, sessionCookie().getMaxAge());
		
		mockServlet();
		HttpServer closed = DestinySLOServer.start(0);
		// The port of a server that was started and then stopped is most likely closed, so the
		// connection is refused.
		closed.stop(0);
		slo = new DestinySLO(request, response, "http://127.0.0.1:" + closed.getAddress().getPort(), "alice", null);
		assertFalse(slo.auth());
		assertEquals(0, sessionCookie().getMaxAge());
	}
	
	@Test
	public void signsOnThroughTheCallersConnection() throws Exception {
		final List<String> urls = new ArrayList<String>();
		DestinySLO slo = new DestinySLO(new DestinySLOConnection() {
			public String connect() throws Exception {
				// Each connect records the URL DestinySLO set beforehand. This shows the order of
				// calls: getToken.do first, then auth.do with the encrypted key.
				urls.add(m_szTargetURL);
				return new DestinySLOConnectionImpl(m_szTargetURL).connect();
			}
			
			public String getJSessionID() {
				// No JSESSIONID is ever returned, and sign-on must still succeed without one.
				return null;
			}
		});
		// With this constructor, init must be called before auth.
		slo.init(request, response, hostUrl, "carol", "sales");
		assertTrue(slo.auth());
		assertEquals(hostUrl + "/authSLO/getToken.do", urls.get(0));
		assertTrue(urls.get(1).startsWith(hostUrl + "/authSLO/auth.do?key="));
		assertEquals(slo.getSessionKey(), sessionCookie().getValue());
	}
}
