package com.dorvilix.cnkjava;

/**
 *<p>Title: CNKProcJavaTransformExec</p>
 *
 *<p>Description: A transform cnk class implements this interface to ensure the signature of the execute() method.</p>
 */
public interface CNKProcJavaTransformExec {
  /**
   * Called with the proc that owns the transform.
   */
  void execute(CNKProcJavaTransform proc);
}
