package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

/**
 * Engine node that recodes column values and changes column types (strings, continuous, categorical).
 */
public class RecodeColumnsEngineNode extends EngineNode implements CNKProcJavaTransformExec {

	public static String RECODE_COLUMNS_ATTRIBUTE_TAG= "recodeColumns";
	public static String VALID_ATTRIBUTE_TAG= "valid";
	public static String OLDNAME_ATTRIBUTE_TAG= "oldName";
	public static String NEWNAME_ATTRIBUTE_TAG= "newName";
	public static String NEWTYPE_ATTRIBUTE_TAG= "newType";
	public static String VALUES_ATTRIBUTE_TAG= "values";
	public static String CONTINUOUS_TOLERANCE_ATTRIBUTE_TAG= "continuousTolerance";

	/**
	 * Creates a new RecodeColumnsEngineNode.
	 */
	public RecodeColumnsEngineNode() {
		m_recodeOutputColumnSpecs = new Vector<OutputSpec> ();
	}

	/**
	 * Creates a proc object for use in the computation specified in this object.
	 * @return A new proc object.
	 * @throws Exception if a proc object cannot be created.
	 */
	public CNKProc procCreate() throws Exception {
		CNKProcJavaTransform proc = new CNKProcJavaTransform();
		proc.setExecObject(this);
		return proc;
	}

	/**
	 * Deletes a proc object and removes it from a list of proc objects.
	 */
	public void procDelete(CNKProc proc) {
		super.procDelete(proc);
	}

	/**
	 * The OutputSpec class works as a object associated directly with each output column. 
	 * It specifies how the incoming data values from each column are copied to the output column.
	 * Each OutputSpec object holds a map between the original data values and the translated corresponding values.
	 *
	 */
	class OutputSpec  {
		public OutputSpec() {
			// The map keys are trimmed old values and the values are trimmed new values. A later
			// entry with the same old value replaces the earlier one.
			_Recoding = new HashMap<String, String> ();
			try {
				// The default tolerance comes from a resource string. If it is missing or not a
				// number, the tolerance falls back to 0.0, so a double only matches a recoding key
				// that parses to the same number.
				_tolerance= Double.parseDouble(MinerApp.getText("RecodeColumnsDialog_defaultTolerance"));
			}
			catch(Exception ex) {
				_tolerance= 0.0;
			}
		}

		private int _inputColumnIndex= -1;
		public void setInputColumnIndex(int colNum) {_inputColumnIndex= colNum;}
		public int getInputColumnIndex() {return _inputColumnIndex;}

		private String _inputColumnType= null;
		public void setInputColumnType(String colType) {_inputColumnType= colType;}
		public String getInputColumnType() {return _inputColumnType;}

		private String _outputColumnType= null;
		public void setOutputColumnType(String colType) {_outputColumnType= colType;}
		public String getOutputColumnType() {return _outputColumnType;}

		private double _tolerance= 0.0;
		public double getTolerance() {return _tolerance;}
		public void setTolerance(double tolerance) {_tolerance= tolerance;}

	    //Call this method to set the Recoding Property for this column.
		//Fills the recoding map from the raw recoding string.
		public void setRecoding(String rawRecoding) {

			 RecodingEntryVector entryVector= RecodingEntryVector.getFromString(rawRecoding);
			if(entryVector == null) return;
		 	int nSize= entryVector.size();
		 	for(int i= 0; i < nSize; i++) {
		 		RecodingEntry entry= entryVector.get(i);
		 		if(entry == null) continue;

				// Trimming here matches the trim applied to string inputs in recode, so " a " in
				// the table matches "a" in the data.
				String sOldValue= entry.getOldValue().trim();

				String sNewValue= entry.getNewValue().trim();

				//Map the old value to its new value in the translation table
				_Recoding.put(sOldValue, sNewValue);
		 	}
		 }
		//boolean to check for appropriate values in variable fields
		 public boolean isValid() {
		 	boolean bIs= true;
		 	bIs= bIs && (_inputColumnIndex != -1);
		 	bIs= bIs && (_inputColumnType != null) && (_inputColumnType.length() > 0);
		 	if(_inputColumnType.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG)
		 	|| _inputColumnType.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG)
		 	|| _inputColumnType.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)
		 	|| _inputColumnType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG)) {
		 	}
		 	else {
		 		bIs= false;
		 	}

		 	bIs= bIs && (_outputColumnType != null) && (_outputColumnType.length() > 0);
		 	if(_outputColumnType.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG)
		 	|| _outputColumnType.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG)
		 	|| _outputColumnType.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)
		 	|| _outputColumnType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG)) {
		 	}
		 	else {
		 		bIs= false;
		 	}

		 	return bIs;
		 }


		 public boolean isSimpleCopy() {
		 	//Is this a simple, probably same-type copy?

		 	boolean bIs= isValid();
		 	if(!bIs) return bIs;

		 	bIs= _inputColumnType.equals(_outputColumnType);
		 	// A spec counts as a simple copy only when the types match and there is no recoding.
		 	// In that case execute copies the whole column without calling recode.
		 	bIs= bIs && (_Recoding.size() <= 0);

		 	return bIs;
		 }

		 //Methods that determine input and output column types.
		//Method should be used to determine correct object type for recoded values
		 public boolean IsOutputColumnType(String columnType) {
		 	boolean bIs= false;
		 	if(columnType == null) return bIs;
		 	// This relies on the output type being non-null; recode and execute call isValid
		 	// before reaching here.
		 	bIs= _outputColumnType.equals(columnType);

		 	return bIs;
		 }
		 //Used to differentiate between getting input values from string and double arrays.
		 public boolean IsInputColumnType(String columnType) {
		 	boolean bIs= false;
		 	if(columnType == null) return bIs;
		 	bIs= _inputColumnType.equals(columnType);

		 	return bIs;
		 }

		 // Method maps the incoming data values to the corresponding output values
		 public Object recode(Object in) {
		 	Object out= null;

		 	//Return out as null if input value is also null
		 	if(in == null) return out;

		 	if(!isValid()) return out;

		 	Class inClass= in.getClass();

		 	String sNewValue= null;
		 	if(!isSimpleCopy()) {
			 	String sOldValue= "";

			 	boolean bInDouble= false;
			 	// Integer input arrives here as the autoboxed level number that execute passes for
			 	// a categorical input with continuous output. Its keys are therefore level numbers
			 	// as text, such as "2".
			 	if((inClass == int.class) || (inClass == Integer.class)) {
			 		sOldValue= in.toString();
			 	} //Gets classes for integer or double data types
			 	else if((inClass == double.class) || (inClass == Double.class)) {
			 		bInDouble= true;
			 		double dValue= ((Double)in).doubleValue();
			 		if(!Double.isNaN(dValue)) {
			 			// NaN leaves the old value empty. Only the "*" wildcard can then supply a
			 			// new value.
			 			sOldValue= in.toString();
			 		}
			 	}//A single '?' character is treated as an empty value
				else {
			 		sOldValue= in.toString().trim();
			 		// A lone "?" becomes the empty string, so a table entry with an empty old
			 		// value is what recodes missing markers.
			 		if(sOldValue.length() == 1) {
			 			byte b= sOldValue.getBytes()[0];
			 			if(b == 63) sOldValue= "";
			 		}
			 	}

			 	if(bInDouble && (sOldValue.length() > 0)) {

					// Double inputs are matched by numeric distance, not by text, so "1.0" in the
					// table matches 1.0 or 1. The first key found within tolerance wins. HashMap
					// order is unspecified, so with tolerance 0.5, keys "1" and "1.4" both match
					// 1.2 and either could be chosen.
					Set<String> keySet= _Recoding.keySet();
			 		Object[] keys= keySet.toArray();
			 		int nKeys= keys.length;
			 		for(int i= 0; i < nKeys; i++) {
			 			try {
				 			String key= (String)keys[i];
				 			double dKeyValue= Double.parseDouble(key);
				 			double dOldValue= Double.parseDouble(sOldValue);
				 			double diff= Math.abs(dOldValue-dKeyValue);
				 			if(diff <= getTolerance()) {
				 				sNewValue= _Recoding.get(key);
				 				break;
				 			}
			 			}catch(Exception ex) {}
			 		}
			 	}
				//Must contain old value string in order to set the new value
			 	else if(_Recoding.containsKey(sOldValue)) {
			 		sNewValue= _Recoding.get(sOldValue);

			 	}
			 	// The "*" wildcard applies only after no specific key matched, and it also covers
			 	// NaN and missing values.
			 	if(sNewValue == null) {
			 		if(_Recoding.containsKey("*")) sNewValue= _Recoding.get("*");
			 	}

			 }

			//test if new Values are null and assign new values based on type

			 if(IsOutputColumnType(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)) {

			 	if(sNewValue != null) {

			 		// A new value that is not a number becomes NaN rather than failing the row.
			 		double dValue= Double.NaN;
			 		try {
			 			dValue= Double.parseDouble(sNewValue);
			 		}catch(Exception ex) {
			 			dValue= Double.NaN;
			 		}
			 		out= Double.valueOf(dValue);

			 	}
			 	//No recoded value: convert the input value to a double
			 	else if((inClass == int.class) || (inClass == Integer.class)) out= (double)((Integer)in).intValue();
			 	else if((inClass == double.class) || (inClass == Double.class)) out= in;
			 	else if(inClass == String.class) {
			 		double dValue= Double.NaN;
			 		try {
			 			dValue= Double.parseDouble((String)in);
			 		}catch(Exception ex) {
			 			dValue= Double.NaN;
			 		}
			 		out= Double.valueOf(dValue);
			 	}
			 }
			//assign new output value and test data types
			 else if(IsOutputColumnType(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG)
			 || IsOutputColumnType(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG)) {

			 	if(sNewValue != null) {
			 		out= sNewValue;
			 	}
			 	else if((inClass == int.class) || (inClass == Integer.class)) out= in.toString();
			 	else if((inClass == double.class) || (inClass == Double.class)) out= in.toString();
			 	else out= in;
			 }


			 if(out == null) {
			 	int i= 0;
			 	i++;
			 }

			 return out;
		 }

		private HashMap<String, String> _Recoding= null;
	 }

	private Vector<OutputSpec> m_recodeOutputColumnSpecs= null;
	@Override
	public void invalidateNodeState() {
		// The spec list is rebuilt on every metadata calculation. Clearing it here keeps stale
		// specs from shifting output column positions.
		int nSize= m_recodeOutputColumnSpecs.size();
		int i= 0;
		for(i= 0; i < nSize; i++) {
			OutputSpec spec= m_recodeOutputColumnSpecs.get(i);
			spec= null;
		}
		m_recodeOutputColumnSpecs.removeAllElements();
	}

	@Override
	public void procSetProperties(CNKProc proc) {
		// Create the output column specifications
		getNodeProperties();
		getOutputMetaData(0);
	}

	/**
	 * Method checks number of columns in chunk and goes through each column to set specifications.
	 * checks for appropriate input columns and applies new specifications to copied columns.
	 */
	public void execute(CNKProcJavaTransform proc) {
		int inputRows= proc.getChunkInputRows(0);
		// An empty chunk ends the node only when it is the last input chunk. Otherwise the node
		// waits for more rows.
		if (inputRows < 1) {
			if (proc.getChunkInputLast(0) == true)
				proc.setChunkDone(true);
			return;
		}

		// Copy from inputs to outputs
		int nOutputColumns= m_recodeOutputColumnSpecs.size();
		// The output column number is the spec's position in the list. The list must be kept in
		// the same order as the fields that calculateOutputMetaData appends.
		for (int outCol= 0; outCol < nOutputColumns; outCol++) {
			OutputSpec spec= m_recodeOutputColumnSpecs.get(outCol);

			if(!spec.isValid()) continue;
			int inCol= spec.getInputColumnIndex();
			if(spec.isSimpleCopy()) {
				proc.copyColumnData(0, outCol, 0, 0, inCol, 0, inputRows);
			}
			else {

				if(spec.IsInputColumnType(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)) {
					//Copy input values to output values
					double[] in= proc.getChunkInputColumnDoubles(0, inCol);
					if(spec.IsOutputColumnType(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)) {
						double[] out= proc.getChunkOutputColumnDoubles(0, outCol);

						for(int i= 0; i < inputRows; i++) {
							// The cast holds because recode returns a Double whenever the output
							// type is continuous and the input is a double.
							out[i]= ((Double)(spec.recode(in[i]))).doubleValue();
						}
					}
					else if(spec.IsOutputColumnType(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG)
					     || spec.IsOutputColumnType(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG)){

					    String[] out= proc.getChunkOutputColumnStrings(0, outCol);

						for(int i= 0; i < inputRows; i++) {
							out[i]= (String)(spec.recode(in[i]));
						}
					}
				}

				if(spec.IsInputColumnType(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG)) {
					//Copy input values to output values

					String[] in= proc.getChunkInputColumnStrings(0, inCol);

					if(spec.IsOutputColumnType(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)) {

						// Categorical-to-continuous recoding works on level numbers, not on level
						// labels.
						int[] inLevels= proc.getChunkInputColumnLevelNums(0, inCol);
						if(inLevels != null) {
							double[] out= proc.getChunkOutputColumnDoubles(0, outCol);

							if(out != null) {
								for(int i= 0; i < inputRows; i++) {
									out[i]= ((Double)(spec.recode(inLevels[i]))).doubleValue();
								}
							}
						}
					}
					else
					if((spec.IsOutputColumnType(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG)
					 || spec.IsOutputColumnType(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG))){
						String[] out= proc.getChunkOutputColumnStrings(0, outCol);

						for(int i= 0; i < inputRows; i++) {
							out[i]= (String)(spec.recode(in[i]));
						}
					}
				}

				if(spec.IsInputColumnType(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG)) {
					//Copy input values to output values
					String[] in= proc.getChunkInputColumnStrings(0, inCol);

					if(spec.IsOutputColumnType(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)) {
						double[] out= proc.getChunkOutputColumnDoubles(0, outCol);

						for(int i= 0; i < inputRows; i++) {
							out[i]= ((Double)(spec.recode(in[i]))).doubleValue();
						}
					}
					else if(spec.IsOutputColumnType(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG)
					     || spec.IsOutputColumnType(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG)){

					    String[] out= proc.getChunkOutputColumnStrings(0, outCol);

						for(int i= 0; i < inputRows; i++) {
							out[i]= (String)(spec.recode(in[i]));
						}
					}
				}
			}
		}

	}

	private int m_maxNext = 0;

	@Override
	public XTMetaData calculateOutputMetaData(int outputNum) {

		XTProps props= getNodeProperties();
		XTMetaData md= getInputMetaData(0);
		return calculateOutputMetaData(props, md);
	}

	private XTMetaData calculateOutputMetaData(XTProps props, XTMetaData inputMD) {

		XTMetaData md= null;

		// An unparsable tolerance becomes NaN. Every comparison with NaN is false, so no numeric
		// key would match a double input.
		double dTolerance= Double.NaN;
		try {
			String sTolerance= props.getValue(RecodeColumnsEngineNode.CONTINUOUS_TOLERANCE_ATTRIBUTE_TAG, MinerApp.getText("RecodeColumnsDialog_defaultTolerance"));
			dTolerance= Double.parseDouble(sTolerance);
		}
		catch(Exception ex) {
			dTolerance= Double.NaN;
		}

		//Build a string array so that we can hold three property key segments and one value segment
		//and use XTProps.getValue() method.
		String[] propertyString= {RecodeColumnsEngineNode.RECODE_COLUMNS_ATTRIBUTE_TAG, "","",""};

		try {
			md= new XTMetaData();

			String oldName, newName, newType, rawValues;
			Vector indexVector= props.getSubProperties(RecodeColumnsEngineNode.RECODE_COLUMNS_ATTRIBUTE_TAG);
			int colNum, i, nFoundColNum;
			int nRecodeEntries= indexVector.size();

			//First, add the input columns, recoded in place where a valid entry keeps the column name.
			int numInputColumns= inputMD.getNumColumns();
			int colNumAdded= 0;
			// First pass: the output starts with every input column in input order. A valid entry
			// that keeps the column's name recodes that column in place.
			for(colNum= 0; colNum < numInputColumns; colNum++) {
				//Get old column name
				oldName= inputMD.ordinalToName(colNum);

				//Search for this column name in the recoded columns
				boolean bContinue= true;
				String oldNameFound;
				for(i=0; i < nRecodeEntries; i++) {
					//First, get old name
					propertyString[1]= Integer.toString(i);
					propertyString[2]= RecodeColumnsEngineNode.OLDNAME_ATTRIBUTE_TAG;
					oldNameFound= props.getValue(propertyString);

					//Get Valid status
					propertyString[2]= RecodeColumnsEngineNode.VALID_ATTRIBUTE_TAG;
					Boolean bValid= Boolean.parseBoolean(props.getValue(propertyString));
					if(!bValid) continue;

					//Get new column name
					propertyString[2]= RecodeColumnsEngineNode.NEWNAME_ATTRIBUTE_TAG;
					newName= props.getValue(propertyString);

					//Get new column type
					propertyString[2]= RecodeColumnsEngineNode.NEWTYPE_ATTRIBUTE_TAG;
					newType= props.getValue(propertyString);

					//Get recoded values
					propertyString[2]= RecodeColumnsEngineNode.VALUES_ATTRIBUTE_TAG;
					rawValues= props.getValue(propertyString);


					//Check for change
					if( !oldNameFound.equals(oldName)) continue;
					// Entries that rename a column are left for the second pass, so renamed
					// columns are added rather than replacing the original.
					if( !newName.equals(oldName)) continue;

					md.appendCopyDataField(inputMD, colNum, newName, inputMD.getColumnRole(oldName), newType, getWorksheetPropertiesManager().getDefaultStringSize());
					//Add output spec for this model meta data
					OutputSpec ospec= new OutputSpec();
					ospec.setTolerance(dTolerance);
					ospec.setInputColumnIndex(colNum);
					ospec.setInputColumnType(inputMD.getColumnType(colNum));
					ospec.setOutputColumnType(newType);
					ospec.setRecoding(rawValues);
					m_recodeOutputColumnSpecs.add(ospec);
					colNumAdded++;
					bContinue= false;
				}
				// A column with no in-place entry gets a spec with equal types and no recoding,
				// which makes it a simple copy.
				if(bContinue) {
					md.appendCopyDataField(inputMD, colNum, oldName);
					md.setDataFieldRole(colNumAdded++, inputMD.getColumnRole(colNum));
					//Add output spec for this model meta data
					OutputSpec ospec= new OutputSpec();
					ospec.setTolerance(dTolerance);
					ospec.setInputColumnIndex(colNum);
					ospec.setInputColumnType(inputMD.getColumnType(colNum));
					ospec.setOutputColumnType(inputMD.getColumnType(colNum));
					m_recodeOutputColumnSpecs.add(ospec);
				}
			}

			//Second, add additional fields that are valid and are to new names
			for(i=0; i < nRecodeEntries; i++) {
				//First, get old name
				propertyString[1]= Integer.toString(i);
				propertyString[2]= RecodeColumnsEngineNode.OLDNAME_ATTRIBUTE_TAG;
				oldName= props.getValue(propertyString);

				//Get Valid status
				propertyString[2]= RecodeColumnsEngineNode.VALID_ATTRIBUTE_TAG;
				Boolean bValid= Boolean.parseBoolean(props.getValue(propertyString));
				if(!bValid) continue;

				//Get new column name
				propertyString[2]= RecodeColumnsEngineNode.NEWNAME_ATTRIBUTE_TAG;
				newName= props.getValue(propertyString);
				if(newName.equals(oldName)) continue;

				//Get new column type
				propertyString[2]= RecodeColumnsEngineNode.NEWTYPE_ATTRIBUTE_TAG;
				newType= props.getValue(propertyString);

				//Get recoded values
				propertyString[2]= RecodeColumnsEngineNode.VALUES_ATTRIBUTE_TAG;
				rawValues= props.getValue(propertyString);

				//It is a new column. Find the old column
				nFoundColNum= -1;
				for(colNum= 0; colNum < numInputColumns; colNum++) {
					String oldNameFound= inputMD.ordinalToName(colNum);
					if(oldNameFound.equals(oldName)) {
						nFoundColNum= colNum;
						break;
					}
				}
				// An entry whose old name is not among the input columns is dropped without an
				// output column.
				if(nFoundColNum < 0) {
					continue;
				}

				//Add output spec for this model meta data
				md.appendCopyDataField(inputMD, nFoundColNum, newName, inputMD.getColumnRole(oldName), newType, getWorksheetPropertiesManager().getDefaultStringSize());
				OutputSpec ospec= new OutputSpec();
				ospec.setTolerance(dTolerance);
				ospec.setInputColumnIndex(nFoundColNum);
				ospec.setInputColumnType(inputMD.getColumnType(nFoundColNum));
				ospec.setOutputColumnType(newType);
				ospec.setRecoding(rawValues);
				m_recodeOutputColumnSpecs.add(ospec);
			}
		}
		catch(Exception ex) {
			// On any exception the metadata built so far is returned.
			ex.printStackTrace();
		}

		return(md);
	}
}
