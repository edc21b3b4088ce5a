// Stand-in for the host platform: a type that modules add to the gateway's config (such as a user
// source type): its type id, name and description keys, and the class of its settings.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;

public abstract class ExtensionPoint<S> {
    public enum ComponentType {
        SETTINGS_FORM,
        PROFILE_FORM,
        STATUS
    }

    private final String typeId;
    private final String nameKey;
    private final String descriptionKey;
    private final Class<S> settingsType;

    protected ExtensionPoint(String typeId, String nameKey, String descriptionKey, Class<S> settingsType) {
        this.typeId = typeId;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
        this.settingsType = settingsType;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getName() {
        return BundleUtil.i18n(nameKey);
    }

    public String getDescription() {
        return BundleUtil.i18n(descriptionKey);
    }

    public Class<S> getSettingsType() {
        return settingsType;
    }

    /** The profile config a new profile of this type starts with. */
    public Optional<? extends ExtensionPointProfileConfig> defaultProfile() {
        return Optional.empty();
    }

    /** The settings a new profile of this type starts with. */
    public Optional<S> defaultSettings() {
        return Optional.empty();
    }

    /** The web interface component that edits (or shows) profiles of this type. */
    public Optional<WebUiComponent> getWebUiComponent(ComponentType type) {
        return Optional.empty();
    }

    /**
     * The settings of a config: its settings object, or its JSON settings read as the settings
     * type; empty when the config has none.
     */
    public Optional<S> getSettings(ExtensionPointConfig<?, ?> config) {
        Object s = config == null ? null : config.settings();
        if (s == null) {
            return Optional.empty();
        }
        if (settingsType.isInstance(s)) {
            return Optional.of(settingsType.cast(s));
        }
        if (s instanceof JsonElement json) {
            return Optional.ofNullable(GatewayConstants.GSON.fromJson(json, settingsType));
        }
        if (s instanceof String text) {
            return Optional.ofNullable(GatewayConstants.GSON.fromJson(text, settingsType));
        }
        return Optional.empty();
    }
}
