/*
 * Loads class files from directories under a home directory, for classes that the parent loader
 * cannot supply. The constructor resolves each package path in FClassPaths against the jeib.home
 * property, or the working directory when that property is unset. It keeps only the paths that
 * exist as directories. findClass then tries them in list order, reads the first matching .class
 * file and defines it. getLoader lazily creates one shared instance whose parent is the current
 * thread's context loader.
 */
package jeib.io;

import java.io.File;
import java.io.FileInputStream;

public class FileClassLoader extends ClassLoader {
	
	private static FileClassLoader FLoader = null;
	
	// Default paths that this ClassLoader will search for classes
	private static String[] FClassPaths = new String[] {
		"jeib.builtin.db",
		"jeib.builtin.flipflop",
		"jeib.builtin.func",
		"jeib.builtin.gate",
		"jeib.builtin.port",
		"jeib.builtin",
		"jeib",
		"models",
		"models.db",
	};
	/**
	 * Parallel to FClassPaths: entry i is the resolved directory with a trailing separator, or
	 * null when it is not a directory. The field is static, so each constructor call replaces it
	 * for all instances.
	 */
	private static String[] FSearchPaths = null;
	
	public FileClassLoader(ClassLoader parent) {
		super(parent);
        String path = System.getProperty("jeib.home", System.getProperty("user.dir"));
	    String classpath = path+File.separator;
	    
	    FSearchPaths = new String[ FClassPaths.length ];
	    for (int i=0; i<FClassPaths.length; i++) {
	    	String search = classpath +FClassPaths[i].replace( '.', File.separatorChar );
	    	File f = new File( search );
	    	if (f.isDirectory())
	    		FSearchPaths[i] = f.getPath() + File.separator;
	    	else
	    		FSearchPaths[i] = null;
	    	search = null;
	    }

	}
	
	public static FileClassLoader getLoader() {
		if (FLoader == null)
			FLoader = new FileClassLoader( Thread.currentThread().getContextClassLoader() );
		return FLoader;
	}
	
	public static String[] getClassPaths() {
		return FClassPaths;
	}
	
	/**
	 * @see java.lang.ClassLoader#findClass(java.lang.String)
	 */
	protected Class findClass(String name) throws ClassNotFoundException
	{
		byte[] b = null;
		Class c = null;

		String path = name.replace( '.', File.separatorChar );

	    // With home /h on a system using '/', name a.B is first tried as
	    // /h/jeib/builtin/db/a/B.class; the first existing file wins even if a later directory
	    // also has one.
	    for (int i=0; i<FSearchPaths.length; i++)
	    {
	    	if (FSearchPaths[i] != null)
	    	{
	    		String filename = FSearchPaths[i] + path + ".class";
	    		File file = new File( filename );
	    		if (file.isFile())
	    		{
	            	b = loadClassData( filename );
	            	break;
	    		}
	    	}
	    }

	    // A file that could not be read leaves b null, and that is reported as
	    // ClassNotFoundException, the same as a missing file.
	    if (b == null)
	    	throw new ClassNotFoundException( name );

	    c = defineClass(name, b, 0, b.length);
	    if (c == null)
	    	throw new ClassNotFoundException( name );
	    
	    return c;
	}

	/**
	 * Private method to load a class file from some filesystem.
	 */
	private byte[] loadClassData(String filename) {
		File f = new File(filename);
		// Returns null instead of throwing when the file is unreadable or reading fails, which
		// findClass turns into ClassNotFoundException.
		if (!f.canRead()) {
            return null;
        }
		FileInputStream fin = null;
		try {
			byte raw[] = new byte[(int) f.length()];
			fin = new FileInputStream(f);
			fin.read(raw);
			fin.close();
			return raw;
		} catch (Exception e) {
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e1) {
					return null;
				}
			}
			return null;
		}
	}
}
