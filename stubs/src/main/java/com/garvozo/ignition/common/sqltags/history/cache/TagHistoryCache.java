// Stand-in for the host platform: tag history cache (common.sqltags.history.cache).
package com.garvozo.ignition.common.sqltags.history.cache;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryProvider;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side cache of tag history results. Only ranges that lie wholly in the past are kept (their
 * data no longer changes); query flag 2 bypasses the cache.
 */
public class TagHistoryCache {
    private static final int MAX_ENTRIES = 32;
    private static final int FLAG_BYPASS_CACHE = 2;
    private static final TagHistoryCache INSTANCE = new TagHistoryCache();

    private volatile boolean enabled = true;
    private final Map<List<Object>, Dataset> entries = new LinkedHashMap<List<Object>, Dataset>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<List<Object>, Dataset> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    public static TagHistoryCache getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            synchronized (entries) {
                entries.clear();
            }
        }
    }

    public Dataset query(TagHistoryQueryProvider provider, TagHistoryQueryParams params) throws Exception {
        Date end = params.getEndDate();
        boolean cacheable = enabled && end != null && end.getTime() < System.currentTimeMillis()
                && (params.getQueryFlags() == null || !params.getQueryFlags().hasFlag(FLAG_BYPASS_CACHE));
        if (!cacheable) {
            return provider.query(params);
        }
        List<Object> key = Arrays.asList(String.valueOf(params.getPaths()), params.getStartDate(), end,
                params.getReturnSize(), params.getAggregationMode(), params.getReturnFormat(),
                params.getAliases(), params.getColumnAggregationModes(), params.getQueryFlags());
        synchronized (entries) {
            Dataset hit = entries.get(key);
            if (hit != null) {
                return hit;
            }
        }
        Dataset result = provider.query(params);
        if (result != null) {
            synchronized (entries) {
                entries.put(key, result);
            }
        }
        return result;
    }
}
