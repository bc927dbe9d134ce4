/*
 * Authenticates a servlet user against a remote authentication server and builds redirect
 * addresses that carry the session key the server returns. init collects the server address,
 * account, group code and client address from its arguments, system properties or request cookies.
 * auth then fetches a token, builds an account, session, group and address string, encrypts it
 * with the API key and then with the token, and sends it. The session key in the reply is kept in
 * the field and set as a response cookie, and getUrl and authAndMove put it into a move.do
 * address. init must run before auth, getUrl or setSessionKey, because they use request, response
 * and hostUrl.
 */
package destiny.link.slo.service;

import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DestinySLO {
	
	// keys for encrypt and cookie value
    public static final String SESSION_KEY			= "SLO_SESSION_KEY";
    public static final String ACCOUNT				= "ACCOUNT";
    public static final String GROUP_CODE			= "GROUP_CODE";
    public static final String TOKEN				= "SLO_TOKEN";
    public static final String REMOTE_ADDR			= "REMOTE_ADDR";
    public static final String REDIRECT_URL			= "REDIRECT_URL";
    public static final String TARGET_URL			= "TARGET_URL";
    public static final String FLAG_SLO				= "FLAG_SLO";
    
    // System property keys
    public static final String API_PARAM_KEY		= "common.SloAPIKey";
    public static final String ADDR_PARAM_KEY		= "common.SloAddrKey";

	// default information
	private static String SSO_API_KEY				= "changeThisStatement";
	
	/**
	 * One connection object serves every request of this instance; setConnectionURL retargets it
	 * before each connect.
	 */
	private DestinySLOConnection destinySLOConnection = null;
    private String hostUrl = null;
    private String hostContext = null;
    private String account = null;
    private String groupCode = null;
    private String remoteAddr = null;
    /**
     * Set by setSessionKey after auth; while it is null, empty or "0", getSessionKey falls back to
     * the request cookie.
     */
    private String sessionKey = null;
    
    /**
     * Only init sets these; the constructors without a request leave them null.
     */
    protected HttpServletRequest request = null;
    protected HttpServletResponse response = null;
    
    /**
     * Constructor
     */
	public DestinySLO() {
		destinySLOConnection = new DestinySLOConnectionImpl();
	}
	
	/**
	 * Uses the given DestinySLOConnection implementation for the connection to the SLO server.
	 * 
	 * @param destinySLOConnection
	 */
	public DestinySLO(DestinySLOConnection destinySLOConnection) {
		this.destinySLOConnection = destinySLOConnection;
	}
	
	/**
	 * This constructer is use for http request, response.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public DestinySLO(HttpServletRequest request, HttpServletResponse response, String hostUrl, String account, String groupCode) throws Exception {
		this();
		init(request, response, hostUrl, account, groupCode);
	}
	
	/**
	 * This constructor is use for http request, response; account and group code are read from cookies
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public DestinySLO(HttpServletRequest request, HttpServletResponse response) throws Exception {
		this();
		// With nulls, init takes hostUrl from the system property and the account and group code
		// from request cookies, and throws if no address or account results.
		init(request, response, null, null, null);
	}

	/**
	 * 인증에 필요한 값 설정 [NVL]
	 * 
	 * @param hostUrl
	 * @param account
	 * @param groupCode
	 * @throws Exception
	 */
	public void init(HttpServletRequest request, HttpServletResponse response, String hostUrl, String account, String groupCode) throws Exception {
		this.request = request;
		this.response = response;
		
		this.hostUrl = hostUrl == null ? System.getProperty(ADDR_PARAM_KEY, null) : hostUrl;
		if(this.hostUrl == null) {
			throw new Exception("slo address is null.");
		}
	
		this.account = account == null ? getCookieValue(this.request, ACCOUNT) : account;
		if(this.account == null) {
			throw new Exception("slo account is null.");
		}
		
		// groupCode may stay null; getAuthParam then leaves it out.
		this.groupCode = groupCode == null ? getCookieValue(this.request, GROUP_CODE) : groupCode;
		
		this.remoteAddr = request.getRemoteAddr();
		
		initContext(this.hostUrl);
		
		// Runs only after the checks pass, so a throw leaves the key unchanged; when the property
		// is set it replaces any value given earlier through setSloAPIKey, for all instances.
		SSO_API_KEY = System.getProperty(API_PARAM_KEY, SSO_API_KEY);
	}
	
	public void setSloAPIKey(String sloApiKey) {
		SSO_API_KEY = sloApiKey;
	}

	/**
	 * 싱글 사인온 인증 작업 수행
	 * 
	 * @return 결과
	 */
	public boolean auth() {
	    // Returns false without contacting the server when no address or account is set.
	    if (!checkInit()) {
	        return false;
	    }
	    
	    return doAuth();
	}
	
	/**
	 * 사용자를 인증하고 이동이 가능하면 이동한다.
	 * 
	 * @param url
	 * @throws Exception
	 */
	public void authAndMove(String url) throws Exception {
		authAndMove(url, true);
	}
	
	/**
	 * 사용자를 인증하고 이동이 가능하면 이동한다.
	 * 
	 * @param url
	 * @param targetUrl : true는 queryString으로 적용한다.
	 * @throws Exception
	 */
	public void authAndMove(String url, boolean targetUrl) throws Exception {
		// Redirects only on success; on failure the method returns without touching the response.
		if (auth()) {
			response.sendRedirect(getUrl(url, targetUrl));
		}
	}
	
	public String getTargetUrl(String url) throws Exception {
		return getUrl(url, true);
	}
	
	/**
	 * url을 인코딩하여 REDIRECT_URL로 넘기는 이동 주소를 반환하는 메소드
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public String getRedirectUrl(String url) throws Exception {
		return getUrl(url, false);
	}
	
	public String getUrl(String url, boolean targetUrl) throws Exception {
		String ret = getHostUrl("/authSLO/move.do?" + FLAG_SLO + "=true&"); // 인증서버의 이동 주소
		
		try {
			if (targetUrl) {
				// Appended exactly as given, so the url must already be usable inside a query
				// string.
				ret += TARGET_URL + "=" + url;
			} else {
				ret += REDIRECT_URL + "=" + URLEncoder.encode(url, "UTF-8");
			}
			
			// With no key in the field or the cookie, getSessionKey returns null and the text
			// "null" is appended.
			ret += "&" + SESSION_KEY + "=" + getSessionKey();
		} catch (Exception ex) {
			throw new Exception("Generate target url failed."); 
		}
		
		return ret;
	}
	
	/**
	 * 세션 키를 반환한다. 설정된 값이 없으면 쿠키에서 읽는다.
	 * @return
	 */
	public String getSessionKey() {
		// "0" counts as no key, like null or empty, matching the cases in which setSessionKey
		// expires the cookie.
		if (sessionKey != null && sessionKey.length() > 0 && !sessionKey.equals("0")) {
			return sessionKey;
		}
		
		// Reads the incoming request, so a key set earlier in this same request is visible only
		// through the field.
		return getCookieValue(request, SESSION_KEY);
	}
	
	
	/**
	 * 세션 키를 설정하고 쿠키에 반영한다.
	 * 
	 */
	public void setSessionKey(String sessionKey) {
	    this.sessionKey = sessionKey;
	    
	    if(this.sessionKey != null && this.sessionKey.length() > 0 && !this.sessionKey.equals("0")) {
	    	setCookieValue(SESSION_KEY, sessionKey); // 쿠기를 만들어 내려주고
	    } else {
	    	// A cookie of the same name with max age 0 tells the browser to delete it; doAuth
	    	// takes this path after a failure.
	    	Cookie cookie = new Cookie(SESSION_KEY, ""); // 쿠기 만료
	    	cookie.setMaxAge(0);
	    	response.addCookie(cookie);
	    }
	}
	
	/**
	 * 
	 * @return 받은 토큰
	 * @throws Exception 
	 */
	protected String getToken() throws Exception {
		// The reply must be JSON holding params.SLO_TOKEN.
		setConnectionURL("/authSLO/getToken.do");
		String token = null;
		
		try {
			// 받은 문자열을 json형태의 문자열로 파싱
		    JSONObject json = new JSONObject(destinySLOConnection.connect());
		    
		    // token value
		    token = json.getJSONObject("params").getString(TOKEN);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("토큰 발급에 실패하였습니다.");
		}
	    
		return token;
	}
	
	/**
	 * hostUrl에서 컨텍스트 경로를 추출한다.
	 * 
	 * @param hostUrl
	 */
	protected void initContext(String hostUrl) {
		if (hostUrl == null) {
			hostUrl = this.hostUrl;
		}
		
		hostUrl = hostUrl.replaceAll("http://", "");
		hostUrl = hostUrl.replaceAll("https://", "");
		
		String[] urls = hostUrl.split("/");
		
		// Without a path segment hostContext stays null.
		if (urls.length > 1) {
			// domain + port + context
			hostContext = urls[1];
		}
	}
	
	/**
	 * 필수 값에 대한 체크 인증에 관한 값에 모두 설정되었으면 true, 아니면 false
	 * 
	 * @return 설정 완료 여부
	 */
	protected boolean checkInit() {
		// Checks only for null; empty strings pass.
		boolean state = true;
		
		if (hostUrl == null) state = false;
		if (account == null) state = false;
		
		return state;
	}
	
	/**
	 * 호스트의 주소를 리턴
	 * 
	 * @param url
	 * @return hostUrl + url
	 */
	protected String getHostUrl(String url) {
		return hostUrl + url;
	}
	
	/**
	 * hostUrl 기준의 주소를 연결 대상으로 세팅
	 * 
	 * @param szUrl
	 */
	protected void setConnectionURL(String szUrl) {
		// Concatenated with no separator, so szUrl starts with "/".
		destinySLOConnection.setTargetURL(hostUrl + szUrl);
	}
	
	
	/**
	 * 응답에 쿠키를 추가한다.
	 * 
	 * @param key
	 * @param value
	 */
	protected void setCookieValue(String key, String value) {
		response.addCookie(new Cookie(key, value));
	}

	/**
	 * 인증서버에 인증을 요청하고 받은 세션 키를 저장한다.
	 * 
	 * @return
	 */
	private boolean doAuth() {
		try {
			// getAuthParam itself requests a token first, so one auth makes two calls:
			// getToken.do, then auth.do.
			setConnectionURL("/authSLO/auth.do?key=" + getAuthParam());

			// 여기서 인증서버의 응답 처리 - 받은 메시지를 json형태로 파싱
			JSONObject json = new JSONObject(destinySLOConnection.connect());
			
			// use session key from destiny web server.
			// get destiny web server session_key and reset cookie
			setSessionKey(json.getJSONObject("params").getString(SESSION_KEY));
		} catch (Exception ex) {
			System.err.println("Do authentication failed.");
			ex.printStackTrace();
			// Clears the field and expires the cookie, so getUrl will not send the old key.
			setSessionKey(null); 
			return false;
		}
			
		return true;
	}
	
	/**
	 * 암호화된 인증 파라미터를 생성한다. doAuth()에 의해 사용
	 * 
	 * @return
	 * @throws Exception
	 */
	private String getAuthParam() throws Exception {
	    String param = null;
	    String token = getToken();
	    String sessionKey = getSessionKey();
	    StringBuffer sbAuth = new StringBuffer();
	    
	    sbAuth.append(ACCOUNT).append("=").append(account);
	    
	    if(sessionKey != null && sessionKey.length() > 0) {
	    	sbAuth.append("&").append(SESSION_KEY).append("=").append(sessionKey);
	    }
	    
	    if(groupCode != null && groupCode.length() > 0) {
	    	sbAuth.append("&").append(GROUP_CODE).append("=").append(groupCode);
	    }
	    
	    if (remoteAddr != null && remoteAddr.length() > 0) {
	    	sbAuth.append("&").append(REMOTE_ADDR).append("=").append(remoteAddr);
	    }
	    
	    param = sbAuth.toString();
	    
	    // Two layers: the inner one uses the API key, the outer one the token, and the URL
	    // encoding makes the result fit in a query string.
	    try {
		    // encrypt using SSO_API_KEY
		    param = CryptoUtil.encrypt(param, SSO_API_KEY);
		    // encrypt using token
		    param = CryptoUtil.encrypt(param, token);
		    // URL encode
		    param = URLEncoder.encode(param, "UTF-8");
				
		    // 암호화된 문자열 + unencrypted token.
		    param += "&" + TOKEN + "=" + token;
	    } catch(Exception ex) {
	    	// The cause is dropped; only this message reaches the caller.
	    	throw new Exception("Auth parameter encoding is failed.");
	    }
	    
	    return param;
	}
	
	/**
	 * 상수 key와 매칭되는 쿠키서 읽어서 value값을 반환.
	 * 
	 * @param request
	 * @param key
	 * @return
	 */
	public static String getCookieValue(HttpServletRequest request, String key) {
		// When a name repeats, the last match wins; null when there are no cookies or none match.
		Cookie[] cookies = request.getCookies();
		String value = null;
		
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i ++) {
				if (cookies[i].getName().equals(key)) {
					value = cookies[i].getValue();
				}
			}
		}
			
		return value;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getGroupCode() {
		return groupCode;
	}

	public void setGroupCode(String groupCode) {
		this.groupCode = groupCode;
	}

}
