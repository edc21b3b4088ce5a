// Stand-in for the host platform: the example gateway's identity provider, a plain login page at
// /idp/{name}/login. It signs a user in against the gateway's user source of the provider's name
// and then completes the pending login of the page's state (WebAuthRequestCollection.complete);
// "Cancel" completes it as cancelled. The page runs in the HTTP session of the login it completes
// (its address carries that session's id).
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Both handlers find the pending login from the session's request collection and the form's state;
 * GET renders the form, and POST either completes the login as cancelled with a null user, shows
 * the form again with an error when the user source rejects the credentials, or completes it with
 * the user's name and roles, while the form posts back to the same address carrying the state and
 * the session id.
 */
final class IdpLoginPage extends HttpServlet {
    private final IgnitionGateway gateway;

    IdpLoginPage(IgnitionGateway gateway) {
        this.gateway = gateway;
    }

    /** The pending login of the request's state in the request's session, or null. */
    private static WebAuthRequestCollection.LoginRequest pending(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        String state = req.getParameter("state");
        return session != null && state != null && session.getAttribute(WebAuthRequestCollection.SESSION_ATTRIBUTE)
            instanceof WebAuthRequestCollection c ? c.getPending(state).orElse(null) : null;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        WebAuthRequestCollection.LoginRequest login = pending(req);
        if (login == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No pending login");
            return;
        }
        form(req, resp, login, null);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        WebAuthRequestCollection.LoginRequest login = pending(req);
        UserSourceProfile users = gateway.getUserSourceManager().getProfile(login == null ? null : login.idp());
        if (users == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, login == null ? "No pending login" : "No user source " + login.idp());
            return;
        }
        WebAuthRequestCollection requests = (WebAuthRequestCollection) req.getSession().getAttribute(WebAuthRequestCollection.SESSION_ATTRIBUTE);
        try {
            if (req.getParameter("cancel") != null) {
                requests.complete(login.state(), new RequestContext(gateway, req, Map.of()), null);
                page(resp, "Login cancelled", "<p>The login was cancelled. You may close this page.</p>");
                return;
            }
            AuthenticatedUser user = users.authenticate(new SimpleAuthChallenge(req.getParameter("username"), req.getParameter("password")));
            if (user == null) {
                form(req, resp, login, "Wrong user name or password.");
                return;
            }
            requests.complete(login.state(), new RequestContext(gateway, req, Map.of()), new WebAuthUserContext(login.idp(),
                new WebAuthUser(user.getUsername(), List.copyOf(user.getRoles()), null), null, List.of()));
            page(resp, "Signed in", "<p>Signed in as " + esc(user.getUsername()) + ". Return to the client; you may close this page.</p>");
        } catch (Exception e) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
        }
    }

    private void form(HttpServletRequest req, HttpServletResponse resp, WebAuthRequestCollection.LoginRequest login,
                      String failure) throws IOException {
        String action = req.getContextPath() + "/idp/" + esc(login.idp()) + "/login;jsessionid=" + req.getSession().getId();
        page(resp, "Sign in to " + esc(login.idp()), (failure == null ? "" : "<p><font color=\"red\">" + failure + "</font></p>")
            + "<form method=\"post\" action=\"" + action + "\">"
            + "<input type=\"hidden\" name=\"state\" value=\"" + esc(login.state()) + "\">"
            + "<p>User name<br><input type=\"text\" name=\"username\" size=\"24\"></p>"
            + "<p>Password<br><input type=\"password\" name=\"password\" size=\"24\"></p>"
            + "<p><input type=\"submit\" name=\"login\" value=\"Sign in\"> <input type=\"submit\" name=\"cancel\" value=\"Cancel\"></p>"
            + "</form>");
    }

    private static void page(HttpServletResponse resp, String title, String body) throws IOException {
        resp.setContentType("text/html;charset=utf-8");
        resp.getOutputStream().write(("<html><head><title>" + title + "</title></head><body><h2>" + title + "</h2>" + body
            + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }
}
