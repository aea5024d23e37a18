package com.talrarex.filter;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.license.LicenseAccessor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.springframework.web.util.UrlPathHelper;

public class ActiveSessionFilter implements Filter {
	private static Logger log = Logger.getLogger(ActiveSessionFilter.class);
	private static String[] excludes = {
			"/com.talrarex.servlet.authorization.GetDomainListServlet.customServlet", // servlet zbierający dane o domenach
			"/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet", // Servlet logujący usera w ExtJS 
			"/api/authentication/login", // API logujące usera w ExtJS 
			"/api/authentication/logout", // API wylogowywujące usera z ExtJS 
			"/api/authentication/domains", // API zwracające domeny  
			"/sso/login",
			"/sso/perform",
			"/api/translation/bundle/cached/plusworkflow"
			}; 
	private static String[] licenseExcludes = {
			"/License.do",
			"/com.valdador.pwfl.servlet.LicenseLoad.customServlet" ,// Akcja do załadowania licencji
			"/com.valdador.pwfl.servlet.LicensePreview.customServlet" ,// Akcja do wyświetlenie informacji o licencji
			"/com.valdador.pwfl.servlet.LicenseRestrictions.customServlet",
			"/Login.do", //Akcja do logowania
			"/LoginManual.do", //Akcja do logowania
			"/Logout.do", //Akcja do wylogowania 
			"/com.talrarex.struts.action.LogoutAction"};
	private UrlPathHelper pathHelper = new UrlPathHelper();
	

	@Override
	public void init(FilterConfig config) throws ServletException {
		//dodać akcje do których będzie autoryzowany niezalogowany dostęp - np portlety / wyciąg z archiwum
		String sAuthorizeUser = Shark.getInstance().getProperties().getProperty("AuthorizeUserForFile");
		boolean authorizeUserForFile = ( sAuthorizeUser == null || sAuthorizeUser.equalsIgnoreCase("true") );
		if(!authorizeUserForFile){
			String[] fileUrls = new String[] {
					"/Goto.do", //Akcja do wyświetlenia widoków workflowu
					"/ShowDocumentFromArchive.do", //Akcja do pobrania dokumentu z Archiwum
					"/com.talrarex.servlet.ShowFileServlet.customServlet", //Akcja do pobrania pliku do Archiwum
					"/ShowFile.do", //Akcja do pobrania pliku 
					"/com.talrarex.servlet.DocumentInformationServlet.customServlet"}; //Akcja do wyświetlenia  informacji o dokumencie
			excludes = (String[]) ArrayUtils.addAll(excludes, fileUrls);
		}
		
		String excludesParam = config.getInitParameter("excludes");
		if(excludesParam != null) {
			String[] urls = excludesParam.split(",");
			excludes = (String[]) ArrayUtils.addAll(excludes, urls);
		}
	}


	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) servletRequest;
		log.debug("method: " + req.getMethod());
		//Jeśli zapytanie typu opstyons -> przetwarzaj dalej - ta wiadomość zawiera nagłówki z informacją o metodach dozwolonych dla żądanej metody (ang. preflight)
		if (req.getMethod().equals("OPTIONS") ) {
			chain.doFilter(servletRequest, servletResponse);
			return;
		}

		log.debug(req.getParameter("typ"));
		HttpServletResponse resp = (HttpServletResponse) servletResponse;
		HttpSession session = req.getSession();
		log.debug("sessionId: " + session.getId());
		String requestUrl = this.pathHelper.getPathWithinApplication(req);
		
		log.debug("Wywołano request: "+requestUrl);
		
		
		if (isExcluded( requestUrl )) {
			log.info("Url żądania znajduje się na liście adresów wykluczonych.");			
			chain.doFilter(servletRequest, servletResponse);
		} else {
			String username = (String) session.getAttribute("username");
			log.debug("Zalogowany użytkownik: " + username);
			if (StringUtils.isEmpty(username)) {
				log.info("Użytkownik w sesji: " + session.getId() + " nie jest zalogowany!");
				
				log.debug(req.getServletPath());
				
				if(isXHR(req) || req.getServletPath().contains("/api")) {
					log.debug("Żądanie wywołane przy pomocy XHR. Zwracam kod 401.");
					resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					resp.getWriter().write("User is not logged in!");
				} else {
					Map<String, String[]> parameterMap = req.getParameterMap();
					requestUrl += getUrlFromParameterMap(parameterMap);
					
					req.setAttribute("redirectUrl", requestUrl);					
					req.getRequestDispatcher("/Login.do").forward(servletRequest, servletResponse);
				}
				return;
			}
			//Jeśli blokada jest aktywna, blokuje wyświetlanie stron oprócz strony licencyjnej
			if ( LicenseAccessor.getInstance().isAllBlocked() ){
				//Jeśli nie jest adminem, wyloguj
				if ( ! username.equals("admin")){
					req.getRequestDispatcher("Logout.do").forward(servletRequest, servletResponse);
					return;
				}
				//Jeśli jest adminem to przekieruj na stronę do wgrywania licencji 
				if ( ! isLicenseExcluded( requestUrl )){
					req.getRequestDispatcher("License.do").forward(servletRequest, servletResponse);
					return;
				}
				
			}
			
			UserContext.activate(UserInfoCache.get().get(username));
			try {
				chain.doFilter(servletRequest, servletResponse);
			} finally {
				UserContext.deactivate();
			}
		}
	}

	/**
	 * Zmienia mapę parametrów na string
	 */
	private String getUrlFromParameterMap(Map<String, String[]> parameterMap) {
		log.debug("Zamieniam mape parametrow na ciąg znaków");
		StringBuilder sb = new StringBuilder("?");
		for (Map.Entry<String, String[]> parameter : parameterMap.entrySet())
		{
		    String parameterName = parameter.getKey();
		    String[] parametervalue = parameter.getValue();
		    for (String value : parametervalue) {
		        try {
		            sb.append(URLEncoder.encode(parameterName, "UTF-8")).append("=")
		            .append(URLEncoder.encode(value, "UTF-8"))
		            .append("&");
		        } catch (UnsupportedEncodingException e) {
		            throw new IllegalStateException(e);
		        }
		    }
		}
		String returnUrl = sb.substring(0, sb.length()-1);
		log.debug("Zamieniono: "+returnUrl);
		return  returnUrl;
	}

	/**
	 * Sprawdza, czy żądania zostało wywołane za pomocą XHR.
	 * @param request żądanie
	 * @return True, jeśli żądanie zostało wywołane za pomocą XHR;
	 *         False, w przeciwnym wypadku.
	 */
	private boolean isXHR(HttpServletRequest request) {
		String header = request.getHeader("X-Requested-With");
		if (header != null && "XMLHttpRequest".equals(header)) {
			return true;
		}
		return false;
	}

	/**
	 * Sprawdza, czy podany adres powinien zostać wykluczony z filtrowania.
	 * @param path adres do zweryfikowania
	 * @return True, jeśli podany adres należy do wykluczonych; False w przeciwnym wypadku.
	 */
	private boolean isExcluded(String path) {
		for(String exclude : excludes) {
			if(path.startsWith(exclude)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sprawdza, czy podany adres powinien zostać wykluczony z filtrowania za licencji
	 * @param path adres do zweryfikowania
	 * @return True, jeśli podany adres należy do wykluczonych; False w przeciwnym wypadku.
	 */
	private boolean isLicenseExcluded(String path) {
		for(String exclude : licenseExcludes) {
			if(path.startsWith(exclude)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void destroy() {}
}
