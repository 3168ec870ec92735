/*
 * Configures a processor created from "cnksp". It sets thresholds for support and confidence, the
 * minimum and maximum rule item counts, and the input format. It also chooses the columns that
 * hold items, ids and sorted output, the result parts to emit, and an optional list of initial
 * items. Each getter and setter pair reads and writes one named property, and primitives are boxed
 * before setProp. Lists are built with a clear call followed by one add call per entry.
 */
package com.dorvilix.cnkjava;

public class CNKProcAssocRules extends CNKProc
{
	
    public void createPeerObject () { 
        createCNKObject ("cnksp", new String[] { "CNKProcAssocRules", "CNKProc", "CNKObj" }); 	
    }

	public boolean getDebug () 
	{ boolean val = getBooleanProp ("debug", null);
	  return val;
	}
	
	public void setDebug (boolean val) {
		setProp ("debug", new Boolean(val));
	}
	
	
	public double getMinSupport() 
	{ return getDoubleProp("min.support",null);
	}

	public void setMinSupport(double val)
	{ setProp("min.support", new Double(val));
	}

	/**
	 * Reads "min.confidence", the same property that setMinConfidence writes.
	 */
	public double getMinConfidenc() 
	{ return getDoubleProp("min.confidence",null);
	}

	public void setMinConfidence(double val)
	{ setProp("min.confidence", new Double(val));
	}

	public int getMaxRuleItems() 
	{ return getIntProp("max.rule.items",null);
	}

	public void setMaxRuleItems(int val)
	{ setProp("max.rule.items", new Integer(val))	;
      }
	

	public int getMinRuleItems() 
	{ return getIntProp("min.rule.items",null);
	}

	public void setMinRuleItems(int val)
	{ setProp("min.rule.items", new Integer(val))	;
      }
	     

    public String getInputFormat()
    { return getStringProp("input.format",null);
    }
    public void setInputFormat(String inputFormat)
    { setProp("input.format",inputFormat);
    }

	/**
	 * Sends a null value under "clear.columns"; the add*Column calls below each send one column
	 * number per call, so several columns take several calls.
	 */
	public void clearColumns()
	{ setProp("clear.columns",null);
	}

    public void addItemColumn(int colnum)
    { setProp("add.item.column",new Integer(colnum));
    }
    
    public void addIdColumn(int colnum)
    { setProp("add.id.column",new Integer(colnum));
    }

    /**
     * Sorted-output columns are listed the same way as item and id columns: one call per column
     * number.
     */
    public void addSortedOutputColumn(int colnum)
    { setProp("add.sortedoutput.column",new Integer(colnum));
    }
	

public boolean getOutputRuleStrings() 
{ return getBooleanProp("output.rule.strings",null);
}

public void setOutputRuleStrings(boolean val)
{ setProp("output.rule.strings", new Boolean(val))	;
  }

public boolean getOutputRuleItems() 
{ return getBooleanProp("output.rule.items",null);
}

public void setOutputRuleItems(boolean val)
{ setProp("output.rule.items", new Boolean(val))	;
  }

public boolean getOutputRuleSizes() 
{ return getBooleanProp("output.rule.sizes",null);
}

public void setOutputRuleSizes(boolean val)
{ setProp("output.rule.sizes", new Boolean(val))		;
  }

	public boolean getOutputMeasures() 
	{ return getBooleanProp("output.measures",null);
	}

	public void setOutputMeasures(boolean val)
	{ setProp("output.measures", new Boolean(val))		;
      }

	public boolean getOutputCounts() 
	{ return getBooleanProp("output.counts",null);
	}

	public void setOutputCounts(boolean val)
	{ setProp("output.counts", new Boolean(val))		;
      }
	
/**
 * Sends a null value under "clear.init.items"; each addInitItem call then sends one item string.
 */
public void clearInitItems()
{ setProp("clear.init.items",null);
}

public void addInitItem(String item)
{ setProp("add.init.item",item);
}

/**
 * This flag is stored separately from the item list filled by addInitItem.
 */
public boolean getUseInitItems() 
{ return getBooleanProp("use.init.items",null);
}

public void setUseInitItems(boolean val)
{ setProp("use.init.items", new Boolean(val))	;
  }

public boolean getExtractItems() 
{ return getBooleanProp("extract.items",null);
}

public void setExtractItems(boolean val)
{ setProp("extract.items", new Boolean(val)		)	;
  }

public boolean getRuleSupportBoth() 
{ return getBooleanProp("rule.support.both",null);
}

public void setRuleSupportBoth(boolean val)
{ setProp("rule.support.both", new Boolean(val)		)	;
  }

}
