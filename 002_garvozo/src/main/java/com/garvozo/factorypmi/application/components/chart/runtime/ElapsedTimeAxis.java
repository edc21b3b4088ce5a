/*
 * Shows numeric axis values, read as milliseconds, as elapsed-time labels by formatting them
 * through a date pattern shifted by that pattern's own zero instant. Automatic tick selection is
 * off, so ticks fall at a fixed spacing, and changing either the spacing or the pattern rebuilds
 * the tick unit.
 */
package com.garvozo.factorypmi.application.components.chart.runtime;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;

public class ElapsedTimeAxis extends NumberAxis
{
    private int tickSize = 1000;
    private String format = "H:mm:ss:SSS";

    public ElapsedTimeAxis()
    {
        // Without this, NumberAxis would replace the fixed unit with one chosen from its standard
        // set.
        setAutoTickUnitSelection(false);
        setTickUnit(new NumberTickUnit(tickSize, new ElapsedTimeFormat(format)));
    }

    public int getTickSize()
    {
        return tickSize;
    }

    public void setTickSize(int tickSize)
    {
        this.tickSize = tickSize;
        setTickUnit(new NumberTickUnit(tickSize, new ElapsedTimeFormat(format)));
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat(String format)
    {
        this.format = format;
        setTickUnit(new NumberTickUnit(tickSize, new ElapsedTimeFormat(format)));
    }

    private static class ElapsedTimeFormat extends NumberFormat
    {
        SimpleDateFormat format;
        long base = 0;

        /**
         * One Date is reset on every call rather than allocated per label.
         */
        Date tempDate = new Date();

        ElapsedTimeFormat(String formatString)
        {
            format = new SimpleDateFormat(formatString);
            String zeros = formatString.replaceAll("[a-zA-Z]", "0"); // letters to zeros, rest kept
            try
            {
                // Parsing the all-zero text gives the instant the pattern prints as zero, so with
                // the default pattern a value of 0 formats as 0:00:00:000; if parsing fails, base
                // stays 0.
                Date zeroDate = format.parse(zeros);
                base = zeroDate.getTime();
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }

        public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)
        {
            return format((long) number, toAppendTo, pos);
        }

        public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos)
        {
            String prepend = "";
            long timeInMillis;
            // Negatives print a minus sign and the magnitude, e.g. -1500 becomes base + 1500 and
            // shows as -0:00:01:500.
            if (number < 0)
            {
                prepend = "-";
                timeInMillis = base - number;
            }
            else
            {
                timeInMillis = base + number;
            }
            tempDate.setTime(timeInMillis);
            return toAppendTo.append(prepend).append(format.format(tempDate));

        }

        public Number parse(String source, ParsePosition parsePosition)
        {
            throw new UnsupportedOperationException();
        }
    }
}
