/*
 * Ends a session on logout in two steps: it first drops the session's entry from the session
 * mapping storage that LocalLogOutFilter shares statically, and then it invalidates the session
 * itself.
 */
package com.caldalix.cas.client.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SessionValidateLogoutHandler implements ILogoutHandler {

    public void onLogout(final String ticket, final HttpSession session, final HttpServletRequest req,
                         final HttpServletResponse res) {
        LocalLogOutFilter.getSessionMappingStorage().removeBySessionById(session.getId());
        session.invalidate();
    }
}
