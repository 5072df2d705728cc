/*
 * Drives CaldalixLogonFilter with Spring mocks to check when it answers a posted user and password
 * form itself and when it passes the request down the chain. When it answers, it writes a page
 * whose form reposts the credentials to the CAS login URL, and it stores the raw credentials in
 * the session.
 */
package com.caldalix.sso.spring;

import static org.junit.Assert.*;

import com.caldalix.cas.client.CasFilterValidStatus;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CaldalixLogonFilterTest {

    /**
     * Builds a POST carrying the credentials under the parameter names the filter is configured to
     * read, user and pass.
     */
    private static MockHttpServletRequest form(String uri, String username, String password) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
        request.addParameter("user", username);
        request.addParameter("pass", password);
        return request;
    }

    /** The page the filter answers with, or null when it passes the request on. */
    private static String page(MockHttpServletRequest request) throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("serverName", "http://app");
        config.addInitParameter("usernameText", "user");
        config.addInitParameter("passwordText", "pass");
        config.addInitParameter("casServerLoginUrl", "http://cas/login");
        config.addInitParameter("sucessUrl", "http://app/home");
        config.addInitParameter("urlPatten", "/public/.*");
        CaldalixLogonFilter filter = new CaldalixLogonFilter();
        filter.init(config);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        String page = response.getContentAsString();
        // Exactly one outcome must occur: either the chain received the request or the filter
        // wrote a page, never both and never neither.
        assertTrue(chain.getRequest() == null ^ page.isEmpty());
        return page.isEmpty() ? null : page;
    }

    @Test
    public void formIsPostedToCasLogin() throws Exception {
        MockHttpServletRequest request = form("/app/login", "li lei", "p&\"ss");
        // The action is casServerLoginUrl plus isLoginService=11, back=true and the encoded
        // success URL as service; values are HTML-escaped, so & becomes &amp; and a quote becomes
        // &quot;, while the space in li lei stays; the field names are username and password, not
        // the configured ones.
        assertTrue(page(request).contains("<form method=\"post\" action=\"http://cas/login?isLoginService=11&amp;back=true"
                + "&amp;service=http%3A%2F%2Fapp%2Fhome\"><input type=\"hidden\" name=\"username\" value=\"li lei\">"
                + "<input type=\"hidden\" name=\"password\" value=\"p&amp;&quot;ss\">"));
        // The session keeps the raw, unescaped values.
        assertEquals("li lei", request.getSession().getAttribute("caldalix_username"));
        assertEquals("p&\"ss", request.getSession().getAttribute("caldalix_password"));
    }

    @Test
    public void otherRequestsPassOnDownTheChain() throws Exception {
        // Cases that pass through: an empty password, a URI matching urlPatten, a request that
        // already carries a CAS ticket, and a session that already holds a CAS assertion.
        assertNull(page(form("/app/login", "alice", "")));
        assertNull(page(form("/public/login", "alice", "secret")));
        MockHttpServletRequest ticket = form("/app/login", "alice", "secret");
        ticket.addParameter("ticket", "ST-1");
        assertNull(page(ticket));
        MockHttpServletRequest loggedOn = form("/app/login", "alice", "secret");
        loggedOn.getSession().setAttribute(AbstractCasFilter.CONST_CAS_ASSERTION, new AssertionImpl("alice"));
        assertNull(page(loggedOn));
        // With the shared flag off, the filter passes everything on; it is reset in finally
        // because the flag is static and would otherwise carry over to other tests.
        CasFilterValidStatus.setValid(false);
        try {
            assertNull(page(form("/app/login", "alice", "secret")));
        } finally {
            CasFilterValidStatus.setValid(true);
        }
    }
}
