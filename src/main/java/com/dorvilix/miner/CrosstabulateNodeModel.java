package com.dorvilix.miner;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;

/**
 * Model for Crosstabulate nodes.
 */
public class CrosstabulateNodeModel extends ActivityNodeModel {

	private long m_numCounts = 1;
	
	/**
	 * Creates a Crosstabulate node model from configuration properties.
	 * 
	 * @param elt an XML-representation of a node.
	 */
	public CrosstabulateNodeModel( Element elt ) {
		super( elt );
	}
	
	/**
	 * Creates a Crosstabulate node model from configuration properties.
	 * 
	 * @param elt a compact representation of the node's properties.
	 */
	public CrosstabulateNodeModel( XTNetwork.NodeInfo elt ) {
		super( elt );
	}
	
	/**
	 * Shows the Crosstabulate Node dialog.  This is a NodeDialog.
	 * 
	 * @param modality true if the dialog should be modal.
	 */
	public void showPropertiesDialog( boolean modality ) {
		NodeDialog dialog = CrosstabulateDialog.getInstance();
		dialog.setModal( modality );
		dialog.show( this );
	}

  /**
	 * Checks if the node is correctly configured.
	 * 
	 * @return <code>true</code> if at least one crosstab column is selected
	 *         and all selected columns exist in the input
	 */
	public boolean isPropertiesValid() {
		Vector crosstabs = this.getXTProps().getSubProperties( 
        CrosstabulateEngineNode.CROSSTABULATE_COLUMNS_ATTRIBUTE_TAG );
    try {
  		if( this.isInputValid() ) {
  		  XTMetaData md = this.getInputMetaData(0);
		    for (int i=crosstabs.size()-1; i>=0; i--) {
		      // Any selected column that the input does not have makes the node invalid.
		      // Exceptions fall through to the plain non-empty check.
		      if (md.nameToOrdinal((String) crosstabs.get(i)) == -1) return false;
		    }
  		}
    } catch (Exception e) {
    }
    // If the input is not valid yet, only the presence of a selection is checked.
    return crosstabs.size() > 0;
	}

	/**
	 * Displays a viewer for the information produced by this node.
	 * 
	 * @param frame the parent frame
	 */
	public void showView( Frame frame ) {
		try {
			XTProps dialogProps = this.getXTProps();	
			XTMetaData metaData = this.getInputMetaData(0);
			XTProps countProps = null;
			countProps = (XTProps) sendMessageToEngine( "getNodeCacheXTProps",
					new Object[]{ CrosstabulateEngineNode.COUNTS_DATA_CACHE } );
			double lowerBoundPercent = dialogProps.getDouble( CrosstabulateEngineNode.LOWER_BOUND_PERCENT_ATTRIBUTE_TAG, -1.0);
			boolean displayOK = true;
		
			if( dialogProps.getBoolean( CrosstabulateEngineNode.TABULAR_ATTRIBUTE_TAG, true ) ) {
				try{
				    displayTabularCrosstabs( dialogProps, countProps, 
				      metaData, lowerBoundPercent );
				}catch( OutOfMemoryError oom ){
					String msg = MinerApp.getText("CrossTabulateNodeModel_message_notEnoughMemory") +  " " +
						m_numCounts + " " + 
						MinerApp.getText("CrossTabulateNodeModel_message_tables"); 
	
					AcceleratorOptionPane.showOKDialog( 
							MinerApp.getMainFrame(), 
							msg,
							MinerApp.getText("CrossTabulateNodeModel_message_memoryLocation"),
							JOptionPane.ERROR_MESSAGE);
					displayOK = false;								
				}
			}
			
			// The chart is off by default. The table is on by default.
			if( displayOK && dialogProps.getBoolean( CrosstabulateEngineNode.CHART_ATTRIBUTE_TAG, false) ) {
				displayBarchartCrosstabs( dialogProps, countProps, metaData, lowerBoundPercent );
			}
			countProps = null;	
			// Asks for the large count cache to be collected once the views are built.
			System.gc();	
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
  
  /**
   * Removes the display-only keys from both props objects in place, so the callers' objects
   * change. A change to only these keys never counts as a change in calculation settings.
   */
  public boolean postDialogEqualityCheck(XTProps oldProps, XTProps newProps) {
    // ignore display-only settings, compare only the calculation settings
    oldProps.removeProperty(
      new String[]{CrosstabulateEngineNode.TABULAR_ATTRIBUTE_TAG});
    oldProps.removeProperty(
      new String[]{CrosstabulateEngineNode.CHART_ATTRIBUTE_TAG});
    oldProps.removeProperty(
      new String[]{CrosstabulateEngineNode.LOWER_BOUND_PERCENT_ATTRIBUTE_TAG});
    oldProps.removeProperty(
      new String[]{CrosstabulateEngineNode.TABLE_CELL_TYPE_ATTRIBUTE_TAG});
    newProps.removeProperty(
      new String[]{CrosstabulateEngineNode.TABULAR_ATTRIBUTE_TAG});
    newProps.removeProperty(
      new String[]{CrosstabulateEngineNode.CHART_ATTRIBUTE_TAG});
    newProps.removeProperty(
      new String[]{CrosstabulateEngineNode.LOWER_BOUND_PERCENT_ATTRIBUTE_TAG});
    newProps.removeProperty(
      new String[]{CrosstabulateEngineNode.TABLE_CELL_TYPE_ATTRIBUTE_TAG});
    return oldProps.equals(newProps);
  }
    
	/**
	 * Creates a window with barcharts. 
	 * @param dialogProps 
	 * @param chartStats
	 * @param metaData
	 * @throws Exception
	 */
	private void displayBarchartCrosstabs( XTProps dialogProps,
		                                     XTProps chartStats,
		                                     XTMetaData metaData,  
		                                     double lowerBoundPercent ) 
	throws Exception {
		// get general props
		Vector byColumns = dialogProps.getSubProperties( 
			CrosstabulateEngineNode.CROSSTABULATE_COLUMNS_ATTRIBUTE_TAG );
    // delete non-categorical columns
    for (int i=byColumns.size()-1; i>=0; i--) {
      if (!metaData.isCategoricalColumn((String) byColumns.get(i))) {
        byColumns.remove(i);
      }
    }
		Vector displayColumns = new Vector();
		// The first remaining column is charted. The others become the by-columns it is split on.
		displayColumns.add( byColumns.get(0) ) ;
		byColumns.remove( byColumns.get(0) );
		
		// make chart window
		ChartBuilder chartBuilder = new ChartBuilder( metaData, chartStats );
		int contChartType = ChartEngineNode.HISTOGRAM_POS;
		int catChartType = ChartEngineNode.BARCHART_POS;
		int numBins = 0;
		boolean showPercents = dialogProps.getBoolean( 
						ChartEngineNode.SHOW_PERCENTS_TAG, false );
		
		chartBuilder.setCategoryLowerBoundPercentage( lowerBoundPercent );
		
		int result = chartBuilder.setDisplayInfo(
							contChartType, 
							catChartType,
							displayColumns,
							byColumns,
							numBins,
							false,
							showPercents,
							true );
	
		// create the charts			
		if( result != -1 ) {
			try {
				chartBuilder.displayCharts( this.getLabelText() );
			} catch( OutOfMemoryError oom ) {
        // The chart memory is released and the error is swallowed, so nothing is shown.
        chartBuilder.clearMemory();
        chartBuilder = null;
			}
		}
	}

	/**
	 * Creates a window to display a crosstabulate table matrix in HTML format.
	 * 
	 * @param dialogProps 
	 * @param countProps
	 * @param metaData
	 * @throws Exception
	 * @throws OutOfMemoryError
	 */
	private void displayTabularCrosstabs( XTProps dialogProps,
		                                  XTProps countProps, 
		                                  XTMetaData metaData,
		                                  double lowerBoundPercent ) 
	throws Exception, OutOfMemoryError {
		// declarations outside try block so they can be garbage collected
		// in case of an OutOfMemoryError
		int[] crosstabIndex = null;
		int[] crosstabNumLevels = null;
		int[] counts = null;
		StringBuffer output = null;
		StringBuffer htmlString = null;
		StringBuffer linkage = null;
		int[][] levelsAlphaMapping = (int[][])null;
		Vector[] crosstabLevels = null;
		Vector crosstabColumns = null;
		String[] propsPath = null;
		boolean hasNaN[] = null;
		
		try {
			// table cell type: 0 = absolute counts, 1 = row percent,
			// 2 = column percent, 3 = total percent
			String type = dialogProps.getValue(
				                CrosstabulateEngineNode.TABLE_CELL_TYPE_ATTRIBUTE_TAG, 
				                CrosstabulateEngineNode.ABSOLUTE_COUNT_ATTRIBUTE_TAG);
			int tableType = 0;
			String tableTypeString = MinerApp.getText("CrosstabulateDialog_useAbsolute");
			if (type.equals(CrosstabulateEngineNode.ROW_PERCENT_ATTRIBUTE_TAG)) {
				tableType = 1;
				tableTypeString = MinerApp.getText("CrosstabulateDialog_useRowPercent");
			} else if (type.equals(CrosstabulateEngineNode.COLUMN_PERCENT_ATTRIBUTE_TAG)) {
				tableType = 2;
				tableTypeString = MinerApp.getText("CrosstabulateDialog_useColumnPercent");
			} else if (type.equals(CrosstabulateEngineNode.TOTAL_PERCENT_ATTRIBUTE_TAG)) {
				tableType = 3;
				tableTypeString = MinerApp.getText("CrosstabulateDialog_useTotalPercent");
			}
			
			crosstabColumns =  dialogProps.getSubProperties( 
				CrosstabulateEngineNode.CROSSTABULATE_COLUMNS_ATTRIBUTE_TAG );
			
	    // delete non-categorical columns
	    for (int i=crosstabColumns.size()-1; i>=0; i--) {
	      if (!metaData.isCategoricalColumn((String) crosstabColumns.get(i))) {
	        crosstabColumns.remove(i);
	      }
	    }
	    
	    // Move the first crosstab column to the end of the list, so it
	    // becomes the horizontal column of each table.
			String first =  (String)crosstabColumns.get( 0 );
			crosstabColumns.remove( first );
			crosstabColumns.add( first );
			
			int numCrosstabColumns = crosstabColumns.size();
			crosstabLevels = new Vector[ numCrosstabColumns ];
			levelsAlphaMapping = new int[ numCrosstabColumns ][];
			crosstabIndex = new int[ numCrosstabColumns ];
			crosstabNumLevels = new int[ numCrosstabColumns ];
			hasNaN = new boolean[ numCrosstabColumns ];
			// Reset on every call, because the memory message in showView reports this product of
			// level counts.
			m_numCounts = 1;
			int numCrosstabsPerTable = 1;
			int linkNum = 0;
			
			// iterate through columns we're crosstabulating
			for( int i = 0; i < numCrosstabColumns; i++ ) {
				String column =  (String)crosstabColumns.get( i );
	      // Levels below lowerBoundPercent never get a row, column or table.
	      crosstabLevels[i] = getSortedLevels(metaData, column, lowerBoundPercent); 
	      if (metaData.getColumnMissingCount(column) > 0) {
					crosstabLevels[i].add( "NaN" );
					hasNaN[i] = true;
	      } else {
	  			hasNaN[i] = false;
	      }
				// This includes the NaN level when there is one, so NaN gets its own row or
				// column.
				crosstabNumLevels[i] = crosstabLevels[ i ].size();
	      m_numCounts = m_numCounts * crosstabNumLevels[i];
				crosstabIndex[i] = 0;
				// Only the last two columns (vertical and horizontal) make up a single table. The
				// earlier columns pick which table is shown. For example, with levels A=3, B=2 and
				// C=4 there are 2*4=8 cells per table, m_numCounts is 24, and 3 tables are
				// produced.
				if (i >= (numCrosstabColumns - 2)) {
					numCrosstabsPerTable *= crosstabNumLevels[i];
				}
	
				Vector indices = getSortedIndices( metaData, column, lowerBoundPercent);
	
				// Store mapping from alphabetical(table) level position to internal level position
				levelsAlphaMapping[i] = new int[crosstabNumLevels[i]];
				for (int level=0; level<crosstabNumLevels[i]; level++) {
					// The appended NaN level has no entry in indices, so it maps to itself.
					// Without this, indices.get would go past the end of the filtered index list.
					if( hasNaN[i] && (level == crosstabNumLevels[i]-1)) {
						levelsAlphaMapping[i][level] = level;
					} else {
						int mapping = ((Integer)indices.get(level)).intValue(); //Should never be null
						levelsAlphaMapping[i][level] = mapping;
					}
				}
			}
	
			// create template path into CACHE			
			propsPath = new String[ numCrosstabColumns * 2 + 3 ];
			
			// used to accumulate crosstab results
			htmlString = new StringBuffer();
			linkage = new StringBuffer();
			counts = new int[ numCrosstabsPerTable ];
			boolean createLink = false;
	
			// iterate through table population
			int relocateCol = numCrosstabColumns-1;
			propsPath[0] = (String)crosstabColumns.get( relocateCol );
			propsPath[numCrosstabColumns*2-1] = ChartEngineNode.STATS_ATTRIBUTE_TAG;
			propsPath[numCrosstabColumns*2] = ChartEngineNode.BINS_ATTRIBUTE_TAG;
			propsPath[numCrosstabColumns*2 + 2] = ChartEngineNode.COUNT_ATTRIBUTE_TAG;
	
			// Walks every combination of crosstab levels like an odometer, with the last column
			// (the horizontal one) changing fastest. This order must match the row-major layout
			// that createHTMLTable reads from counts.
			for( int i = 0; i < m_numCounts; i++ ) {
				// get data from internal table
				for( int j = 0; j < relocateCol; j++ ) {
					propsPath[2 * j + 1] = (String)crosstabColumns.get( j );
					propsPath[2 * j + 2] = (String)crosstabLevels[j].get( crosstabIndex[j] );
				}
				// NaN is always the last level of a column, so its cache key is the literal level
				// string. Other levels are looked up by their internal index, not by their sorted
				// position.
				if( hasNaN[relocateCol] && crosstabIndex[relocateCol] == crosstabNumLevels[relocateCol]-1) {
					// NaN
					propsPath[numCrosstabColumns * 2 + 1] = (String)crosstabLevels[relocateCol].get( crosstabIndex[relocateCol] );
				} else {
					// Not a NaN -> internal index must be converted to internal mapping index.
					int mapping = levelsAlphaMapping[relocateCol][crosstabIndex[relocateCol]];
					propsPath[numCrosstabColumns * 2 + 1] = Integer.toString(mapping);
				}
				// A missing cache entry counts as 0. Slot i%numCrosstabsPerTable is overwritten
				// for every table, so counts only ever holds the current table.
				counts[i%numCrosstabsPerTable] = (int) countProps.getDouble( propsPath, 0 );
	      
	      // A table gets a contents link only if at least one of its cells is non-zero. The flag
	      // is reset after each table.
	      if (counts[i%numCrosstabsPerTable] > 0) {
	        createLink = true;
	      }
	
				// increment to next crosstab count
				int j;
				// Carry step. A column that wraps back to 0 carries into the column before it.
				// After the final combination every index is 0 again.
				for( j = numCrosstabColumns - 1; j >= 0; j-- ) {
					// if there is a carry, reset to 0 and increment next level.
					crosstabIndex[j]++;
					if( crosstabIndex[j] == crosstabNumLevels[j] ) {
						crosstabIndex[j] = 0;
					}
					else {
						break;
					}
				}
	
				// write out tables html
				if( (i + 1) % numCrosstabsPerTable == 0 ) {
					String caption = "";
					if( numCrosstabColumns > 2 ) {
						// propsPath[2] is the level of column 0. Later captions use
						// propsPath[2k+2] for column k. Only columns outside the last two appear
						// in a caption.
						caption = crosstabColumns.get(0)  + "=" + propsPath[2];
						if( numCrosstabColumns > 3 ) {
							caption = caption + ", ";
						}
					}
					for( int k = 1; k < numCrosstabColumns-2; k++ ) {
						String tempCaption = (String)crosstabColumns.get( k )  + "=" + propsPath[2 * k + 2];
						if( k < numCrosstabColumns - 3 ) {
							tempCaption = tempCaption + ", ";
						}
						caption = caption + tempCaption;
					}	
					
					// no vertical column when numCrosstabColumns == 1
					String html = "";
					// With a single column there is no vertical axis. An empty level vector makes
					// createHTMLTable draw one data row with no row headers or totals row.
					if( numCrosstabColumns > 1 ) {
						html = createHTMLTable( caption, 
							(String)crosstabColumns.get( numCrosstabColumns - 1 ),
							crosstabLevels[crosstabLevels.length-1], 
							(String)crosstabColumns.get( numCrosstabColumns - 2 ),
							crosstabLevels[crosstabLevels.length-2], counts, tableType, linkNum);		
					} else {
						html = createHTMLTable( caption, 
							(String)crosstabColumns.get( numCrosstabColumns - 1 ),
							crosstabLevels[crosstabLevels.length-1], "", new Vector(), counts, tableType, linkNum);				
					}
					htmlString.append( html );
            // Links are only listed when there is more than one table, which means more than two
            // columns.
            if( createLink && numCrosstabColumns > 2) {
              linkage.append("<LI><A HREF=\"#");
              linkage.append(linkNum);
              linkage.append("\">");
              linkage.append(caption);
              linkage.append("</A></LI>\n");
            }        
            linkNum++;
            createLink = false;
				}
			}
	
			linkage.append("</UL>\n");
			String title = this.getLabelText();
					
			// create window frame  
			output = new StringBuffer();
			output.append( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n" );
			output.append( "<HTML>\n" );
			output.append( HtmlFrame.getHtmlHead( title + " Summary" ) );
			output.append( "<BODY>\n<P><H1 class=\"title\">" + title + " Summary" + " - " + tableTypeString + 
	      "</H1>\n</P><BR>");
	    output.append( linkage.toString() );
			output.append( htmlString.toString() );
			output.append( "\n</BODY>\n</HTML>\n" );
			HtmlFrame frame = new HtmlFrame(output.toString());
		} catch( OutOfMemoryError oom ) {
			counts = null;
			crosstabNumLevels = null;
			crosstabIndex = null;
			output = null;
			htmlString = null;
			linkage = null;
			crosstabColumns = null;
			crosstabLevels = null;
			propsPath = null;
			hasNaN = null;
			System.gc();
			throw oom;
		}
	}
	
	/**
	 * Create an HTML representation of a crosstabulate table.
	 *
	 * @param caption
	 * @param horizontalColumn
	 * @param horizontalLevels
	 * @param verticalColumn
	 * @param verticalLevels
	 * @param counts
	 * @param tableType
	 * @param linkNum
	 * @return The HTML string.
	 */
	private String createHTMLTable( String caption,
									 						String horizontalColumn,
									 						Vector horizontalLevels,
									 						String verticalColumn,
									 						Vector verticalLevels,
									 						int[] counts,
									 						int tableType,
									 						int linkNum ) {	

		StringBuffer buffer = new StringBuffer();
		buffer.append( "<BR><BR>\n" );
		buffer.append( "<A NAME=\"" );
		buffer.append( linkNum );
		buffer.append( "\">" );
		buffer.append( "	<table width=\"85%\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">" );
		buffer.append( "		<tr>" );
		buffer.append( "			<td class=\"tableBG\">" );
		if( !caption.equals( "" ) ) {
			buffer.append( "					<p><b><font size=\"4\" class=\"tableHead\">" + caption + "</font></b></p>" );
		}
		buffer.append( "						<table width=\"100%\" border=\"0\" class=\"content\" cellspacing=\"1\">" );
		buffer.append( "							<tbody>" );
			
		int rows, extraCols;
		if( verticalLevels.size() == 0 ) {
			rows = 1; extraCols = 0;
		} else {
			rows = verticalLevels.size(); extraCols = 2;
		}
		// A table with no vertical axis has a single data row.
		long previewRowTotals[] = new long[ rows ];
		long previewColTotals[] = new long[ horizontalLevels.size() ];
		long previewTotal = 0;
			
		String[] classStr = { "blueBG", "whiteBG", "greyBG" };
		int countIndex = 0;
		// First pass only adds up row, column and grand totals. Percent cells need these before
		// any cell is written. Rows 0 and 1 are header rows, so data starts at row 2.
		for( int row = 0; row < rows + 2; row++ ) {
			for( int col = 0; col < previewColTotals.length + extraCols; col++ ) {	
				// do not calculate tallies for cells below headers on left
				if( row > 1 && col >= extraCols ) {
					// counts is read row-major, with vertical levels outer and horizontal levels
					// inner. For 2 vertical and 3 horizontal levels, counts[4] is row 1, column 1.
					previewRowTotals[row - 2] += counts[ countIndex ];
					if( previewColTotals.length > 0 ) {
						previewColTotals[col - extraCols] += counts[ countIndex ];
					}
					previewTotal += counts[ countIndex ];	
					countIndex ++;
				}
			} 
		}	
		// reset index to zero
		countIndex = 0;		
		for( int row = 0; row < rows + 2; row++ ) {
			buffer.append( "\t\t<TR>\n" );
			// Data rows alternate between two background classes. The totals row uses the opposite
			// class of the final data row.
			String str = classStr[row % 2 == 0 ? 1 : 2];
			for( int col = 0; col < previewColTotals.length + extraCols; col++ ) {	
				
				// make empty cells for rows 0 and 1 (upper left corner) 
				if( row < 2 && col < extraCols ) {
					buffer.append( "\t\t\t<TD></TD>\n" );	
					continue;
				}
	
				// print row/column level labels 
				if( row  == 0 && col == extraCols ) {
					// column title	
					buffer.append( "\t\t\t<TD class=\"" + classStr[0] + "\" COLSPAN=" );					
					buffer.append( previewColTotals.length );
					buffer.append( "><CENTER><B><FONT SIZE=4>" );
					buffer.append( horizontalColumn );
					buffer.append( "</FONT></B></CENTER></TD>\n" );	
					buffer.append( "\t\t\t<TD class=\"" + classStr[0] + "\" ROWSPAN=2><CENTER><B><FONT SIZE=3>" );
					buffer.append( "Totals</FONT></B></CENTER></TD>\n" );
					// The title cell spans every level column plus the Totals column, so the rest
					// of row 0 must be skipped.
					break;
				} else if( row  == 1 && col >= extraCols ) {
					buffer.append( "\t\t\t<TD class=\"" + classStr[0] + "\"><CENTER><I><FONT SIZE=3>" );
					buffer.append( (String)horizontalLevels.get( col - extraCols ) );
					buffer.append( "</FONT></I></CENTER></TD>\n" );
				} else if( row  == 2 && col == 0 && extraCols == 2 ) {	
					// row title
					buffer.append( "\t\t\t<TD class=\"" + classStr[0] + "\" ROWSPAN=" );	
					buffer.append( verticalLevels.size() );	
					buffer.append( "><CENTER><B><FONT SIZE=4>" );
					buffer.append( verticalColumn );
					buffer.append( "</FONT></B></CENTER></TD>\n" );
				} else if( row > 1 && col == 1 && extraCols == 2 ) {
					// row levels label
					buffer.append( "\t\t\t<TD class=\"" + classStr[0] + "\"><CENTER><I><FONT SIZE=3>" );
					buffer.append( (String)verticalLevels.get( row - 2 ) );
					buffer.append( "</FONT></I></CENTER></TD>\n" );
				}
	
				// make item cells
				else if( row > 1 && col >= extraCols ) {
					buffer.append( "\t\t\t<TD align=\"right\" class=\"" + str + "\">" );
					double percent = 100;
					switch( tableType ) {
						default: 
							buffer.append( counts[ countIndex++ ] );	
							break;								
						case 1: 
							percent *= (double) counts[ countIndex++ ] / 
							previewRowTotals[row - 2];
							// 0/0 gives NaN when a row, column or grand total is zero, and such
							// cells are shown as 0.
							if( Double.isNaN( percent ) ) {
								percent = 0.0;
							}
							buffer.append( MinerApp.formatDouble( percent ) );
							break;
						case 2: 
							percent *= (double) counts[ countIndex++ ] / 
							previewColTotals[col - extraCols];
							if( Double.isNaN( percent ) ) {
								percent = 0.0;
							}
							buffer.append( MinerApp.formatDouble( percent ) ); 
							break;
						case 3:	
							percent *= (double) counts[ countIndex++ ] / previewTotal;
							if( Double.isNaN( percent ) ) {
								percent = 0.0;
							}
							buffer.append( MinerApp.formatDouble( percent ) ); 
							break;
					}
	
					buffer.append( "</TD>\n" );       
	
					// row totals
					if( col ==  previewColTotals.length + extraCols - 1) {
						buffer.append( "\t\t\t<TD align=\"right\" class=\"" + str + "\">" );	
						buffer.append( previewRowTotals[row - 2] );
						buffer.append( "</TD>\n" );	
					}       
				}
	
				// or we are doing the last row of totals
				if( verticalLevels.size() != 0 && row == rows + 1  && col == previewColTotals.length + extraCols - 1 ) {
					String str2 = classStr[row % 2 == 0 ? 2 : 1];					
					buffer.append( "\t\t</TR>\n" );
					buffer.append( "\t\t<TR>\n" );						
					buffer.append( "\t\t\t<TD class=\"" + classStr[0] + "\" COLSPAN=2><CENTER><B><FONT SIZE=3>" );
					buffer.append( "Totals" ); 
					buffer.append( "</FONT></B></CENTER></TD>\n" );
					for( int k = 0; k < previewColTotals.length; k++ ) {	
						buffer.append( "\t\t\t<TD align=\"right\" class=\"" + str2 + "\">" );
						buffer.append(  previewColTotals[k] );
						buffer.append( "</TD>\n" );
					}
	
					buffer.append( "\t\t\t<TD align=\"right\" class=\"" + str2 + "\">" );
					buffer.append( previewTotal );
					buffer.append( "</TD>\n" );	
				}
	
			}
			buffer.append( "\t\t</TR>\n" );
		}
	// End of table
		buffer.append( "							</tbody>" );
		buffer.append( "						</table>" );
		buffer.append( "			</td>" );
		buffer.append( "		</tr>" );									
		buffer.append( "	</table>" );
		buffer.append( "</A>\n" );
	
		return buffer.toString();
	}
 
  /**
   * Return the levels of a column in their stored order, without those
   * below the lower bound percentage.
   * 
   * <p>This private method calls:</p>
   * <ul>
   * <li> {@link XTMetaData#getCategoricalDataFieldLevels(String)}
   * </ul>
   * 
   * @param metaData
   * @param column
   * @param lowerBoundPercent
   * @return the levels, unsorted
   */
  private Vector getUnsortedLevels(
      XTMetaData metaData, String column, double lowerBoundPercent) {
    Vector ret = metaData.getCategoricalDataFieldLevels(column);
    double numRows = metaData.getNumRows();
    int rem = 0;
    for (int i=0; i<ret.size() + rem; i++) {
      // rem counts the entries removed so far, and i-rem is the current entry's position in the
      // shrinking vector.
      String level = (String)ret.get(i - rem);
      double num = Long.parseLong(metaData.getLevelCount(column, level));;
      // Share of all rows as a percent. For example, 5 of 200 rows is 2.5, which is dropped when
      // the lower bound is 3.0.
      double reprPercent = (num / numRows) * 100;
      if (reprPercent < lowerBoundPercent) {
        ret.remove(i - rem);
        rem++;
      }
    }
    return ret;
  }

  /**
   * Return the levels of a column ordered in alphabetical or numerical order.
   * 
   * <p>This private method calls:</p>
   * <ul>
   * <li> {@link XTMetaData#getSortedCategoricalDataFieldLevels(String)}
   * </ul>
   * 
   * @param metaData
   * @param column
   * @param lowerBoundPercent
   * @return the levels
   */
  private Vector getSortedLevels(
      XTMetaData metaData, String column, double lowerBoundPercent) {
    Vector ret = metaData.getSortedCategoricalDataFieldLevels(column);
    double numRows = metaData.getNumRows();
    int rem = 0;
    for (int i=0; i<ret.size() + rem; i++) {
      String level = (String)ret.get(i - rem);
      double num = Long.parseLong(metaData.getLevelCount(column, level));;
      // The same filter as getUnsortedLevels, applied to the sorted level list.
      double reprPercent = (num / numRows) * 100;
      if (reprPercent < lowerBoundPercent) {
        ret.remove(i - rem);
        rem++;
      }
    }
    return ret;
  }

  /**
   * Return the indices of a column ordered in alphabetical or numerical order.
   * 
   * <p>This private method calls:</p>
   * <ul>
   * <li> {@link XTMetaData#getSortedCategoricalDataFieldLevelIndices(String)}
   * <li> {@link XTMetaData#nameToOrdinal(String)}
   * <li> {@link XTMetaData#getCategoricalDataFieldLevel(int,int)}
   * </ul>
   * 
   * @param metaData
   * @param column
   * @param lowerBoundPercent
   * @return the level indices
   */
  private Vector getSortedIndices(
      XTMetaData metaData, String column, double lowerBoundPercent) {
    Vector ret = metaData.getSortedCategoricalDataFieldLevelIndices(column);
    int columnNum = metaData.nameToOrdinal(column);
    double numRows = metaData.getNumRows();
    int rem = 0;
    for (int i=0; i<ret.size() + rem; i++) {
      int index = ((Integer)ret.get(i - rem)).intValue();
      // The count is looked up by level name, so the index is first turned back into its name.
      String level = metaData.getCategoricalDataFieldLevel(columnNum, index);
      double num = Long.parseLong(metaData.getLevelCount(column, level));;
      // The same percentage filter as getSortedLevels. Both must drop the same levels, or the
      // position mapping in displayTabularCrosstabs no longer lines up.
      double reprPercent = (num / numRows) * 100;
      if (reprPercent < lowerBoundPercent) {
        ret.remove(i - rem);
        rem++;
      }
    }
    return ret;
  }
}
