// Stand-in for the host platform: keeps the user source types and profiles in memory; a profile is
// made from a config by its type.
package com.garvozo.ignition.gateway.authentication;

import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceExtensionPoint;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileConfig;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class UserSourceManagerImpl implements UserSourceManager {
    private final Map<String, UserSourceExtensionPoint<?>> types = new ConcurrentHashMap<>();
    private final Map<String, UserSourceProfile> profiles = new ConcurrentHashMap<>();
    private final PendingPasswordResets pendingPasswordResets = new PendingPasswordResets();

    public void addUserSourceType(UserSourceExtensionPoint<?> type) {
        types.put(type.getTypeId(), type);
    }

    public void removeUserSourceType(String typeId) {
        types.remove(typeId);
    }

    public Optional<UserSourceExtensionPoint<?>> getUserSourceType(String typeId) {
        return Optional.ofNullable(types.get(typeId));
    }

    public List<UserSourceExtensionPoint<?>> getUserSourceTypes() {
        return List.copyOf(types.values());
    }

    public void addProfile(UserSourceProfile profile) {
        profiles.put(profile.getName(), profile);
    }

    public void removeProfile(String name) {
        profiles.remove(name);
    }

    /**
     * Makes a profile of the type from its settings (an object of the type's settings class, or
     * JSON) and adds it.
     */
    public UserSourceProfile createProfile(GatewayContext context, String typeId, String name, Object settings) throws Exception {
        UserSourceExtensionPoint<?> type = getUserSourceType(typeId)
            .orElseThrow(() -> new IllegalArgumentException("No user source type '" + typeId + "'"));
        ExtensionPointConfig<UserSourceProfileConfig, ?> config = new ExtensionPointConfig<>(new UserSourceProfileConfig(typeId), settings);
        UserSourceProfile profile = type.createNewProfile(context, new DecodedResource<>(name, config));
        addProfile(profile);
        return profile;
    }

    @Override
    public UserSourceProfile getProfile(String name) {
        return name == null ? null : profiles.get(name);
    }

    public PendingPasswordResets getPendingPasswordResets() {
        return pendingPasswordResets;
    }
}
