/*
 * Stand-in for the statistics engine client's print command (com.dorvilix.splus.PrintCommand):
 * prints a SplusPrintable through java.awt.print with the page format of PrintSetupCommand.
 */
package com.dorvilix.splus;

import java.awt.Component;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;

public class PrintCommand {
    private final SplusPrintable m_printable;
    private final Component m_parent;

    public PrintCommand(SplusPrintable printable, Component parent) {
        m_printable = printable;
        m_parent = parent;
    }

    public void doExecute() {
        PrinterJob job = PrinterJob.getPrinterJob();
        // Pages are printed until the printable answers NO_SUCH_PAGE.
        job.setPrintable(m_printable, PrintSetupCommand.getPageFormat(job));
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException e) {
                JOptionPane.showMessageDialog(m_parent, e.getMessage(), "Print", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
