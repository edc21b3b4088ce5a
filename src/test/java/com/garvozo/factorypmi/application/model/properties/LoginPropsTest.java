/*
 * Checks the login properties as stored in a project resource: values written with the XML
 * serializer come back through fromProjectResource. A missing, empty or unreadable resource yields
 * the defaults. Unset label texts fall back to fixed words, and the legacy locale-selector flag
 * maps to the newer selector mode.
 */
package com.garvozo.factorypmi.application.model.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

class LoginPropsTest {
    /**
     * A CommonContext whose single abstract method is supplied by the XMLDeserializer constructor;
     * it is the context passed to fromProjectResource.
     */
    private static final CommonContext CONTEXT = XMLDeserializer::new;
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("LoginPropsTest");

    /**
     * A minimal resource collection named "sample" holding exactly the given resources; with none
     * it holds an empty list.
     */
    private static ResourceCollection project(Resource... resources) {
        return new ResourceCollection() {
            @Override
            public String getName() {
                return "sample";
            }

            @Override
            public Collection<Resource> getResources() {
                return List.of(resources);
            }
        };
    }

    /**
     * Serializes the properties to the binary form that is put into the resource.
     */
    private static byte[] stored(Object props) throws Exception {
        return new XMLSerializer().serializeBinary(props, true);
    }

    @Test
    void propsAreKeptThroughTheStoredForm() throws Exception {
        LoginProps props = new LoginProps();
        props.setAutoLogin(true);
        props.setAutoLoginUsername("operator");
        // The newline, angle brackets, ampersand and quotes all have meaning in XML, so this
        // checks they survive the stored form unchanged.
        props.setWelcomeMessage("Line 1\nLine <2> & \"more\"");
        props.setLocaleSelectorMode(LoginProps.LocaleSelectorMode.Hide);
        props.setAuthenticationStrategy(AuthenticationStrategy.IDENTITY_PROVIDER);
        props.setAuthTokenInactivityTimeout(45);

        LoginProps read = LoginProps.fromProjectResource(CONTEXT,
            project(new Resource(VisionModule.LOGIN_PROPS_RESOURCE, "login", stored(props))), LOG);

        assertTrue(read.isAutoLogin());
        assertEquals("operator", read.getAutoLoginUsername());
        assertEquals("Line 1\nLine <2> & \"more\"", read.getWelcomeMessage());
        assertEquals(LoginProps.LocaleSelectorMode.Hide, read.getLocaleSelectorMode());
        assertEquals(AuthenticationStrategy.IDENTITY_PROVIDER, read.getAuthenticationStrategy());
        assertEquals(45, read.getAuthTokenInactivityTimeout());
        // Never set, so the time to live must come back as its default of 0.
        assertEquals(0, read.getAuthTokenTimeToLive());
    }

    @Test
    void missingEmptyOrUnreadableResourceGivesDefaults() {
        // The three projects cover no login resource, a resource with no bytes, and a resource
        // whose bytes are not XML.
        Resource empty = new Resource(VisionModule.LOGIN_PROPS_RESOURCE, "login", new byte[0]);
        Resource garbage = new Resource(VisionModule.LOGIN_PROPS_RESOURCE, "login", "not xml".getBytes(StandardCharsets.UTF_8));
        for (ResourceCollection p : List.of(project(), project(empty), project(garbage))) {
            // Each case must return defaults rather than throw: auto login off, the CLASSIC
            // strategy and an inactivity timeout of 10.
            LoginProps read = LoginProps.fromProjectResource(CONTEXT, p, LOG);
            assertFalse(read.isAutoLogin());
            assertEquals(AuthenticationStrategy.CLASSIC, read.getAuthenticationStrategy());
            assertEquals(10, read.getAuthTokenInactivityTimeout());
        }
    }

    @Test
    void emptyLabelsFallBackToTheLocalizedWords() {
        LoginProps props = new LoginProps();
        // An unset username label reads as "Username"; once set, the label's own text is returned
        // as is.
        assertEquals("Username", props.getUnameText());
        props.setUnameText("Badge");
        assertEquals("Badge", props.getUnameText());
    }

    @Test
    void legacyShowLocaleSelectorFlagMapsFalseToAutomatic() {
        LoginProps props = new LoginProps();
        props.setShowLocaleSelector(true);
        assertEquals(LoginProps.LocaleSelectorMode.Show, props.getLocaleSelectorMode());
        props.setShowLocaleSelector(false);
        // The legacy false maps to Automatic, not Hide, while true maps to Show.
        assertEquals(LoginProps.LocaleSelectorMode.Automatic, props.getLocaleSelectorMode());
    }
}
