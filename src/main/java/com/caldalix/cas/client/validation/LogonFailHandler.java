/*
 * Callback for a failed single sign-on logon, given request and response.
 */
package com.caldalix.cas.client.validation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface LogonFailHandler {
     void ssoLogonFail(HttpServletRequest req, HttpServletResponse res);
}
