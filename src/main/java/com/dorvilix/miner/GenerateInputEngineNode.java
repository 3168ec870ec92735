/*
 * Creates the proc that writes generated input. It makes sure the target file's parent directory
 * exists and passes the proc the absolute output path.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcGenerateInput;

import java.io.File;

public class GenerateInputEngineNode extends EngineNode
{
    
    public CNKProc procCreate() throws Exception
    {
        
        XTProps props = getNodeProperties();
        String outputLocation = getNetworkManager().getAbsolutePath(props.getValue("filePath"));
        File outputFile = new File(outputLocation);
        
        // A bare file name has no parent, so no directory is created for it.
        File parentDir = outputFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        
        CNKProcGenerateInput proc = new CNKProcGenerateInput();
        setProperties(proc);
        return proc;
    }
    
    public void setProperties(CNKProcGenerateInput proc) 
    {
        XTProps props = getNodeProperties();
        String outputLocation = getNetworkManager().getAbsolutePath(props.getValue("filePath"));
        // File.getAbsolutePath makes sure the proc receives an absolute path even if the resolved
        // value was relative.
        outputLocation = new File(outputLocation).getAbsolutePath();
        proc.setOutputLocation(outputLocation);
    }
}
