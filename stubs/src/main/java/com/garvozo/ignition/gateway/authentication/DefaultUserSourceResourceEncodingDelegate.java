// Stand-in for the host platform: encodes the settings record of a user source type (older
// internal database) as the JSON settings of a user source resource: a property per field, the
// profile key fields left out.
package com.garvozo.ignition.gateway.authentication;

import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import simpleorm.dataset.SFieldScalar;

public class DefaultUserSourceResourceEncodingDelegate {
    private final RecordMeta<?> settingsMeta;

    private DefaultUserSourceResourceEncodingDelegate(RecordMeta<?> settingsMeta) {
        this.settingsMeta = settingsMeta;
    }

    public static Builder builder(RecordMeta<?> settingsMeta) {
        return new Builder(settingsMeta);
    }

    public RecordMeta<?> getSettingsMeta() {
        return settingsMeta;
    }

    /** The settings: each non-key field, named with a lower-case first letter. */
    public JsonObject encode(PersistentRecord record) {
        JsonObject o = new JsonObject();
        for (SFieldScalar f : settingsMeta.getFields()) {
            if (f.isPrimary() || f instanceof ReferenceField<?>) {
                continue;
            }
            String name = Character.toLowerCase(f.getFieldName().charAt(0)) + f.getFieldName().substring(1);
            Object v = record.getObject(f);
            if (v == null && f instanceof com.garvozo.ignition.gateway.localdb.persistence.IntField i) {
                v = i.getDefault();
            }
            o.add(name, GatewayConstants.GSON.toJsonTree(v));
        }
        return o;
    }

    public static class Builder {
        private final RecordMeta<?> settingsMeta;

        private Builder(RecordMeta<?> settingsMeta) {
            this.settingsMeta = settingsMeta;
        }

        public DefaultUserSourceResourceEncodingDelegate build() {
            return new DefaultUserSourceResourceEncodingDelegate(settingsMeta);
        }
    }
}
