/*
 * Holds the fallback cache user source's single setting, the retention in days, and registers the
 * extension point that builds such sources. AuthType supplies a default profile and default
 * settings, and the web UI component. For each configured resource it decodes these settings and
 * builds a FallbackCacheUserSource.
 */
package com.garvozo.factorypmi.gateway.auth;

import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceExtensionPoint;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileConfig;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;

public record FallbackCacheUserSourcePropertiesResource(@Description(
    "Number of days that the cache will retain recently used credentials."
)
@DefaultValue("15")

@Minimum(value = "1")
Integer cacheRetention
) {

	/**
	 * Type id shared by the extension point, its default profile config and its web UI component.
	 */
	public final static String EXTENSION_POINT_TYPE = "FALLBK_CACHE";

	/**
	 * Default settings returned by defaultSettings.
	 */
	private final static FallbackCacheUserSourcePropertiesResource DEFAULT = new FallbackCacheUserSourcePropertiesResource(15);


    /**
     * A missing cacheRetention becomes 15; values below 1 are not rejected here, but
     * FallbackCacheUserSource raises them to 1.
     */
    public FallbackCacheUserSourcePropertiesResource{
        cacheRetention = (cacheRetention != null) ? cacheRetention : 15;
    }

	public static class AuthType extends UserSourceExtensionPoint<FallbackCacheUserSourcePropertiesResource> {

		public AuthType() {
			super(EXTENSION_POINT_TYPE, "fpmi.FallbackCacheUserSource.Name", "fpmi.FallbackCacheUserSource.Desc", FallbackCacheUserSourcePropertiesResource.class);
		}

		@Override
		public Optional<? extends ExtensionPointProfileConfig> defaultProfile() {
			return Optional.of(new UserSourceProfileConfig(EXTENSION_POINT_TYPE));
		}

		@Override
		public Optional<FallbackCacheUserSourcePropertiesResource> defaultSettings() {
			return Optional.of(DEFAULT);
		}

		@Override
		public UserSourceProfile createNewProfile(GatewayContext context,
												  DecodedResource<ExtensionPointConfig<UserSourceProfileConfig, ?>> resource) throws Exception {
			// A resource without decodable settings fails with IllegalStateException naming the
			// profile, so no user source is created for it.
			FallbackCacheUserSourcePropertiesResource props = getSettings(resource.config())
					.orElseThrow(() -> new IllegalStateException("User source configuration missing for profile: " + resource.name()));
			int cacheRetentionDays = props.cacheRetention();
			String profileName = resource.name();
			// The kernel is built from the resource's name and profile config, then handed to
			// FallbackCacheUserSource, which opens the cache.
			UserSourceProfileKernel kernel = createKernel(profileName, resource.config().profile(), context);
			return new FallbackCacheUserSource(kernel, cacheRetentionDays);
		}

		@Override
		public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
			// The web UI uses a React component registered under the same type id.
			return Optional.of(new ReactComponentInfo(EXTENSION_POINT_TYPE, null));
		}

	}
}
