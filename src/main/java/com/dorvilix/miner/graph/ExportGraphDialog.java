/*
 * Gives the inherited export dialog the title "Save As". Adds a file extension to the chosen path
 * based on the format tag at the end of the selected filter's description.
 */
package com.dorvilix.miner.graph;

import java.awt.Frame;

public class ExportGraphDialog
	extends com.dorvilix.splus.graph.ExportGraphDialog
{
    public ExportGraphDialog (ExportGraphCommand cmd, Frame thatFrame)
    {
		super (cmd, thatFrame);
		this.setTitle ("Save As");
	}

	protected void setImageFilename() {
		m_cmd.setImageFilename(
			appendFileExtension(m_fileChooser.getSelectedFile().getPath(),
								m_fileChooser.getFileFilter().getDescription()));
	}

	/**
	 * Appends the extension for the trailing format tag unless the path already ends with it in
	 * any letter case. For example, "chart" with a "(PNG)" filter gives "chart.png", and
	 * "chart.PNG" is left as it is. Unmatched descriptions leave the path unchanged.
	 */
	private String appendFileExtension(String str, String fileDesc) {
		if (fileDesc.endsWith("(JPEG)")) {
			if (!str.toUpperCase().endsWith("JPG"))
				str = str + ".jpg";
		} else if (fileDesc.endsWith("(TIFF)")) {
			if (!str.toUpperCase().endsWith("TIF"))
				str = str + ".tif";
		} else if (fileDesc.endsWith("(PNG)")) {
			if (!str.toUpperCase().endsWith("PNG"))
				str = str + ".png";
		} else if (fileDesc.endsWith("(PNM)")) {
			if (!str.toUpperCase().endsWith("PNM"))
				str = str + ".pnm";
		} else if (fileDesc.endsWith("(BMP)")) {
			if (!str.toUpperCase().endsWith("BMP"))
				str = str + ".bmp";
		}
		return str;
	}
}
