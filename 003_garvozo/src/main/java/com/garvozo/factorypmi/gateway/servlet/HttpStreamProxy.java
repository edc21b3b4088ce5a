/*
 * Relays a GET to the address in the url request parameter and streams the remote body back to the
 * caller. doGet parses the address, checks its host against an allowlist that isAllowedHost reads
 * from a system property on each request, and optionally sends Basic credentials built from the
 * username and password parameters. It copies the remote content type and bytes when the remote
 * status is below 400, and otherwise passes that status and message back as an error.
 */
package com.garvozo.factorypmi.gateway.servlet;

import com.garvozo.ignition.common.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpStreamProxy extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String urlStr = req.getParameter("url");
        String username = req.getParameter("username");
        String password = req.getParameter("password");

        if (urlStr != null) {
            final URL url = new URL(urlStr);
            if (!isAllowedHost(url.getHost())) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Host not allowed.");
                return;
            }
            final HttpURLConnection con = (HttpURLConnection) url.openConnection();

            // Both parameters must be present, and a lone username or password sends no
            // Authorization header.
            if (username != null && password != null) {
                String base64authorization = encodeUsernameAndPasswordInBase64(username, password);
                con.setDoInput(true);
                con.setRequestProperty("Authorization", base64authorization);
            }

            con.connect();

            // Error responses forward only the remote code and message, never the remote body.
            if (con.getResponseCode() >= 400) {
                resp.sendError(con.getResponseCode(), con.getResponseMessage());
            } else {
                final String contentType = con.getContentType();
                resp.setContentType(contentType);
                InputStream input = con.getInputStream();
                byte[] buf = new byte[1024];
                int bytesRead;
                // read returns -1 at end of stream and may fill fewer than 1024 bytes, so only
                // bytesRead bytes are written.
                while ((bytesRead = input.read(buf)) != -1) {
                    resp.getOutputStream().write(buf, 0, bytesRead);
                }
                input.close();
            }

        } else {
            resp.sendError(500, "No URL.");
        }
    }

    /** Whether the host is one of the comma-separated hosts of the vision.urlproxy.allowedHosts system property. */
    private boolean isAllowedHost(String host) {
        // With the property unset, the default splits into one blank entry, so every host is
        // refused. Matching is exact apart from case and surrounding spaces: "a.com, B.com" allows
        // "b.com" but not "x.b.com".
        for (String allowed : System.getProperty("vision.urlproxy.allowedHosts", "").split(",")) {
            if (!allowed.isBlank() && allowed.trim().equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    private String encodeUsernameAndPasswordInBase64(String usern, String psswd) {
        // For example, "bob" and "pw" give "bob:pw", whose UTF-8 bytes are encoded after the
        // "Basic " prefix.
        final String s = usern + ":" + psswd;
        final String encs = Base64.encodeBytes(s.getBytes(StandardCharsets.UTF_8));
        return "Basic " + encs;
    }

}
