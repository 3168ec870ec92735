/*
 * Maps blob class names to handlers that write and read blob values with Java object streams,
 * caching one handler per name in a shared Hashtable. getClassHandler resolves a name through an
 * optional shared class loader and asks that class for a public static
 * getBlobClassHandler(String). When the hook is absent or unusable, it makes a plain handler for
 * the name instead. The static read and write methods dispatch through that lookup, and reads
 * resolve stream classes with the shared loader through the nested input stream.
 */
package com.dorvilix.cnkjava;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

//--------------------------------------------------------------------------------------------------------------------//

public class CNKBlobClassHandler {

    ///////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC CLASS METHODS
    ///////////////////////////////////////////////////////////////////////////////////////
    
    public CNKBlobClassHandler(String className) {
        m_className = className;
    }

    public String getClassName() {
        return m_className;
    }

    public String getDisplayClassName() {
        return (m_className == null) ? "blob" : m_className;
    }

    static public void setClassLoader(ClassLoader ldr) {
        m_classLoader = ldr;
    }

    static public ClassLoader getClassLoader() {
        return m_classLoader;
    }
    
    /**
     * With no loader set, Class.forName(name) uses this class's own defining loader. A missing
     * class returns null instead of throwing, and getClassHandler treats that as having no custom
     * handler.
     */
    static public Class getClassForName(String name) throws ClassNotFoundException {
        try {
            if (m_classLoader == null)
                return Class.forName(name);
            else
                return Class.forName(name,true,m_classLoader);
        }
        catch (ClassNotFoundException ex) {
            return null;
        }
    }
        
    static public CNKBlobClassHandler getClassHandler(String className) {
        // A null name gets the one shared handler whose display name is "blob". It is never put in
        // the map, which as a Hashtable would reject a null key.
        if (className == null)
            return m_nullClassHandler;

        // A cache hit skips class loading. Both custom and fallback handlers are cached below, so
        // a later setClassLoader call does not change handlers already stored.
        CNKBlobClassHandler handler = (CNKBlobClassHandler)m_classNameToHandler.get(className);
        if (handler == null) {
            try {
                Class cl = getClassForName(className); //get class object for this class name
                if (cl != null) {
                    // getMethod finds only public methods, inherited ones included. When none
                    // exists it throws NoSuchMethodException, which is caught silently below.
                    Method mt = cl.getMethod("getBlobClassHandler",new Class[] {String.class});
                    if (!Modifier.isStatic(mt.getModifiers()))
                        throw new Exception(className+".getBlobClassHandler(String) exists, but is not static");
                    // A null receiver works because the method was just checked to be static. An
                    // exception thrown inside the hook reaches the general catch wrapped as an
                    // InvocationTargetException.
                    Object obj = mt.invoke(null,new Object[] {className});
                    if (obj == null || !(obj instanceof CNKBlobClassHandler))
                        throw new Exception(className+".getBlobClassHandler(String) didn't return CNKBlobClassHandler");
                    handler = (CNKBlobClassHandler)obj;
                }
            }
            catch(NoSuchMethodException ex) {
            }
            catch(Exception ex) {
                // A non-static hook, a wrong return value or a failure inside the hook is printed,
                // and the code then falls through to the default handler.
                ex.printStackTrace();
            }

            if (handler == null)                
                handler = new CNKBlobClassHandler(className);

            m_classNameToHandler.put(className,handler);
        }
        return handler;
    }

    static public String getDisplayClassName(String blobClassName) {
        CNKBlobClassHandler handler = getClassHandler(blobClassName);
        // For null this gives "blob"; for a name with no hook it gives the name itself, which the
        // fallback handler stores.
        String displayClassName = handler.getDisplayClassName();
        return displayClassName;
    }

    public void writeBlobObject(OutputStream out,Object obj) throws IOException {
        ObjectOutputStream objOut = new ObjectOutputStream(out);
        objOut.writeObject(obj);
        // This closes the caller's stream, not objOut, so that stream cannot take a second object
        // afterwards.
        out.close();
    }

    public Object readBlobObject(InputStream in) throws IOException,ClassNotFoundException {
        ObjectInputStream objIn = new ClassLoaderObjectInputStream(in);
        Object obj = objIn.readObject();
        return obj;
    }
    
    static public void writeBlobObject(String blobClassName,OutputStream out,Object obj) throws IOException {
        CNKBlobClassHandler classHandler = getClassHandler(blobClassName);
        classHandler.writeBlobObject(out,obj);
    }
    
    static public Object readBlobObject(String blobClassName,InputStream in) throws IOException,ClassNotFoundException {
        CNKBlobClassHandler classHandler = getClassHandler(blobClassName);
        return classHandler.readBlobObject(in);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // NESTED CLASSES
    ///////////////////////////////////////////////////////////////////////////////////////

    static public class ClassLoaderObjectInputStream extends ObjectInputStream {
        /**
         * The loader is captured once, when the stream is built, so a later setClassLoader call
         * does not affect a stream that is already open.
         */
        private ClassLoader m_classLoader = CNKBlobClassHandler.getClassLoader();

        public ClassLoaderObjectInputStream(InputStream inputStream) throws IOException {
            super(inputStream);
        }

        @Override
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (m_classLoader == null)
                return super.resolveClass(desc);
            return Class.forName(desc.getName(),true,m_classLoader);
        }
    } //ClassLoaderObjectInputStream for CNKBlobClassHandler.


    ///////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE INSTANCE VARIABLES
    ///////////////////////////////////////////////////////////////////////////////////////

    private String m_className = null;


    ///////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE CLASS VARIABLES
    ///////////////////////////////////////////////////////////////////////////////////////

    static private ClassLoader m_classLoader = null; //use default

    static private Hashtable m_classNameToHandler = new Hashtable();

    static private CNKBlobClassHandler m_nullClassHandler = new CNKBlobClassHandler(null);

}
