package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.common.Dataset;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

public class TimestampQueryBackedHistogram extends IHistogram {
    Dataset density;

    // column 0 of density holds the timestamps; an optional "weight" column weights each row
    public TimestampQueryBackedHistogram(Dataset density) {
        this.density = density;
    }

    @Override
    public float[] createHistogramArray(long startDate, long endDate, int width) {
        // Returns null when there is no data or no width; otherwise one value per pixel column.
        if (density != null && width > 0 && density.getRowCount() > 0) {
            float[] densityValues = new float[width];
            Arrays.fill(densityValues, 0f);

            // densities must be normalized to 0.0 - 1.0 range
            int row, x, rowCount = density.getRowCount();
            int weight, weightCol;
            long nextDate, dateStart;
            int maxWeight = 0;
            // A negative search result encodes the insertion point, so this recovers the first row
            // at or after the start time.
            if ((row = density.binarySearch(0, new Date(startDate))) < 0) {
                row = -(row + 1);
            }

            if (row < rowCount) {
                dateStart = startDate;
                weightCol = -1;
                try {
                    // see if there is a weight column
                    weightCol = density.getColumnIndex("weight");
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                } // ignore

                // start at this point in the dataset
                // step across that line, creating a pixel representing a weighted sum of hits during that time
                Date dt = getDensityDate(row, 0); // make sure ds dates are in sequence...
                for (x = 0; x < width && row < rowCount; x++) {
                    nextDate = widthToDate(x + 1, startDate, endDate, width);
                    weight = 0;

                    // Skips rows earlier than the current pixel's start, and rows without a date; it
                    // stops at the last row instead of running past the end.
                    while ((dt == null || dt.getTime() < dateStart) && (row + 1) < density.getRowCount()) {
                        row++;
                        dt = getDensityDate(row, 0);
                    }

                    // Sums every row falling before the next pixel boundary, by its weight value
                    // or as a count of one.
                    while (dt == null || dt.getTime() < nextDate) {
                        if (dt == null) {
                            // a row without a date is passed over, not counted
                        } else if (weightCol != -1) {
                            weight += ((Number) density.getValueAt(row, weightCol)).intValue();
                        } else {
                            weight++;
                        }

                        // Running off the end leaves the row index at the row count, which also
                        // ends the outer loop.
                        if (++row < rowCount) {
                            dt = getDensityDate(row, 0);
                        } else { // escape out. we're off the end
                            break;
                        }
                    }

                    densityValues[x] = weight;
                    maxWeight = Math.max(maxWeight, weight);
                    dateStart = nextDate;
                }
            }

            // Scales by the largest column so the busiest pixel is 1.0; with weights 2, 4, 0 the
            // result is 0.5, 1.0, 0.0. All-zero weights stay zero.
            if (maxWeight > 0) {
                for (int i = 0; i < width; i++) {
                    float f = densityValues[i];
                    f /= (float) maxWeight;
                    densityValues[i] = f;
                }
            }

            return densityValues;
        }

        return null;
    }

    /**
     * Accepts Date values or strings in yyyy-MM-dd HH:mm:ss[.fffffffff] form; anything else, or an
     * unparseable string, gives null.
     */
    protected Date getDensityDate(int row, int column) {
        Date densityDate = null;
        Object value = density.getValueAt(row, column);
        if (value instanceof Date) {
            densityDate = (Date) value;
        } else if (value instanceof String) {
            try {
                densityDate = Timestamp.valueOf(value.toString());
            } catch (IllegalArgumentException e) {
                ;
            }
        }
        return densityDate;
    }


}
