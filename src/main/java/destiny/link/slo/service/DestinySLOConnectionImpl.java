/*
 * Sends a request to the target URL with HttpURLConnection and returns the body as text when the
 * status is 2xx. connect checks the target and setup flags, sends the stored cookies, writes the
 * response header map out as name=value lines, and finds the status there with a regex. On success
 * it pulls cookies from the Set-Cookie entry into m_hmCookie before reading the body. Those
 * cookies are sent on the next connect of the same instance, so one instance keeps a cookie
 * session across calls.
 */
package destiny.link.slo.service;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* 			This class is a mandatory class.
* 			This class is implemented by inheriting the Connection class. <br>
* 			It is an interface class for performing http communication using http protocol.
*
*/

public class DestinySLOConnectionImpl extends DestinySLOConnection {
	
	// 1. Connection setting associated variables
	private static int STREAM_BUFFER_SIZE = 2048;
	 		
	// 2. Error message dictionary and related constants
	protected static final String MSG_SET_TARGET_URL = "M1";
	/**
	 * Keys into hmMsg; getMsg turns them into the text of thrown exceptions.
	 */
	protected static final String MSG_HTTP_STATUS_NOT = "M2";
	protected static final String MSG_INITIALIZE_FAIL = "M3";
	
	// 3. Constant for Regular Expression		
	protected static final String s_szREName = "([a-zA-Z][a-zA-Z0-9_]*)";
	protected static final String s_szREAllTextWithoutLineBreak = "(.*)";
	protected static final String s_szRESpace = "[\\s\\t\\n\\r]+";
		
	/**
	 * Matches the status line in the written-out headers, where the map's null key holds it, e.g.
	 * "null=[HTTP/1.1 200 OK]" yields "200"; only HTTP/1.1 lines match.
	 */
	protected static final String s_szHttpStatus = "HTTP/1.1" + s_szRESpace + "([0-9]{3})";
	/**
	 * Captures the text inside the brackets of the Set-Cookie list, where several cookies are
	 * joined by ", ".
	 */
	protected static final String s_szCookie = "Set-Cookie=\\[(.*)\\]";
	protected static final String s_szSessionID = "JSESSIONID=" + s_szREName;
	
	protected static final int SERVER_TOMCAT = 1;
	protected static final int SERVER_NOT_RECOGNIZE = -1;
	
	protected Pattern pHttpStatus = null;
	protected Pattern pSessionId = null;
	protected Pattern pCookie = null;	
	
	/**
	 * Milliseconds, as HttpURLConnection expects: one second to connect, five to read.
	 */
	protected int CONNECT_TIME_OUT = 1000;
	protected int READ_TIME_OUT = 5000;
	
	private boolean m_bInitialize = false;
	/**
	 * Cookies gathered across connects; saveCookie creates the map on first use.
	 */
	private HashMap m_hmCookie = null;
	private Map m_mHeader = null;
			
	// definition of error message
	protected static HashMap hmMsg = null;
	
	/**
	 * ConnectionImpl Constructor
	 */
	public DestinySLOConnectionImpl(){
		init();
	}
	
	public DestinySLOConnectionImpl(String szTargetURL) {
		this();
		this.setTargetURL(szTargetURL);	
	}
		
	protected void init(){
		try{			
			setErrorMsg();
			setRegularExpression();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Set even when setup threw, because the exception is only printed.
		m_bInitialize = true;
	}
		
	protected void setErrorMsg(){
		
		if(DestinySLOConnectionImpl.hmMsg == null) {
			DestinySLOConnectionImpl.hmMsg = new HashMap();
			
			DestinySLOConnectionImpl.hmMsg.put(MSG_SET_TARGET_URL, 	           "URL을 지정해 주십시오. setTargetURL() 메소드를 사용하거나, 객체 생성시 생성자에 URL을 인자로 설정해 주십시오."); 
			DestinySLOConnectionImpl.hmMsg.put(MSG_HTTP_STATUS_NOT, 	           "응답 헤더에 HTTP 상태 코드 값이 없습니다.");
			DestinySLOConnectionImpl.hmMsg.put(MSG_INITIALIZE_FAIL, 	           "초기화에 실패하였습니다.");
		}

	}
	
	protected void setRegularExpression() throws Exception{
		pHttpStatus = Pattern.compile(s_szHttpStatus);
		pSessionId = Pattern.compile(s_szSessionID);
		pCookie = Pattern.compile(s_szCookie);
	}
	
	protected String getMsg(String szKey){
		return (String)DestinySLOConnectionImpl.hmMsg.get(szKey);
	}
	
	/**
	 * Formats each entry with mf and joins them in the map's iteration order; a null map gives "".
	 */
	protected String getKeyValueStringFromMap(Map m, MessageFormat mf) throws Exception{
		StringBuffer sbResult = new StringBuffer();
		
		if(m != null){
			Iterator it = m.keySet().iterator();
			Object oKey = null;
			Object oValue = null;			
			while(it.hasNext()){
				oKey = it.next();
				oValue = m.get(oKey);
				sbResult.append(mf.format(new Object[] {oKey, oValue}));			
			}
		}
		return sbResult.toString();
	}
	
	/**
	 * Read resources from connection
	 * @param is an input stream from connection
	 * @return Return converted resources to string
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected String getResourceFromStream(InputStream is)throws FileNotFoundException, IOException{
		
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuffer sb = new StringBuffer();
		String line = null;
		try{
			// Line breaks are dropped, so the body comes back as one line, which still parses as
			// JSON.
			while((line = br.readLine()) != null){
				sb.append(line);
			}
		}finally{
			br.close();
		}
		
		return sb.toString();
	}
	
	/**
	 * Get the WAS used by the destination server.
	 * @param szHeader The header value of the response
	 * @return works only with Tomcat
	 */
	protected int getServerType(String szHeader){
		//assume that server type is tomcat.
		if(szHeader != null && szHeader.length() > 0){
			// A plain substring test on the header value.
			if(szHeader.indexOf("Apache-Coyote") != -1){
				return SERVER_TOMCAT;
			}else{
				return SERVER_NOT_RECOGNIZE;
			}
		}else{
			return SERVER_NOT_RECOGNIZE;
		}
	}
	
	/**
	 * @param	szSource a string source or target
	 * @param	szDelimiter delimiter
	 * @return	trimmed string array
	 */
	public static String[] getTokenizedTrimmedStringsWithDelimiter(String szSource, String szDelimiter){
		if(szSource == null || szDelimiter == null){
			throw new IllegalArgumentException();
		}
		
		// Empty tokens are skipped, so ";;a" gives ["a"]; no tokens gives null, not an empty
		// array.
		StringTokenizer st = new StringTokenizer(szSource, szDelimiter, false);
		int nTokenNumber = st.countTokens();
		if(nTokenNumber == 0){
			return null;
		}else{
			int i = 0;
			String[] arrResult = new String[nTokenNumber];
			while(st.hasMoreTokens()){
				arrResult[i++] = st.nextToken().trim();
			}
			
			return arrResult;
		}
	}
	
	/**
	 * 
	 * Save the cookies found in the response header.
	 * @param szHeader The header value of the response
	 */
	protected void saveCookie(String szHeader)
	{
		if(m_bUseCookie){
			if(m_hmCookie == null){
				m_hmCookie = new HashMap();
			}
			
			// E.g. "Set-Cookie=[JSESSIONID=ab; Path=/, k=v; HttpOnly]" splits on ";" into
			// "JSESSIONID=ab", "Path=/, k=v" and "HttpOnly"; the first stores JSESSIONID=ab, the
			// second skips "Path=/" before the comma and stores k=v, and the third yields nothing.
			Matcher mCookie = pCookie.matcher(szHeader);
			if(mCookie.find()){
				String szCookie = mCookie.group(1);
				String[] arrCookie = getTokenizedTrimmedStringsWithDelimiter(szCookie, ";");
				String[] arrCookieSet = null;
				String[] arrCookieKeyValue = null;
				for(int i = 0;arrCookie != null && i < arrCookie.length;i++){
					arrCookieSet = getTokenizedTrimmedStringsWithDelimiter(arrCookie[i], ",");
					// a cookie starts the header or follows the comma after the attributes of the one before
					for(int j = i == 0 ? 0 : 1;arrCookieSet != null && j < arrCookieSet.length;j++){
						arrCookieKeyValue = getTokenizedTrimmedStringsWithDelimiter(arrCookieSet[j], "=");
						// Pieces that do not split into exactly two parts on "=", such as bare
						// flags, are skipped.
						if(arrCookieKeyValue.length == 2){
							// A later cookie with the same name replaces the earlier value.
							m_hmCookie.put(arrCookieKeyValue[0], arrCookieKeyValue[1]);
						}
					}
				}
			}
		}
		
	}
	
	public Map getHeader(){
		return m_mHeader;
	}
	
	public String getHeaderString() throws Exception{
		MessageFormat mf = new MessageFormat("{0}={1};");
		return getKeyValueStringFromMap(m_mHeader, mf);
	}
	
	public String getCookieString() throws Exception{
		// Gives the request form, e.g. "JSESSIONID=ab;k=v;".
		MessageFormat mf = new MessageFormat("{0}={1};");
		return getKeyValueStringFromMap(m_hmCookie, mf);
	}
	
	/**
	 * Set connection timeout
	 * @param nTimeout timeout
	 */
	
	public void setConnectTimeout(int nTimeout){
		// Only the connect timeout has a setter; the read timeout stays at its field value.
		CONNECT_TIME_OUT = nTimeout;
	}


	/**
	 * Returns result per url
	 * url 에 대한 결과를 반환함
	 * @return the service result per the URL (JSon)
	 */
	public String connect() throws Exception{
		if(m_bHasTarget == false){
			throw new Exception(getMsg(MSG_SET_TARGET_URL));
		}
		
		if(m_bInitialize == false){
			throw new Exception(getMsg(MSG_INITIALIZE_FAIL));
		}
		
		URL url = new URL(m_szTargetURL);
		// Each call opens a new connection to whatever target is set now.
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setConnectTimeout(CONNECT_TIME_OUT);
		con.setReadTimeout(READ_TIME_OUT);
		
		if(m_bUseCookie){
			// Empty on the first call; after that it holds the cookies kept from earlier replies.
			con.addRequestProperty("Cookie", getCookieString());
		}
		
		// Getting the header fields sends the request and reads the headers before any of the
		// body.
		m_mHeader = con.getHeaderFields();
		
		// One entry per line, so the status and Set-Cookie patterns each match within a single
		// line.
		MessageFormat mf = new MessageFormat("{0}={1}" + System.getProperty("line.separator"));
		String szHeader = getKeyValueStringFromMap(m_mHeader, mf);
		String szResource = "";
		Matcher mHttpStatus = pHttpStatus.matcher(szHeader);
		
		if(mHttpStatus.find()){//connection status
			String szHttpStatus = mHttpStatus.group(1);
			int nHttpStatus = Integer.parseInt(szHttpStatus);
			// Only a 2xx reply saves cookies and reads the body; any other status returns ""
			// without an exception, and parsing "" as JSON in DestinySLO then throws.
			if(nHttpStatus >= 200 && nHttpStatus < 300){// normal status code value
				//cookie
				saveCookie(szHeader);
				szResource = getResourceFromStream(con.getInputStream());
			}else{
				con.disconnect();
			}
		}else{
			throw new Exception(getMsg(MSG_HTTP_STATUS_NOT));
		}//HTTP Status
		
		return szResource;
	}
	
	public String getJSessionID(){
		if(m_hmCookie != null){
			// Null until a successful connect has stored a JSESSIONID cookie.
			return (String)m_hmCookie.get("JSESSIONID");
		}else{
			return null;
		}
	}
	
}
