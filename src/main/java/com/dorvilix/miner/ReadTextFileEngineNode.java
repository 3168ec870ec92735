/*
 * Configures a file-reading process for delimited text from stored node properties, and separately
 * samples the head of the file to produce warnings and a row estimate. procSetProperties copies
 * the path, delimiter, encoding, line width and row ranges onto a CNKProcFile.
 * updateDataSourceInfoWarnings runs the nested Scanner over the first lines and stores its
 * warnings and an estimatedRows value in the info properties. procGetEstimatedNumRows later reads
 * that value back through getDataSourceInfo. Under a BDLManager, the delimiter fallback, the
 * look-line count and the warnings all narrow.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Implements the readTextFile-specific behavior
 *
 */
public class ReadTextFileEngineNode extends ReadOtherFileEngineNode {


  /**
   * True only when a manager is present and is a BDLManager; callers use it to skip the
   * userDelimiter fallback, force 32 look lines and limit warnings to line width.
   */
  private boolean runningInBDLManager() {
    EngineNetworkManager mgr = getNetworkManager();
    return (mgr != null) && (mgr instanceof BDLManager);
  }
  
  /**
   * Prefers "delimiter". An empty value falls back to "userDelimiter" (default comma) only outside
   * a BDLManager, so under a BDLManager the result may be empty.
   */
  private String getDelimiterString(XTProps props) {
    String delim = props.getValue("delimiter", "");
    if ( (!runningInBDLManager()) && (delim.length() == 0) ) {
      delim = props.getValue("userDelimiter", ",");
    }
    return delim;
  }

  
  @Override
  public void procSetProperties(CNKProc proc, XTProps props) 
      throws Exception {

    CNKProcFile fProc = (CNKProcFile)proc;
    // The stored path goes through the network manager's getAbsolutePath before reaching the
    // process; updateDataSourceInfoWarnings resolves it the same way.
    fProc.setFileName(getNetworkManager().getAbsolutePath(props.getValue("filePath", "")));
    fProc.setFileType("ASCII");

    String delim = getDelimiterString(props);
    fProc.setDelimiter(delim);

    setFileProcColumns(fProc, props);

    setFileRange(fProc, props);
    
    fProc.setExternalEncoding(props.getValue("textEncoding",
                                             "ASCII"));
    
    // Widths under 32 KiB are raised to exactly 32768, so a missing or zero setting also yields
    // 32768; updateDataSourceInfoWarnings applies the same floor.
    int maxLineWidth = props.getInt("maxLineWidth", 0);
    if(maxLineWidth < 32*1024) {
      maxLineWidth = 32*1024;
    }
    
    fProc.setTxtMaxLineWidth(maxLineWidth);

    fProc.setSeparateDelimiters(props.getBoolean("separateDelimiters", true));

    // asciiStart/EndRow refer to the sample range while start/endRow
    // are the full file range.

    long asciiStartRow = props.getLong("asciiStartRow", -1L);
    long asciiEndRow = props.getLong("asciiEndRow", -1L);
    // Stored values are decremented, so a saved 1 becomes 0; negative values, including the -1
    // default, stay as the "unset" marker.
    if(asciiStartRow >= 0) {
      asciiStartRow--;
    }
    if(asciiEndRow >= 0) {
      asciiEndRow--;
    }

    // upgrade old properties; startRow/endRow stored full file sampling range
    if(props.getValue("asciiStartRow", null) == null) {
      asciiStartRow = props.getLong("startRow", -1L);
    }
    if(props.getValue("asciiEndRow", null) == null) {
      asciiEndRow = props.getLong("endRow", -1L);
    }

    if(asciiEndRow < asciiStartRow) {
      // use -1 to move to end of file
      asciiEndRow = -1L;
    }

    // Only explicitly stored useColumnNames=false triggers this extra shift, and only for rows
    // already above zero; for example a stored 5 becomes 4 above and 3 here.
    if(!hasBDLProps(props)) {
      // UI-specific row handling
      if(props.getValue("useColumnNames", null) != null) {
        if(!props.getBoolean("useColumnNames", true)) {
          // we're off by one
          if(asciiStartRow > 0) {
            asciiStartRow--;
          }
          if(asciiEndRow > 0) {
            asciiEndRow--;
          }
        }
      }
    }

    fProc.setAsciiStartRow(asciiStartRow);
    fProc.setAsciiEndRow(asciiEndRow);

    // full file range: no subsampling
    fProc.setStartRow(0L);
    fProc.setEndRow(-1L);

    // Any value below 1 becomes 0, which the scanner treats as no line limit.
    int lookLines = props.getInt("lookMaxLines", 32);
    if(lookLines < 1) {
      lookLines = 0;
    }

    // look lines are counted from the start of the file
    if(lookLines > 0 && asciiStartRow >= 0) {
      // Example: lookMaxLines 32 with asciiStartRow 10 gives 42, so the look window still covers
      // 32 lines after the sample start.
      lookLines += asciiStartRow;
    }

    fProc.setTxtLookMaxLines(lookLines);

    setTextFormats(fProc, props, true);
  }

  /**
   * Returns the estimatedRows value written by updateDataSourceInfoWarnings, truncated to long, or
   * -1 when it is absent or reading the info throws.
   */
  @Override
  public long procGetEstimatedNumRows(CNKProc proc) {
    long estimatedLines = -1;

    try {
      XTProps info = getDataSourceInfo();
      estimatedLines = (long)info.getDouble("estimatedRows", -1);
    } catch(Exception ex) {
    }

    return estimatedLines;
  }

  

  /**
   * Scans the start of the text file and records warnings and
   * the estimated row count in the data source info.
   */
  @Override
  public void updateDataSourceInfoWarnings(XTProps currentProps,
                                           XTProps info) {
    

    try {
      String filename = currentProps.getValue("filePath", "");
      if(filename == null || filename.equals("")) {
        return;
      }

      filename = getNetworkManager().getAbsolutePath(filename);

      File file = new File(filename);
      if(!file.isFile()) {
        return;
      }

      // Empty, missing or non-regular files leave info untouched, so no warning or estimate is set
      // for them.
      long totalBytes = file.length();
      if(totalBytes == 0) {
        return;
      }

      String delim = getDelimiterString(currentProps);
      // Only the first character of the delimiter is scanned; an empty delimiter is scanned as a
      // comma.
      char delimChar = delim.length() == 0 ? ',' : delim.charAt(0);
      // Any encoding other than exactly "ASCII" is scanned as UTF-8.
      boolean isUTF8 = currentProps.getValue("textEncoding",
                                          "ASCII")
         .equals("ASCII") == false;

      int maxLineWidth = currentProps.getInt("maxLineWidth", 0);
      if(maxLineWidth < 32*1024) {
        maxLineWidth = 32*1024;
      }

      int lookLines = currentProps.getInt("lookMaxLines", 32);

      if(lookLines < 1) {
        lookLines = 0;
      }

      if(runningInBDLManager()) {
        lookLines = 32;
      }


      // Byte cap for the scan, for example 32 lines times 32768 gives 1,048,576 bytes; with
      // lookLines 0 it is 0 but unused, since the scanner then reads to end of file.
      long maxBytes = (long)lookLines * maxLineWidth;

      InputStream in = new BufferedInputStream(new FileInputStream(filename));
      ReadTextFileEngineNode.Scanner scan = new ReadTextFileEngineNode.Scanner();
      scan.scanFile(in, lookLines, maxBytes, delimChar, isUTF8, maxLineWidth);
      in.close();

      double avgLineWidth = scan.getAvgLineWidth();
      // Example: a 10000-byte file with an average of 50 bytes per line gives 200; a mean of 0.0,
      // as when fewer than two non-empty lines were seen, gives -1.
      long estimatedRows = avgLineWidth > 0.0 ? (long)((double)totalBytes / avgLineWidth) : -1;

      info.set("warning", scan.getWarnings(runningInBDLManager()));
      info.set("estimatedRows", estimatedRows);

      printlnDebug("text file scan of "+filename+
                   ": read "+scan.m_totalLines+" lines, "+
                   scan.m_totalBytes+" bytes, file len="+totalBytes+
                   ", avg line width="+(int)avgLineWidth+", est rows="+
                   estimatedRows+", good:bad utf8 bytes="+
                   scan.m_utf8GoodBytes+":"+scan.m_utf8BadBytes
                   );

    } catch(Exception ex) {
      // Any failure, including I/O, only prints a stack trace; info keeps whatever was set before
      // the failure.
      ex.printStackTrace();
    }
  }


  /**
   * Utility class to scan start of text file and calculate some
   * things that might be useful as warnings.
   */
  public static class Scanner {
    /**
     * The final 0 slot is overwritten in scanFile with the node's own delimiter; its description
     * stays empty.
     */
    int [] m_delimiterChars = { ',','\t', ' ', '\'', 0 };
    String[] m_delimiterDescriptions = { "comma delimited",
                                         "tab delimited",
                                         "single space delimited",
                                         "single quote delimited",
                                         ""};
    DelimProc [] m_delimiterProcessors;

    int         m_numDelimeters;

    /**
     * Bytes on the current line, excluding CR and LF; empty lines never reach the counters.
     */
    int         m_bytesOnLine = 0;
    int         m_selectedDelim;

    int         m_totalLines = 0;
    long        m_totalBytes = 0;
    Range       m_lineSizeRange = new Range();
    Range       m_allButFirstLineSizeRange = new Range();

    boolean     m_processingQuote = false;
    int         m_unterminatedQuotes = 0;

    int         m_utf8GoodBytes = 0;
    int         m_utf8BadBytes = 0;

    int                                 m_maxLineWidth = 0;

    // start of byte could legally be something
    final int UTF8_INIT = 0;
    // allowed after header byte start two byte encoded sequence
    final int UTF8_TWO_BYTE_HEADER = 1;
    // allowed after header byte start three byte encoded sequence
    final int UTF8_THREE_BYTE_HEADER = 2;
    //  second byte of three byte encoded sequence (other allowed bytes
    // are captured by header handling)
    final int UTF8_THREE_BYTE_SECOND = 3;

    /**
     * State for the UTF-8 check, carried across read buffers so a sequence split between reads is
     * still followed.
     */
    int m_utf8State = UTF8_INIT;

    boolean m_inUTF8 = false;

    /**
     * Not reentrant: it keeps its counts in fields and overwrites the last delimiter slot, so a
     * Scanner is used once per scan.
     */
    public void scanFile(InputStream in,
                         int maxLines, long maxBytes,
                         char delimChar, boolean inUTF8,
                         int maxLineWidth) {

      m_maxLineWidth = maxLineWidth;
      m_inUTF8 = inUTF8;
      m_numDelimeters = m_delimiterChars.length;
      // When delimChar already matches a standard entry, that slot is selected and the count
      // shrinks so the duplicate last slot is never fed bytes; a processor is still built for
      // every slot.
      m_selectedDelim = m_delimiterChars.length - 1;
      m_delimiterChars[m_selectedDelim] = delimChar;
      m_delimiterProcessors = new DelimProc[m_numDelimeters];

      for(int i = 0; i < m_numDelimeters; i++) {
        if(m_delimiterChars[i] == delimChar && i < m_selectedDelim) {
          // delimiter is already in the standard list: use that slot
          // and drop the extra last one
          m_selectedDelim = i;
          m_numDelimeters--;
        }
        m_delimiterProcessors[i] = new DelimProc(m_delimiterChars[i] == ' ');
      }

      int readByteIndex;

      byte [] inByteArray = new byte[ 64000 ];

      m_totalLines = 0;
      m_totalBytes = 0;

      // Reading continues until both the line and byte caps are hit; maxLines below 1 means read
      // to end of file.
      while(maxLines < 1 || (m_totalLines < maxLines && m_totalBytes < maxBytes)) {
        
        int readBytes = 0;
        try {
          readBytes = in.read(inByteArray);
        } catch(Exception ex) {
        }

        if(readBytes <= 0) {
         break;
        }

        // The final buffer is cut so exactly maxBytes bytes are examined at most.
        if(maxLines > 0 && (m_totalBytes + readBytes) > maxBytes) {
          readBytes = (int)(maxBytes - m_totalBytes);
        }

        m_totalBytes += readBytes;

        for(readByteIndex = 0; readByteIndex < readBytes; readByteIndex++) {
          // Java bytes are signed; adding 256 maps for example -1 to 255 so values cover 0 to 255.
          int c = (int)inByteArray[readByteIndex];

          if(c < 0) {
            c += 256;
          }


          // Plain ASCII bytes skip the UTF-8 check unless a multibyte sequence is in progress.
          if(m_utf8State != UTF8_INIT || c > 127) {
           utf8Interpret(c);
          }

          // ignore carriage returns
          if(c == '\r') {
           // nop
          } else if(c == '\n') {
            // this is a new line with chars on it
            if(m_bytesOnLine >= 1) {

              // A quote still open at end of line is closed and counted, so one stray quote cannot
              // hide delimiters on later lines.
              if(m_processingQuote) {
                // never found close, restore stream state, count it
                m_processingQuote = false;
                m_unterminatedQuotes++;
              }

              for(int i = 0; i < m_numDelimeters; i++) {
                m_delimiterProcessors[i].endOfLineProcessing();
              }

              if(m_totalLines > 0) {
                // first line is left out of the average line width
                m_allButFirstLineSizeRange.add(m_bytesOnLine);
              }
              m_lineSizeRange.add(m_bytesOnLine);

              m_totalLines++;

              if(maxLines > 0 && m_totalLines >= maxLines) {
                // Leaves only the byte loop; the outer condition then stops because m_totalLines
                // has reached maxLines.
                break;
              }

              m_bytesOnLine = 0;
            }
          } else {
            m_bytesOnLine++;

            if(c == '"') {
              m_processingQuote = !m_processingQuote;
            }

            // Delimiters inside double quotes are not counted as column breaks.
            if(!m_processingQuote) {
              for(int i = 0; i < m_numDelimeters; i++) {
                if(c == m_delimiterChars[i]) {
                  m_delimiterProcessors[i].gotDelimiter();
                }
              }
            }
          }
        }
      }
    }

    public String getWarnings(boolean bdlWarningsOnly) {

      StringBuffer buf = new StringBuffer();

      if(m_lineSizeRange.getNum() > 0 && m_maxLineWidth < m_lineSizeRange.getMax()) {
        int maxThousands = 1000*(1 + (int)(m_lineSizeRange.getMax() / 1000.0));
        addCRWarning(buf, MinerApp.getText("ReadTextFileEngineNode_msg_maxLineWidthNote")+" "+maxThousands);
      }

      if(bdlWarningsOnly) {
        return buf.toString();
      }

      boolean anyGoodDelim = false;

      // Alternative delimiters are suggested only when the chosen one fails good(); every passing
      // alternative adds its own note.
      if(m_delimiterProcessors[m_selectedDelim].good()) {
        anyGoodDelim = true;
      } else {
        for(int i = 0; i < m_numDelimeters; i++) {
          if(i != m_selectedDelim) {
            if(m_delimiterProcessors[i].good()) {
              anyGoodDelim = true;

              addCRWarning(buf, MinerApp.getText("ReadTextFileEngineNode_msg_betterDelimiterNote")+" "+m_delimiterDescriptions[i]);
            }
          }
        }
      }

      // Example: 300 good and 20 bad bytes passes, since 20 is under 50 and under 30.
      boolean looksLikeUTF8 = (m_utf8GoodBytes > 0) &&
        m_utf8BadBytes < 50 &&
        m_utf8BadBytes < ((double)m_utf8GoodBytes * .10);
      
      if(m_inUTF8 && !looksLikeUTF8) {
        addCRWarning(buf, MinerApp.getText("ReadTextFileEngineNode_msg_asciiEncodingBetterNote"));
      } else if(!m_inUTF8 && looksLikeUTF8) {
        addCRWarning(buf, MinerApp.getText("ReadTextFileEngineNode_msg_utf8EncodingBetterNote"));
      }

      if(!anyGoodDelim && m_utf8BadBytes > 150) {
        addCRWarning(buf, MinerApp.getText("ReadTextFileEngineNode_msg_notATextFileNote"));
      }

      return buf.toString();
    }

    private void addCRWarning(StringBuffer buf, String warning) {
      if(buf.length() > 0) {
        buf.append("\n");
      }
      buf.append(warning);
    }

    public double getAvgLineWidth() {
      return m_allButFirstLineSizeRange.getMean();
    }

    public boolean isLegalUTF8TwoByteHeader(int c) {
      // Headers 110xxxxx start two-byte sequences, 1110xxxx three-byte ones, and 10xxxxxx marks a
      // follow byte; any other byte of 128 or more counts as bad.
      return (c & 0xE0) == 0xC0;
    }

    public boolean isLegalUTF8ThreeByteHeader(int c) {
      return (c & 0xF0) == 0xE0;
    }

    public boolean isLegalUTF8FollowByte(int c) {
      return (c & 0xC0) == 0x80;
    }

    /**
     * A bad byte that is itself a valid header restarts a sequence instead of being dropped.
     */
    public void utf8InterpretHeader(int c) {
      if(c < 128) {
        m_utf8State = UTF8_INIT;
      } else if(isLegalUTF8TwoByteHeader(c)) {
        m_utf8State = UTF8_TWO_BYTE_HEADER;
      } else if(isLegalUTF8ThreeByteHeader(c)) {
        m_utf8State = UTF8_THREE_BYTE_HEADER;
      } else {
        m_utf8BadBytes++;
        m_utf8State = UTF8_INIT;
      }
    }

    // crudely interpret utf8 byte structure
    public void utf8Interpret(int c) {

      switch(m_utf8State) {
      case UTF8_INIT:
        if(c >= 128) {
          utf8InterpretHeader(c);
        }
        break;

      case UTF8_TWO_BYTE_HEADER:
        if(isLegalUTF8FollowByte(c)) {
          m_utf8GoodBytes += 2;
          m_utf8State = UTF8_INIT;
        } else {
          m_utf8BadBytes++;
          // assume that we know what this c is or it's a bad setup
          utf8InterpretHeader(c);
        }
        break;

      case UTF8_THREE_BYTE_HEADER:
        if(isLegalUTF8FollowByte(c)) {
          m_utf8State = UTF8_THREE_BYTE_SECOND;
        } else {
          m_utf8BadBytes++;
          utf8InterpretHeader(c);
        }
        break;

      case UTF8_THREE_BYTE_SECOND:
        if(isLegalUTF8FollowByte(c)) {
          m_utf8GoodBytes += 3;
          m_utf8State = UTF8_INIT;
        } else {
          // Both bytes already seen in the broken three-byte sequence count as bad.
          m_utf8BadBytes += 2;
          utf8InterpretHeader(c);
        }
        break;
      }
    }

    /**
     * Counts columns for one candidate delimiter per line: delimiters seen plus one, recorded at
     * end of line.
     */
    class DelimProc {
      Range m_numColumnsRange = new Range();
      int m_lastDelimIndex = -1;
      int m_numColumns = 0;
      boolean m_spaceDelim = false;

      DelimProc(boolean spaceDelim) {
        m_spaceDelim = spaceDelim;
      }

      void endOfLineProcessing() {
        m_numColumns++;
        m_numColumnsRange.add(m_numColumns);
        m_numColumns = 0;
        m_lastDelimIndex = -1;
      }

      void gotDelimiter() {
        // For space, a run of spaces counts once, and a space as the first byte of a line is
        // ignored, since m_bytesOnLine is already incremented when this is called.
        if(m_spaceDelim) {
         if(m_lastDelimIndex >= 0 && m_lastDelimIndex ==
           m_bytesOnLine - 1) {
           // repeat of space 
           m_lastDelimIndex = m_bytesOnLine;
           return;
         } else {
           m_lastDelimIndex = m_bytesOnLine;
         }

          if(m_bytesOnLine < 2) {
            // leading space
            return;
          }
        }

        m_numColumns++;
      }

      /**
       * Passes when every scanned line had the same column count and that count is above 1.
       */
      boolean good() {
        return m_numColumnsRange.gotAny() &&
          m_numColumnsRange.getMin() > 1 &&
          ( m_numColumnsRange.getMin() == m_numColumnsRange.getMax() );
      }
    }
  }

  /**
   * Running min, max, total and count of int samples; min and max are meaningful only after the
   * first add, and getMean returns 0.0 when empty.
   */
  public static class Range {
    int m_min;
    int m_max;
    long m_total = 0;
    int m_num = 0;

    Range() {
    }

    void add(int val) {
      if(m_num > 0) {
        if(val < m_min) {
          m_min = val;
        } else if(val > m_max) {
          m_max = val;
        }
      } else {
        m_min = val;
        m_max = val;
      }

      m_total += val;
      m_num++;
    }

    boolean gotAny() {
      return m_num > 0;
    }

    int getMin() { return m_min; }
    int getMax() { return m_max; }

    double getMean() {
      if(m_num > 0) {
        return (double)m_total / (double)m_num;
      }
      return 0.0;
    }

    int getNum() {
      return m_num;
    }
  }
}
