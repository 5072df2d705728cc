/*
 * A stand-in for the CAS server, for the example web app and its test: not a CAS server.
 * It answers login, samlValidate and logout as this library's filters call them;
 * its users are its init-params (name = password).
 */
package cas;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLSubject;

public class CasServer extends HttpServlet {

    private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();

    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String path = req.getPathInfo(), service = req.getParameter("service");
        if ("/login".equals(path)) {
            String user = req.getParameter("username"), password = req.getParameter("password");
            // A missing or wrong credential gives a 401 here, where a CAS server would show its
            // login form again.
            if (user == null || password == null || !password.equals(getInitParameter(user))) {
                res.sendError(401);
                return;
            }
            String ticket = "ST-" + UUID.randomUUID();
            tickets.put(ticket, user);
            res.sendRedirect(service + (service.contains("?") ? "&" : "?") + "SAMLart=" + URLEncoder.encode(ticket, "UTF-8"));
        } else if ("/samlValidate".equals(path)) {
            String body = new Scanner(req.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            String artifact = body.replaceAll("(?s).*<samlp:AssertionArtifact>(.*)</samlp:AssertionArtifact>.*", "$1");
            // A ticket is dropped only when validated and never expires here, unlike CAS, whose
            // service tickets also time out.
            String user = tickets.remove(artifact.trim());
            List<SAMLAssertion> assertions = new ArrayList<SAMLAssertion>();
            try {
                if (user != null) {
                    Date now = new Date();
                    SAMLSubject subject = new SAMLSubject(new SAMLNameIdentifier(user, null, null), null, null, null);
                    assertions.add(new SAMLAssertion(req.getRequestURL().toString(), new Date(now.getTime() - 60000),
                            new Date(now.getTime() + 60000), null, null, Collections.singleton(new SAMLAuthenticationStatement(
                            subject, SAMLAuthenticationStatement.AuthenticationMethod_Password, now, null, null, null))));
                }
                String saml = new SAMLResponse(null, req.getParameter("TARGET"), assertions, null).toString();
                res.setContentType("text/xml;charset=UTF-8");
                res.getWriter().write("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<SOAP-ENV:Body>" + saml + "</SOAP-ENV:Body></SOAP-ENV:Envelope>");
            } catch (SAMLException e) {
                throw new ServletException(e);
            }
        } else if ("/logout".equals(path)) {
            res.sendRedirect(service);
        } else {
            res.sendError(404);
        }
    }
}
