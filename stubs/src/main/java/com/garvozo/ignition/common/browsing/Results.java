// Stand-in for the host platform: the results of a browse, with the quality of the browse.
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Results<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<T> results;
    private final QualityCode resultQuality;

    public Results(Collection<? extends T> results) {
        this(results, QualityCode.Good);
    }

    public Results(Collection<? extends T> results, QualityCode resultQuality) {
        this.results = results == null ? new ArrayList<>() : new ArrayList<>(results);
        this.resultQuality = resultQuality;
    }

    public Collection<T> getResults() {
        return results;
    }

    public QualityCode getResultQuality() {
        return resultQuality;
    }
}
