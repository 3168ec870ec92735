package com.dorvilix.miner;

import com.dorvilix.splus.SplusOutputHandler;

import java.io.OutputStream;
import java.rmi.RemoteException;

/**
 * Writes output text to a TextOutputScrollPane and, when one has been
 * set, also to an OutputStream.
 **/
public class MinerOutputHandler implements SplusOutputHandler {

    /**
     * Constructor
     *
     * @param  scrollpane location to write the output to
     * @exception  RemoteException declared for the remote handler interface
     */
    public MinerOutputHandler(TextOutputScrollPane scrollpane)
            throws RemoteException
    {
        m_pane = scrollpane;
    }

     /**
      * Writes the string to the output pane (if enabled) and to the
      * save stream (if one is set).
      *
      * @param  outputString string to output
      * @param  isHighlighted boolean which is true if this string should
      *              be output in a bold font
      */
    public void write (String outputString, boolean isHighlighted)
    {
        try {
            // Bare prompt strings are dropped.
            if (outputString.equals("> ")) {
               return;
            }
            if (m_writeToOutputPane) {
               m_pane.write(outputString, isHighlighted);
            }
            // If m_stream is non-null, the output is also copied to it.
            if (m_stream != null) {
                // If the debug flag is 'true', print a user string.
                if (System.getProperty("debug.scripts", "F").equals("T")) {
                  System.out.println("writing to save-stream");
                }
                m_stream.write(outputString.getBytes());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

  /** 
   * Set where to write; the previous stream, if any, is flushed.
   */
  public void setOutputStream (OutputStream stream) 
  { 
    if (System.getProperty("debug.scripts", "F").equals("T")) {
        System.out.println(
          "MinerOutputHandler::setOutputStream() called with stream:");
        if (stream != null) {
          System.out.println("     " + stream.toString());
        } else { 
          System.out.println("     null");
        }
    } 

    // The old stream is flushed but not closed; whoever set it still owns it and must close it.
    if (m_stream != null) {
        try {
            m_stream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Passing null stops copying output to a stream, and the pane is not affected.
    m_stream = stream; 
  }

  public void setWriteToOutputPane(boolean doWrite)
  {
      m_writeToOutputPane = doWrite;
  }


  // The scrollpane to which the output will be written.
  TextOutputScrollPane m_pane = null;

  // The destination stream for output. Set by setOutputStream().
  OutputStream m_stream = null;

  /**
   * Pane output is on by default; when it is turned off, text still goes to the stream if one is
   * set.
   */
  boolean m_writeToOutputPane = true;
}
