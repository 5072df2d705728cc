/*
 * Logs the user out locally and at the CAS server on every request it filters. doFilter hands the
 * current session to a pluggable logout handler, then redirects to the server's logout endpoint
 * with the configured success URL as the service parameter, and it never continues the filter
 * chain. init(FilterConfig) reads the parameters and, unless a handler was injected beforehand
 * through the setter, loads one by class name, so setLogoutHandler must be called before init to
 * take effect. The session mapping storage is static and shared by all instances.
 */
package com.caldalix.cas.client.session;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.session.HashMapBackedSessionMappingStorage;
import org.jasig.cas.client.session.SessionMappingStorage;
import org.jasig.cas.client.util.AbstractConfigurationFilter;
import org.jasig.cas.client.util.CommonUtils;

public final class LocalLogOutFilter extends AbstractConfigurationFilter {

    /**
     * 配置参数登出后跳至的URL
     */
    private String successLogoutUrl;

    /**
     * 配置参数登出Url前缀
     */
    private String casServerUrlPrefix;

    /**
     * 登出处理器
     */
    private ILogoutHandler logoutHandler;

    public String getSuccessLogoutUrl() {
        return successLogoutUrl;
    }

    public void setSuccessLogoutUrl(String successLogoutUrl) {
        this.successLogoutUrl = successLogoutUrl;
    }

    public String getCasServerUrlPrefix() {
        return casServerUrlPrefix;
    }

    public void setCasServerUrlPrefix(String casServerUrlPrefix) {
        this.casServerUrlPrefix = casServerUrlPrefix;
    }

    public void setLogoutHandler(ILogoutHandler logoutHandler) {
        this.logoutHandler = logoutHandler;
    }

    private String artifactParameterName = "ticket";

    /**
     * Static, so replacing it through setSessionMappingStorage changes what every instance of this
     * filter and the static getter see.
     */
    private static SessionMappingStorage SESSION_MAPPING_STORAGE = new HashMapBackedSessionMappingStorage();

    public void init(FilterConfig filterConfig) throws ServletException {
        setArtifactParameterName(getPropertyFromInitParams(filterConfig, "artifactParameterName", "ticket"));
        setCasServerUrlPrefix(getPropertyFromInitParams(filterConfig, "casServerUrlPrefix",null));
        setSuccessLogoutUrl(getPropertyFromInitParams(filterConfig, "successLogoutUrl",null));
        // A handler injected before init is kept. Otherwise the class named by the logoutHandler
        // parameter, or the default, is loaded with the context class loader and needs a public
        // no-argument constructor. Any failure, including a class that does not implement
        // ILogoutHandler, becomes a ServletException.
        if (logoutHandler == null) {
            try {
                String logOutHandlerClazz = getPropertyFromInitParams(filterConfig,
                        "logoutHandler", "com.caldalix.cas.client.session.SessionValidateLogoutHandler");
                Class handlerClass = Thread.currentThread().getContextClassLoader().loadClass(logOutHandlerClazz);
                logoutHandler = (ILogoutHandler) handlerClass.newInstance();
            } catch (Throwable e) {
                throw new ServletException(e);
            }
        }

        init();
    }

    public void init() {
        CommonUtils.assertNotNull(this.artifactParameterName, "artifactParameterName cannot be null.");
        CommonUtils.assertNotNull(SESSION_MAPPING_STORAGE, "sessionMappingStorage cannote be null.");
    }

    public void setArtifactParameterName(final String artifactParameterName) {
        this.artifactParameterName = artifactParameterName;
    }

    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
                         final FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response  = (HttpServletResponse)servletResponse;
        // getSession() creates a session when none exists, so the handler always receives a
        // non-null session.
        HttpSession session = request.getSession();
        logoutHandler.onLogout(null,session,request,response);
        // casServerUrlPrefix and successLogoutUrl must both be configured. For example, prefix P
        // and success URL /a b give P/logout?service=%2Fa+b.
        response.sendRedirect(casServerUrlPrefix+"/logout?service="+URLEncoder.encode(successLogoutUrl, "UTF-8"));
    }

    public void setSessionMappingStorage(SessionMappingStorage storage) {
        SESSION_MAPPING_STORAGE = storage;
    }

    public static SessionMappingStorage getSessionMappingStorage() {
        return SESSION_MAPPING_STORAGE;
    }

    public void destroy() {
    }
}
