package destiny.link.slo.example;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import destiny.link.slo.service.DestinySLO;

/**
 * Example: a web application on embedded Jetty whose /login servlet signs its user on with DestinySLO.
 * The account and group code come from the ACCOUNT and GROUP_CODE cookies, the SLO server address
 * from the system property common.SloAddrKey.
 */
public class DestinySLOExample {
	
	public static class LoginServlet extends HttpServlet {
		
		/**
		 * 인증 후 url 파라미터의 주소로 이동한다.
		 */
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			try {
				// A new DestinySLO is built for each request because it works on this request and
				// response. A missing url parameter is passed on as null.
				new DestinySLO(request, response).authAndMove(request.getParameter("url"));
			} catch (Exception ex) {
				// Any exception, whether from building DestinySLO or from signing on, becomes a
				// ServletException that keeps the cause, so the container reports the failure.
				throw new ServletException(ex.getMessage(), ex);
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		// A first argument that is not a number fails in parseInt before any server starts.
		Server server = new Server(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(LoginServlet.class, "/login");
		server.setHandler(context);
		server.start();
		// join blocks main until the server stops.
		server.join();
	}
}
