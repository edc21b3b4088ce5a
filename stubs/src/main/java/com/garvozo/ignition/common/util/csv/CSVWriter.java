// Stand-in for the host platform: writes lines of comma-separated values; every field is quoted,
// quotes inside a field are doubled.
package com.garvozo.ignition.common.util.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class CSVWriter implements Closeable {
    private final PrintWriter out;

    public CSVWriter(Writer writer) {
        this.out = new PrintWriter(writer);
    }

    /** Writes one line; a null field is written empty. */
    public void writeNext(String[] fields) {
        if (fields == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            if (fields[i] != null) {
                sb.append('"').append(fields[i].replace("\"", "\"\"")).append('"');
            }
        }
        out.print(sb.append('\n'));
    }

    public void flush() {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.flush();
        out.close();
    }
}
