// Stand-in for the host platform: moves the records of one type of the (older) internal database
// into the gateway's config resources.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.Optional;

public interface IdbMigrationStrategy {
    /** The table or resource type that the strategy migrates. */
    String getName();

    /** The config of the record, or empty when the record is dropped. */
    Optional<JsonObject> migrate(PersistentRecord record);
}
