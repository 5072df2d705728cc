/*
 * Callback run on logout, given the CAS ticket, the user's session and the current request and
 * response.
 */
package com.caldalix.cas.client.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface ILogoutHandler {
    void onLogout(String ticket, HttpSession session, HttpServletRequest req, HttpServletResponse res);
}
