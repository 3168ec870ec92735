import java.io.File;
import java.nio.file.Files;

import com.dorvilix.miner.BDLList;
import com.dorvilix.miner.BDLManager;
import com.dorvilix.miner.BatchManager;

/**
 * Stands in for the statistics engine that loads the workbench's engine as a library (the host is
 * not part of this project). It does the host's part only: starts the big data library, makes a
 * data cache from a small text file and runs a node on it through BDLManager.exec, reads the
 * node's results back through a static call, runs a saved worksheet in batch mode, and prints
 * what comes back.
 *
 * Usage: HostExample [installationDir (default home)] [examplesDir (default examples)]
 */
public class HostExample
{
   public static void main(String[] args) throws Exception
   {
      File home = new File(args.length > 0 ? args[0] : "home").getAbsoluteFile();
      File examples = new File(args.length > 1 ? args[1] : "examples").getAbsoluteFile();
      // The work directory, the user directory and init.wsd all point at a fresh temporary
      // directory, so every run starts empty and writes nothing into the installation.
      File work = Files.createTempDirectory("hostexample").toFile();
      File data = new File(examples, "host-example.csv");

      BDLManager.initBDLManager(list(new Object[] {
            "iminer.dir", home.getPath(),
            "iminer.work.dir", work.getPath(),
            "user.dir", work.getPath(),
            "init.wsd", work.getPath(),
            "severity", "warning" }));

      // a data cache made from the text file
      BDLList read = exec("execNode", list(new Object[] {
            "engine.class", "com.dorvilix.miner.ReadTextFileEngineNode",
            "node.props", list(new Object[] { "filePath", data.getPath(), "delimiter", "," }),
            "inputs", new BDLList(0),
            "num.outputs", "1" }));
      System.out.println("read text file: " + read);
      // The read node's first output is the data cache; it is passed unchanged as input "0" of the
      // next node.
      BDLList cache = read.getValueBDLList("outputs").getValueBDLList(0);

      // a node run on that cache, whose results come back through a static call
      BDLList univariate = exec("execNode", list(new Object[] {
            "engine.class", BDLManager.GatherUnivariateData.class.getName(),
            "node.props", list(new Object[] { "columnsToSort",
                  list(new Object[] { "height", "" }) }),
            "inputs", list(new Object[] { "0", cache }),
            "num.outputs", "0" }));
      System.out.println("univariate node: " + univariate);
      // The node has no outputs (num.outputs is 0), so its results are fetched through a static
      // method call using the key that the node class hands out.
      BDLList results = BDLManager.exec(list(new Object[] {
            "cmd", "getUnivariateResults",
            "classMethod", "true",
            "args", list(new Object[] { "key", BDLManager.GatherUnivariateData.getDataKey() }) }));
      System.out.println("univariate results: " + results);

      // a saved worksheet (read text, filter columns, write text) run in batch mode; its file
      // names are worksheet parameters
      File out = new File(work, "host-example-out.csv");
      // The worksheet reads its file names from this property, so it has to be set before the
      // batch run, and the names infile and outfile must match the worksheet's parameters.
      System.setProperty("parameters", "infile=" + data.getPath() + ", outfile=" + out.getPath());
      BatchManager.batchRunIMinerWorksheet(new File(examples, "host-example.imw").getPath(),
            new File(work, "batch.wsd").getPath(), new File(work, "batch.log").getPath(), false,
            "all", "all");
      System.out.println("batch output:\n" + BatchManager.getLastBatchOutput());
      System.out.println("batch had errors: " + BatchManager.getLastBatchHasErrors());
      // The file exists only if the worksheet's write step ran.
      if (out.exists())
         System.out.println("written file:\n" + new String(Files.readAllBytes(out.toPath())));

      BDLManager.closeBDLManager();
      // The exit code is 0 even when the batch run reported errors.
      System.exit(0);
   }

   private static BDLList exec(String cmd, BDLList args)
   {
      return BDLManager.exec(list(new Object[] { "cmd", cmd, "args", args }));
   }

   /** A BDLList from name, value, name, value, ... */
   private static BDLList list(Object[] namesAndValues)
   {
      // The length is halved, so an odd trailing element is dropped. Each name has to be a String,
      // or the cast throws.
      BDLList lst = new BDLList(namesAndValues.length / 2);
      for (int i = 0; i < lst.getLength(); ++i)
         lst.set(i, (String) namesAndValues[2 * i], namesAndValues[2 * i + 1]);
      return lst;
   }
}
