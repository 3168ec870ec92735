/*
 * Runs an interactive console menu of pipeline examples: it prints each entry of m_examples with
 * its index, reads one line from standard input, turns it into a selection, and runs the chosen
 * example or all of them, until "q" or an empty end of input stops it. Each example follows the
 * same order: create CNKBuf objects, create processors bound to those buffers, add the buffers and
 * then the processors to a CNKPipeline, and call init, run and destroyPipeline(true). Examples
 * that pass a status function to setStatusFn use printLmStat to print a named processor's
 * coefficients.
 */
package com.dorvilix.cnkjava;

/** 
 * An example program to demonstrate CNK functionality
 */
public class CNKExamples
{
  /**
   * main entry point for example program
   * @param args unused
   */
  public static void main(String[] args)
  {
    try
    {
      boolean running = true;
      // Each pass shows the menu, reads one line and runs the selected examples; running turns
      // false on "q" or on end of input before any character of a line.
      while (running)
      {
	for (int i=0; i<m_examples.length; i++)
	  System.out.println("" + i + " : " + m_examples[i].getDescription());
	System.out.println("all : do all");
	System.out.println("q : quit");
	System.out.print("  select example: ");
	System.out.flush();

	String input = "";
	while (true)
	{
	  // Reads one byte at a time and casts it to char, so a multi-byte character arrives as
	  // several chars; r stays an int so that -1 can be told apart from a byte value.
	  int r = System.in.read();
	  char c = (char) r;
	  // A line ends at '\n' or at end of stream; '\r' is dropped so that Windows line endings give
	  // the same input as Unix ones. End of stream with nothing read ends the program.
	  if (r==-1)
	  {
	    if (input.length()==0)
	      running = false;
	    // A partial line at end of stream is still handled once; the next read hits end of stream
	    // with empty input and then stops the program.
	    break;
	  }
	  if (c=='\n')
	    break;
	  else if (c=='\r')
	    continue;
	  else
	    input = input + c;
	}
	// -99 means nothing is chosen: it matches no index and is not the -1 "all" marker, so blank,
	// unknown or out-of-range input just shows the menu again. With 11 examples, input "3" gives
	// sel=3, while "42" leaves -99.
	int sel = -99;
	try
	{
	  if (input.equals("all"))
	    sel = -1;
	  else if (input.equals("q"))
	    running = false;
	  else
	  {
	    // parseInt throws NumberFormatException on non-numeric text, and the empty catch below
	    // then leaves sel at -99.
	    int i = Integer.parseInt(input);
	    if (i>=0 && i<m_examples.length)
	      sel = i;
	  }
	}
	catch (Exception ex)
	{
	}
	
	// The quit check comes after parsing so that "q" and end of input skip the run loop below.
	if (!running)
	  break;
	
	// Runs examples in index order; with sel==-1 every example runs one after another, and any
	// exception stops the rest.
	for (int i=0; i<m_examples.length; i++)
	{
	  if (sel==i || sel==-1)
	  {
	    System.out.println("starting example " + i + " : " + m_examples[i].getDescription());
	    m_examples[i].run();
	    System.out.println("finished example " + i + " : " + m_examples[i].getDescription() + "\n");
	  }
	}
      }
    }
    catch (Exception ex)
    {
      // The try wraps the whole menu loop, so an exception from any example ends the program after
      // its stack trace is printed.
      ex.printStackTrace();
    }
  }
  
  /**
   * an interface for describing and implementing an example
   */
  public interface Example
  {
    /**
     * get the description of the example
     */
    public String getDescription();
    /**
     * run the example
     */
    public void run();
  };

  /**
   * Prints the coefficients of the processor registered under name as one line, e.g. "lm coef: 1.5
   * 0.2". It returns silently when no processor has that name or the one found is not a CNKProcLm,
   * so it can be called with any name.
   */
  static void printLmStat(CNKPipeline pip, String name)
  {
    CNKProc lm = pip.getProc(name);
    if (lm==null || !(lm instanceof CNKProcLm))
      return;
    double[] coef = ((CNKProcLm)lm).getCoefficients();
    String line = name + " coef:";
    for (int i=0; i<coef.length; i++)
      line += " " + coef[i];
    System.out.println(line);
  }
  
  /**
   * The array index of each entry is the number the user types to pick it.
   */
  static Example[] m_examples = new Example[]
  {
    // null rdr to null wtr pipeline
    new Example(){
      public String getDescription(){return "example.null.reader.pipeline";}
      public void run()
      {
	int numRows=1000;
	int numColumns = 2;
	long totalRows = 1000000;
	// The buffer gets numRows*2 as its first size argument, and both processors share it and
	// receive numRows.
	CNKBuf buf = new CNKBuf(numRows*2, numColumns);
	CNKProc rdr = new CNKProcRandomReader(buf, numRows, totalRows);
	CNKProc wtr = new CNKProcNullWriter(buf, numRows);


	CNKPipeline pip = new CNKPipeline();
	// Buffers are added before the processors that use them, and init precedes run; every example
	// keeps this order.
	pip.add(buf);
	pip.add(rdr);
	pip.add(wtr);

	pip.init();
	pip.run();
	pip.destroyPipeline(true);
      }
    }, 
    // lm pipeline
    new Example(){
      public String getDescription(){return "example.lm.pipeline";}
      public void run()
      {
	int numRows=1000;
	int numColumns = 2;
	long totalRows = 1000000;
	CNKBuf buf = new CNKBuf(numRows*2, numColumns);
	CNKProc rdr = new CNKProcRandomReader(buf, numRows, totalRows);
	CNKProc lm = new CNKProcLm(buf, numRows);
	// This name is the key that printLmStat passes to getProc, so it must match the name used in
	// the status function.
	lm.setName("lm");

	CNKPipeline pip = new CNKPipeline();
	pip.add(buf);
	pip.add(rdr);
	pip.add(lm);
	pip.setStatusFn( new CNKPipeline.StatusFn(){public void run(CNKPipeline pip){printLmStat(pip,"lm");}});

	pip.init();
	pip.run();
	pip.destroyPipeline(true);
      }
    },   
    // count pipeline
    new Example(){
      public String getDescription(){return "example.count.pipeline";}
      public void run()
      {
	int numRows=1000;
	int numColumns = 3;
	long totalRows = 5000;
	CNKBuf buf = new CNKBuf(numRows*2, numColumns);
	// Columns 1 and 2 are marked as factor; these are the same columns whose levels are printed
	// after run.
	buf.setColumnType(1, "factor");
	buf.setColumnType(2, "factor");
	CNKProc rdr = new CNKProcRandomReader(buf, numRows, totalRows);
	CNKProcCount cnt = new CNKProcCount(buf, numRows);

	CNKPipeline pip = new CNKPipeline();
	pip.add(buf);
	pip.add(rdr);
	pip.add(cnt);

	pip.init();
	pip.run();
	// Counts are read only after run returns; colNum covers 1 and 2, the two factor columns.
	for (int colNum=1; colNum<3; colNum++)
	{
	  System.out.println("col=" + colNum + " numLevels=" + cnt.getColumnNumLevels(colNum));
	  for (int levelNum=0; levelNum<cnt.getColumnNumLevels(colNum); levelNum++)
	    System.out.println("col=" + colNum + " levelNum=" + levelNum + " levelName=" + cnt.getColumnLevelName(colNum, levelNum) + " levelCount=" + cnt.getColumnLevelCount(colNum, levelNum));
	}
	
	pip.destroyPipeline(true);
      }
    },    
    // 2 lm pipeline
    new Example(){
      public String getDescription(){return "example.lm.multi.pipeline";}
      public void run()
      {
	int numRows=1000;
	int numColumns = 2;
	long totalRows = 1000000;
	CNKBuf buf = new CNKBuf(numRows*2, numColumns);
	CNKProc rdr = new CNKProcRandomReader(buf, numRows, totalRows);
	CNKProc lm1 = new CNKProcLm(buf, numRows);
	lm1.setName("lm1");
	// lm2 gets round(1000*0.8)=800 as its row argument, so the two processors on the same buffer
	// differ only in that value and their name.
	CNKProc lm2 = new CNKProcLm(buf, (int)Math.round(numRows*0.8));
	lm2.setName("lm2");

	CNKPipeline pip = new CNKPipeline();
	pip.add(buf);
	pip.add(rdr);
	pip.add(lm1);
	pip.add(lm2);
	// One status call prints both coefficient lines, lm1 first and then lm2.
	pip.setStatusFn( new CNKPipeline.StatusFn(){public void run(CNKPipeline pip){printLmStat(pip,"lm1");printLmStat(pip,"lm2");}});

	pip.init();
	pip.run();
	pip.destroyPipeline(true);
      }
    },   
    // transform pipeline
    new Example(){
      public String getDescription(){return "example.transform.lm.pipeline";}
      public void run()
      {
	int numRows=1000;
	int numColumns = 2;
	long totalRows = 1000000;
	// transform col0 = 2*x + .05*y
	String transform = "function(x) cbind(2*x[,1]+0.05*x[,2],x[,2:ncol(x)])";
		
	// By the constructor arguments, rdr fills buf1, xform reads buf1 and writes buf2, and lm reads
	// buf2, so lm sees the transformed columns and not the reader's output.
	CNKBuf buf1 = new CNKBuf(numRows*2, numColumns);
	CNKBuf buf2 = new CNKBuf(numRows*2, numColumns);
	CNKProc rdr = new CNKProcRandomReader(buf1, numRows, totalRows);
	CNKProc xform = new CNKProcSplusTransform(buf1, buf2, numRows, transform);
	CNKProc lm = new CNKProcLm(buf2, numRows);
	lm.setName("lm");

	CNKPipeline pip = new CNKPipeline();
	pip.add(buf1);
	pip.add(buf2);
	pip.add(rdr);
	pip.add(xform);
	pip.add(lm);
	pip.setStatusFn( new CNKPipeline.StatusFn(){public void run(CNKPipeline pip){printLmStat(pip,"lm");}});

	pip.init();
	pip.run();
	pip.destroyPipeline(true);
      }
    },
    // read var pipeline
    new Example(){
      public String getDescription(){return "example.read.var.pipeline";}
      public void run()
      {
	// read splus var
	int numRows=5;
	int numColumns = 5;
	String varName = "fuel.frame";
	String transform = "function(x) {print(x)}";
	
	CNKBuf buf = new CNKBuf(numRows*2, numColumns);
	// The reader fills buf from the variable named varName; the transform is then given null as
	// its output buffer, and its function only prints each chunk.
	CNKProc rdr = CNKProcSplusTransform.createSplusVarReader(buf, numRows, varName);
	
	// transform
	CNKProc xform = new CNKProcSplusTransform(buf, null, numRows, transform);

	CNKPipeline pip = new CNKPipeline();
	pip.add(buf);
	pip.add(rdr);
	pip.add(xform);

	pip.init();
	pip.run();
	pip.destroyPipeline(true);
      }
    },
    
    // write var pipeline
    new Example(){
      public String getDescription(){return "example.write.var.pipeline";}
      public void run()
      {
	// read splus var
	int numRows=5;
	int numColumns = 5;
	String inVarName = "fuel.frame";
	String outVarName = "fuel.frame2";
	// The function prints its input and returns it as is, and that result goes to buf2, which the
	// writer stores under outVarName.
	String transform = "function(x) {print(x);x}";
	
	CNKBuf buf1 = new CNKBuf(numRows*2, numColumns);
	CNKBuf buf2 = new CNKBuf(numRows*2, numColumns);
	CNKProc rdr = CNKProcSplusTransform.createSplusVarReader(buf1, numRows, inVarName);
	
	// transform
	CNKProc xform = new CNKProcSplusTransform(buf1, buf2, numRows, transform);

	// write output
	CNKProc wtr = CNKProcSplusTransform.createSplusVarWriter(buf2, numRows, outVarName);

	CNKPipeline pip = new CNKPipeline();
	pip.add(buf1);
	pip.add(buf2);
	pip.add(rdr);
	pip.add(xform);
	pip.add(wtr);

	pip.init();
	pip.run();
	pip.destroyPipeline(true);
      }
    },
    // random reader to file pipeline
    new Example(){
      public String getDescription(){return "example.random.write.file.pipeline";}
      public void run()
      {
	int numRows=5;
	int numColumns = 3;
	// columnNames and factorColumns must fit numColumns, which is 3: names go to indices 0 to 2,
	// and columns 1 and 2 are marked as factor.
	String[] columnNames = new String[]{"foo","bar","baz"};
	int[] factorColumns = {1,2};
	long totalRows = 200;
	String fileName = "e:/temp.txt";
	String fileType = "ASCII";
	
	CNKBuf buf = new CNKBuf(numRows*2, numColumns);
	for (int i=0; i<columnNames.length; i++)
	  buf.setColumnName(i, columnNames[i]);
	for (int i=0; i<factorColumns.length; i++)
	  buf.setColumnType(factorColumns[i], "factor");
	
	CNKProc rdr = new CNKProcRandomReader(buf, numRows, totalRows);
	CNKProc wtr = CNKProcFile.createFileWriter(buf, numRows, fileName, fileType);

	CNKPipeline pip = new CNKPipeline();
	pip.add(buf);
	pip.add(rdr);
	pip.add(wtr);

	pip.init();
	pip.run();
	pip.destroyPipeline(true);
      }
    },
    // read file pipeline
    new Example(){
      public String getDescription(){return "example.read.file.transform.pipeline";}
      public void run()
      {
	int numRows=5;
	int numColumns = 5;
	String fileName = "e:/temp.txt";
	String fileType = "ASCII";

	String transform = "function(x) {print(x);x}";
	
	CNKBuf buf = new CNKBuf(numRows*2, numColumns);
	CNKProcFile rdr = CNKProcFile.createFileReader(buf, numRows, fileName, fileType);
	// setMaxRows is declared on CNKProcFile, which is why rdr has that type here and not CNKProc.
	rdr.setMaxRows(100);
	
	// transform
	CNKProc xform = new CNKProcSplusTransform(buf, null, numRows, transform);

	CNKPipeline pip = new CNKPipeline();
	pip.add(buf);
	pip.add(rdr);
	pip.add(xform);

	pip.init();
	pip.run();
	pip.destroyPipeline(true);
      }
    },
    // java transform example pipeline
    new Example(){
      public String getDescription(){return "example.java.transform.pipeline";}
      public void run()
      {
	int numRows=5;
	int numColumns = 5;
	long totalRows = 17;
	
	CNKBuf buf1 = new CNKBuf(numRows*2, numColumns);
	CNKBuf buf2 = new CNKBuf(numRows*2, numColumns);
	CNKProc rdr = new CNKProcRandomReader(buf1, numRows, totalRows);
	
	CNKProc printf1 = new CNKProcPrintf(buf1, numRows);
	CNKProc printf2 = new CNKProcPrintf(buf2, numRows);
	
	// execute reads the row count for index 0 and the arrays for indices (0,0) and (0,1) of both
	// input and output; each output value is its input plus a constant, e.g. input 0.25 gives
	// 100.25 in the first array and 1000.25 in the second.
	CNKProcJavaTransformExec exec = new CNKProcJavaTransformExec(){
	  public void execute(CNKProcJavaTransform proc)
	  {
	    int inputRows = proc.getChunkInputRows(0);
	    double[] inputData = proc.getChunkInputColumnData(0,0);
	    double[] outputData = proc.getChunkOutputColumnData(0,0);
	    double[] inputData2 = proc.getChunkInputColumnData(0,1);
	    double[] outputData2 = proc.getChunkOutputColumnData(0,1);
	    // Only the first inputRows entries are written, so the loop relies on the output arrays
	    // holding at least that many.
	    for (int i=0; i<inputRows; i++)
	    {
	      outputData[i] = 100.0 + inputData[i];
	      outputData2[i] = 1000.0 + inputData2[i];
	    }
	  }
	};
	
	// transform
	CNKProc xform = new CNKProcJavaTransform(buf1, buf2, numRows, exec);

	CNKPipeline pip = new CNKPipeline();
	pip.add(buf1);
	pip.add(buf2);
	pip.add(rdr);
	pip.add(xform);
	// printf1 is bound to buf1 and printf2 to buf2, so both the reader's values and the shifted
	// values are printed.
	pip.add(printf1);
	pip.add(printf2);

	pip.init();
	pip.run();
	pip.destroyPipeline(true);
      }
    },
    // java transform example pipeline releasing fewer rows than it receives
    new Example(){
      public String getDescription(){return "example.java.transform.pipeline w releasing less than all rows";}
      public void run()
      {
	int numRows=5;
	int numColumns = 5;
	long totalRows = 17;
	
	CNKBuf buf1 = new CNKBuf(numRows*2, numColumns);
	CNKBuf buf2 = new CNKBuf(numRows*2, numColumns);
	CNKProc rdr = new CNKProcRandomReader(buf1, numRows, totalRows);
	
	CNKProc printf2 = new CNKProcPrintf(buf2, numRows);
	
	CNKProcJavaTransformExec exec = new CNKProcJavaTransformExec(){
	  // myVal is a field of the exec object, so it keeps counting across calls: the first call
	  // writes 0, 1, 2 and the next 3, 4, 5.
	  int myVal = 0;
	  
	  public void execute(CNKProcJavaTransform proc)
	  {
	    System.out.println("executing input pos=" + proc.getChunkInputPosition(0) + 
	    " input num rows=" + proc.getChunkInputRows(0) + 
	    " output pos=" + proc.getChunkOutputPosition(0) + 
	    " output num rows=" + proc.getChunkOutputRows(0) 
	    );
	    int inputRows = proc.getChunkInputRows(0);
	    double[] inputData = proc.getChunkInputColumnData(0,0);
	    double[] outputData = proc.getChunkOutputColumnData(0,0);
	    
	    // only fill the first 3
	    int numCopy = 3;
	    // Exactly three rows are written on every call whatever inputRows is, and
	    // setChunkOutputReleaseRows(0, 3) then releases those three.
	    for (int i=0; i<numCopy; i++)
	    {
	      System.out.println("out["+i+"]=" + myVal);
	      outputData[i] = myVal++;
	    }
	
	    // release some data
	    proc.setChunkOutputReleaseRows(0, 3);
	  }
	};
	
	// transform
	CNKProc xform = new CNKProcJavaTransform(buf1, buf2, numRows, exec);
	// The "num.to.print" property is set on printf2 before it is added to the pipeline, and init
	// is called after that.
	printf2.setProp("num.to.print", new Integer(9999));
	
	CNKPipeline pip = new CNKPipeline();
	pip.add(buf1);
	pip.add(buf2);
	pip.add(rdr);
	pip.add(xform);
	pip.add(printf2);

	pip.init();
	pip.run();
	pip.destroyPipeline(true);
      }
    },
  };
  
}
