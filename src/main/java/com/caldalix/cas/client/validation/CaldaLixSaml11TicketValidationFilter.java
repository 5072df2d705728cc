/*
 * Validates SAML 1.1 artifacts against the CAS server. The constructor and initInternal set the
 * SAML parameter names, and getTicketValidator builds the validator from init parameters. After a
 * successful validation an optional logon handler runs and the stored password is cleared from the
 * session.
 */
package com.caldalix.cas.client.validation;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.validation.AbstractTicketValidationFilter;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Saml11TicketValidator;
import org.jasig.cas.client.validation.TicketValidator;

public class CaldaLixSaml11TicketValidationFilter extends AbstractTicketValidationFilter {

    private  ILogonHandler logonHandler;

    public void setLogonHandler(ILogonHandler logonHandler) {
        this.logonHandler = logonHandler;
    }

    public CaldaLixSaml11TicketValidationFilter() {
        setArtifactParameterName("SAMLart");
        setServiceParameterName("TARGET");
    }

    protected void initInternal(final FilterConfig filterConfig)
        throws ServletException {
        super.initInternal(filterConfig);
        // Read after super.initInternal so these values, defaulting to SAMLart and TARGET, are the
        // ones left in effect.
        setArtifactParameterName(getPropertyFromInitParams(filterConfig, "artifactParameterName", "SAMLart"));
        setServiceParameterName(getPropertyFromInitParams(filterConfig, "serviceParameterName", "TARGET"));
        try {
            String logonHandlerClazz = getPropertyFromInitParams(filterConfig,"logonHandler",null);
            // Without a logonHandler parameter the handler stays as set through the setter,
            // possibly null. A configured class needs a public no-argument constructor, and any
            // load failure becomes a ServletException.
            if(logonHandlerClazz==null) return;
            Class handlerClazz = Thread.currentThread().getContextClassLoader().loadClass(logonHandlerClazz);
            logonHandler  =(ILogonHandler)handlerClazz.newInstance();
        }catch (Throwable e){
            throw new ServletException(e);
        }
    }

    protected final TicketValidator getTicketValidator(final FilterConfig filterConfig) {
        final Saml11TicketValidator validator = new Saml11TicketValidator(getPropertyFromInitParams(filterConfig,
            "casServerUrlPrefix", null));
        final String tolerance = getPropertyFromInitParams(filterConfig, "tolerance", "1000");
        // The tolerance defaults to 1000, and a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        validator.setTolerance(Long.parseLong(tolerance));
        return validator;
    }

    protected void onSuccessfulValidation(final HttpServletRequest request, final HttpServletResponse response, final Assertion assertion) {
          if(logonHandler!=null){
              logonHandler.onLogon(request,response,assertion);
          }
          // getSession(false) avoids creating a session. The caldalix_password attribute written
          // by CaldalixLogonFilter is dropped once validation has succeeded.
          HttpSession session = request.getSession(false);
          if(session!=null) session.removeAttribute("caldalix_password");
    }
}
