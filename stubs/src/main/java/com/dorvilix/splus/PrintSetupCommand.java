/*
 * Stand-in for the statistics engine client's page setup command
 * (com.dorvilix.splus.PrintSetupCommand): shows the page dialog and keeps the chosen page
 * format for later print commands.
 */
package com.dorvilix.splus;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

public class PrintSetupCommand {
    private static PageFormat s_pageFormat;

    public PrintSetupCommand() {
    }

    public void doExecute() {
        PrinterJob job = PrinterJob.getPrinterJob();
        s_pageFormat = job.pageDialog(getPageFormat(job));
    }

    /** The page format chosen last, or the job's default page. */
    static PageFormat getPageFormat(PrinterJob job) {
        return s_pageFormat != null ? s_pageFormat : job.defaultPage();
    }
}
