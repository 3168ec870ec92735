package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

/*************************************************************************
 *
 * Write Text ENGINE NODE CLASS:  WriteTextFileEngineNode
 *
 *************************************************************************
 */
public class WriteTextFileEngineNode
                                extends WriteOtherFileEngineNode
{
    public CNKProc procCreate() {
        // The same file procedure type is used for writing; setRead(false) sets the direction.
        CNKProcFile proc = new CNKProcFile();
        return proc;
    }


    public void procSetProperties(CNKProc proc) {

        XTProps props = getNodeProperties();
        CNKProcFile fProc = (CNKProcFile)proc;

        fProc.setRead(false);

        // file path
        fProc.setFileName(getNetworkManager().getAbsolutePath(props.getValue("filePath", "")));
        fProc.setFileType("ASCII");

        // delimiter: if no delimiter is specified, use user defined delimiter
        String delim = props.getValue("delimiter");
        // An empty delimiter means the user-defined entry was chosen, so userDelimiter is used,
        // with "," as the fallback.
        if ( delim.length() == 0 )
            delim = props.getValue("userDelimiter", ",");
        fProc.setDelimiter(delim);

        // use var names? yes by default
        fProc.setVnames(props.getBoolean("useColumnNames", true) ? 1 : 0);

        // text encoding
        fProc.setExternalEncoding(props.getValue("textEncoding", "ASCII"));

        // write quotes?
        fProc.setWriteQuote(props.getBoolean("writeQuote", true));

        // Set date/time/timdate format
        setTextFormats(fProc, props, false);

        // set common write file values
        setFileProcWriteCommon(fProc, props);

    }


    @Override
    public EngineNode.InputRequirements getInputRequirements(int inputNum) {
        // Each input asks for only the minimum requirements.
        return EngineNode.InputRequirements.getMinRequirements();
    }
}
