/*
 * Runs LocalLogOutFilter through a full init and doFilter with Spring mock servlet objects, and
 * checks both the redirect and the side effects of logging out. The helper configures a CAS URL
 * prefix, a page to land on after logout and, optionally, a handler class name, and then returns
 * the redirect Location. Both cases expect the CAS logout URL with the landing page URL-encoded as
 * its service parameter.
 */
package com.caldalix.cas.client.session;

import static org.junit.Assert.*;

import com.caldalix.sso.spring.SecurityContextLogoutHandler;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

public class LocalLogOutFilterTest {

    private final MockHttpServletRequest request = new MockHttpServletRequest();

    /**
     * The mock's getSession() creates the session here, so the filter works on this same object
     * and the tests can check that it was invalidated.
     */
    private final MockHttpSession session = (MockHttpSession) request.getSession();

    private String logout(String logoutHandler) throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("casServerUrlPrefix", "http://cas");
        config.addInitParameter("successLogoutUrl", "http://app/bye");
        if (logoutHandler != null) {
            config.addInitParameter("logoutHandler", logoutHandler);
        }
        LocalLogOutFilter filter = new LocalLogOutFilter();
        filter.init(config);
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain());
        return response.getRedirectedUrl();
    }

    @Test
    public void defaultHandlerEndsSessionThenGoesToCasLogout() throws Exception {
        LocalLogOutFilter.getSessionMappingStorage().addSessionById("ST-1", session);
        assertEquals("http://cas/logout?service=http%3A%2F%2Fapp%2Fbye", logout(null));
        assertTrue(session.isInvalid());
        // Null means logout removed the ST-1 mapping from the storage, which every filter instance
        // shares through the static accessor.
        assertNull(LocalLogOutFilter.getSessionMappingStorage().removeSessionByMappingId("ST-1"));
    }

    @Test
    public void securityContextHandlerAlsoClearsContext() throws Exception {
        // The holder is thread-bound and is filled before the filter runs, so the handler has an
        // authentication to clear.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("alice", "secret"));
        assertEquals("http://cas/logout?service=http%3A%2F%2Fapp%2Fbye", logout(SecurityContextLogoutHandler.class.getName()));
        assertTrue(session.isInvalid());
        assertNull(SecurityContextHolder.getContext().getAuthentication());
    }
}
