// Stand-in for the host platform: a long field of a record type.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class LongField extends SFieldScalar {
    public LongField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(name, flags);
        meta.addField(this);
    }
}
