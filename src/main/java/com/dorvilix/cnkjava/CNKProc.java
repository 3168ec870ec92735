/*
 * Base wrapper for processor objects. Its own createPeerObject throws, so only subclasses that
 * override it can create one. Getters and setters map row counts, execution state and indexed
 * input and output buffers onto named properties. A static registry maps increasing callback
 * numbers to a (processor, callback) pair, and the number is stored on the object as
 * "callback.val". handleCallback looks up a number and invokes doCallback with the matching
 * processor.
 */
package com.dorvilix.cnkjava;

import java.util.HashMap;

public class CNKProc extends CNKObj {
	/**
	 * @exclude
	 */
    @Override
	public void createPeerObject () {
		// Every concrete subclass must override this with its own createCNKObject call.
		throw new RuntimeException ("shouldn't create plain CNKProc");
	}
	
	public CNKProc () {
	}
	
	CNKProc (long tag) {
		super (tag);
	}
	
    @Override
	public String getStatus () {
		String stat = super.getStatus ();
		if (stat.length () > 0) stat += ",";
		// "done" takes precedence over "ready"; a processor that is neither is shown as "waiting".
		stat += this.done() ? "done" : this.ready () ? "ready" : "waiting";
		stat += ",cnt=" + getExecuteCount ();
		stat += ",tot=" + getRowsDone ();
		stat += ",rows=" + getNumRows ();
		return stat;
	}
	
	public int getNumRows () {
		int num = getIntProp ("num.rows", null);
		return num;
	}
	public void setNumRows (int num) {
		setProp ("num.rows", new Integer(num));
	}
	public int getOutputNumRows () {
		int num = getIntProp ("output.num.rows", null);
		return num;
	}
	public void setOutputNumRows (int num) {
		setProp ("output.num.rows", new Integer(num));
	}
	public boolean done () {
		boolean val = getBooleanProp ("done", null);
		return val;
	}
	public boolean ready () {
		boolean val = getBooleanProp ("ready", null);
		return val;
	}
	public long getExecuteCount () {
		long val = getLongProp ("execute.count", null);
		return val;
	}
	public int getDataPassCount () {
		int val = getIntProp ("data.pass.count", null);
		return val;
	}
	public long getRowsDone () {
		long val = getLongProp ("rows.done", null);
		return val;
	}
	
    //@test_start
	public int getNumOutbufs () {
		int num = getIntProp ("num.outbufs", null);
		return num;
	}
	public CNKBuf getOutbuf (int num) {
		CNKBuf buf = getCNKBufProp ("outbuf.list", new Integer(num));
		return buf;
	}
	public void setOutbuf (int num, CNKBuf buf) {
		// The setter sends the index and the buffer together as a two-element array under one
		// property name, while the getter sends only the index.
		setProp ("outbuf.list", new Object[] {new Integer(num), buf});
	}
	
	/**
	 * Shorthand for buffer slot 0; the single-buffer convenience constructors in subclasses use
	 * the matching setter.
	 */
	public CNKBuf getOutbuf () {
		return getOutbuf (0);
	}
	public void setOutbuf (CNKBuf buf) {
		setOutbuf (0, buf);
	}
	
	public int getNumInbufs () {
		int num = getIntProp ("num.inbufs", null);
		return num;
	}
	public CNKBuf getInbuf (int num) {
		CNKBuf buf = getCNKBufProp ("inbuf.list", new Integer(num));
		return buf;
	}
	public void setInbuf (int num, CNKBuf buf) {
		setProp ("inbuf.list", new Object[] {new Integer(num), buf});
	}
	public CNKBuf getInbuf () {
		return getInbuf (0);
	}
	public void setInbuf (CNKBuf buf) {
		setInbuf (0, buf);
	}
	//@test_end

	static private int g_callbackNum = 0;
	/**
	 * Maps an Integer callback number to an Object[] of {processor, callback}; it is read by
	 * handleCallback and emptied by clearAllCallbacks.
	 */
	static private HashMap g_callbackHash = new HashMap ();

	private int getCallbackNum () {
		int val = getIntProp ("callback.val", null);
		return val;
	}

	private void setCallbackNum (int val) {
		setProp ("callback.val", new Integer(val));
	}

	//@test_start
	public void setCallback (CNKProcCallback obj) {
		// Removes the entry under the previously stored number first, so replacing the callback or
		// passing null leaves no stale entry. Example: the first registration stores 1; a second
		// call removes 1 and stores 2.
		g_callbackHash.remove (new Integer (getCallbackNum()));
		if (obj != null) {
			g_callbackNum++;
			setCallbackNum (g_callbackNum);
			g_callbackHash.put (new Integer (g_callbackNum), new Object[] {this, obj });
		}
	}
	//@test_end

	static public void clearAllCallbacks () {
		// Leaves the counter and each object's stored number unchanged; later handleCallback calls
		// for those numbers simply do nothing.
		g_callbackHash.clear ();
	}

	static public void handleCallback (int cbNum) {
		// Unknown numbers return silently, and any exception from the lookup, the casts or
		// doCallback is caught and dropped, so the caller never sees a failure.
		try {
			Object[] vals = (Object[]) g_callbackHash.get (new Integer (cbNum));
			if (vals == null) return;
			CNKProc proc = (CNKProc) vals[0];
			CNKProcCallback thread = (CNKProcCallback) vals[1];
			if (thread == null) return;
			thread.doCallback (proc);
		} catch (Exception e) {
		}
	}
	
	public int getCallbackInfo () {
		int val = getIntProp ("callback.info", null);
		return val;
	}
	
	public void setCallbackInfo (int val) {
		setProp ("callback.info", new Integer(val));
	}
}
