/*
 * Turns a form post carrying a username and password into a CAS logon. This happens when the
 * request has no ticket, the session holds no assertion, both credential parameters are non-blank
 * and CasFilterValidStatus reports valid. In that case it saves the credentials in the session and
 * answers with a page that auto-submits them to the CAS login URL, stopping the chain. Every other
 * request continues down the chain.
 */
package com.caldalix.sso.spring;

import com.caldalix.cas.client.CasFilterValidStatus;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;

public class CaldalixLogonFilter extends AbstractCasFilter {

    private String usernameText;

    private String passwordText;

    private String sucessUrl;

    private String casServerLoginUrl;

    private String urlPatten;

    public void setUrlPatten(String urlPatten) {
        this.urlPatten = urlPatten;
    }

    public void setUsernameText(String usernameText) {
        this.usernameText = usernameText;
    }

    public void setPasswordText(String passwordText) {
        this.passwordText = passwordText;
    }

    public void setSucessUrl(String sucessUrl) {
        this.sucessUrl = sucessUrl;
    }

    public void setCasServerLoginUrl(String casServerLoginUrl) {
        this.casServerLoginUrl = casServerLoginUrl;
    }

    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        super.initInternal(filterConfig);

        setUsernameText(getPropertyFromInitParams(filterConfig, "usernameText", null));
        setPasswordText(getPropertyFromInitParams(filterConfig, "passwordText", null));
        setSucessUrl(getPropertyFromInitParams(filterConfig, "sucessUrl", null));
        setCasServerLoginUrl(getPropertyFromInitParams(filterConfig, "casServerLoginUrl", null));
        setUrlPatten(getPropertyFromInitParams(filterConfig, "urlPatten", null));
    }


    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
                         final FilterChain filterChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        // getSession(false) keeps a request from getting a session just by passing through; one is
        // created only when credentials are stored.
        final HttpSession session = request.getSession(false);

        // Pattern.matches must match the whole URI, which includes the context path. For example,
        // /static/.* passes /static/a.css but not /app/static/a.css, and a null or empty urlPatten
        // lets nothing through early.
        String url = request.getRequestURI();

        //请求路径匹配 urlPatten 时直接放行
        if (urlPatten != null && (!urlPatten.equals("")) && Pattern.matches(urlPatten,url)) {
            filterChain.doFilter(request, response);
            return;
        }

        final String ticket = request.getParameter(getArtifactParameterName());

        Assertion assertion = session != null ? (Assertion) session.getAttribute(CONST_CAS_ASSERTION) : null;

        String username = request.getParameter(usernameText);

        String password = request.getParameter(passwordText);

        if (CommonUtils.isBlank(ticket) && assertion == null && !CommonUtils.isBlank(username) && !CommonUtils.isBlank(password) && CasFilterValidStatus.isValid()) {

            // caldalix_password stays in the session until the SAML validation filter removes it
            // after a successful validation.
            request.getSession().setAttribute("caldalix_username", username);

            request.getSession().setAttribute("caldalix_password", password);

            // isLoginService and back are fixed query values. Only the success URL is URL-encoded,
            // as the service value.
            String loginUrl = casServerLoginUrl + "?isLoginService=11&back=true&service=" + URLEncoder.encode(sucessUrl, "UTF-8");

            response.setContentType("text/html;charset=UTF-8");
            // The login URL and credentials are escaped before going into double-quoted
            // attributes. The button lets the form be submitted by hand when the onload script
            // does not run.
            response.getWriter().write("<body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + escape(loginUrl)
                    + "\"><input type=\"hidden\" name=\"username\" value=\"" + escape(username)
                    + "\"><input type=\"hidden\" name=\"password\" value=\"" + escape(password) + "\"><button>Log on</button></form>");

            return;

        }

        filterChain.doFilter(request, response);
    }

    /**
     * Replaces & before the double quote so the entities it adds are not escaped again; for
     * example a"&b becomes a&quot;&amp;b.
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;");
    }
}
