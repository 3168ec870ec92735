/*
 * Wraps a pipeline object whose buffers and processors are added, removed, looked up and counted
 * only through inherited string-keyed property calls. run repeatedly calls execute in batches and
 * adds up the count that getLastExecutionCount reports. It stops when no processor is ready or
 * when maxIter is reached, and it can print status at set intervals. Each status print first calls
 * the optional StatusFn hook and then lists every processor and buffer. destroyPipeline can
 * destroy each member found by index before destroying the pipeline itself.
 */
package com.dorvilix.cnkjava;

public class CNKPipeline extends CNKObj {
	
    @Override
	public void createPeerObject () {
		// Passes the library name and the class names, from this class up to CNKObj, to
		// createCNKObject.
		createCNKObject ("cnkbase", new String[] { "CNKPipeline", "CNKObj" });
	}
	
    @Override
	public String getStatus () {
		String stat = super.getStatus ();
		// The comma is added only when the parent status is non-empty, so the result never starts
		// with a separator.
		if (stat.length () > 0) stat += ",";
		stat += "any.ready=" + anyProcReady ();
		stat += ",cnt=" + getTotalExecutionCount ();
		stat += ",nproc=" + getNumProcs ();
		stat += ",nbuf=" + getNumBufs ();
		return stat;
	}
	
    //@test_start
	public void add (CNKBuf buf) {
		setProp ("add.buf", buf);
	}
	//@test_end
	
	public void add (CNKProc proc) {
		setProp ("add.proc", proc);
	}
	
    //@test_start
	public void remove (CNKBuf buf) {
		setProp ("remove.buf", buf);
	}
	//@test_end
	
	public void remove (CNKProc proc) {
		setProp ("remove.proc", proc);
	}
	
    //@test_start
	public CNKBuf getBuf (int num) {
		CNKBuf buf = getCNKBufProp ("get.buf.by.number", new Integer(num));
		return buf;
	}
	
	public CNKBuf getBuf (String name) {
		CNKBuf buf = getCNKBufProp ("get.buf.by.name", name);
		return buf;
	}
	
	public CNKProc getProc (int num) {
		CNKProc proc = getCNKProcProp ("get.proc.by.number", new Integer(num));
		return proc;
	}
	
	public CNKProc getProc (String name) {
		CNKProc proc = getCNKProcProp ("get.proc.by.name", name);
		return proc;
	}
	
	public int getNumBufs () {
		int val = getIntProp ("get.num.bufs", null);
		return val;
	}
	
	public int getNumProcs () {
		int val = getIntProp ("get.num.procs", null);
		return val;
	}
	
	public CNKBuf[] getBufs () {
		int num = getNumBufs ();
		// The array is sized from getNumBufs and filled by index 0 to num-1, so entries can be
		// null when a lookup finds nothing; destroyPipeline skips nulls and printStatus prints
		// them as "null".
		CNKBuf[] val = new CNKBuf[num];
		for (int i = 0; i < num; i++) 
			val[i] = getBuf (i);
		return val;
	}
	
	public CNKProc[] getProcs () {
		int num = getNumProcs ();
		CNKProc[] val = new CNKProc[num];
		for (int i = 0; i < num; i++) 
			val[i] = getProc (i);
		return val;
	}
	//@test_end
	
	public void destroyPipeline (boolean deleteBufferElements) {
		// Processors are destroyed before buffers, and null entries are skipped.
		if (deleteBufferElements) {
			CNKProc[] procs = getProcs ();
			for (int i = 0; i < procs.length; i++)
				if (procs[i] != null) procs[i].destroyCNKObj ();
			CNKBuf[] bufs = getBufs ();
			for (int i = 0; i < bufs.length; i++)
				if (bufs[i] != null) bufs[i].destroyCNKObj ();
		}
		// The pipeline object is destroyed in both cases, whatever the flag.
		destroyCNKObj ();
	}
	
    //@test_start
	public void execute (long numIters) {
		setProp ("execute", new Long (numIters));
	}
	//@test_end
	
	public boolean anyProcReady () {
		boolean val = getBooleanProp ("any.proc.ready", null);
		return val;
	}
	
	public long getLastExecutionCount () {
		long val = getLongProp ("last.execution.count", null);
		return val;
	}
	
	public long getTotalExecutionCount () {
		long val = getLongProp ("total.execution.count", null);
		return val;
	}
	
	private void printStatus (long iter) {
		System.out.println ("status iter=" + iter);
		// The hook runs before the p0.. and b0.. listings, so its output appears directly under
		// the "status iter" line.
		if (m_fn != null)
			m_fn.run (this);
		CNKProc[] procs = getProcs ();
		for (int i = 0; i < procs.length; i++)
			System.out.println ("p" + i + ": " + procs[i]);
		CNKBuf[] bufs = getBufs ();
		for (int i = 0; i < bufs.length; i++)
			System.out.println ("b" + i + ": " + bufs[i]);
	}
	
	public void run () {
		// maxIter 0 means no iteration limit; status is printed about every 100 executed
		// iterations.
		run (0, true, 100);
	}
	
	public void run (long maxIter, boolean statusPrint, long statusInterval) {
		if (statusPrint) printStatus (0);
		long numIter = 0;
		long iterInterval = 0;

		// Batch size: with status printing and a positive interval, batches are capped at
		// statusInterval; otherwise a single batch of maxIter is requested. Example: maxIter 250,
		// interval 100 gives batches of 100, 100, then 50.
		long curIter = maxIter;
		if (statusPrint && statusInterval > 0) {
			if (maxIter <= 0 || maxIter > statusInterval)
				curIter = statusInterval;
		}
		while (true) {
			// Trims the last batch so that the total never asks for more than maxIter; in the
			// example above, 200 + 100 > 250, so curIter becomes 50.
			if (maxIter > 0  &&  numIter + curIter > maxIter)
				curIter = maxIter - numIter;
			execute (curIter);
			// Progress is taken from what the object reports it actually ran, not from curIter,
			// because an execution may stop short of the request.
			long lastIter = getLastExecutionCount ();
			numIter += lastIter;
			// Readiness is checked before the iteration limit, and both checks come before the
			// interval print, so the final batch is reported only by the print after the loop.
			if (anyProcReady () == false) break;
			if (maxIter > 0 && numIter >= maxIter) break;
			if (statusPrint && statusInterval > 0) {
				iterInterval += lastIter;
				if (iterInterval >= statusInterval) {
					// The counter is reset to 0 rather than reduced by the interval, so any
					// overshoot past statusInterval is not carried into the next period.
					iterInterval = 0;
					printStatus (numIter);
				}
			}
		}
		if (statusPrint)
			printStatus (numIter);
	}
	
	public void setStatusFn (StatusFn fn) {
		m_fn = fn;
	}
	
	public interface StatusFn {
		public void run (CNKPipeline pl);
	}
	
	/**
	 * Hook called by printStatus; it stays null until setStatusFn is called, and passing null
	 * turns it off again.
	 */
	StatusFn m_fn = null;
}
