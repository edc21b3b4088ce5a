/*
 * Builds the client's system tag tree under the root named "Client". It creates three folders:
 * System, holding application, database and version details; User, holding login, locale, OS user
 * and date/time format tags; and Network, holding gateway and host address tags. Each folder's
 * children are sorted, then the folders are added to the root.
 */
package com.garvozo.factorypmi.application.sqltags.system;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.sqltags.system.client.AppDescriptionTag;
import com.garvozo.factorypmi.application.sqltags.system.client.AppNameTag;
import com.garvozo.factorypmi.application.sqltags.system.client.AppTitleTag;
import com.garvozo.factorypmi.application.sqltags.system.client.ClientTimeTag;
import com.garvozo.factorypmi.application.sqltags.system.client.CurrentWindowTag;
import com.garvozo.factorypmi.application.sqltags.system.client.DateTimeFormatTag;
import com.garvozo.factorypmi.application.sqltags.system.client.DateTimeFormatType;
import com.garvozo.factorypmi.application.sqltags.system.client.DefaultDatabaseTag;
import com.garvozo.factorypmi.application.sqltags.system.client.DefaultTagProviderTag;
import com.garvozo.factorypmi.application.sqltags.system.client.GatewayAddressTag;
import com.garvozo.factorypmi.application.sqltags.system.client.GatewayRedundancyRoleTag;
import com.garvozo.factorypmi.application.sqltags.system.client.HostnameTag;
import com.garvozo.factorypmi.application.sqltags.system.client.IPAddressTag;
import com.garvozo.factorypmi.application.sqltags.system.client.LanguageTag;
import com.garvozo.factorypmi.application.sqltags.system.client.MACAddressTag;
import com.garvozo.factorypmi.application.sqltags.system.client.RolesDataSetTag;
import com.garvozo.factorypmi.application.sqltags.system.client.RolesStringTag;
import com.garvozo.factorypmi.application.sqltags.system.client.StaticClientSystemTag;
import com.garvozo.factorypmi.application.sqltags.system.client.SystemFlagsTag;
import com.garvozo.factorypmi.application.sqltags.system.client.UserNameTag;
import com.garvozo.factorypmi.application.sqltags.system.client.UserSourceTag;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.text.DateFormat;
import java.util.Collections;

public class ClientSystemTags extends AbstractClientSystemTagManager {
    public static final String NAME = "Client";

    public ClientSystemTags(VisionClientContext app) {
        super(app, NAME);
    }

    /**
     * Runs inside the superclass constructor, before this class's own fields are set; it reads
     * only the inherited context.
     */
    protected void initTags(SystemTagFolder root) {
        SystemTagFolder system = new SystemTagFolder("System");

        system.addChild(new ClientTimeTag());
        system.addChild(new AppNameTag(context));
        system.addChild(new DefaultDatabaseTag(context));
        system.addChild(new DefaultTagProviderTag(context));
        system.addChild(new UserSourceTag(context));
        // Static tags read their JVM system property once, here, so a property changed later at
        // run time is not reflected.
        system.addChild(new StaticClientSystemTag("JavaVersion", DataType.String, System.getProperty("java.version")));
        system.addChild(new StaticClientSystemTag("OperatingSystem", DataType.String, System.getProperty("os.name")));
        system.addChild(new StaticClientSystemTag("FPMIVersion", DataType.String, BundleUtil.get().getPlatformVersionString()));
        system.addChild(new SystemFlagsTag());
        system.addChild(new AppTitleTag(context));
        system.addChild(new AppDescriptionTag(context));

        SystemTagFolder user = new SystemTagFolder("User");
        user.addChild(new UserNameTag());
        user.addChild(new RolesStringTag());
        user.addChild(new RolesDataSetTag());
        user.addChild(new CurrentWindowTag());

        // These values come from the client JVM's user.* properties, not from the logged-in
        // project user tags added above.
        user.addChild(new StaticClientSystemTag("Country", DataType.String, System.getProperty("user.country")));
        user.addChild(new StaticClientSystemTag("Timezone", DataType.String, System.getProperty("user.timezone")));
        user.addChild(new StaticClientSystemTag("HomeFolder", DataType.String, System.getProperty("user.home")));
        user.addChild(new StaticClientSystemTag("OSUsername", DataType.String, System.getProperty("user.name")));
        user.addChild(new LanguageTag());

        // Twelve format tags: four DateFormat styles (SHORT, MEDIUM, LONG, FULL) for each of three
        // types (date, time, date-time). For example "TimeFormatLong" pairs DateFormat.LONG with
        // TimeType.
        user.addChild(new DateTimeFormatTag("DateFormatShort", DateFormat.SHORT, DateTimeFormatType.DateType));
        user.addChild(new DateTimeFormatTag("DateFormatMedium", DateFormat.MEDIUM, DateTimeFormatType.DateType));
        user.addChild(new DateTimeFormatTag("DateFormatLong", DateFormat.LONG, DateTimeFormatType.DateType));
        user.addChild(new DateTimeFormatTag("DateFormatFull", DateFormat.FULL, DateTimeFormatType.DateType));

        user.addChild(new DateTimeFormatTag("TimeFormatShort", DateFormat.SHORT, DateTimeFormatType.TimeType));
        user.addChild(new DateTimeFormatTag("TimeFormatMedium", DateFormat.MEDIUM, DateTimeFormatType.TimeType));
        user.addChild(new DateTimeFormatTag("TimeFormatLong", DateFormat.LONG, DateTimeFormatType.TimeType));
        user.addChild(new DateTimeFormatTag("TimeFormatFull", DateFormat.FULL, DateTimeFormatType.TimeType));

        user.addChild(new DateTimeFormatTag("DateTimeFormatShort", DateFormat.SHORT, DateTimeFormatType.DateTimeType));
        user.addChild(new DateTimeFormatTag("DateTimeFormatMedium", DateFormat.MEDIUM, DateTimeFormatType.DateTimeType));
        user.addChild(new DateTimeFormatTag("DateTimeFormatLong", DateFormat.LONG, DateTimeFormatType.DateTimeType));
        user.addChild(new DateTimeFormatTag("DateTimeFormatFull", DateFormat.FULL, DateTimeFormatType.DateTimeType));

        SystemTagFolder network = new SystemTagFolder("Network");
        network.addChild(new GatewayAddressTag());
        network.addChild(new GatewayRedundancyRoleTag());
        network.addChild(new IPAddressTag());
        network.addChild(new HostnameTag());
        network.addChild(new MACAddressTag());

        // Each child list is sorted in place after every child is added, so browse returns them in
        // sorted order; a child added after this point would stay unsorted.
        Collections.sort(system.getChildren());
        Collections.sort(user.getChildren());
        Collections.sort(network.getChildren());

        // Folders are added after sorting, so the root keeps the order written here: Network, then
        // System, then User.
        root.addChild(network);
        root.addChild(system);
        root.addChild(user);
    }
}
