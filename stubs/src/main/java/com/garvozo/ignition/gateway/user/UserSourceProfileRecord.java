// Stand-in for the host platform: the (older) internal database record of a user source profile.
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;

public class UserSourceProfileRecord extends PersistentRecord {
    public static final RecordMeta<UserSourceProfileRecord> META = new RecordMeta<>(UserSourceProfileRecord.class, "AuthProfiles");
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final StringField Name = new StringField(META, "Name");
    public static final StringField Type = new StringField(META, "Type");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
