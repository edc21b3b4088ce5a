// Stand-in for the host platform: keeps auth token records as JSON files, one a record, in a folder.
package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class AuthTokenRecordStore<R extends AuthTokenRecord> {
    private final Class<R> recordClass;
    private final LoggerEx log;
    private final Gson gson;
    private final Path folder;

    private AuthTokenRecordStore(Builder<R> b) {
        this.recordClass = b.recordClass;
        this.log = Objects.requireNonNullElseGet(b.log, () -> LoggerEx.newBuilder().build("AuthTokenRecordStore"));
        this.gson = Objects.requireNonNull(b.gson, "gson");
        this.folder = Objects.requireNonNull(b.path, "pathToAuthTokenRecords");
    }

    public static <R extends AuthTokenRecord> Builder<R> builder(Class<R> recordClass) {
        return new Builder<>(recordClass);
    }

    private Path file(AuthTokenRecord.Id id) {
        return folder.resolve(id.value() + ".json");
    }

    /** The records in the folder; a file that can't be read is logged and skipped. */
    public List<R> loadAll() throws IOException {
        List<R> out = new ArrayList<>();
        if (!Files.isDirectory(folder)) {
            return out;
        }
        try (Stream<Path> files = Files.list(folder)) {
            for (Path p : files.filter(f -> f.getFileName().toString().endsWith(".json")).sorted().toList()) {
                try {
                    R r = gson.fromJson(Files.readString(p, StandardCharsets.UTF_8), recordClass);
                    if (r != null) {
                        out.add(r);
                    }
                } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                    log.warn("Unable to read auth token record " + p, e);
                }
            }
        }
        return out;
    }

    public void save(R record) throws IOException {
        Files.createDirectories(folder);
        Path tmp = folder.resolve(record.getId().value() + ".tmp");
        Files.writeString(tmp, gson.toJson(record, recordClass), StandardCharsets.UTF_8);
        Files.move(tmp, file(record.getId()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    public void delete(AuthTokenRecord.Id id) throws IOException {
        Files.deleteIfExists(file(id));
    }

    public void deleteAll() throws IOException {
        for (R r : loadAll()) {
            delete(r.getId());
        }
    }

    public static class Builder<R extends AuthTokenRecord> {
        private final Class<R> recordClass;
        private LoggerEx log;
        private Gson gson;
        private Path path;

        private Builder(Class<R> recordClass) {
            this.recordClass = recordClass;
        }

        public Builder<R> setLog(LoggerEx log) {
            this.log = log;
            return this;
        }

        public Builder<R> setGson(Gson gson) {
            this.gson = gson;
            return this;
        }

        public Builder<R> setPathToAuthTokenRecords(Path path) {
            this.path = path;
            return this;
        }

        public AuthTokenRecordStore<R> build() {
            return new AuthTokenRecordStore<>(this);
        }
    }
}
