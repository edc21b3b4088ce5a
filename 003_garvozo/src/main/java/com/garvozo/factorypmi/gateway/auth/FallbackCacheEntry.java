/*
 * Describes the local-database table "LocalFallbackCache_Entry", one row per cached user keyed by
 * username. Each row holds the serialized user, its hashed password and a timestamp.
 */
package com.garvozo.factorypmi.gateway.auth;

import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;

@Deprecated(forRemoval = true, since = "8.3.0")
public class FallbackCacheEntry extends PersistentRecord {

	public static final RecordMeta<FallbackCacheEntry> META = new RecordMeta<>(FallbackCacheEntry.class, "LocalFallbackCache_Entry");
	/**
	 * Username is the primary key, so each user has at most one cached row.
	 */
	public static final StringField Username = new StringField(META, "Username", SFieldFlags.SPRIMARY_KEY);
	public static final StringField SerializedUser = new StringField(META, "SerializedUser");
	public static final StringField HashedPassword = new StringField(META, "HashedPassword");
	/**
	 * A long timestamp for the entry.
	 */
	public static final LongField Timestamp = new LongField(META, "Timestamp");

	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}
}
