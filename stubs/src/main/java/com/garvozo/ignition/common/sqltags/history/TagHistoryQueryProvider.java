// Stand-in for the host platform: tag history query provider (common.sqltags.history).
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Dataset;

public interface TagHistoryQueryProvider {
    Dataset query(TagHistoryQueryParams params) throws Exception;
}
