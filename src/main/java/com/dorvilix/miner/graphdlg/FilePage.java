package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.graphdlg.controls.MinerButton;
import com.dorvilix.miner.graphdlg.controls.MinerControlMetrics;
import com.dorvilix.miner.graphdlg.controls.MinerFunctionInfo;
import com.dorvilix.miner.graphdlg.controls.MinerGroupPanel;
import com.dorvilix.miner.graphdlg.controls.MinerInvisibleControl;
import com.dorvilix.miner.graphdlg.controls.MinerWideBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerWideComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerWideTextField;
import com.dorvilix.splus.SplusSystem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/******************************************************************************
This is the standard file location panel provided with Miner graphing node
dialogs.  It provides a place to enter an export file name, and also allows
you to set the type of file used.  It pops up a file chooser to help pick
the filename.  If one of the file type filters is chosen in the file chooser,
the file type control is set to the matching value automatically.  This page
can be included in any graphing dialog using standard function information
control syntax.
******************************************************************************/
public class FilePage extends JPanel {
  MinerWideTextField fileName;
  ExportFileTypeControl fileTypeControl;
  MinerInvisibleControl fileTypeCode;
  MinerButton fileButton;
  /**
   * Created on the first Browse click and then reused, so later clicks keep the chooser's last
   * directory and filter.
   */
  JFileChooser fileChooser = null;

  /**
   * The constructor designs the panel layout and controls.  Also sets
   * up the action listener to handle the selection of one of the file
   * types.
   */
  public FilePage(MinerFunctionInfo funcInfo) {
    setName(ChartBuilder.getText("graph_dialog_file_text"));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    MinerGroupPanel fileGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_saveto_file"));
    add(fileGroup);

    //******************************************************************************
    // Create the filename text entries for entry or button selection
    //******************************************************************************
    fileName = new MinerWideTextField(ChartBuilder.getText("graph_dialog_file_name"), 'N');
    fileGroup.add(fileName);
    funcInfo.add(fileName, "fileName", true);

    fileButton = new MinerButton(ChartBuilder.getText("graph_dialog_browse_text"), 'B');
    fileButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        int exitStatus;

        //******************************************************************************
        // Do this if the file chooser has never been created before
        //******************************************************************************
        if (fileChooser == null) {
          // Opens in the S-PLUS working directory, which is updated after each approved selection.
          fileChooser = new JFileChooser(SplusSystem.getCwd());
          fileChooser.setDialogTitle(ChartBuilder.getText("graph_dialog_select_file"));

          //******************************************************************************
          // Set up the default file filters to support the extensions
          //******************************************************************************
          for (int i = 1; i < extensionList.length; i++)
            fileChooser.addChoosableFileFilter(new LocalExtensionFileFilter(extensionList[i],
                                                                            typeDescriptionList[i]));
          // Starting from index 1 skips the "Unspecified" entry, whose empty extension would
          // accept every file; "accept all" is then selected as the starting filter.
          fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
        }

        exitStatus = fileChooser.showDialog(null, "OK");
        if (exitStatus == JFileChooser.APPROVE_OPTION) {
          fileName.setValue(fileChooser.getSelectedFile().getAbsolutePath());
          String filterDesc = fileChooser.getFileFilter().getDescription();
          // "All" only appears in the chooser's accept-all filter, so that filter leaves the type
          // unchanged. Any other description exactly matches an entry in typeDescriptionList,
          // which selects that entry in the type combo and fires its listener.
          if (!filterDesc.startsWith("All"))
            fileTypeControl.setValue(filterDesc);
          SplusSystem.setCwd(fileChooser.getCurrentDirectory());
        }
      }
    });

    Box fileButtonBox = new Box(BoxLayout.X_AXIS);
    fileButtonBox.add(Box.createHorizontalGlue());
    fileButtonBox.add(fileButton);
    fileButtonBox.add(Box.createHorizontalStrut(10));

    fileGroup.add(Box.createVerticalStrut(5));
    fileGroup.add(fileButtonBox);
    fileGroup.add(Box.createVerticalStrut(5));
    // Adds blank space one control-height tall between the browse button and the file type list.
    fileGroup.add(Box.createVerticalStrut(MinerControlMetrics.getFullDimension().height));

    //******************************************************************************
    // The user selects export file type here.
    //******************************************************************************
    fileTypeControl = new ExportFileTypeControl();
    fileGroup.add(fileTypeControl);
    // Registered with an empty name so it stays part of the dialog; fileTypeCode carries the value
    // passed on as "fileType".
    funcInfo.add(fileTypeControl, "");

    // Starts empty, which matches typeCodeList[0] for the "Unspecified file format" entry.
    fileTypeCode = new MinerInvisibleControl("");
    fileGroup.add(fileTypeCode);
    funcInfo.add(fileTypeCode, "fileType", true);

    add(new MinerWideBoxFiller());
  }

  //******************************************************************************
  // The file chooser uses this list of file types to provide file filters
  //******************************************************************************
  private static String[] typeCodeList =
    { "", "PDF", "WMF", "EPS", "PS", "SVG", "SPJ", "JPG", "TIF", "PNG", "PNM", "BMP" };

  /**
   * typeCodeList, typeDescriptionList and extensionList are parallel arrays. Combo index i maps to
   * typeCodeList[i], and filter i uses extensionList[i]. All three must keep the same length and
   * order, for example index 1 = "PDF", the .pdf description, and ".pdf".
   */
  private static final String[] typeDescriptionList = {
    "Unspecified file format",
    "Adobe Portable Document Format (*.pdf)",
    "Windows Metafile (*.wmf)",
    "Encapsulated Postscript (*.eps)",
    "Postscript (*.ps)",
    "Scalable Vector Graphics (*.svg)",
    "S-PLUS Graphlet (*.spj)",
    "JPEG (*.jpg)",
    "TIFF (*.tif)",
    "Portable Network Graphics (*.png)",
    "Portable Any Map (*.pnm)",
    "Bitmap (*.bmp)"
    };

  private static final String[][] extensionList = {
    {""}, {".pdf"}, {".wmf"}, {".eps"}, {".ps"}, {".svg"}, {".spj"},
    {".jpg"}, {".tif"}, {".png"}, {".pnm"}, {".bmp"}
    };

  /**
   * The file type control provides a pulldown list of the different types
   * of files this node will support export to.  The list comes from above.
   * Selecting an entry records the matching type code in a hidden control.
   */
  private class ExportFileTypeControl extends MinerWideComboBox {

    /** Standard constructor */
    ExportFileTypeControl() {
      // The combo entries are the descriptions, so the selected index is also the index into
      // typeCodeList.
      super(ChartBuilder.getText("graph_dialog_file_type"), 'T', typeDescriptionList);
      setEditable(false);
      addActionListener(new ExportFileTypeListener());
    }
  }

  /**
   * This listener handles the selection of the export type control, updating the
   * hidden variable which is supplied to the S-PLUS function.
   */
  private class ExportFileTypeListener
    implements ActionListener {

    int indexValue;
    String codeValue, delimiterValue;

    /** Standard constructor */
    ExportFileTypeListener() {}

    /** Sets the hidden export type control to the type code for the file format */
    public void actionPerformed(ActionEvent ae) {
      // With a non-editable combo showing the fixed list, the index stays within typeCodeList; an
      // index of -1 (no selection) would throw.
      indexValue = fileTypeControl.getSelectedIndex();
      codeValue = typeCodeList[indexValue];
      fileTypeCode.setValue(codeValue);
    }
  }

  /**
   * This is a generic file filter that can be used by a java file
   * chooser to provide filenames with a specified file extension.
   */
  private class LocalExtensionFileFilter
    extends FileFilter {

    String[] extList;
    String description;

    /** Standard constructor taking a single string as extension */
    public LocalExtensionFileFilter(String ext, String descr) {
      extList = new String[] {ext};
      description = descr;
    }

    /** Alternate constructor taking an array of strings as extensions */
    public LocalExtensionFileFilter(String[] ext, String descr) {
      extList = ext;
      description = descr;
    }

    /** File chooser calls this to see if a particular file should be accepted */
    public boolean accept(File file) {
      boolean status = true;

      // Directories always pass so the user can navigate. An empty first extension accepts every
      // file.
      status = (file.isDirectory() || extList[0].equals(""));
      if (!status) {
        // Lowercasing makes the match ignore case, for example "PLOT.PDF" matches ".pdf"; the
        // extensions themselves must be given in lowercase.
        String fileName = file.getName().toLowerCase();
        for (int i = 0; i < extList.length; i++) {
          status = (status || fileName.endsWith(extList[i]));
        }
      }

      return (status);
    }

    /** File chooser calls this to get a label to put in the file chooser */
    public String getDescription() {
      return (description);
    }
  }

}
