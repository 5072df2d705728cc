/*
 * Logs out by invalidating the given session, which must be non-null, and then clearing Spring
 * Security's SecurityContextHolder. The ticket argument is ignored.
 */
package com.caldalix.sso.spring;

import com.caldalix.cas.client.session.ILogoutHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.context.SecurityContextHolder;

public class SecurityContextLogoutHandler implements ILogoutHandler {

    public void onLogout(final String ticket,final HttpSession session, final HttpServletRequest req
                           , final HttpServletResponse res) {

        session.invalidate();
        SecurityContextHolder.clearContext();

    }
}
