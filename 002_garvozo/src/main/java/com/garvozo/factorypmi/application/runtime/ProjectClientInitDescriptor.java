/*
 * Builds a snapshot of a project's client startup settings from a ProjectClientInitResponse. The
 * three text fields are copied as they are. Each of the three property payloads is Base64-decoded
 * and parsed as XML into a typed properties object. A blank payload yields a default-constructed
 * object instead, so none of the three property fields ends up null. Any decode or parse failure
 * leaves the constructor as an exception.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.factorypmi.application.model.properties.GeneralProps;
import com.garvozo.factorypmi.application.model.properties.LoginProps;
import com.garvozo.factorypmi.common.ProjectClientInitResponse;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.factorypmi.common.projectprops.LaunchProps;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class ProjectClientInitDescriptor {
    private static LoggerEx LOG = VisionModule.getLogger("ProjectClientInitDescriptor");

    public final String name;
    public final String displayTitle;
    public final String description;

    public final GeneralProps generalProps;
    public final LaunchProps launchProps;
    public final LoginProps loginProps;

    ProjectClientInitDescriptor(ProjectClientInitResponse response) throws Exception {
        this.name = response.name;
        this.displayTitle = response.displayTitle;
        this.description = response.description;

        generalProps = deserialize(response.generalProps, GeneralProps::new);
        launchProps = deserialize(response.launchProps, LaunchProps::new);
        loginProps = deserialize(response.loginProps, LoginProps::new);
    }

    @SuppressWarnings("unchecked")
    private <T> T deserialize(@Nullable String data, Supplier<T> ifNotPresent) throws Exception {
        // isNotBlank treats null, empty and whitespace-only text alike as absent.
        if (StringUtils.isNotBlank(data)) {
            byte[] dataBytes = Base64.decode(data);

            // A null parse result throws NullPointerException here rather than being stored, and
            // the unchecked cast is only checked when the constructor assigns the result to its
            // typed field.
            return (T) Objects.requireNonNull(
                    XMLDeserializer.deserialize(
                            createBasicDeserializer(),
                            dataBytes,
                            LOG.getLoggerSLF4J()));
        }
        else {
            return ifNotPresent.get();
        }
    }

    private XMLDeserializer createBasicDeserializer() {
        // Each call builds a new deserializer, so the three payloads never share one instance.
        XMLDeserializer deserializer = new XMLDeserializer();
        ClientContextImpl.configureDeserializer(deserializer);
        deserializer.getClassNameMap().addDefaults();
        return deserializer;
    }
}
