// Stand-in for the host platform: a migration strategy for a record type whose records are dropped.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.util.Optional;

public class NoOpMigrationStrategy implements IdbMigrationStrategy {
    private final RecordMeta<?> meta;

    public NoOpMigrationStrategy(RecordMeta<?> meta) {
        this.meta = meta;
    }

    @Override
    public String getName() {
        return meta.getTableName();
    }

    @Override
    public Optional<JsonObject> migrate(PersistentRecord record) {
        return Optional.empty();
    }
}
