/*
 * Callback type that CNKProc.handleCallback invokes with the processor registered alongside it.
 */
package com.dorvilix.cnkjava;

public interface CNKProcCallback {
	public void doCallback (CNKProc proc);
}
