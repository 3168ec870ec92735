package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBlobClassHandler;
import com.dorvilix.cnkjava.CNKObj;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * The <code>ExtensionManager</code> class defines the static methods for loading extensions.
 */
public class ExtensionManager
{
	/**
	 * The class loader used to load extension Java code.
	 */
	private static ClassLoader m_extensionClassLoader = null;
	
	/**
	 * The word "system" for log messages.
	 */
	public static final String SYSTEM_EXTENSION_TYPE = "system";
	/**
	 * The word "user" for log messages.
	 */
	public static final String USER_EXTENSION_TYPE = "user";
	
	/**
	 * The name of the subdirectory in the Sprime home or work directory containing the extensions.
	 * This directory should contain one directory for each extension.
	 */
    public static final String EXTENSIONS_DIRECTORY_NAME = "extensions";
	/**
	 * The default name of the XML file, if it exists, used for extension definition.
	 */
    public static final String EXTENSIONS_XML_FILE = "extension.xml";
	/**
	 * The default jar file, if it exists, used for extension definition.
	 */
    public static final String DEFAULT_JAR_FILE = "extension.jar";
	/**
	 * The default native library file, if it exists, used for extension definition.
	 */
    public static final String DEFAULT_LIBRARY_FILE = "extension";
	/**
	 * The default iml file, if it exists, used for extension definition.
	 */
    public static final String DEFAULT_IML_FILE = "extension.iml";
    
	/**
	 * The XML-file property for defining jar files for Java code.
	 */
    public static final String JAVA_CLASSPATH_PROP = "jarFile";
	/**
	 * The XML-file property for defining directories for native libraries.
	 * This directory could be relative to the extension directory, or absolute.
	 */
    public static final String JNI_DIRECTORY_PROP = "jniDirectory";
	/**
	 * The XML-file property for defining custom directories to search when loading images.
	 * This directory could be relative to the extension directory, or absolute.
	 */
    public static final String IMAGE_DIRECTORY_PROP = "imageDirectory";
	/**
	 * The XML-file property for defining custom native libraries.
	 * This library could be relative to the extension directory, or absolute.
	 */
    public static final String C_LIBRARY_PROP = "libraryFile";
	/**
	 * The XML-file property for defining an auxillary iml file loaded at startup.
	 */
    public static final String IML_FILE_PROP = "explorerFile";
	/**
	 * Another extension directory upon which this one depends. This item is read but not used.
	 */
    public static final String DEPENDENCY_PROP = "dependency";
	/**
	 * The XML-File property that defines the fully-qualified Java class name containing the static
	 * <code>initExtension</code> method which initializes the extension.
	 */
    public static final String INIT_CLASS_PROP = "initExtensionClass";
	/**
	 * The name of the static method that defines extensions.
	 */
    public static final String INIT_METHOD = "initExtension";

    /**
     * Initialize the system extensions in the Sprime home directory and the user extensions
     * in the work directory, using loadExtensions(String extensionType, String dirName);
     */
    public static void init()
    {
        // System extensions load before user extensions, so user jars get a class loader chained
        // onto the system one and user init code can see system classes.
        loadExtensions(ExtensionManager.SYSTEM_EXTENSION_TYPE,
                        MinerApp.getSprimeHome());
        loadExtensions(ExtensionManager.USER_EXTENSION_TYPE,
                        MinerApp.getWorkDir());
    }

    private static void loadExtensions(String extensionType, String dirName)
    {
        File extensionDir = new File(dirName, EXTENSIONS_DIRECTORY_NAME);
        // The null check comes after new File(null, name) is built, which resolves to a plain
        // relative "extensions" path; only the return is guarded.
        if (dirName == null || !extensionDir.isDirectory())
            return;

        // list() can return null if the directory cannot be read between the check and this call.
        String [] subDirNames = extensionDir.list();
        for (int i = 0; i < subDirNames.length; i++)
        {
            loadExtension(extensionType, subDirNames[i],
                        new File(extensionDir, subDirNames[i]));
        }
    }
    
    // create a new file in a directory -- if the file is already absolute then
    // return the absolute file
    private static File newFileInDirectory(String parent, String child)
    {
        File childFile = new File(child);
        if (childFile.isAbsolute())
            return childFile;
        return new File(parent, child);
    }
    private static File newFileInDirectory(File parent, String child)
    {
        File childFile = new File(child);
        if (childFile.isAbsolute())
            return childFile;
        return new File(parent, child);
    }

    private static void loadExtension(String extensionType, String extensionName, File dir)
    {
        if (!dir.isDirectory())
            return;

        printlnDebug("loading " + extensionType + " extension " + extensionName +
                        " from " + dir.getPath());

        String [] noStrings = new String[0];
        String [] javaNames = noStrings;
        String[] jniDirNames = noStrings;
        String[] imageDirNames = noStrings;
        String[] libraryNames = noStrings;
        String[] imlNames = noStrings;
        String[] dependencyNames = noStrings;
        String[] initNames = noStrings;

        File xmlFile = new File(dir, EXTENSIONS_XML_FILE);
        String xmlFilename = xmlFile.getPath();
        // With an XML file, only what it lists is used; without it, fixed default names are probed
        // and the extension directory itself becomes the JNI and image directory.
        if (xmlFile.isFile())
        {
            try
            {
                printlnDebug("processing XML file: " + xmlFilename);
                XTProps props = new XTProps(XMLTree.readFromFile(xmlFilename));
                javaNames = ExtensionManager.getValueArray(props, JAVA_CLASSPATH_PROP);
                jniDirNames = ExtensionManager.getValueArray(props, JNI_DIRECTORY_PROP);
                imageDirNames = ExtensionManager.getValueArray(props, IMAGE_DIRECTORY_PROP);
                libraryNames = ExtensionManager.getValueArray(props, C_LIBRARY_PROP);
                imlNames = ExtensionManager.getValueArray(props, IML_FILE_PROP);
                dependencyNames = ExtensionManager.getValueArray(props, DEPENDENCY_PROP);
                initNames = ExtensionManager.getValueArray(props, INIT_CLASS_PROP);
            }
            catch (Exception ex)
            {
                printlnExtensionLoadError(extensionType, extensionName,
                    "can't load extension: error processing " + xmlFilename +
                    ": " + ex);
                // Any XML error skips the whole extension rather than loading it partially.
                return;
            }
        }
        else
        {
            File jarFile = new File(dir, ExtensionManager.DEFAULT_JAR_FILE);
            File libFile = new File(dir, System.mapLibraryName(
                        ExtensionManager.DEFAULT_LIBRARY_FILE));
            File imlFile = new File(dir, ExtensionManager.DEFAULT_IML_FILE);
            javaNames = jarFile.isFile() ? new String[] { jarFile.getName() } : noStrings;
            jniDirNames = new String[] { "." };
            imageDirNames = new String[] { "." };
            libraryNames = libFile.isFile() ? new String[] { libFile.getName() } : noStrings;
            imlNames = imlFile.isFile() ? new String[] { imlFile.getName() } : noStrings;
        }

        // add information for the extension
        addLibraries(extensionType, extensionName, dir, libraryNames);
        addImageDirectories(extensionType, extensionName, dir, imageDirNames);
        addJavaFiles(extensionType, extensionName, dir, javaNames, jniDirNames);
        addIML(extensionType, extensionName, dir, imlNames);

        // make sure we do this late
        executeInit(extensionType, extensionName, dir, initNames);

        printlnDebug("done loading " + extensionType + " extension " + extensionName +
                        " from " + dir.getPath());

    }

    // get an array of values for a key in an XTProps
    public static String[] getValueArray(XTProps props, String propName)
    {
        Vector vec = new Vector();
        
        // get value
        String val = props.getValue(propName, null);
        if (val != null && !val.equals(""))
            vec.add(val);

        // get sub values
        Vector subNames = props.getSubProperties(propName);
        for (int i=0; i < subNames.size(); i++)
        {
            val = (String) subNames.get(i);
            if (val != null && !val.equals(""))
                vec.add(val);
        }
        // convert to array
        String[] ret = new String[vec.size()];
        for (int i=0; i < ret.length; i++)
            ret[i] = (String) vec.get(i);
        return ret;
    }

    // print out error loading extension
    public static void printlnExtensionLoadError(String extensionType, String extensionName,
                String msg)
    {
        printlnError("loading " + extensionType + " extension " + extensionName + ": " + msg);
    }
        
    // following methods are wrappers for MinerApp methods
    public static void printlnError(String msg)
    {
        MinerApp.outputText(msg, MinerApp.ERROR_MESSAGE_SEVERITY, true);
    }
    public static void printlnInformation(String msg)
    {
        MinerApp.outputText(msg, MinerApp.INFORMATION_MESSAGE_SEVERITY, true);
    }
    public static void printlnDebug(String msg)
    {
        MinerApp.outputText(msg, MinerApp.DEBUG_MESSAGE_SEVERITY, true);
    }

    /**
	 * Add jar files and jni directories to the extension class loader.
	 */
    public static void addJavaFiles(String extensionType, String extensionName,
        String extensionDir, String[] javaNames, String[] jniDirNames)
    {
        addJavaFiles(extensionType, extensionName, new File(extensionDir), javaNames, jniDirNames);
    }
    public static void addJavaFiles(String extensionType, String extensionName,
        File extensionDir, String[] javaNames, String[] jniDirNames)
    {
        File[] javaFiles = stringsToFiles(javaNames, extensionDir.getPath());
        File[] jniDirFiles = stringsToFiles(jniDirNames, extensionDir.getPath());

        // print names
        for (int i=0; i < javaFiles.length; i++)
        {
            printlnDebug("adding extension jar file: " + javaFiles[i].getPath());
            // Missing paths are reported but still put on the class path.
            if (!javaFiles[i].exists())
                printlnExtensionLoadError(extensionType, extensionName,
                "java jar or directory doesn't exist: " + javaFiles[i].getPath());
        }
        for (int i=0; i < jniDirFiles.length; i++)
        {
            printlnDebug("adding extension jni directory: " + jniDirFiles[i].getPath());
            if (!jniDirFiles[i].isDirectory())
                printlnExtensionLoadError(extensionType, extensionName,
                "java jni directory doesn't exist: " + jniDirFiles[i].getPath());
        }

        // add files to class loader
        try
        {
            URL[] urlList = filesToURLs(javaFiles);
            // With no jars and no JNI directories, the current loader is kept rather than chained
            // with an empty one.
            if ((urlList.length < 1) && (jniDirFiles.length < 1))
                return;         // don't do anything

            // Each extension wraps the previous loader as its parent, so classes of earlier
            // extensions stay visible to later ones.
            ClassLoader loader = (m_extensionClassLoader == null) ? 
                new URLJNILoader(urlList, jniDirFiles) :
                new URLJNILoader(urlList, m_extensionClassLoader, jniDirFiles);
            setClassLoader(loader);
        }
        catch (Exception ex)
        {
            printlnExtensionLoadError(extensionType, extensionName,
                "error adding jar files: " + ex);
            ex.printStackTrace();
        }
    }

    // set the initial class loader -- fails if a loader is already set
    public static void setInitClassLoader(ClassLoader loader)
    {
        // Only allowed before any extension jars are added, since those chain onto whatever loader
        // is current.
        if (m_extensionClassLoader != null)
            throw new RuntimeException("ExtensionManager.setInitClassLoader: loader already set");
        setClassLoader(loader);
    }
    private static void setClassLoader(ClassLoader loader)
    {
        m_extensionClassLoader = loader;
        // The blob class handler must use the same loader, or classes from extension jars could
        // not be resolved there.
        CNKBlobClassHandler.setClassLoader(loader);
    }

    // add image directories
    public static void addImageDirectories(String extensionType, String extensionName,
        File extensionDir, String[] imageDirNames)
    {
        File[] imageDirFiles = stringsToFiles(imageDirNames, extensionDir.getPath());

        // print names
        for (int i=0; i < imageDirFiles.length; i++)
        {
            String imagePath = imageDirFiles[i].getPath();
            printlnDebug("adding extension image directory: " + imagePath);
            if (!imageDirFiles[i].isDirectory())
                printlnExtensionLoadError(extensionType, extensionName,
                    "image directory doesn't exist: " + imagePath);
            else
                MinerApp.getResourceManager().addSearchPath(imagePath);
        }
    }

    // convert an array of file names to an array of relative (to the extension directory)
    // or absolute files
    public static File[] stringsToFiles(String[] filenames, String extensionDirectory)
    {
        if (filenames == null)
            return new File[0];
        
        Vector vec = new Vector();
        for (int i=0; i < filenames.length; i++)
        {
            if (filenames[i] != null)
            {
                // "." means the extension directory itself; other relative names are resolved
                // inside it, absolute ones used as given.
                if (filenames[i].equals("."))           // extension directory
                    vec.add(new File(extensionDirectory));
                else
                    vec.add(newFileInDirectory(extensionDirectory, filenames[i]));
            }
        }
        File[] files = new File[vec.size()];
        for (int i=0; i < files.length; i++)
            files[i] = (File) vec.get(i);
        return files;
    }

    // convert an array of files to an arry of urls
    public static URL[] filesToURLs(File[] files) throws Exception
    {
        if (files == null)
            return new URL[0];

        URL[] urls = new URL[files.length];
        for (int i=0; i < files.length; i++)
            urls[i] = files[i].toURI().toURL();

        return urls;
    }

    static public class URLJNILoader extends URLClassLoader
    {
        File[] m_jniDirs = null;

        public URLJNILoader(URL[] javaCodeURLs, ClassLoader parent, File[] jniDirs)
        {
            super(javaCodeURLs, parent);
            m_jniDirs = jniDirs;
        }
        public URLJNILoader(URL[] javaCodeURLs, File[] jniDirs)
        {
            super(javaCodeURLs);
            m_jniDirs = jniDirs;
        }
		@Override
		protected String findLibrary(String libname)
        {
            // Returning null defers to the default library search of the JVM.
            if (m_jniDirs == null)
                return null;
            String fullLibName = System.mapLibraryName(libname);
            for (int i=0; i < m_jniDirs.length; i++)
            {
                // Directories are searched in order and the first matching file wins.
                File libFile = new File(m_jniDirs[i], fullLibName);
                if (libFile.isFile())
                    return libFile.getPath();
            }
            return null;
        }

    }

    // add libraries
    public static void addLibraries(String extensionType, String extensionName,
        File extensionDir, String[] libraryNames)
    {
        // With no libraries, nothing is checked, so missing initial libraries are reported only
        // for extensions that need them.
        if (libraryNames.length < 1)                // quick check
            return;
        if (!CNKObj.getInitialLibrariesLoaded())
        {
            printlnExtensionLoadError(extensionType, extensionName,
                    "can't load libraries: " + CNKObj.getInitialLibrariesStatus());
            return;
        }

        for (int fileNum = 0; fileNum < libraryNames.length; fileNum++)
        {
            File libraryFile = newFileInDirectory(extensionDir, libraryNames[fileNum]);
            String libraryFilePath = libraryFile.getPath();
            printlnDebug("adding extension library file: " + libraryFilePath);
            try
            {
                if (!libraryFile.isFile())
                {
                    printlnExtensionLoadError(extensionType, extensionName,
                            "can't load " + libraryFilePath + ": file doesn't exit");
                }
                else
                {
                    CNKObj.registerLibrary(libraryFilePath);
                    if (!CNKObj.getRegisterLibraryOK(libraryFilePath))
                    {
                        printlnExtensionLoadError(extensionType, extensionName,
                            "can't load " + libraryFilePath +
                                ": " + CNKObj.getRegisterLibraryStatus(libraryFilePath));
                    }
                }
            }
            catch (Exception ex)
            {
                // Errors are only printed, so later libraries in the list are still tried.
                ex.printStackTrace();
            }
        }
    }

    // add iml files
    public static void addIML(String extensionType, String extensionName,
        File extensionDir, String[] imlFilenames)
    {
        ExplorerPane expPane = MinerApp.getMainFrame().getExplorerPane();
        String [] libPath = { "ExplorerPage", "" };
        XTProps globalProps = MinerApp.getGlobalOptions();

        for (int fileNum = 0; fileNum < imlFilenames.length; fileNum++)
        {
            File imlFile = newFileInDirectory(extensionDir, imlFilenames[fileNum]);
            String imlFilePath = imlFile.getPath();
            printlnDebug("adding extension iml file: " + imlFilePath);
            try
            {
                if (!imlFile.isFile())
                {
                    printlnExtensionLoadError(extensionType, extensionName,
                            "can't add iml file " + imlFilePath + ": file doesn't exit");
                }
                else
                {
                    // get name from file
                    String imlName = imlFile.getName();
                    String lc = imlName.toLowerCase();
                    // Strips a four-character ".xml" or ".iml" suffix, e.g. "my.tools.iml" becomes
                    // "my.tools" and then "my_tools" below.
                    if (lc.endsWith(".xml") || lc.endsWith(".iml"))
                        imlName = imlName.substring(0, imlName.length() - 4);
                    if (imlName.indexOf(".") >= 0)
                    {
                        StringBuffer buf = new StringBuffer(imlName);
                        for (int i=0; i < buf.length(); i++)
                        {
                            if (buf.charAt(i) == '.')
                                buf.setCharAt(i, '_');
                        }
                        imlName = buf.toString();
                    }

                    // make iml file -- make sure we don't clash with another
                    // iml file for another extension
                    imlName = "extension_" + extensionType + "_" +
                            extensionName + "_" + imlName + ".iml";
                    libPath[1] = imlName;
                    // A library already present under that name in the global options is not added
                    // again.
                    if (!globalProps.isPathValid(libPath))
                    {
                        DragAndDropTree tree = ExplorerPane.getLibrary(imlName, imlFilePath);
                        expPane.externalAdd(tree, imlName, true);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    // execute init
    public static void executeInit(String extensionType, String extensionName,
        File extensionDir, String[] initNames)
    {
        // execute init on each init class
        for (int classNum = 0; classNum < initNames.length; classNum++)
        {
            String initClassName = initNames[classNum];
            printlnDebug("executing " + INIT_METHOD + " for init class: " + initClassName);
            try
            {
                Class initClass = ExtensionManager.getClassForName(initClassName);
                // The init class must have public static initExtension(String, String); it is
                // called with the extension name and directory path.
                Method methodToCall = initClass.getMethod(INIT_METHOD,
                                        new Class[] { String.class, String.class });
                methodToCall.invoke(null, new Object[] { extensionName, extensionDir.getPath() });
            }
            catch (ClassNotFoundException ex)
            {
                printlnExtensionLoadError(extensionType, extensionName,
                            "can't execute " + INIT_METHOD + " for class " + initClassName +
                                ": class not found");
            }
            catch (NoSuchMethodException ex)
            {
                printlnExtensionLoadError(extensionType, extensionName,
                            "can't execute " + INIT_METHOD + " for class " + initClassName +
                                ": public static method " + INIT_METHOD + "(String,String) not found");
            }
            catch (Exception ex)
            {
                printlnExtensionLoadError(extensionType, extensionName,
                            "can't execute " + INIT_METHOD + " for class " + initClassName + ": " + ex);
            }
        }
    }

    // get a class -- try to use extension class loader, otherwise Class.forName()
    public static Class getClassForName(String name) throws ClassNotFoundException
    {
        // Class.forName here uses the caller's loader, so only classes visible to this class are
        // found until an extension loader exists.
        if (m_extensionClassLoader == null)
            return Class.forName(name);
        return Class.forName(name, true, m_extensionClassLoader);
    }

}
