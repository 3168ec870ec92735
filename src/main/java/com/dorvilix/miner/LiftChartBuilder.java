package com.dorvilix.miner;

import com.jrefinery.data.DefaultXYDataset;
import com.jrefinery.data.XYDataset;

import java.util.ResourceBundle;
import java.util.Vector;

/**
 lift chart builder for MAG Miner
 Contains methods for extracting lift chart result points from double arrays and formatting 
 them for use by LiftChartFrame
*/

public class LiftChartBuilder {
	private static ResourceBundle chartBundles = null;

// data arrays  x = no. of cases or cases as %,  y = sensitivity or lift (for cum gain chart and lift chart respectively) or sensitivity (for ROC chart)
private double[][] x_cum_gain;  //xval for cum gain chart and lift chart, these arrays contain xvals of all passed predictors
private double[][] y_cum_gain;  //yval for cum gain chart, yvals of all passed predictors
private double[][] y_lift;      //yval for lift chart
private double[][] x_roc;       // xval for ROC chart

private Vector inputNames;
private double yLiftMaxVal; //maximum lift val
/**
 * Every row's NaN count goes into one total, no matter where in the row the NaNs are; the first
 * that many cells are then overwritten. The row is changed in place and also returned.
 */
private double[][] replaceBadVals(double[][] liftVals) 
{
	int counter = 0;
	// replace leading NaN vals in each row with 4 times a neighbouring val
	for (int i=0; i<liftVals.length; i++) {
		for (int j=0; j<liftVals[i].length; j++) {
			if (Double.isNaN(liftVals[i][j])) counter++;
		}
		if (counter > 0) { // replace first counter vals with neighbouring val
			double maxval = 0;
			// The fill value is taken from two cells after the last counted one, not one. If the
			// count reaches length-1 or more, the fill value stays 0. Example: a row of 6 with 2
			// NaNs fills cells 0 and 1 with 4 * row[3].
			if (counter < (liftVals[i].length-1)) maxval = liftVals[i][counter+1];
			for (int k=0; k<counter; k++) liftVals[i][k] = 4 * maxval;
		}
		// Reset per row so one row's count never carries into the next.
		counter = 0;
	}	
	
	return liftVals;
}
			

/**
 * Returns a copy one column wider, with each row shifted right by one. Column 0 holds 0, or for
 * lift rows a repeat of the row's first value. Every row is sized from row 0, so a shorter later
 * row throws and a longer one loses its tail. An empty outer array throws.
 */
private double[][] addInitialVals(double[][] array, boolean isYLift) 
{
	double[][] finaldata = new double[array.length][array[0].length+1];
	for (int i=0; i<array.length; i++) {
		if (!isYLift) finaldata[i][0] = 0;
		else finaldata[i][0] = array[i][0];
		for (int j=0; j<array[0].length; j++) {
			finaldata[i][j+1] = array[i][j];
		}
	}
	return finaldata;
}


public LiftChartFrame frame = null; 

/**
 Constructor
 Define local data arrays
*/
public LiftChartBuilder( Vector inputs, double[][] x_cum_gain, double[][] y_cum_gain,double[][] y_lift, double[][] x_roc) 
{
	this.x_cum_gain = x_cum_gain;
	this.y_cum_gain = y_cum_gain;
	this.y_lift = replaceBadVals(y_lift); 
	this.x_roc = x_roc;
	this.inputNames = inputs;
	// The maximum is taken after the NaN fill-in and before the extra leading column is added. The
	// added column only repeats an existing lift value, so it could not change the result anyway.
	this.yLiftMaxVal = getMaxVal(this.y_lift);
	// Every series gets a leading point. Cum gain and ROC start at 0, and lift repeats its first
	// value so the curve starts flat.
	this.x_cum_gain = addInitialVals(this.x_cum_gain, false);
	this.y_cum_gain = addInitialVals(this.y_cum_gain, false);
	this.y_lift = addInitialVals(this.y_lift, true);
	this.x_roc = addInitialVals(this.x_roc, false);
}	

/**
 Create series for each predictor to be plotted
 @return XYDataset[] array of datasets
 @param  chartType - lift chart (1), ROC (2), or cum gain chart (0)
*/
public XYDataset[] createDatasets( int chartType) 
{
	XYDataset[] finaldata;
	switch ( chartType) {
		case LiftChartFrame.CUM_GAIN_TYPE:
			//cum gain chart -  x is no of cases as % , y is sensitivity 
			finaldata =  buildXYDatasets( this.x_cum_gain, this.y_cum_gain);
			break;
		case LiftChartFrame.LIFT_TYPE:
			//lift chart - x is no of cases, y is lift
			finaldata = buildLiftDatasets( this.x_cum_gain, this.y_lift);
			break;
		case LiftChartFrame.ROC_TYPE:
			//ROC chart - x is (1 - specificity) as proportion, y is sensitivity as prop 
			finaldata = buildXYDatasets( divideByHundred( this.x_roc), divideByHundred( this.y_cum_gain));
			break;
		default:
			finaldata =  buildXYDatasets( this.x_cum_gain, this.y_cum_gain);
			break;
	}
	return finaldata;
}

/**
 Divide all values in passed array by 100, NaN values stay NaN
 @return double[][]
*/
public double[][] divideByHundred( double[][] array) 
{
	double[][] resultArray = new double[array.length][array[0].length];
	for (int i=0; i<array.length; i++) {
		for (int j=0; j<array[i].length; j++) {
			if (Double.isNaN( array[i][j])) resultArray[i][j] = Double.NaN;
			else resultArray[i][j] = array[i][j] / 100 ;
		}
	}
	return resultArray;
}

/**
	Returns array of datasets for xval and yval
*/
private XYDataset[] buildXYDatasets( double[][] xvals, double[][] yvals) 
{
	// The series count and each series' point count are cut to whichever array is shorter, so
	// arrays of unequal size never index past either one.
	int numLines = Math.min( xvals.length, yvals.length);
	int[] numVals = new int[ numLines];
	for ( int i=0; i<numLines; i++) {
		//set num vals to the min of the x array and y array
		numVals[i] = Math.min( xvals[i].length, yvals[i].length);
	}
	XYDataset[] xydataset = new XYDataset[numLines];
	for (int i=0; i< numLines; i++)	{
		Object[][][] finaldata = new Object[1][ numVals[i]][2];
		//paired x -y data for this series
		for (int j=0; j< numVals[i]; j++) { 
 			finaldata[0][j][0] = new Double( xvals[i][j]); 
			finaldata[0][j][1] = new Double( yvals[i][j]); 
		}
		xydataset[i] = new DefaultXYDataset( finaldata);
	}	
	return xydataset;
}

/**
 Builds datasets for lift chart
*/
private XYDataset[] buildLiftDatasets( double[][] xvals, double[][] yvals) 
{
	// The width comes from row 0. Column 0 is forced to 10 for every row, replacing the leading 0
	// that addInitialVals put there.
	double[][] startWith10s = new double[ xvals.length][ xvals[0].length];
	for (int j=0; j< xvals.length; j++) {
		// first x value is always 10 - yvals added at buildXYDatasets
		startWith10s[j][0] = 10.0;
		for (int i=1; i< xvals[0].length; i++) startWith10s[j][i] = xvals[j][i];
	} 
	return buildXYDatasets( startWith10s, yvals);
}

/** 
	Creates the dataset for the baseline series
	ie line from 0,0 to 100,100 in cum gain chart
*/

public XYDataset buildRefDataset( int chartType) 
{
	// For a chart type other than 0, 1 or 2, finaldata stays null and is passed to
	// DefaultXYDataset as it is.
	Object[][][] finaldata = null;
	if ( chartType == LiftChartFrame.CUM_GAIN_TYPE) {
		finaldata	= new Object[][][] {
			{
			 { new Double( 0.01), new Double( 0.01)}, 
			 { new Double( 100.0), new Double( 100.0)}
			}};
	} else if ( chartType == LiftChartFrame.LIFT_TYPE) {
		finaldata	= new Object[][][] {
			{
			 { new Double( 0.01), new Double( 1.0)}, 
			{ new Double( 100.0), new Double( 1.0)}
			}};
	} else if (chartType == LiftChartFrame.ROC_TYPE) {
		// 0,0 to 1,1
		finaldata	= new Object[][][] {
			{
			 { new Double( 0.01), new Double( 0.01)}, 
			{ new Double( 1.0), new Double( 1.0)}
			}};
	}
	
	XYDataset xydataset = new DefaultXYDataset( finaldata);
	return xydataset;
}

// find maximum value in array of doubles
public double getMaxVal( double[][] array) 
{
	// The search starts at 0, so an array holding only negatives or NaNs returns 0. NaN never
	// compares greater.
	double max = 0;
	for (int j=0; j<array.length; j++) {
		for (int k=0; k<array[j].length; k++) {
			if ( max < array[j][k]) max = array[j][k];
		}
	}
	return max;
}


// getters
	public double getMaxLiftChartVal() {
		return yLiftMaxVal;
	}

	public String getInputName( int index) 
	{
		// An index past the end of the names falls back to the index itself as text. A negative
		// index still throws.
		if ( index < inputNames.size()) return (String)inputNames.elementAt( index);
		else return Integer.toString( index); 
	}
		
	/** gets string for given key from the resource bundle*/
	public static String getText( String key) 
	{
		// The bundle is loaded on first use and cached for the life of the class. This check is
		// not synchronized.
		if ( chartBundles == null) chartBundles = MinerApp.getBundle("liftChartBundles");
		return MinerApp.getBundleString( chartBundles, key);
	}


/**
 * Point 0 of the single series is column 14 and point 4 is column 18 of series 0 (the columns were
 * shifted by the added leading column). Any series shorter than 19 values throws.
 */
public XYDataset createTestDataset() {
	Object[][][] finaldata = {
		{ 
		{new Double( this.x_roc[0][14]), new Double( this.y_cum_gain[0][14])},
		{new Double( this.x_roc[0][15]), new Double( this.y_cum_gain[0][15])},
		{new Double( this.x_roc[0][16]), new Double( this.y_cum_gain[0][16])},
		{new Double( this.x_roc[0][17]), new Double( this.y_cum_gain[0][17])},
		{new Double( this.x_roc[0][18]), new Double( this.y_cum_gain[0][18])}
		}
		};
		
	XYDataset xydataset = new DefaultXYDataset( finaldata);
	return xydataset;
}

}
