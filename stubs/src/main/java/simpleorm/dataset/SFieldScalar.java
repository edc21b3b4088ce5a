// Stand-in for simpleorm: a field of a record type: its name and flags.
package simpleorm.dataset;

import java.util.EnumSet;
import java.util.Set;

public abstract class SFieldScalar {
    private final String fieldName;
    private final Set<SFieldFlags> flags;

    protected SFieldScalar(String fieldName, SFieldFlags... flags) {
        this.fieldName = fieldName;
        this.flags = flags.length == 0 ? EnumSet.noneOf(SFieldFlags.class) : EnumSet.of(flags[0], flags);
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isPrimary() {
        return flags.contains(SFieldFlags.SPRIMARY_KEY);
    }

    public Set<SFieldFlags> getFlags() {
        return Set.copyOf(flags);
    }
}
