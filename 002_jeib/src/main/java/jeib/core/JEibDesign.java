package jeib.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import jeib.core.api.client.ClientDaemon;
import jeib.io.FileClassLoader;
import jeib.io.IniHandler;
import jeib.util.ClassUtil;
import jeib.util.FileUtil;
import jeib.util.LogUtil;
import jeib.xml.XmlNodesReader;

/**
 * A single design manager that builds modules and ports from netlist, INI and XML files and
 * resolves resource locations. It is created lazily by getInstance.
 */
public class JEibDesign {

    /**
     * When set, it is passed to initialize() on ports loaded from INI files and on the top module;
     * when null, INI ports stay uninitialized.
     */
    public static ClientDaemon CBClient = null;
    /** module definition/instantiation class */
    private static final String JEIBMODULE = "jeib.core.JEibModule";
    /** builtin component */
    private static final String BUILTIN = "jeib.builtin.";
    /** eis port */
    private static final String PORTBASE = BUILTIN+"port.EisPort";
    private static JEibDesign FManager = null;
    /** URL base */
    private URL FBaseUrl = null;
    private String FAppletServerName = null;
    private String FAppletBaseDir = null;
    private HashMap FNetlists = null;

    /** first line module */
    private JEibModule FTopDesign = null;

    /**
     * application manager constructor
     */
    private JEibDesign() {
        super();
        FNetlists = new HashMap();
        FTopDesign = null;
    }

    /**
     * ApplicationManager instance reference
     *
     * @return
     */
    public static JEibDesign getInstance() {
        if (FManager == null) {
            FManager = new JEibDesign();
        }
        return FManager;
    }

    /**
	 * destructor
	 */
	protected void finalize() throws Throwable {
		destroy();
	}

	/**
	 * Cleanup
	 */
	public void destroy() {
		if (FNetlists != null) {
			FNetlists.clear();
			FNetlists = null;
		}
		if (FTopDesign != null) {
			FTopDesign.destroy();
			FTopDesign = null;
		}
		FBaseUrl = null;
		FAppletServerName = null;
		FAppletBaseDir = null;
	}

	/** add a module - NOT a port!! */
	public JEibComponent addComponent(JEibModule module, Properties params) {
		String compName, value;
		Class compClass;
		JEibComponent result = null;

		// A missing "class" property creates a plain JEibModule.
		value = params.getProperty("class", JEIBMODULE);
		if ((value != null) && (value.length() > 0)) {
			try {
				compClass = FileClassLoader.getLoader().loadClass(ClassUtil.getQualifiedName(value, FileClassLoader.getClassPaths()));
				if (compClass != null) {
					// create object instance
					result = (JEibComponent)compClass.newInstance();
					compName = params.getProperty(JEibConst.TOKEN_ID);
					result.setName(compName);
					// The parent and properties are set before the component joins the module, and
					// a nested netlist is read only after that.
					result.setParent(module);
					// inject additional properties if found
					result.setProperties(params);
					module.addComponent(result);
					if (result instanceof JEibModule) {
						value = params.getProperty("net");
						if ((value != null) && (value.length() > 0)) {
								// For example, net "room" loads "netlists/room.net" into the new
								// module.
								loadModule(compName, (JEibModule)result, "netlists/"+value+".net");
						}
					}
				}
			} catch (Exception ex) {
				LogUtil.alert("[JEibDesign.addComponent]: component not found: "+ex.getMessage());
			}
		}
		return result;
	}

	/**
	 * insert a port into a module
	 *
	 * @param module
	 * @param params
	 * @return JEibPort
	 */
	public JEibPort addPort(JEibModule module, Properties params) {
		JEibPort result = createPort(params, null);
		if (result != null && module != null) {
			result.setParent(module);
			module.addPort(result);
		}
		return result;
	}


	/**
	 * generate new port instance from either built-in or from submitted class
	 *
	 * @param params additional parameters imported
     * @return new instance or null if it failed for any reason
	 */
	public JEibPort createPort(Properties params) {
		return createPort(params, null);
	}

	/**
	 * generate new port instance from either built-in or from submitted class
	 *
	 * @param params additional parameters imported
	 * @param vars variables for reference translation
     * @return new instance or null if it failed for any reason
	 */
	public JEibPort createPort(Properties params, String[] vars) {
		String portClass, value, portID;
		Class compClass;
		JEibPort result = null;
		int portMode, portDir;

		// The port name comes from ID, or from "name" when ID is absent.
		portID = params.getProperty(JEibConst.TOKEN_ID, params.getProperty(JEibConst.TOKEN_NAME));
		// default mode if neither type nor target is given
		portMode = JEibPort.EIB;
		// "type" wins over "target" when both are present; with neither, mode 2 is used.
		if (params.containsKey(JEibConst.TOKEN_TYPE)) {
			portMode = JEibPort.getModeOf(params.getProperty(JEibConst.TOKEN_TYPE, "eib"));
		} else if (params.containsKey(JEibConst.TOKEN_TARGET)) {
			portMode = JEibPort.getModeOf(params.getProperty(JEibConst.TOKEN_TARGET, "eib"));
		}
		portDir = JEibPort.getPortDirOf(params.getProperty("dir", "INOUT"));

		// mode 0: plain port without EIS class
		if (portMode == JEibPort.WIRE) {
		    result = new JEibPort(portID);
			result.setDirection(portDir);
			result.setMode(portMode);
		} else {
			value = params.getProperty(JEibConst.TOKEN_ALIAS);
			// For example, eis "5" names jeib.builtin.port.EisPort5, and a missing eis uses
			// EisPort1.
			portClass = PORTBASE+params.getProperty(JEibConst.TOKEN_EIS, "1");
			try {
				// try to create instance - get default instance on any exception
				try {
					compClass = FileClassLoader.getLoader().loadClass(portClass);
					if (compClass != null) {
						result = (JEibPort)compClass.newInstance();
						result.setName(portID);
					}
				} catch (Exception ex) {
					// A class that fails to load or instantiate falls back to a plain JEibPort, so
					// the mode and property steps below still run.
					result = new JEibPort(portID);
				}
				result.setMode(portMode);
				result.setDirection(portDir);
				// inject additional properties if found
				result.setProperties(params, vars);
				result.setAlias(value);
			} catch (Exception ex) {
				LogUtil.alert("[JEibDesign.addPort]: port not found "+portID+": "+ex.getMessage());
			}
		}
		return result;
	}


	/**
	 * insert a conenction
	 *
	 * @param module module to wire in
	 * @param from FROM connection name
	 * @param to TO connection name
	 */
	public void wireNodes(JEibModule module, String from, String to) {
		module.wireNodes(from, to);
	}

	/**
	 * process update file with eventual inclusion of referenced documents
	 *
	 * @param serList
	 * @param fileName
	 * @return
	 */
	public static boolean loadFromFile(UpdateableItem serList, String fileName) {
		// The file is registered for updates even when it is missing or fails to parse; the return
		// value alone reports success.
		boolean error = true;
		File file = new File(fileName);
		if (file.canRead()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				XmlNodesReader.read(fis, serList);
				error = false;
			} catch (Exception ex) {
				 error = true;
			} finally {
				if (fis != null) {
					try {fis.close();} catch (Exception ex) {}
				}
				fis = null;
				System.gc();
			}
		}
		if (serList != null) {
			JEibUpdateChannel.addUpdateableItem(serList, fileName, UpdateableItem.UIF_XML);
		}

		return !error;
	}

	/**
	 * load port definition from INI file
	 *
	 * @param component Object that manages Ports etc.
	 * @param target target string (where to connect)
	 * @param compName component name (INI section that stores properties for target component)
	 * @param iniFile path to INI file
	 */
	public void loadDefinition(UpdateableItem component, String target, String compName, String iniFile) {
		IniHandler iniHandler;
		Properties data;
		Object[] keys;
		StringTokenizer st;
		JEibPort cmp;
		String value;

		try {
			File file = new File(iniFile);
			// The early return still passes through finally, so a readable-or-not file with a
			// non-null component is always registered for updates.
			if (!file.canRead() || component == null) return;

			iniHandler = new IniHandler(iniFile);
			keys = iniHandler.getSectionKeys(JEibConst.TOKEN_PORTS);
			data = new Properties();
			for (int i=0;i<keys.length;i++) {
				value = iniHandler.getString(JEibConst.TOKEN_PORTS, (String)keys[i], null);
				if (value != null) {
					// Each entry has the form "alias|key=value|...". For example,
					// "Kitchen|eis=1|dir=IN" under key L1 gives ID L1, alias Kitchen, eis 1 and
					// dir IN. Tokens without "=", or starting with it, are dropped.
					st = new StringTokenizer(value, "|");
					data.put(JEibConst.TOKEN_ID, keys[i]);
					// An empty entry value makes nextToken throw, and the outer catch then ends
					// processing of all remaining entries.
					data.put(JEibConst.TOKEN_ALIAS, st.nextToken());
					while (st.hasMoreTokens()) {
						String key, token;
						int pos = 0;
						token = st.nextToken();
						if ((pos = token.indexOf("=")) > 0) {
							key = token.substring(0, pos).trim();
							token = token.substring(pos+1).trim();
							data.put(key, token);
						}
					}
					cmp = createPort(data, null);
					if (cmp != null) {
					    // connect nodes to component
					    component.getComponent().connectTo(target, cmp);

					    if (CBClient != null) {
							cmp.initialize(CBClient);
					    }
					}
					cmp = null;
				}
				// The same Properties object is reused, so it is cleared for each entry to keep
				// keys from leaking into the next port.
				data.clear();
			}
			// pass submitted component target information
			if (compName != null) {
				// get required properties for entry and import
				data = iniHandler.getSectionProperties(compName);
				// The section name is stored with the key count taken before it is added; a
				// section of 4 keys adds compName=4.
				data.setProperty(compName, Integer.toString(data.size()));
				component.getComponent().setProperties(data);
			}
			data = null;
			keys = null;
			st = null;
			value = null;
			iniHandler = null;
		} catch (Exception ex) {
			LogUtil.error("[JEibDesign.loadDefinition]: Error "+ex.getMessage()+" during processing "+iniFile);
		} finally {
			if (component != null) {
				JEibUpdateChannel.addUpdateableItem(component, iniFile);
			}
			System.gc();
		}
	}

	/**
	 * load a subsection of the netlist file
	 *
	 * @param grpID radix for unique entry generation
	 * @param top top-most component
	 * @param netFile path to net file
	 */
	public void loadModule(String grpID, JEibModule top, String netFile) {
		InputStream src = null;

		try {
			if (LogUtil.isDebugLevel()) {
				LogUtil.debug("[JEibDesign.loadModule]: Loading "+new File(grpID).getCanonicalPath());
			}
			src = getInputStream(netFile);
			if (src != null) {
				// The top module is created only on the first call and named after that call's
				// grpID. Later calls read into the given top, or into this first module when top
				// is null.
				if (FTopDesign == null) {
					FTopDesign = new JEibModule(grpID, top);
				}
				JEibNetlistReader.read(src, (top==null)?FTopDesign:top);
			} else {
				LogUtil.error("[JEibDesign.loadModule]: Cannot find/open netlist description "+netFile+".");
			}
		} catch (Exception ex) {
			LogUtil.alert("[JEibDesign.loadModule]: Error during processing netlist "+netFile+".");
		} finally {
			if (src != null) {
				try {src.close();} catch (Exception ex) {}
				src = null;
			}
		}
	}

	/**
	 * Returns false when no netlist has been loaded yet.
	 */
	public boolean initDesign() {
		if (FTopDesign != null) {
			FTopDesign.initialize(CBClient);
			return true;
		}
		return false;
	}

	/**
	 * get resource as stream utilizing most techniques for
	 *
	 * @param location location to load resource from
	 * @return InputStream or null
	 */
	public InputStream getResourceAsStream(String location) {
		InputStream result = null;
		String fileName = "";

		// Order of lookup: applet server URL, class resource, local file, then PROP_HOME prefixed,
		// then any URL. The first stream found wins.
		if (FAppletServerName != null) {
			try {
				fileName = FAppletServerName+FAppletBaseDir+location;
				result = new URL(fileName).openStream();
				if (result != null) return result;
			} catch (Exception ex) { }
		}

		try {
			// location may refer to a resource in the archive
			result = getClass().getResourceAsStream(location);
			if (result != null) return result;
		} catch (Exception ex) { }

		try {
			// create File instance out of location name - accept local relative and absolute path
			// local file
			File file = new File(location);
			if (file.exists()) {
				result = new FileInputStream(location);
			}
			if (result != null) return result;
			// PROP_HOME is concatenated with no separator, so it must end with one.
			file = new File(JEibProperties.getProperty(JEibConst.PROP_HOME, "")+location);
			if (file.exists()) {
				result = new FileInputStream(JEibProperties.getProperty(JEibConst.PROP_HOME, "")+location);
			}
			if (result != null) return result;
		} catch (Exception ex) { }

		// try to load from remote location
		try {
			URL streamUrl = new URL(location);
			result = streamUrl.openStream();
			if (result == null) return null;
		} catch (Exception ex) {
			// something else
		}
		return result;
	}

	/**
	 * get input stream by most viable input source type. Accepted locations are
	 * <ul>
	 * <li><b>full URL</b><br>http://host.example/..., ftp://host.example/...</li>
	 * <li><b>full local path</b>\directory\Filename or file://dir/Filename</li>
	 * <li><b>package path</b><br>jeib/Filename (".Filename recommended.")</li>
	 * <li><b>resource location</b><br>../fileName or relative/path/fileName</li>
	 * </ul>
	 *
	 * @param location path to resource
	 * @return InputStream or null
	 */
	public InputStream getInputStream(String location) {
		InputStream result = null;
		String fileName = "";
		char sep = File.separatorChar;

		try {
            if (location.startsWith("file://")) {
                // harddisk
                fileName = location.substring(7); // strip "file://"
                fileName = fileName.replace('/', sep);
                result = new FileInputStream(fileName);
            } else if (location.startsWith("file:")) {
                // relative path, may occur on alternate installations
                fileName = location.substring(5); // strip "file:"
                fileName = fileName.replace('/', sep);
                result = new FileInputStream(fileName);
            } else if (location.startsWith("resource://")) {
                // stream
                fileName = location.substring("resource://".length());
                result = getClass().getResourceAsStream(fileName);
            } else if (location.indexOf("://") > 0) {
                // anything else that looks like a protocol
                result = new URL(location).openStream();
            }
		} catch (Exception ex) {
		}
		// The caller owns and closes the returned buffered stream. A null location throws inside
		// each try block and ends with null.
		if (result != null) return new BufferedInputStream(result);
		try {
		    // location may refer to a resource in the archive, always looked up from the class path root
			if (location.startsWith("/")) {
				result = getClass().getResourceAsStream(location);
			} else {
				result = getClass().getResourceAsStream("/"+location);
			}
		} catch (Exception ex) { }
		if (result != null) return new BufferedInputStream(result);
		if (FAppletServerName != null) {
			try {
			    fileName = FAppletServerName+FAppletBaseDir+location;
				result = new URL(fileName).openStream();
				if (result != null) return new BufferedInputStream(result);
			} catch (Exception ex) { }
		}

		try {
		    // create File instance out of location name - accept local relative and absolute path
		    // local file
		    fileName = location.replace('/',sep);
		    File file = new File(fileName);
		    if (file.exists() && file.canRead()) {
			    result = new FileInputStream(file);

			} else if (!file.isAbsolute()){
				String header = JEibProperties.getInstance().getProperty(JEibConst.PROP_HOME, "");
			    file = new File(header+sep+fileName);
			    if (file.exists() && file.canRead()) {
				    result = new FileInputStream(file);
		        }
		        header = null;
			}
		    file = null;
		    fileName = null;
		} catch (Exception ex) { }
		if (result != null) return new BufferedInputStream(result);

		return null;
	}

	/**
	 * calculate relative path to current dir
	 *
	 * @param srcFileName name of original file
	 * @param fileName filename to load
	 * @return InputStream or null
	 */
	private InputStream getInputStreamFromRelativeName(String srcFileName, String fileName) {
		try {
			String dir = FileUtil.getDirectory(srcFileName);
			return getInputStream(dir+File.separator+fileName);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * get top-level module instance from design (if exists)
	 *
	 * @return
	 */
	public JEibComponent getTopModule() {
		return FTopDesign;
	}

	/**
	 * get node by full name
	 *
	 * @param aName
	 * @return null if design is not initialized
	 */
	public JEibComponent getNodeByName(String aName) {
		// A null name returns the top module itself.
		if (aName == null) return FTopDesign;
		if (FTopDesign != null) {
			return FTopDesign.findNode(aName);
		} else {
			return null;
		}
	}


}
