package com.dorvilix.miner.graphdlg.controls;

import com.dorvilix.miner.EngineNetworkManager;
import com.dorvilix.miner.XTProps;
import com.dorvilix.splus.util.StringUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/**
 * Builds a function-call string of the form "result <- func(arg = value, ...)\n" from a list of
 * controls, and saves or restores those controls through XTProps under the minerFunctionInfo tag.
 */
public class MinerFunctionInfo {
	
	public static final String FUNC_INFO_TAG = "minerFunctionInfo";
	public static final String FUNC_NAME_TAG = "funcName";
	public static final String RESULT_CONTROL_VALUE_TAG = "resultControlValue";
	public static final String CONTROL_LIST_TAG = "controlList";
	public static final String IS_QUOTED_TAG = "isQuoted";
	public static final String IS_LISTED_TAG = "isListed";
	public static final String OMIT_VALUE_TAG = "omitValue";
	
	String functionName = "";
	MinerControlMethods resultControl = null;
	Vector controlList = new Vector();
	
	/**
	 * One argument of the call: the control supplying the value, the argument name, and how the
	 * value is written out.
	 */
	class ControlInfo {
		ControlInfo(MinerControlMethods aControl, String aName, 
					boolean isQuoted, boolean isListed, String aValue) { 
			control = aControl; 
			// A null name throws here; the one-argument add passes "" so such controls are kept
			// but never emitted as arguments.
			argName = aName.trim(); 
			quoted = isQuoted;
			listed = isListed;
			omitValue = aValue;
		}
		MinerControlMethods control;
		String argName;
		boolean quoted = false;
		boolean listed = false;
		String omitValue;
	}
	
	public MinerFunctionInfo() {
	}
	
	public MinerFunctionInfo(String aName) {
		functionName = aName.trim();
	}
	
	public void setFunctionName(String aName) {
		functionName = aName.trim();
	}
	
	public String getFunctionName() {
		return functionName;
	}
	
	public void setResultControl(MinerControlMethods control) {
		resultControl = control;
	}
	
	public MinerControlMethods getResultControl() {
		return resultControl;
	}
	
	public void add(MinerControlMethods aControl) {
			
		controlList.add(
			new ControlInfo(aControl, "", false, false, null));
	}

	public void add(MinerControlMethods aControl, String aName) {
		
		controlList.add(
			new ControlInfo(aControl, aName, false, false, null));
	}

		public void add(MinerControlMethods aControl, String aName, boolean isQuoted) {
		
		controlList.add(
			new ControlInfo(aControl, aName, isQuoted, false, null));
	}
	
	public void add(MinerControlMethods aControl, String aName, boolean isQuoted, boolean isListed) {
		//The isListed parameter if true, tells that the values need to be passed as list(a,b,c).
		controlList.add(
			new ControlInfo(aControl, aName, isQuoted, isListed, null));
	}

	public void add(MinerControlMethods aControl, String aName, boolean isQuoted, boolean isListed, String omitValue) {
		
		controlList.add(
			new ControlInfo(aControl, aName, isQuoted, isListed, omitValue));
	}
	
	
	/**
	 * Controls with a null value or an empty argument name are skipped, so the argument order
	 * follows the order of the add calls.
	 */
	public String getFunctionCall() {
		
		StringBuffer buffer = new StringBuffer();
		
		if (resultControl != null) {
			// The "<- " assignment is written only when the result control holds a non-blank name.
			String resultName = resultControl.getValue().trim();
			if (resultName.length() > 0)
				buffer.append(resultName + " <- ");
		}
		
		// With no function name the whole call is "", even if a result control is set.
		if ((functionName != null) && (functionName.length() > 0)) {
			buffer.append (functionName + "(");
			
			for ( int i=0; i < controlList.size(); ++i) {
				ControlInfo controlInfo = (ControlInfo) controlList.get(i);
				
				//ignore invalid controls and only get valid ones
				if ((controlInfo != null) && (controlInfo.control != null) &&
					(controlInfo.control.getValue() != null)) {
					
					String value = 
						controlInfo.control.getValue().trim();
											
					String argumentName = controlInfo.argName;
					
					// Check whether the arg value is supposed to be omitted
					if ((controlInfo.omitValue != null) && value.equals(controlInfo.omitValue))
						value = "";
	
					//Remove trailing '\' character if it is not escaped
					if (value.endsWith("\\") && !value.endsWith("\\\\"))
						value = value.substring(0, value.length()-1);
	
					if ((value.length() > 0) && 
						(argumentName != null) && (argumentName.length() > 0)) {
								
						buffer.append(argumentName + " = ");
												
						//See if we have to encapsulate the value as list of character objects
						//This will happen if the control is supposed to return a 
						//list of character strings
						boolean isList = controlInfo.listed;
						//See if we have to enclose the value in quotes
						//This will happen if the value is of character type.
						boolean useQuotes = controlInfo.quoted;

						//Replace (quotes) with (\quotes)
						if (useQuotes) {
							StringBuffer tempBuffer = new StringBuffer();
							int stringLength = value.length();
							// charAt(0) is safe here because the enclosing test requires a
							// non-empty value.
							char currentChar = value.charAt(0);
							if (currentChar != '"')
								tempBuffer.append(currentChar);
							else
								tempBuffer.append("\\\"");
							for (int j=1; j<stringLength; j++) {
								currentChar = value.charAt(j);
								// A quote already preceded by a backslash is left as is, so a\"b
								// is not escaped twice.
								if (currentChar == '"' && value.charAt(j-1)!='\\')
									tempBuffer.append("\\\"");
								else
									tempBuffer.append(currentChar);
							}
							value = tempBuffer.toString();
						}
						
						if (isList) {
				
							//if the value is a list of strings, need to separate
							//them by "," and enclose them in quotes.
							//example is "aaaa","bbbb","cccc"
							if (useQuotes) {
								String newValue = "";
								// Each comma-separated piece is trimmed and quoted, e.g. a, b
								// becomes "a", "b". Empty pieces are dropped by the tokenizer.
								StringTokenizer tokenizer = new StringTokenizer(value, ",");
								int numValues = tokenizer.countTokens();
								for (int j=0;j<numValues; j++) {
									newValue = newValue  + "\""+  tokenizer.nextToken().trim() + "\", ";
								}
								// Strips the trailing ", "; an input of only commas yields no
								// tokens, and this substring then throws.
								value = newValue.substring(0,newValue.length()-2);
							}
								
							// enclose the value in list function
							// this makes the function call sets the argument
							// member to a list object
							value = "list(" + value + ")";					
		
						}
						
						else if (useQuotes) //no list, just a character string.
							value = "\"" + value + "\"";					
				
						buffer.append(value + ", ");
					}
				}			
			}
			
			//Get rid of the last comma in the list of arguments,
			//but only if the buffer really ends with one.
			if ((buffer.substring(buffer.length()-2)).equals(", ")) 
				buffer.delete(buffer.length()-2,buffer.length());
										
			buffer.append(")\n");
			
			return buffer.toString();
		}
		else
			return "";
	}
	
	
	/**
	 * Only stored argument names that match an added control are applied; others are ignored.
	 * Flags are read back too, so they replace the values given at add time.
	 */
	public void setValues (XTProps props) {
		
		String funcName = props.getValue(
			new String[] {FUNC_INFO_TAG, FUNC_NAME_TAG}, "");

		// An empty stored function name keeps the current name.
		if (funcName.length() > 0)
			setFunctionName(funcName);

		if  (getResultControl() != null) {
			getResultControl().setValue(props.getValue(
				new String[] {FUNC_INFO_TAG, RESULT_CONTROL_VALUE_TAG}, ""));
		}
		
			
		Vector argNameVec = props.getSubProperties(
			new String[] {FUNC_INFO_TAG, CONTROL_LIST_TAG});
		
		if (argNameVec != null && argNameVec.size() > 0) {
			
			String[] propPath1 = {FUNC_INFO_TAG, CONTROL_LIST_TAG, ""};
			String[] propPath2 = {FUNC_INFO_TAG, CONTROL_LIST_TAG, "", ""};

			boolean bFoundName = false;
			Iterator argNameIter = argNameVec.iterator();
			ControlInfo curInfo = null;
			
			while (argNameIter.hasNext()) {
				
				String argName = (String) argNameIter.next();
				bFoundName = false;
				
				Iterator controlListIter = controlList.iterator();
				while (!bFoundName && controlListIter.hasNext()) {
					curInfo = (ControlInfo) controlListIter.next();
					// The first control with a matching name wins when names are duplicated.
					if (argName.equals(curInfo.argName))
						bFoundName = true;
				}
				
				if (bFoundName) {
					propPath1[2] = argName;
					curInfo.control.setValue(props.getValue(propPath1, ""));
					propPath2[2] = argName;
					propPath2[3] = IS_QUOTED_TAG;
					curInfo.quoted = props.getBoolean(propPath2, false);
					propPath2[3] = IS_LISTED_TAG;
					curInfo.listed = props.getBoolean(propPath2, false);
					propPath2[3] = OMIT_VALUE_TAG;
					curInfo.omitValue = props.getValue(propPath2, null);
				}
			}
		
		}
		// Listeners are notified even when nothing was found in props.
		fireActionEvent();
	}

	public XTProps getXTProps() {
		
		XTProps props = null;
		
		//Create an empty XTProps to hold the values
		try {
			// Returns null if XTProps cannot be created.
			props = new XTProps();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		updateXTProps(props);
		
		return props;
	}

	public void updateXTProps(XTProps props) {
		
		String resultControlValue = "";
		
		//Get rid of the existing definitions in props
		props.removeProperty(new String[] {FUNC_INFO_TAG});
								
		
		props.set(new String[] {FUNC_INFO_TAG, FUNC_NAME_TAG}, getFunctionName());
		
		//Save the controls
		if (resultControl != null) {
			resultControlValue = resultControl.getValue();
			if (resultControlValue != null && 
				resultControlValue.length() > 0)
				props.set(new String[] {FUNC_INFO_TAG, RESULT_CONTROL_VALUE_TAG}, resultControlValue);
		}
		
		
		ControlInfo curInfo = null;
		String[] propPath1 = {FUNC_INFO_TAG, CONTROL_LIST_TAG, ""};
		String[] propPath2 = {FUNC_INFO_TAG, CONTROL_LIST_TAG, "", ""};
		
		
		for (Iterator iter = controlList.iterator(); iter.hasNext(); ) {
			curInfo = (ControlInfo) iter.next();
			if (curInfo != null) {
				propPath1[2] = curInfo.argName;
				props.set(propPath1, curInfo.control.getValue());
				propPath2[2] = curInfo.argName;
				propPath2[3] = IS_QUOTED_TAG;
				props.set(propPath2, curInfo.quoted);
				propPath2[3] = IS_LISTED_TAG;
				props.set(propPath2, curInfo.listed);
				// omitValue is only written when set, so setValues reads it back as null.
				if (curInfo.omitValue != null) {
					propPath2[3] = OMIT_VALUE_TAG;
					props.set(propPath2, curInfo.omitValue);
				}
			}
		}
	}
	
	
	/**
	 * Builds the same call as the instance method, using only stored props, with no controls.
	 * Special characters are escaped first, and a "fileName" argument is resolved to an absolute
	 * path through mgr.
	 */
	public static String getFunctionCall(XTProps props, EngineNetworkManager mgr) {
		
		StringBuffer buffer = new StringBuffer();
		
		String resultControlValue = props.getValue(
			new String[] {FUNC_INFO_TAG, RESULT_CONTROL_VALUE_TAG}, "");
			
		if (resultControlValue.length() > 0) {
			buffer.append(resultControlValue + " <- ");
		}

		
		
		String funcName = props.getValue(
			new String[] {FUNC_INFO_TAG, FUNC_NAME_TAG}, "");
		
		if ((funcName != null) && (funcName.length() > 0)) {
			buffer.append (funcName + "(");
			
			String[] propPath1 = {FUNC_INFO_TAG, CONTROL_LIST_TAG, ""};
			String[] propPath2 = {FUNC_INFO_TAG, CONTROL_LIST_TAG, "", ""};
			
			Vector argNameVec = props.getSubProperties(
				new String[] {FUNC_INFO_TAG, CONTROL_LIST_TAG});
			
			for ( int i=0; i < argNameVec.size(); ++i) {
				
				String curName = (String) argNameVec.get(i);
				propPath1[2] = curName;
				String curValue = props.getValue(propPath1, "");

				// Escape the special characters in the value
				curValue = StringUtilities.escapeSpecialCharacters(curValue);

				// Trim the string now
				curValue = curValue.trim();
				
				if (curValue.length() > 0) {
					
					propPath2[2] = curName;
					propPath2[3] = IS_QUOTED_TAG;
					boolean useQuotes = props.getBoolean(propPath2, false);
					propPath2[3] = IS_LISTED_TAG;
					boolean isList = props.getBoolean(propPath2, false);
					propPath2[3] = OMIT_VALUE_TAG;
					String omitValue = props.getValue(propPath2, "");
					
					// Check whether the arg value is supposed to be omitted
					if ((omitValue != "") && (curValue.equals(omitValue)))
						curValue = "";
	
					//Remove trailing '\' character if it is not escaped
					if (curValue.endsWith("\\") && !curValue.endsWith("\\\\"))
						curValue = curValue.substring(0, curValue.length()-1);
	
					if ((curValue.length() > 0) && 
						(curName != null) && (curName.length() > 0)) {
						
						// Resolve fileName to an absolute path with escaped backslashes
						if (curName.equals("fileName"))
							curValue = mgr.getAbsolutePath(curValue).replace("\\","\\\\");	


						buffer.append(curName + " = ");
												
						//Replace (quotes) with (\quotes)
						if (useQuotes) {
							StringBuffer tempBuffer = new StringBuffer();
							int stringLength = curValue.length();
							char currentChar = curValue.charAt(0);
							if (currentChar != '"')
								tempBuffer.append(currentChar);
							else
								tempBuffer.append("\\\"");
							for (int j=1; j<stringLength; j++) {
								currentChar = curValue.charAt(j);
								if (currentChar == '"' && curValue.charAt(j-1)!='\\')
									tempBuffer.append("\\\"");
								else
									tempBuffer.append(currentChar);
							}
							curValue = tempBuffer.toString();
						}
						
						if (isList) {
				
							//if the value is a list of strings, need to separate
							//them by "," and enclose them in quotes.
							//example is "aaaa","bbbb","cccc"
							if (useQuotes) {
								String newValue = "";
								StringTokenizer tokenizer = new StringTokenizer(curValue, ",");
								int numValues = tokenizer.countTokens();
								for (int j=0;j<numValues; j++) {
									newValue = newValue  + "\""+  tokenizer.nextToken().trim() + "\", ";								
								}
								curValue = newValue.substring(0,newValue.length()-2);
							}
								
							// enclose the value in list function
							// this makes the function call sets the argument
							// member to a list object
							curValue = "list(" + curValue + ")";					
		
						}
						
						else if (useQuotes) { //no list, just a character string.
							curValue = "\"" + curValue + "\"";					
						}
				
						buffer.append(curValue + ", ");
					}
				}			
			}
			
			//Get rid of the last comma in the list of arguments,
			//but only if the buffer really ends with one.
			if ((buffer.substring(buffer.length()-2)).equals(", ")) 
				buffer.delete(buffer.length()-2,buffer.length());
										
			buffer.append(")\n");
			
			return buffer.toString();
		}
		else
			return "";	
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}



	/**
	 * The flag stops a listener that calls setValues from re-entering and looping.
	 */
	protected void fireActionEvent() {
		if (firingActionEvent == false) {
			firingActionEvent = true;
			ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand());
			Object[] listeners = listenerList.getListenerList();
		
			// EventListenerList stores class/listener pairs, and walking them backwards notifies
			// the last-added listener first.
			for (int i = listeners.length-2; i>=0; i-=2) {
				if (listeners[i]==ActionListener.class) {
					((ActionListener)listeners[i+1]).actionPerformed(e);
				}        
			}
			firingActionEvent = false;
		}
	}

	public String getActionCommand() {
		return actionCommand;
	}

	private EventListenerList listenerList = new EventListenerList();
	private String actionCommand = "setValues";
	private boolean firingActionEvent = false;

}
