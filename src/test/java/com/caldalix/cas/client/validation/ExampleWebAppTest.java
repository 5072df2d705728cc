/*
 * Starts the example web app in an embedded Jetty on port 8080 and walks a browser-like logon
 * through it, checking that a CAS ticket is validated once and only once.
 */
package com.caldalix.cas.client.validation;

import static org.junit.Assert.*;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class ExampleWebAppTest {

    private static final String APP = "http://localhost:8080";

    private static HttpURLConnection get(String url, String... post) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the test can read each Location header and fetch it by
        // hand.
        connection.setInstanceFollowRedirects(false);
        if (post.length > 0) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(post[0].getBytes("UTF-8"));
        }
        // Reading the status sends the request, so the caller gets a completed response.
        connection.getResponseCode();
        return connection;
    }

    @Test
    public void casTicketIsValidatedOnce() throws Exception {
        // A default cookie store keeps the app's session across these plain URL connections.
        CookieHandler.setDefault(new CookieManager());
        Server server = new Server(8080);
        WebAppContext app = new WebAppContext("example", "/");
        server.setHandler(app);
        server.start();
        try {
            final Object[] user = new Object[2];
            // Hooks a logon handler into the validation filter that Jetty created, recording the
            // principal name and the session.
            for (FilterHolder holder : app.getServletHandler().getFilters()) {
                if (holder.getFilter() instanceof CaldaLixSaml11TicketValidationFilter) {
                    ((CaldaLixSaml11TicketValidationFilter) holder.getFilter())
                            .setLogonHandler((req, res, assertion) -> {
                        user[0] = assertion.getPrincipal().getName();
                        user[1] = req.getSession();
                    });
                }
            }
            String form = APP + "/index.html?username=alice&password=secret";
            String page = new Scanner(get(form).getInputStream(), "UTF-8").useDelimiter("\\A").next();
            // The greedy leading pattern picks the last action attribute on the page, and the HTML
            // escaping of ampersands is then undone.
            String login = page.replaceAll("(?s).*action=\"(.*?)\".*", "$1").replace("&amp;", "&");
            String back = get(login, "username=alice&password=secret").getHeaderField("Location");
            assertTrue(back, back.startsWith(APP + "/index.html?SAMLart="));
            // Following the SAMLart redirect must validate the ticket and then bounce to the bare
            // page.
            assertEquals(APP + "/index.html", get(back).getHeaderField("Location"));
            assertEquals("alice", user[0]);
            // After logon, the password stored during the form step must be gone from the session.
            assertNull(((HttpSession) user[1]).getAttribute("caldalix_password"));
            assertEquals(200, get(form).getResponseCode());
            user[0] = null;
            // Replaying the used artifact must fail with 500 and must not reach the logon handler
            // again.
            assertEquals(500, get(back).getResponseCode());
            assertNull(user[0]);
        } finally {
            server.stop();
        }
    }
}
