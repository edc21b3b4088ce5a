// Stand-in for the host platform: keeps the auth tokens of one kind in memory and in a record
// store; a token expires after its inactivity timeout or time to live, which subclasses decide per
// record.
package com.garvozo.ignition.gateway.auth.token;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.InstantSource;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public abstract class AuthTokenManager<
    R extends AuthTokenRecord,
    B extends AuthTokenRecord.Builder<R, B>,
    C extends AuthTokenRecord.ChangeEvent.Context> {

    private final Context context;
    private final Config config;
    private final AuthTokenRecordStore<R> store;
    private final Map<AuthTokenRecord.Id, R> records = new ConcurrentHashMap<>();
    /** The touched time of each record as last stored (and told to the listeners). */
    private final Map<AuthTokenRecord.Id, Instant> storedTouched = new ConcurrentHashMap<>();
    private final List<Consumer<AuthTokenRecord.ChangeEvent<R, C>>> listeners = new CopyOnWriteArrayList<>();
    private ScheduledFuture<?> sweep;

    protected AuthTokenManager(Context context, Config config, AuthTokenRecordStore<R> store) {
        this.context = context;
        this.config = config;
        this.store = store;
    }

    public Context getContext() {
        return context;
    }

    protected AuthTokenRecordStore<R> getStore() {
        return store;
    }

    /** Loads the stored records. */
    public void setup() throws IOException {
        records.clear();
        storedTouched.clear();
        for (R r : store.loadAll()) {
            records.put(r.getId(), r);
            storedTouched.put(r.getId(), r.getTouched());
        }
    }

    /** Starts the sweep of expired records, and the count metric. */
    public synchronized void startup() {
        Duration interval = config.getSweepInterval();
        sweep = context.getScheduledExecutorService().scheduleWithFixedDelay(
            () -> sweep(context.getClock().instant()), interval.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
        MetricRegistry metrics = context.getGatewayContext().getMetricRegistry();
        Gauge<Integer> count = records::size;
        metrics.gauge(MetricRegistry.name(getTypeMetricName(), "auth-tokens", "count"), () -> count);
    }

    /** Stops the sweep, and stores the touches not stored yet. */
    public synchronized void shutdown() {
        records.values().stream().filter(r -> !r.getTouched().equals(storedTouched.get(r.getId()))).forEach(this::persist);
        if (sweep != null) {
            sweep.cancel(false);
            sweep = null;
        }
        context.getScheduledExecutorService().shutdown();
        context.getExecutorService().shutdown();
    }

    public void addChangeListener(Consumer<AuthTokenRecord.ChangeEvent<R, C>> listener) {
        listeners.add(listener);
    }

    /**
     * Adds the record, unless one with its id exists.
     *
     * @return the existing record with the id (the new one is not added), or empty when added
     */
    public Optional<R> add(R record) {
        R existing = records.putIfAbsent(record.getId(), record);
        if (existing != null) {
            return Optional.of(existing);
        }
        persist(record);
        fire(AuthTokenRecord.ChangeEvent.Type.ADDED, record);
        return Optional.empty();
    }

    /**
     * The record with the id, its touched time set to now; empty when there is none or it expired
     * (an expired record is removed). A session touches its token on each call, so the touch is
     * stored and told to the listeners only once it moved on by a minute (the unit of the timeouts)
     * from the touch last stored.
     */
    public synchronized Optional<R> getAndTouch(AuthTokenRecord.Id id, Instant now) {
        R r = records.get(id);
        if (r == null) {
            return Optional.empty();
        }
        if (isExpired(r, now)) {
            remove(id);
            return Optional.empty();
        }
        R touched = builder(r).setTouched(now).build();
        records.put(id, touched);
        Instant stored = storedTouched.get(id);
        if (stored == null || !now.isBefore(stored.plus(Duration.ofMinutes(1)))) {
            persist(touched);
            fire(AuthTokenRecord.ChangeEvent.Type.UPDATED, touched);
        }
        return Optional.of(touched);
    }

    /** Removes the record with the id; the record removed, or empty when there was none. */
    public Optional<R> remove(AuthTokenRecord.Id id) {
        R r = records.remove(id);
        storedTouched.remove(id);
        if (r == null) {
            return Optional.empty();
        }
        try {
            store.delete(id);
        } catch (IOException e) {
            context.getLog().warn("Unable to delete stored auth token record " + id, e);
        }
        fire(AuthTokenRecord.ChangeEvent.Type.REMOVED, r);
        return Optional.of(r);
    }

    public List<R> getRecords() {
        return records.values().stream().sorted(Comparator.comparing(r -> r.getId().value())).toList();
    }

    /** Removes the records that expired by now. */
    public void sweep(Instant now) {
        for (R r : getRecords()) {
            if (isExpired(r, now)) {
                remove(r.getId());
            }
        }
    }

    /**
     * Expired when unused for longer than its inactivity timeout or older than its time to live (0:
     * no limit), or when its timeouts can't be had (as when its project is gone).
     */
    public boolean isExpired(R record, Instant now) {
        TimeoutSettings ts;
        try {
            ts = getTimeoutSettings(record);
        } catch (RuntimeException e) {
            context.getLog().debug("No timeout settings for " + record + "; it counts as expired", e);
            return true;
        }
        if (ts.getInactivityTimeout() > 0 && record.getTouched().plus(Duration.ofMinutes(ts.getInactivityTimeout())).isBefore(now)) {
            return true;
        }
        return ts.getTimeToLive() > 0 && record.getCreated().plus(Duration.ofMinutes(ts.getTimeToLive())).isBefore(now);
    }

    /** A digest of all records, which two managers with the same records agree on. */
    public String getDigest() {
        DigestBuilder digest = new DigestBuilder();
        getRecords().forEach(r -> customizeDigest(digest, r));
        return HexFormat.of().formatHex(digest.build());
    }

    /** Feeds the record's values into the digest. */
    protected void customizeDigest(DigestBuilder digestBuilder, R record) {
        digestBuilder.update(record.getId().value())
            .update(record.getCreated().toEpochMilli())
            .update(record.getTouched().toEpochMilli());
    }

    private void persist(R record) {
        try {
            store.save(record);
            storedTouched.put(record.getId(), record.getTouched());
        } catch (IOException e) {
            context.getLog().warn("Unable to store auth token record " + record.getId(), e);
        }
    }

    private void fire(AuthTokenRecord.ChangeEvent.Type type, R record) {
        AuthTokenRecord.ChangeEvent<R, C> event = new AuthTokenRecord.ChangeEvent<>(type, record, createChangeContext());
        listeners.forEach(l -> l.accept(event));
    }

    /** What the manager tells listeners of the changes it makes. */
    protected abstract C createChangeContext();

    /** The name under which the manager's metrics go. */
    protected abstract String getTypeMetricName();

    protected abstract B builder(R authTokenRecord);

    protected abstract TimeoutSettings getTimeoutSettings(R authTokenRecord);

    /** What a manager runs with. */
    public interface Context {
        GatewayContext getGatewayContext();

        ExecutorService getExecutorService();

        ScheduledExecutorService getScheduledExecutorService();

        InstantSource getClock();

        LongSupplier getTicker();

        LoggerEx getLog();
    }

    public interface Config {
        /** How often expired records are swept out. */
        Duration getSweepInterval();
    }

    /** The timeouts of a token, in minutes; 0 means none. */
    public interface TimeoutSettings {
        long getInactivityTimeout();

        long getTimeToLive();
    }
}
