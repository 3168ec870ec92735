package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBlobClassHandler;
import com.dorvilix.cnkjava.CNKObj;

import java.text.DecimalFormat;

/**
 *  This class is to keep an Amount of Data Loaded but Allow them to scroll out of the view of the user.
 *
 */
public class GridDataSource implements Retrievable {
	private static int CHAR_WIDTH = 9;

	private boolean m_rounding = true;
	private DecimalFormat m_decimalFormat = new DecimalFormat();
	private DecimalFormat m_scientificFormat = new DecimalFormat();
	private int m_formatDecimalPlaces = -1;
	private double m_scientificMaxBound = 999999999.0;
	private double m_scientificMinBound = 0.0001;

	private boolean[] m_continuous;

	private String[] m_columnTypes;
	private String[] m_columnDisplayTypes; // Columns of type BLOB have their class name added to the column type.

	// These are local pointers into the remote so we know where to come back to.
	private int m_portIndex = 0;
	private boolean isInput = false;

	protected String m_worksheetID;
	protected String m_nodeID;
	protected long m_rowCount;
	protected int m_colCount;
	protected String[] m_colNames;

	/** ColCount in the Currently Loaded Block */
	protected int chunkNumCols;
	/** RowCount in the Currently Loaded Block */
	protected int chunkNumRows;
	/** Column PointingToStartColOfCurrent Block */
	protected int currentColOrigin;
	/** Row PointingToStartRowOfCurrent Block */
	protected long currentRowOrigin;
	/** Current Buffer, Stored as an Array */
	protected String[] cachedLoadedData;

	/**
	 * Constructor - This class is to keep an Amount of Data Loaded but Allow them to scroll out of the view of the user.
	 * It makes a request when the user scrolls out of the currently loaded block.
	 */
	public GridDataSource(String worksheetID, String nodeID, int portIndex, boolean isInp) {
		m_worksheetID = worksheetID;
		m_nodeID = nodeID;
		m_portIndex = portIndex;
		isInput = isInp;
		refresh(portIndex);
		// The chunk sizes are capped at 50 and fixed here from the totals that refresh just set,
		// so refresh has to run first. A sheet with fewer rows or columns gets a smaller chunk.
		chunkNumCols = Math.min(50, getTotalColumns());
		chunkNumRows = (int) Math.min(50, getTotalRows());
		currentColOrigin = 0;
		currentRowOrigin = 0;
		// Leaving the cache null makes isInCurrentBlock false, so the first getValueAt fetches a
		// block.
		cachedLoadedData = null;// data is loaded on first access

		XTMetaData metaData = null;
		if (isInput)
			metaData = (XTMetaData)sendMessageToEngine("getInputMetaData", new Object[]{new Integer(portIndex)});
		else
			metaData = (XTMetaData)sendMessageToEngine("getOutputMetaData", new Object[]{new Integer(portIndex)});
		int numCols = metaData.getNumColumns();
		m_continuous = new boolean[numCols];
		m_columnTypes = new String[numCols];
		m_columnDisplayTypes = null; // cannot allocate this until we know if it is needed.
		for (int i = 0; i < m_continuous.length; i++) {
			m_columnTypes[i] = metaData.getColumnType(i);
			m_continuous[i] = m_columnTypes[i].equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG);
			if (m_columnTypes[i].equals(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG)) {
				// The display-type array is created only when at least one BLOB column exists.
				// Other columns fall back to m_columnTypes in getColumnDisplayType.
				if (m_columnDisplayTypes == null)
					m_columnDisplayTypes = new String[numCols];
				m_columnDisplayTypes[i] = CNKBlobClassHandler.getDisplayClassName(metaData.getBlobDataFieldClassName(i));
			}
		}
	}

	public void setRounding(boolean rounding) {
		m_rounding = rounding;
	}

	public boolean isRounding() {
		return m_rounding;
	}

	public void setRounding(boolean rounding, int decimalPlaces) {
		this.m_rounding = rounding;
		if (this.m_rounding) {
			this.m_formatDecimalPlaces = decimalPlaces;
			MinerApp.getWorksheetPropertiesManager().initViewerRoundingObject(this.m_decimalFormat, decimalPlaces);
			// A negative decimal count selects a fixed scientific pattern and the default lower
			// bound.
			if (decimalPlaces < 0) {
				this.m_scientificFormat.setDecimalFormatSymbols(MinerApp.getWorksheetPropertiesManager().getDecimalFormatSymbols());
				this.m_scientificFormat.applyPattern("0.0##################E0");
				this.m_scientificMinBound = 0.0001;
			} else {
				MinerApp.getWorksheetPropertiesManager().initViewerScientificRoundingObject(this.m_scientificFormat, decimalPlaces);
				// With n decimal places, any nonzero value under 10^-n is shown in scientific form
				// instead of rounding to zero. Example: 2 places gives a bound of 0.01.
				this.m_scientificMinBound = Math.pow(10, -this.m_formatDecimalPlaces);
			}
		}
	}

	public String getRowLabel(long rowNum) {
		return null;
	}

	/**
	 * Returns the width required to display the row labels, based on the number of digits in the row count.
	 */
	public int getRowLabelWidth() {
		// Math.log is the natural log, and dividing by about ln 10 gives roughly the number of
		// decimal digits. Example: 10,000,000 rows gives round(16.12/2.3) = 7 digits, which adds
		// one CHAR_WIDTH to the six-character base width.
		int maxDigits = (int) Math.round(Math.log(getTotalRows())/2.3);
		int rowNumWidth = 6 * CHAR_WIDTH;
		if(maxDigits > 6)
			rowNumWidth += CHAR_WIDTH * (maxDigits - 6);
		return rowNumWidth;
	}

	public boolean isSortable() {
		return false;
	}

	public Object getData(long row, int column) {
		Object value = getValueAt(row, column);
		return value;
	}

	public long getTotalRows() {
		return getRowCount();
	}

	public int getTotalColumns() {
		return getColumnCount();
	}

	public String getColumnType(int col) {
		return m_columnTypes[col];
	}

	public String getColumnDisplayType(int col) {
		if (m_columnDisplayTypes != null && m_columnDisplayTypes[col] != null)
			return m_columnDisplayTypes[col];

		String sReturn = m_columnTypes[col];

		if(MinerApp.isInBDL()) {
			if(sReturn.equals(ColumnDefinitions.CONTINUOUS_TYPE_ATTRIBUTE_TAG))
				sReturn = ColumnDefinitions.NUMERIC_TYPE_ATTRIBUTE_TAG;
			else if(sReturn.equals(ColumnDefinitions.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
				sReturn = ColumnDefinitions.FACTOR_TYPE_ATTRIBUTE_TAG;
		}

		return sReturn;
	}

	public String getColumnName(int col) {
		return m_colNames[col];
	}

	public int getColumnWidth(int col) {
		int headerWidth = Math.max(getColumnName(col).length(), getColumnType(col).length());
		String dataSample = getValueAt(0, col);
		// Only row 0 is sampled. Reading it can trigger a block fetch.
		int dataWidth = (dataSample == null) ? 10 : dataSample.length();
		return Math.max(headerWidth, dataWidth) * CHAR_WIDTH;
	}

	private Object sendMessageToEngine(String msg, Object[] args) {
		return sendMessageToEngine(m_nodeID, msg, args);
	}

	/***********************************************************
	    * Send the message to the engine via the GuiMessageHandler
	    ***********************************************************/
	private Object sendMessageToEngine(String nodeID, String msg, Object[] args) {
		return GuiMessageHandler.sendMessageToEngine(m_worksheetID, nodeID, msg, args);
	}

	/**
	 * This method is to get data from the Engine.
	 */
	protected String[] getValues(long startRow, int startCol, int numRows, int numCols, int portIndex) {
		String[] out = null;
		try {

			Object obj =
				sendMessageToEngine(
					null,
					"getNodeDataViewerDataArray",
					new Object[] {
						m_nodeID,
						new Long(startRow),
						new Long(startRow + numRows - 1),
						new Integer(startCol),
						new Integer(startCol + numCols - 1),
						new Integer(portIndex),
						Boolean.valueOf(isInput)});
			out = (String[]) obj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	protected long getRowCount() {
		return m_rowCount;
	}

	protected int getColumnCount() {
		return m_colCount;
	}

	protected void refresh(int portIndex) {
		// These calls send the m_portIndex field, not the portIndex argument.
		Long numRows = (Long) sendMessageToEngine(null, "getNodeDataViewerNumRows", new Object[] { m_nodeID, new Integer(m_portIndex), Boolean.valueOf(isInput)});
		Integer numCols = (Integer) sendMessageToEngine(null, "getNodeDataViewerNumColumns", new Object[] { m_nodeID, new Integer(m_portIndex), Boolean.valueOf(isInput)});
		String[] columnNames = (String[]) sendMessageToEngine(null, "getNodeDataViewerColumnNames", new Object[] { m_nodeID, new Integer(m_portIndex), Boolean.valueOf(isInput)});

		// Zero rows, zero columns, or any missing reply ends construction with an exception, so a
		// live instance always has at least one row and one column.
		if (numRows == null || numCols == null || columnNames == null) {
			throw new RuntimeException("No data was found.");
		}

		if (numRows.longValue() == 0) {
			throw new RuntimeException("No Rows were output.");
		}

		if (numCols.intValue() == 0) {
			throw new RuntimeException("No Columns were output.");
		}
		m_rowCount = numRows.longValue();
		m_colCount = numCols.intValue();
		m_colNames = columnNames;
		// The counts are stored before this check, so after a mismatch the fields are already
		// changed.
		if (m_colCount != columnNames.length) {
			throw new RuntimeException("Column Count does not equal number of column names.");
		}
	}
	
	/************************************************
	 * Take a row and col and see where it lands
	 * in the current block as an index in the array.
	 ***********************************************/
	protected int matrixToArray(long row, int col) {
		// The cache is column-major: each column holds chunkNumRows consecutive entries. Example:
		// origin (100, 10), 50 rows per chunk, cell (105, 12) maps to 5 + 2*50 = 105.
		return (int) ((row - currentRowOrigin) + ((col - currentColOrigin) * chunkNumRows));
	}

	protected boolean isInCurrentBlock(long row, int column) {
		return ((cachedLoadedData != null)
			&& (whereIsRowInCurrentBlock(row) == 0)
			&& (whereIsColInCurrentBlock(column) == 0));
	}

	protected int whereIsRowInCurrentBlock(long row) {
		if (row >= (currentRowOrigin + chunkNumRows)) {
			return 1;
		}
		if (row < currentRowOrigin) {
			return -1;
		}
		return 0;
	}

	protected int whereIsColInCurrentBlock(int column) {
		if (column >= (currentColOrigin + chunkNumCols)) {
			return 1;
		}
		if (column < currentColOrigin) {
			return -1;
		}
		return 0;
	}

	protected String getValueAt(long row, int column) {
		if (!isInCurrentBlock(row, column)) {
			getNextBlock(row, column);
		}
		if (cachedLoadedData == null || cachedLoadedData.length == 0) {
			return "";
		}
		// Only continuous columns are reformatted. A value that does not parse as a double is
		// returned as the raw cached string.
		if (m_continuous[column] && this.m_rounding) {
			String ret = cachedLoadedData[(matrixToArray(row, column))];
			try {
				double full = Double.parseDouble(ret);
				double absFull = Math.abs(full);
				// Magnitudes above the upper bound, or nonzero magnitudes below the lower bound,
				// use scientific format. An exact zero always uses the decimal format.
				if ((absFull > m_scientificMaxBound) || ((absFull > 0) && (absFull < m_scientificMinBound))) {
					ret = m_scientificFormat.format(full);
				} else {
					ret = m_decimalFormat.format(full);
				}
				return ret;
			} catch (NumberFormatException ignored) {}
		}
		return cachedLoadedData[(matrixToArray(row, column))];
	}

	/*****************************************************
	 * This method is meant to be called when the window
	 * needs to scroll.  The ContentPanel should make this
	 * Call each time it scrolls.
	 ***************************************************/
	public void updateWindowPosition(long neededRowOrigin, int neededNumRows, int neededColOrigin, int neededNumCols) {
		boolean originInBlock = isInCurrentBlock(neededRowOrigin, neededColOrigin);
		// This probes the cell one past the requested end, so a window that reaches exactly the
		// last cached row or column counts as outside and triggers a reload.
		boolean endInBlock = isInCurrentBlock(neededRowOrigin + neededNumRows, neededColOrigin + neededNumCols);
		if (!(originInBlock && endInBlock)) {
			// Stay under the current limits of the store
			if ((neededNumRows > chunkNumRows) || (neededNumCols > chunkNumCols)) {
				return;
			}
			// The origin is pulled back so a full chunk still fits before the last column.
			// Example: 120 columns, chunk 50, asking for column 100 gives origin 70.
			int colOrigin = Math.min(neededColOrigin, this.getTotalColumns() - chunkNumCols);
			long rowOrigin = Math.min(neededRowOrigin, this.getTotalRows() - chunkNumRows);
			// The cache array must be replaced before the origins change, because matrixToArray
			// reads the origins and the chunk sizes to index it.
			cachedLoadedData = this.getValues(rowOrigin, colOrigin, chunkNumRows, chunkNumCols, this.m_portIndex);
			currentRowOrigin = rowOrigin;
			currentColOrigin = colOrigin;
		}
	}

	/***************************************************************
	 * This method has the smarts to know what data you would like
	 * to grab so we can update the local store.
	 ***************************************************************/
	protected void getNextBlock(long row, int column) {
		long variable;
		long adjustableStartRow;
		int where = whereIsRowInCurrentBlock(row);
		if (where == -1) {
			// We need to get rows less than current
			variable = Math.min(currentRowOrigin - chunkNumRows, row);
			adjustableStartRow = Math.max(variable, 0);
		} else if (where == 1) {
			// We need to get rows over current
			variable = Math.max(currentRowOrigin + chunkNumRows, row);
			// When moving down, the block starts at the target row or at the next chunk, whichever
			// is later, and is clamped so the chunk ends at the last row.
			adjustableStartRow = Math.min(variable, this.getTotalRows() - chunkNumRows);
		} else {
			// Start where we at already are
			adjustableStartRow = this.currentRowOrigin;
		}
		int variableI;
		int adjustableStartCol;
		where = whereIsColInCurrentBlock(column);
		if (where == -1) {
			variableI = Math.min(currentColOrigin - chunkNumCols, column);
			adjustableStartCol = Math.max(variableI, 0);
		} else if (where == 1) {
			variableI = Math.max(currentColOrigin + chunkNumCols, column);
			adjustableStartCol = Math.min(variableI, this.getTotalColumns() - chunkNumCols);
		} else {
			// Start where we at already are
			adjustableStartCol = this.currentColOrigin;
		}
		// If the engine call fails, getValues returns null, so getValueAt returns "" until a later
		// fetch succeeds.
		cachedLoadedData =
			this.getValues(
				adjustableStartRow,
				adjustableStartCol,
				chunkNumRows,
				chunkNumCols,
				this.m_portIndex);
		currentRowOrigin = adjustableStartRow;
		currentColOrigin = adjustableStartCol;
	}

	public Object[] getOriginalData(int[] colNums, long firstRow, int numRows) {

		Object[] out = null;
		try {

			Object obj = sendMessageToEngine(
				"getOriginalData",
				new Object[] {
					colNums,
					new Long(firstRow),
					new Integer(numRows),new Integer(m_portIndex), Boolean.valueOf(isInput)
					});

			out = (Object[]) obj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	public String getDisplayDateTime(long val) {
		// Missing date and double values are shown as empty strings.
		if (CNKObj.isTimeDateNA(val)) {
			return "";
		}

		return MinerApp.getWorksheetPropertiesManager().getDateFormatter().convertJulianDateToString(val);
	}

	public String getDisplayDouble(double val) {
		if (CNKObj.isDoubleNA(val)) {
			return "";
		}
		return MinerApp.getWorksheetPropertiesManager().formatDouble(val);
	}
}
