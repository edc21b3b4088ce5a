/*
 * Answers launcher requests with a JSON array describing the Vision projects that can be launched
 * from this gateway. Project manifests are filtered to enabled, non-inheritable ones, optionally
 * narrowed to the single project named by the projectName parameter. Each remaining project is
 * turned into a launch record by getRecord, which drops projects that have no windows or cannot be
 * found or validated. Gateway addresses follow the request's scheme, and gateway system properties
 * plus the project's launch properties fill in the display and JVM settings.
 */
package com.garvozo.factorypmi.gateway.servlet;

import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.factorypmi.common.projectprops.LaunchProps;
import com.garvozo.factorypmi.gateway.VisionGatewayHook;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.launch.ApplicationNotFoundException;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.servlets.LaunchServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;

/**
 * Servlet for sending launch metadata to the launcher applications.
 */
public final class VisionLaunchServlet extends LaunchServlet {

    public static final String MOUNT_PATH = "launchVision";

    private static final LoggerEx LOGGER = VisionModule.getLogger(VisionLaunchServlet.class.getSimpleName());


    @Override
    protected void sendLatestResponse(HttpServletRequest request, HttpServletResponse response) {
        // An unknown or excluded projectName yields an empty JSON array, not an error status.
        response.setContentType("application/json");

        String requestedProject = request.getParameter("projectName");

        Map<String, ResourceCollectionManifest> manifests = context.getProjectManager().getManifests();
        // The flag passed on is !isSecure(), so a plain HTTP request gets plain addresses; null
        // records are removed, and the Set collapses records that are equal field by field.
        Set<VisionClientLaunchRecord> recordSet = manifests
            .entrySet()
            .stream()
            .filter(entry -> shouldBeIncluded(entry.getKey(), entry.getValue(), requestedProject))
            .map(Map.Entry::getKey)
            .map(projectName -> getRecord(projectName, !request.isSecure()))
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

        // A failed write is logged at debug level and rate-limited rather than rethrown, so the
        // response is simply left incomplete.
        try (PrintWriter out = response.getWriter()) {
            out.write(GSON.toJson(recordSet));
        } catch (IOException e) {
            LogUtil.logOncePerMinute(LOGGER, Level.DEBUG, "Unable to write response", e);
        }
    }

    @Override
    protected LoggerEx getLogger() {
        return LOGGER;
    }

    private boolean shouldBeIncluded(String projectName, ResourceCollectionManifest manifest, String requestedProject) {
        // A null requestedProject means no filter; otherwise the name must match exactly,
        // including case.
        return manifest.enabled()
            && !manifest.inheritable()
            && (requestedProject == null || projectName.equals(requestedProject));
    }


    private @Nullable VisionClientLaunchRecord getRecord(String projectName, boolean insecureRequest) {
        try {
            // Lookup and validation feed one Optional, so an unknown project and one that fails
            // validation both end as ApplicationNotFoundException, which is logged and yields
            // null.
            var project = context
                .getProjectManager()
                .find(projectName, 5)
                .flatMap(RuntimeResourceCollection::validate)
                .orElseThrow(ApplicationNotFoundException::new);

            Collection<Resource> windows = project.getResourcesOfType(VisionModule.WINDOW_RESOURCE);
            // Projects with no window resources are skipped without logging.
            if (windows.isEmpty()) {
                return null;
            }

            // getAddress can throw MissingGatewayAddressException, caught below, which turns only
            // this project's record into null rather than failing the whole response.
            String address = getAddress(insecureRequest);
            String backupAddress = null;
            LaunchProps launchProps = VisionGatewayHook.getLaunchProps(context, project, LOGGER);

            List<HttpURL> backupGateways = context.getRedundancyManager().getAllHttpAddresses().getBackupAddresses();
            // Only the first backup address is used, rendered with the same security flag as the
            // request.
            if (!backupGateways.isEmpty()) {
                backupAddress = backupGateways.get(0).toString(!insecureRequest);  // pick one
            }

            SystemPropertiesManager mgr = context.getSystemPropertiesManager();
            // Boolean.TRUE.equals treats a missing or null property as false, so both features
            // stay on unless explicitly disabled.
            boolean disable3d = Boolean.TRUE.equals(
                mgr.getPropertyValue(GatewaySystemProperties.Disable3DPipeline));

            boolean disableDirectDraw = Boolean.TRUE.equals(
                mgr.getPropertyValue(GatewaySystemProperties.DisableDirectDraw));

            // Ensure client always receives full resource path format (/system/images/...)
            String imagePath = launchProps.getJwsImagePath();
            // For example logo.png becomes /system/images/logo.png, while null, empty and already
            // prefixed paths pass through unchanged.
            if (imagePath != null && !imagePath.isEmpty() && !imagePath.startsWith("/system/images/")) {
                imagePath = "/system/images/" + imagePath;
            }

            // enableDirect3d is the inverse of the disable property, while disableDirectDraw is
            // passed as is.
            return new VisionClientLaunchRecord(
                address,
                backupAddress,
                projectName,
                imagePath,
                project.getTitle(),
                project.getDescription(),
                launchProps.getInitialMemory(),
                launchProps.getMaxMemory(),
                launchProps.getDefaultLaunchMode().toString(),
                launchProps.isHideFromLaunch(),
                launchProps.getScreenIndex(),
                !disable3d,
                disableDirectDraw
            );
        } catch (ApplicationNotFoundException e) {
            LOGGER.errorf("ApplicationNotException thrown in ProjectListServlet for client %s", projectName, e);
        } catch (MissingGatewayAddressException e) {
            LogUtil.logOncePerMinute(LOGGER, Level.WARN, "Unable to determine gateway address", e);
        }

        return null;
    }

    /**
     * Field names are the JSON keys of each array entry; heap sizes and launch mode are sent as
     * strings.
     */
    record VisionClientLaunchRecord(
        String gatewayAddress,
        String backupGatewayAddress,
        String projectName,
        String imagePath,
        String title,
        String description,
        String initHeapSize,
        String maxHeapSize,
        String launchMode,
        Boolean hidden,
        Integer screenIndex,
        Boolean enableDirect3d,
        Boolean disableDirectDraw) {}
}
