// Stand-in for the host platform: the designer's connection to its gateway (designer scope): the
// calls of a client's connection, and a login with the user's credentials for the project.
package com.garvozo.ignition.designer.gateway;

import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TimeZone;

public class DesignerGatewayConnection extends AbstractGatewayConnection {

    public DesignerGatewayConnection(LaunchContext launchContext) {
        super(launchContext);
        if (launchContext != null) {
            setProjectName(launchContext.getProjectName());
        }
    }

    @Override
    protected int getScope() {
        return ApplicationScope.DESIGNER;
    }

    /**
     * Logs in to the project with the challenge (user name and password): "Login.designer" with the
     * project, build number, time zone, host name, JVM version and the challenge's JSON.
     */
    @Override
    protected AuthenticatedUser doLogin(GatewayInterface gatewayInterface, String projectName, AuthChallenge challenge)
            throws GatewayException {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "";
        }
        return (AuthenticatedUser) gatewayInterface.invoke("Login.designer", projectName,
            BundleUtil.get().getPlatformVersion().getBuildNumber(), TimeZone.getDefault().getID(), host,
            System.getProperty("java.version"), challenge.toJSON());
    }
}
