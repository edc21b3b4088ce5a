/*
 * Describes the local-database table "AuthProfileProperties_LocalFallbackCache", which stores one
 * row of fallback-cache settings per user source profile.
 */
package com.garvozo.factorypmi.gateway.auth;

import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

@Deprecated(since = "8.3")
public class FallbackCacheUserSourceProperties extends PersistentRecord {
	public static final RecordMeta<FallbackCacheUserSourceProperties> META = new RecordMeta<>(FallbackCacheUserSourceProperties.class, "AuthProfileProperties_LocalFallbackCache");
	/**
	 * ProfileId is both the primary key and the column behind the Profile reference, so each
	 * profile has at most one settings row.
	 */
	public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
	public static final ReferenceField<UserSourceProfileRecord> Profile = new ReferenceField<>(META, UserSourceProfileRecord.META, "Profile", new SFieldScalar[]{ProfileId});
	/**
	 * Retention in days, defaulting to 15 when not set.
	 */
	public static final IntField CacheRetention = new IntField(META, "CacheRetention").setDefault(15);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
