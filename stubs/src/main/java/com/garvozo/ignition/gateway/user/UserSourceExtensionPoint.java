// Stand-in for the host platform: a user source type: it makes user source profiles from their config.
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

public abstract class UserSourceExtensionPoint<S> extends ExtensionPoint<S> {
    protected UserSourceExtensionPoint(String typeId, String nameKey, String descriptionKey, Class<S> settingsType) {
        super(typeId, nameKey, descriptionKey, settingsType);
    }

    /** A profile made from the config resource. */
    public abstract UserSourceProfile createNewProfile(
        GatewayContext context, DecodedResource<ExtensionPointConfig<UserSourceProfileConfig, ?>> resource) throws Exception;

    /** The kernel a profile of this type is made with. */
    protected UserSourceProfileKernel createKernel(String profileName, UserSourceProfileConfig profile, GatewayContext context) {
        return new UserSourceProfileKernel(profileName, profile, context);
    }
}
