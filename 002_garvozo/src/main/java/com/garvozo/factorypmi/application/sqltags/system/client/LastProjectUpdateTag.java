/*
 * Keeps a client DateTime system tag set to the moment the project's resources last changed.
 * Binding sets a display format and subscribes the tag to the client project's resource events,
 * and unbinding unsubscribes it. Each create, modify or delete notification stamps the tag with
 * the current time.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LastProjectUpdateTag extends AbstractClientSystemTag implements ProjectResourceListener {
    private ClientContext context;

    public LastProjectUpdateTag(ClientContext context) {
        super("LastProjectUpdate", DataType.DateTime, null);
        this.context = context;
    }

    @Override
    public void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener) {
        super.startBinding(appContext, pathContext, rootListener);

        // Use the locale's date/time pattern when available, otherwise a fixed fallback
        DateFormat format = DateFormat.getDateTimeInstance();
        String formatString;
        if (format instanceof SimpleDateFormat) {
            SimpleDateFormat sdf = (SimpleDateFormat) format;
            // The locale's own pattern string becomes the tag's format, so displayed times match
            // the client's usual date style.
            formatString = sdf.toPattern();
        } else {
            formatString = "MMM d, yyyy h:mm:ss a";
        }

        _setAttribute(TagProp.FormatString, new BasicQualifiedValue(formatString));
        // Registration comes after the format is set. It must be paired with the removal in
        // stopBinding, or the project would keep calling this tag after it is unbound.
        context.getProject().addProjectResourceListener(this);
    }

    @Override
    public void stopBinding() {
        super.stopBinding();
        context.getProject().removeProjectResourceListener(this);
    }

    @Override
    public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
        // The project name and resource list are ignored, so any change, however small, counts as
        // an update.
        refresh();
    }

    private void refresh() {
        // The stamp is the client clock at the time the notification arrives, not a time carried
        // by the change itself.
        _setValue(new Date());
    }

    @Override
    public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
        refresh();
    }

    @Override
    public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
        refresh();
    }
}
