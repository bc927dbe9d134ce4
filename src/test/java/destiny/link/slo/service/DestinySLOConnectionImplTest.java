/*
 * Tests DestinySLOConnectionImpl against a ServerSocket on a free loopback port. A thread answers
 * each accepted connection with a scripted raw HTTP head followed by the body {}. serve() must run
 * before the connection is built, because it returns the URL to use. Its thread records each
 * request head in requests, so a test can check what was sent. close() runs after each test and
 * shuts the listening socket and any clients opened to fill the backlog.
 */
package destiny.link.slo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/**
 * DestinySLOConnectionImpl against a loopback socket that writes raw HTTP/1.1 answers.
 */
public class DestinySLOConnectionImplTest {
	
	/**
	 * These are head lines without the blank line that ends the head; serve adds \r\n and then the
	 * two-byte body {} to match Content-Length: 2.
	 */
	private static final String OK = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n";
	
	/**
	 * A copy-on-write list, because the server thread adds to it while the test thread reads it.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<Socket> clients = new ArrayList<Socket>();
	private ServerSocket socket;
	
	@After
	public void close() throws IOException {
		for (Socket client : clients) {
			client.close();
		}
		if (socket != null) {
			socket.close();
		}
	}
	
	/** answers each connection with the next answer (its head, then the body "{}"), keeping the request heads */
	private String serve(final String... answers) throws IOException {
		// Port 0 picks a free port.
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			for (String answer : answers) {
				try (Socket s = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					StringBuilder head = new StringBuilder();
					// Reading stops at the blank line, so only the request head is stored.
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
						head.append(line).append('\n');
					}
					requests.add(head.toString());
					s.getOutputStream().write((answer + "\r\n{}").getBytes("UTF-8"));
				} catch (IOException ex) {
					// If accept or I/O fails, as it does once close() shuts the socket, the thread
					// ends without giving the remaining answers.
					return;
				}
			}
		});
		// A daemon thread, so one still blocked in accept does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/ctx/getToken.do";
	}
	
	@Test
	public void connectNeedsATargetUrl() throws Exception {
		DestinySLOConnectionImpl con = new DestinySLOConnectionImpl();
		try {
			con.connect();
			fail();
		} catch (Exception ex) {
			assertEquals(con.getMsg(DestinySLOConnectionImpl.MSG_SET_TARGET_URL), ex.getMessage());
		}
	}
	
	@Test
	public void readsTheBodyOfA2xxAnswerOnly() throws Exception {
		DestinySLOConnectionImpl con = new DestinySLOConnectionImpl(serve(OK,
				"HTTP/1.1 404 Not Found\r\nContent-Length: 2\r\nConnection: close\r\n"));
		assertEquals("{}", con.connect());
		assertTrue(con.getHeaderString().contains("HTTP/1.1 200 OK"));
		// The second connection gets the 404 answer. A non-2xx status gives an empty string, not
		// the body and not an exception.
		assertEquals("", con.connect());
	}
	
	@Test
	public void keepsAndSendsTheSessionCookie() throws Exception {
		String cookies = OK + "Set-Cookie: JSESSIONID=abc; Path=/ctx; HttpOnly\r\nSet-Cookie: OTHER=1; Path=/\r\n";
		DestinySLOConnectionImpl con = new DestinySLOConnectionImpl(serve(cookies, OK, cookies, OK));
		con.connect();
		assertEquals("abc", con.getJSessionID());
		con.connect();
		// The second request must send back both cookies set by the first answer, each followed by
		// a semicolon.
		assertTrue(requests.get(1).contains("JSESSIONID=abc;"));
		assertTrue(requests.get(1).contains("OTHER=1;"));
		
		con = new DestinySLOConnectionImpl(con.getTargetURL());
		con.setUseCookie(false);
		con.connect();
		con.connect();
		// With cookies off, no JSESSIONID is kept even though the third answer sets one, and the
		// fourth request carries no Cookie header.
		assertNull(con.getJSessionID());
		assertFalse(requests.get(3).contains("Cookie"));
	}
	
	@Test(timeout = 10000)
	public void connectGivesUpAfterTheTimeouts() throws Exception {
		// accept is never called on this socket, so with a backlog of 1 the connections only
		// queue.
		socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String url = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		// nothing accepts: the first connection waits in the backlog for an answer that never comes
		DestinySLOConnectionImpl stalled = new DestinySLOConnectionImpl(url);
		try {
			stalled.connect();
			fail();
		} catch (Exception ex) {
			// The TCP connection completes but no reply ever comes, so connect() must give up
			// within the 10 second test timeout and report that there is no HTTP status.
			assertEquals(stalled.getMsg(DestinySLOConnectionImpl.MSG_HTTP_STATUS_NOT), ex.getMessage());
		}
		// fill the backlog that nothing accepts, until the server drops new connections
		try {
			while (true) {
				Socket client = new Socket();
				clients.add(client);
				// Each connect that succeeds takes a backlog slot. Once the queue is full, the
				// next attempt waits past 200 ms and throws SocketTimeoutException, which ends the
				// loop. That last socket is already in clients, so close() shuts it too.
				client.connect(new InetSocketAddress(socket.getInetAddress(), socket.getLocalPort()), 200);
			}
		} catch (SocketTimeoutException ex) {
			// the backlog is full
		}
		DestinySLOConnectionImpl con = new DestinySLOConnectionImpl(url);
		// Here the connect itself cannot complete, so this 300 ms connect timeout is what ends the
		// call.
		con.setConnectTimeout(300);
		try {
			con.connect();
			fail();
		} catch (Exception ex) {
			// the timed out connection has no header, so no HTTP status
			assertEquals(con.getMsg(DestinySLOConnectionImpl.MSG_HTTP_STATUS_NOT), ex.getMessage());
		}
	}
}
