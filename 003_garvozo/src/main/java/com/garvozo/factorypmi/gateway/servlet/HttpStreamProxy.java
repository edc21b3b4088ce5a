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
            final HttpURLConnection con = (HttpURLConnection) url.openConnection();

            // The Authorization header is sent only when both username and password are present;
            // either alone sends none.
            if (username != null && password != null) {
                String base64authorization = encodeUsernameAndPasswordInBase64(username, password);
                con.setDoInput(true);
                con.setRequestProperty("Authorization", base64authorization);
            }

            con.connect();

            // Upstream error statuses are passed on with their reason text, and no upstream body
            // is copied.
            if (con.getResponseCode() >= 400) {
                resp.sendError(con.getResponseCode(), con.getResponseMessage());
            } else {
                final String contentType = con.getContentType();
                resp.setContentType(contentType);
                InputStream input = con.getInputStream();
                // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
                byte[] buf = new byte[1024];
                int bytesRead;
                while ((bytesRead = input.read(buf)) != -1) {
                    resp.getOutputStream().write(buf, 0, bytesRead);
                }
                input.close();
            }

        } else {
            // A missing url parameter is answered with status 500.
            resp.sendError(500, "No URL.");
        }
    }

    /**
     * Builds an HTTP Basic header value: "Basic " followed by Base64 of "user:pass" in UTF-8.
     */
    private String encodeUsernameAndPasswordInBase64(String usern, String psswd) {
        final String s = usern + ":" + psswd;
        final String encs = Base64.encodeBytes(s.getBytes(StandardCharsets.UTF_8));
        return "Basic " + encs;
    }

}
