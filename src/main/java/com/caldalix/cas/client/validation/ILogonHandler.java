/*
 * Callback given the request, the response and the CAS Assertion once a logon succeeds; the
 * example web app test registers one on the SAML 1.1 validation filter.
 */
package com.caldalix.cas.client.validation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.validation.Assertion;

public interface ILogonHandler {
    void onLogon(HttpServletRequest req, HttpServletResponse res, Assertion assertion);
}
