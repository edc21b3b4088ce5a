// Stand-in for the host platform: the gateway's audit log, in memory.
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.util.AuditStatus;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuditManager {
    private final List<AuditRecord> records = new CopyOnWriteArrayList<>();

    public void audit(AuditRecord record) {
        records.add(record);
    }

    public List<AuditRecord> getRecords() {
        return List.copyOf(records);
    }

    public record AuditRecord(Instant timestamp, String action, String target, String actor, String actorHost, AuditStatus status) {
    }
}
