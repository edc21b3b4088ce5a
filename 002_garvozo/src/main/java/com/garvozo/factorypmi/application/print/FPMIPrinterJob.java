package com.garvozo.factorypmi.application.print;

import java.awt.print.PrinterJob;

/**
 * Where the Vision client gets its printer jobs: the platform's printer job, with the job name
 * set so that print queues show the client's jobs as such.
 */
public class FPMIPrinterJob {
    public static final String JOB_NAME = "Vision Client";

    /**
     * Only static members; never instantiated.
     */
    private FPMIPrinterJob() {
    }

    public static PrinterJob getPrinterJob() {
        // Each call yields a fresh platform job, named before it is returned.
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(JOB_NAME);
        return job;
    }
}
