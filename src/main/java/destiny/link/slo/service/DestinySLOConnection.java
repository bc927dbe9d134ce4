/*
 * Base for the transport that calls the authentication server: callers set a target URL, then call
 * connect for the reply body as a JSON string. setTargetURL also raises m_bHasTarget, and the
 * cookie flag says whether cookies are sent and kept.
 */
package destiny.link.slo.service;

public abstract class DestinySLOConnection {
	protected String m_szTargetURL = null;
	protected boolean m_bHasTarget = false;
	protected boolean m_bUseCookie = true;	
	
	/**
	 * 접속하고자 하는 URL을 입력
	 * 
	 */
	public void setTargetURL(String szURL){
		m_szTargetURL = szURL;
		m_bHasTarget = true;
	}
		
	public String getTargetURL() {
		return m_szTargetURL;
	}

	public void setUseCookie(boolean bUseCookie){
		m_bUseCookie= bUseCookie;
	}
	
	public boolean getUseCookie(){
		return m_bUseCookie;
	}
		
	/**
	 * 오버라이딩할 필수 메소드:
	 * 타겟 URL에 접속을 시도하여 응답헤더를 처리하여 응답메시지(json형식 문자열)를  읽어 들이는 연결 작업
	 * @return 받아들인 메시지(json형식 문자열)
	 * @throws Exception
	 */
	public abstract String connect() throws Exception;
	
	/**
	 * 오버라이딩할 필수 메소드:
	 * 세션 ID를 반환한다.
	 * @return 세션 ID
	 */
	public abstract String getJSessionID();
}
