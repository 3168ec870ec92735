/*
 * Engine node that runs an S-PLUS transform script and keeps the fitted model that the script
 * returns. getTransformFunctionBody wraps the user's function so that any out$model is written
 * with data.dump to a per-node temp file and then removed from the output. procExtractResults runs
 * after the script, reads that file back as text, and stores it in the node cache named
 * splusModel. Both methods use the temp file path, which is fixed the first time the function body
 * is built.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;

import java.io.File;
import java.io.FileInputStream;

public class SplusPredictableEngineNode extends SplusScriptEngineNode
{
	private String m_dataDumpTempFileName = null;

	public static final String SPLUS_MODEL_ATTRIBUTE_TAG = "splusModelDataDump";
    public static final String SPLUS_MODEL_CACHE_NAME = "splusModel";
	public static final String PREDICT_SCRIPT_ATTRIBUTE_TAG = "predictScript";

   public SplusPredictableEngineNode()
    {
    }
    
    public String getTransformFunctionBody()
    {
        if(m_dataDumpTempFileName == null)
        {
        	// The path is built once from the node ID, and backslashes become forward slashes so
        	// the path can sit inside an S string literal without escaping.
        	m_dataDumpTempFileName = new File(System.getProperty("java.io.tmpdir"),
        		"splusDataDump-"+getNodeID()+".sdd").getAbsolutePath().replace('\\', '/');
        }
        
        //Dump the fitted model to the temp file and remove it from the output
        String expr = "tempFunc <- "+super.getTransformFunctionBody()+
        	"; out <- tempFunc(IM); " +
        	"if (!is.null(out$model)) { " +
        	"assign('tempPredictableObj', out$model, where=1, immediate=T); " +
        	"data.dump('tempPredictableObj', file='"+m_dataDumpTempFileName+"'); "+
        	"remove('tempPredictableObj', where=1); out$model <- NULL}; " +
        	"return(out)";
        expr = getSafeTransformFunction(expr);
        return expr;
    }
    
    public void procExtractResults(CNKProc proc)
	{
    	super.procExtractResults(proc);
    	if(m_dataDumpTempFileName != null)
    	{
    		File tempFile = new File(m_dataDumpTempFileName);
			String dataDumpText = null;
			
    		// When the script returned no model, nothing is dumped, so no cache entry is written.
    		if(tempFile.exists() && tempFile.length() > 0)
    		{
    			long len = tempFile.length();
    			// Java arrays are indexed by int, so a dump larger than Integer.MAX_VALUE bytes
    			// cannot be read into one buffer.
    			if(len > Integer.MAX_VALUE)
    			{
    				printlnError("S-PLUS model data.dump longer than "+Integer.MAX_VALUE+" bytes.  Cannot recover the model information.");    				
    				return;
    			}
    			byte[] buf = new byte[(int)len];
    			try {
    				FileInputStream stream = new FileInputStream(tempFile);
    				//If needed, this can be broken up, but the underlying 
    				//String class can only hold a finite amount of data
    				stream.read(buf);
        			stream.close();
        			dataDumpText = new String(buf);
        			// The temp file is deleted only after a successful read.
        			tempFile.delete();
				} catch (Exception e) {
					printlnError("Error reading text output:  "+e.getMessage());    				
				}
				
				try
				{
					// The dump text is cached under splusModelDataDump; if the read failed, the
					// cached value is null.
					XTProps splusModelCache = new XTProps();
					splusModelCache.set(SPLUS_MODEL_ATTRIBUTE_TAG, dataDumpText);
					setNodeCache(SPLUS_MODEL_CACHE_NAME, splusModelCache);
				}
				catch(Exception e)
				{
					printlnError("Error creating model cache: "+e.getMessage());
				}
    		}
    	}
	}
}
