/*
 * Shows the canvases of a graph device as tabs in one frame, with File, View and Options menus.
 * The frame is also its own Pageable and Printable, so each tab prints as one page. The
 * constructor builds the tab pane, menus and Escape binding, shows the frame, and then corrects
 * its size so the canvas area matches the requested size. Closing the window runs exitFunction,
 * which unlinks the canvases and then either asks the engine to close the device or warns the
 * user. Print and page setup each run on a separate thread, and saveAs hands the same tab pane to
 * an export command.
 */
package com.dorvilix.miner.graph;

import com.dorvilix.gdevice.SCanvas;
import com.dorvilix.miner.AcceleratorOptionPane;
import com.dorvilix.miner.MinerApp;
import com.dorvilix.miner.ModifiableViewerFrame;
import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.graph.GraphColorsDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Frame that shows the canvases of a graph device in tabs.
 * The initial canvas is passed as a parameter to the constructor.
 *
 */
public class GraphFrame extends ModifiableViewerFrame implements Pageable, Printable
{
   /* private members */
   CanvasTabbedPane paneTabs;
   /**
    * Shared by all frames and incremented only when a frame is built without a title, so untitled
    * windows are numbered 1, 2, 3 and so on in creation order.
    */
   static int graphNameCounter = 0;

   /** Constructor which accepts a canvas as parameter and delegates to more general one. */
   public GraphFrame (SCanvas canvasNew)
   {
      // A null title, icon and location select the defaults in the full constructor: a numbered
      // title, no icon and the platform's placement.
      this(canvasNew, null, null, null);
   }

   /** Constructor which creates the window and puts a panel onto it. The panel is the
    *	graph being drawn */
   public GraphFrame (SCanvas canvasNew, String title, Image icon, Point location)
   {
      if (title == null)
         title = "Graph Window " + ++graphNameCounter;
      setTitle(title);
      setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

      /* Use tabbed canvas panel to display canvases. */
      paneTabs = new CanvasTabbedPane();
      JComponent contentPane = (JComponent)getContentPane();
      contentPane.setLayout(new BorderLayout());
      contentPane.add(paneTabs, BorderLayout.CENTER);

      paneTabs.setActiveCanvas(canvasNew);
      paneTabs.addCanvasTab(canvasNew);

      // windowClosed fires after dispose, so both the Close menu item and the window's close box
      // (DISPOSE_ON_CLOSE) reach exitFunction through this listener.
      addWindowListener(new WindowAdapter ()
      {
         public void windowClosed (WindowEvent e)
         {
            exitFunction();
         }
      });

      JMenuBar menuBar = new JMenuBar();

      JMenu menu = new JMenu(MinerApp.getText("graph_frame_file"));
      menu.setMnemonic(KeyEvent.VK_F);
      menuBar.add(menu);

      menu.add(newMenuItem(MinerApp.getText("graph_frame_saveas"), 'A', new ActionListener()
      {
         public void actionPerformed (ActionEvent evt)
         {
            saveAs(GraphFrame.this, SplusSystem.getCwd());
         }
      }));

      menu.add(newMenuItem(MinerApp.getText("graph_frame_print"), 'P', new ActionListener()
      {
         public void actionPerformed (ActionEvent evt)
         {
            doPrint();
         }
      }));
      menu.add(newMenuItem(MinerApp.getText("graph_frame_print_setup"), 'U', new ActionListener()
      {
         public void actionPerformed (ActionEvent evt)
         {
            // The page dialog is modal, so it runs on its own thread and the menu action returns
            // at once; the format the user picks becomes the application default that
            // getPageFormat and PrintThread later read.
            Thread thrd = new Thread()
            {
               public void run()
               {
                  PrinterJob job = PrinterJob.getPrinterJob();
                  MinerApp.setDefaultPageFormat(job.pageDialog(MinerApp.getPrintAttributeSet()));

                  // Focus goes to the main view first and then back to this frame, so this frame
                  // ends up focused.
                  if (MinerApp.getMainFrame() != null)
                     MinerApp.getCurrentView().requestFocus();

                  GraphFrame.this.requestFocus();
               }
            }; /* end of thread */
            thrd.start();
         } /* end of action performed */
      }));

      menu.addSeparator();

      menu.add(newMenuItem(MinerApp.getText("graph_frame_close"), 'C', new ActionListener()
      {
         public void actionPerformed (ActionEvent evt)
         {
            dispose();
         }
      }));

      menu = new JMenu(MinerApp.getText("graph_frame_view"));
      menu.setMnemonic(KeyEvent.VK_V);
      menuBar.add(menu);

      /* zoom graph submenu */
      JMenu submenu = new JMenu(MinerApp.getText("graph_frame_zoom_graph"));
      submenu.add(newMenuItem(MinerApp.getText("graph_frame_zoom_in"), new ActionListener()
      {
         public void actionPerformed (ActionEvent evt)
         {
            // The zoom-in factor 1.5 and the zoom-out factor 2/3 are reciprocals, so one zoom in
            // followed by one zoom out gives back the starting scale (1.5 × 2/3 = 1).
            paneTabs.zoom(1.5);
         }
      }));
      submenu.add(newMenuItem(MinerApp.getText("graph_frame_zoom_out"), new ActionListener()
      {
         public void actionPerformed (ActionEvent evt)
         {
            paneTabs.zoom(2.f/3.f);
         }
      }));
      submenu.add(newMenuItem(MinerApp.getText("graph_frame_zoom_to_rect"), new ActionListener()
      {
         public void actionPerformed (ActionEvent evt)
         {
            paneTabs.zoomToRect();
         }
      }));
      submenu.add(newMenuItem(MinerApp.getText("graph_frame_fit_to_window"), new ActionListener()
      {
         public void actionPerformed (ActionEvent evt)
         {
            paneTabs.zoomToFrame();
         }
      }));
      menu.add(submenu);

      menu = new JMenu(MinerApp.getText("graph_frame_options"));
      menu.setMnemonic(KeyEvent.VK_P);
      menuBar.add(menu);

      JMenuItem colorsItem = newMenuItem(MinerApp.getText("graph_frame_set_graph_colors"), 'C', new ActionListener()
      {
         public void actionPerformed (ActionEvent evt)
         {
            // Graph colors can be set only in legacy graphics mode; in any other mode the user
            // gets an error dialog and no color dialog opens.
            if (!com.dorvilix.splus.graph.GraphFrame.isLegacyGraphicsMode())
            {
               AcceleratorOptionPane.showOKDialog(
                  GraphFrame.this,
                  com.dorvilix.splus.graph.GraphFrame.getColorSetErrorMsg(),
                  com.dorvilix.splus.graph.GraphFrame.getColorSetErrorTitle(),
                  JOptionPane.ERROR_MESSAGE);
               return;
            }

            SCanvas canvas = paneTabs.getCanvas();
            // The color dialog works on whichever canvas is active when the menu item is chosen.
            GraphColorsDialog dlg = new GraphColorsDialog(GraphFrame.this, canvas, true);
            dlg.show();
         }
      });
      menu.add(colorsItem);
      menu.add(newMenuItem(MinerApp.getText("graph_frame_graph_options"), 'G', new ActionListener()
      {
         public void actionPerformed (ActionEvent evt)
         {
            GraphOptionsDialog dlg = new GraphOptionsDialog(GraphFrame.this);
            dlg.show();
         }
      }));

      setJMenuBar(menuBar);

      // Starts from the canvas's user size, or 520x390 when there is no canvas or a side is below
      // 1. Each side is then clamped to 100..1000, so 1200x50 becomes 1000x100. The frame is first
      // set 10 wider and 60 taller as an estimate for borders and the menu bar.
      Dimension userSize = null;
      if (canvasNew != null)
         userSize = new Dimension(canvasNew.getUserSize());
      if (userSize == null || userSize.width < 1 || userSize.height < 1)
         userSize = new Dimension(520, 390);
      userSize.width = Math.min(1000, Math.max(100, userSize.width));
      userSize.height = Math.min(1000, Math.max(100, userSize.height));
      setSize(userSize.width + 10, userSize.height + 60);

      if (icon != null)
         setIconImage(icon);

      if (location != null)
         setLocation (location);

      /* cancel button catches the escape key and quits */
      ActionListener cancelListener = new ActionListener ()
      {
         public void actionPerformed (ActionEvent e)
         {
            exitFunction();
            dispose();
         }
      };

      // WHEN_IN_FOCUSED_WINDOW makes Escape close the frame no matter which component inside it
      // has focus.
      getJMenuBar().registerKeyboardAction(
         cancelListener,
         KeyStroke.getKeyStroke("ESCAPE"),
         JComponent.WHEN_IN_FOCUSED_WINDOW);

      // The frame must be shown before layout gives the canvas component its real size. The
      // difference is then added to the frame size: if 520 was requested but the canvas got 500,
      // the frame grows by 20.
      show();
      // resize the frame so that the canvas gets the requested size
      Dimension canvasSize = paneTabs.getCanvasComponent().getSize();
      setSize(
         getWidth() + userSize.width - canvasSize.width,
         getHeight() + userSize.height - canvasSize.height);

   } /* constructor */

   JMenuItem newMenuItem (String text, char mnemonic, ActionListener actionListener)
   {
      JMenuItem menuItem = newMenuItem(text, actionListener);
      menuItem.setMnemonic(mnemonic);
      return menuItem;
   }

   JMenuItem newMenuItem (String text, ActionListener actionListener)
   {
      JMenuItem menuItem = new JMenuItem(text);

      menuItem.addActionListener(actionListener);

      return menuItem;
   } /* newMenuItem */

   public CanvasTabbedPane getCanvasTabbedPane()
   {
      return paneTabs;
   }

   /**
    * Acts only for a positive device number. After unlinking the canvases it either sends the
    * close command to the engine, so device 3 gives {dev.off(3);vector("missing",0)}, or, when
    * there is no query handler, warns that the device stays open.
    */
   private void exitFunction()
   {
      int deviceNumber = paneTabs.getDeviceNumber();
      if (deviceNumber > 0)
      {
         paneTabs.unlinkCanvases();

         if (SplusSystem.getEngineQueryHandler() != null)
         {
            String devOffCmd = "{dev.off(" + deviceNumber + ");vector(\"missing\",0)}\n";
            SplusSystem.getEngineQueryHandler().processDataQuery(devOffCmd, 5);
         }

         else
         {
            String warn = "Closing this window does not close the S-PLUS device.\n" +
               "Execute dev.off(" + deviceNumber + ") to close the device.";

            AcceleratorOptionPane.showOKDialog(
               this,
               warn,
               MinerApp.getText("GraphFrame_message_warning"),
               JOptionPane.WARNING_MESSAGE);
         }
      }
   } // exitFunction

   public void doPrint()
   {
      // set a wait cursor
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // Printing runs on PrintThread so the print dialog does not block the menu action.
      PrintThread thrd = new PrintThread(this);
      thrd.start();

      // set the cursor back
      setCursor(Cursor.getDefaultCursor());

   } // doPrint

   /**
    * Shows the print dialog and, if the user confirms, validates the default page format, makes
    * the frame the job's Pageable and starts a separate thread for the actual printing. Focus is
    * returned to the main frame and then to this frame in either case.
    */
   protected class PrintThread extends Thread
   {
      private GraphFrame m_frame;

      public PrintThread (GraphFrame frame)
      {
         m_frame = frame;
      } // constructor

      public void run ()
      {
         PrinterJob pj = PrinterJob.getPrinterJob();
         // show the print dialog
         boolean doPrint = pj.printDialog(MinerApp.getPrintAttributeSet());
         if (doPrint)
         {
            pj.validatePage(MinerApp.getDefaultPageFormat());
            pj.setPageable(m_frame);
            // run the print thread
            new MinerApp.GenericPrintThread(pj).start();

         }
         MinerApp.getMainFrame().requestFocus();
         m_frame.requestFocus();
      } // run
   } // inner PrintThread

   /**
    * Prints the page with the given index.
    */
   public int print (Graphics g, PageFormat fmt, int iPage)
   {
      // Page index equals tab index; the shared static helper does the drawing.
      return printPage(g, fmt, iPage, paneTabs);
   }

   /**
    * Dynamically track the number of tabs currently present.
    */
   public int getNumberOfPages()
   {
      // The count is read at each call, so tabs added or removed before printing change the number
      // of pages.
      return paneTabs.getTabCount();
   } // getNumberOfPages

   public PageFormat getPageFormat(int pageIndex)
   {
      // Every page uses the same application-wide default format, the one chosen in Print Setup.
      return MinerApp.getDefaultPageFormat();
   }

   public Printable getPrintable(int pageIndex)
   {
      return this;
   }

   /** exports the graph pages using the export graph command */
   public File saveAs (Frame fr, File fiCurrentDirectory)
   {
      // Returns the current directory as it stands after the export, not necessarily the one
      // passed in.
      return savePages(fr, fiCurrentDirectory, paneTabs);
   } // void saveAs()

   // prints one canvas page, scaled to fit the imageable area
   private static int printPage (Graphics g, PageFormat fmt, int iPage, CanvasTabbedPane tabbedPane)
   {
      // Indices past the last tab end the job: with 2 tabs, pages 0 and 1 exist and page 2 returns
      // NO_SUCH_PAGE.
      if (iPage >= tabbedPane.getTabCount())
         return Printable.NO_SUCH_PAGE; // page does not exist

      SCanvas cv = tabbedPane.getCanvas(iPage);

      // The canvas's on-screen size is saved here and restored in finally, so the displayed canvas
      // keeps its size even if painting throws.
      int oldWidth = cv.getWidth(),
         oldHeight = cv.getHeight();
      try
      {
         // Keeps a 4-unit margin inside the imageable area and centers the best-fit size in it.
         // Example: a 468x648 area at (72,72) gives 460x640 from (76,76); a best fit of 460x345 is
         // moved down by (640-345)/2 = 147.
         int iWidth = (int)fmt.getImageableWidth() - 8;
         int iHeight = (int)fmt.getImageableHeight() - 8;
         int iX = (int)fmt.getImageableX() + 4;
         int iY = (int)fmt.getImageableY() + 4;

         Dimension bestSize = cv.getBestFitSize(new Dimension(iWidth, iHeight));
         cv.setSize(bestSize.width, bestSize.height);
         g.translate(iX + (iWidth - bestSize.width)/2, iY + (iHeight - bestSize.height)/2);
         cv.paint(g);
      }
      finally
      {
         cv.setSize(oldWidth, oldHeight);
      }
      return PAGE_EXISTS;
   } // printPage

   // exports all canvas pages and returns the current directory
   private static File savePages (Frame fr, File fiCurrentDirectory, CanvasTabbedPane tabbedPane)
   {
      if (fiCurrentDirectory != null)
         SplusSystem.setCwd(fiCurrentDirectory);

      // The export command gets the tab pane through its constructor and also through its field
      // before it runs.
      ExportGraphCommand cmd =  new ExportGraphCommand(fr, tabbedPane);
      cmd.m_iminer_canvasPane = tabbedPane;
      cmd.doExecute();
      return SplusSystem.getCwd();
   } // savePages

} // GraphFrame class
