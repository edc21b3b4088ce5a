// Stand-in for the host platform: migrates the settings records of one user source type into the
// settings of user source resources.
package com.garvozo.ignition.gateway.authentication;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.Optional;

public class UserSourceMigrationStrategy implements IdbMigrationStrategy {
    private final String type;
    private final DefaultUserSourceResourceEncodingDelegate delegate;

    public UserSourceMigrationStrategy(String type, DefaultUserSourceResourceEncodingDelegate delegate) {
        this.type = type;
        this.delegate = delegate;
    }

    @Override
    public String getName() {
        return type;
    }

    @Override
    public Optional<JsonObject> migrate(PersistentRecord record) {
        if (record.getMeta() != delegate.getSettingsMeta()) {
            return Optional.empty();
        }
        return Optional.of(delegate.encode(record));
    }
}
