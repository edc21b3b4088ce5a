// Stand-in for the host platform: the base of the servlets that answer the native launchers with
// launch data. The gateway is the one set as the servlet context's "gateway-context" attribute,
// else the running gateway.
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.WebServerConfig;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public abstract class LaunchServlet extends HttpServlet {
    /** The servlet context attribute that names the gateway a servlet belongs to. */
    public static final String GATEWAY_CONTEXT_ATTRIBUTE = "gateway-context";

    protected static final Gson GSON = GatewayConstants.GSON;

    protected GatewayContext context;

    @Override
    public void init() throws ServletException {
        Object attr = getServletContext().getAttribute(GATEWAY_CONTEXT_ATTRIBUTE);
        context = attr instanceof GatewayContext gc ? gc : IgnitionGateway.get();
        if (context == null) {
            throw new ServletException("No gateway is running");
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        sendLatestResponse(req, resp);
    }

    /** Writes the launch data that the launcher asked for. */
    protected abstract void sendLatestResponse(HttpServletRequest request, HttpServletResponse response);

    protected abstract LoggerEx getLogger();

    /**
     * The gateway's address for launchers: http for an insecure request (when the gateway has an
     * http port), else https.
     *
     * @throws MissingGatewayAddressException when the gateway's public address isn't known
     */
    protected String getAddress(boolean insecureRequest) throws MissingGatewayAddressException {
        WebServerConfig config = context.getWebResourceManager().getWebServerManager().getConfig();
        if (config == null || config.getPublicAddress() == null || config.getPublicAddress().isBlank()
            || (config.getHttpPort() <= 0 && config.getHttpsPort() <= 0)) {
            throw new MissingGatewayAddressException("The gateway's public address is not known");
        }
        HttpURL url = new HttpURL(config.getPublicAddress(), config.getHttpPort(), config.getHttpsPort(), config.getHttpPort() <= 0);
        return url.toString(!insecureRequest);
    }

    public static class MissingGatewayAddressException extends Exception {
        public MissingGatewayAddressException(String message) {
            super(message);
        }
    }
}
