import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/*****
 *
 *	Interface and utilities handling layout and component defaults for
 *	FAST EIB webaccess setpanels.
 *
 *****/

public class IpasDefaults {

/***** Fix Constants ****/

	/**
	*	webaccess version information
	**/
	public final static String CSTR_VERSION = new String("v2.3.2.26");

	/**
	*	webaccess panel caption
	**/
	public final static String CSTR_CAPTION = new String("EIB Web Access");

	/**
	*	webaccess header information
	**/
	public final static String CSTR_HEADER = new String("IPAS ComBridge Studio Web Access");

	/**
	*	webaccess footer information
	**/
	public final static String CSTR_FOOTER = new String("www.vendor.example");

	/**
	*	Pixel width of labels, values, setfields and id's in chars
	**/
	public static int GL_LabelWidth 	= 100;
	/**
	 * These widths repeat the wlabel, wvalue, wset and wid defaults. Nothing in this class ties
	 * them to the default table.
	 */
	public static int GL_ValueWidth 	= 50;
	public static int GL_SetWidth 		= 50;
	public static int GL_IdWidth 		= 50;

/***** Object property Tags *****/

	/**
	*	Use additional set field ?
	**/
	public final static String CPROP_SET = new String("set");

	/**
	*	Use status display true/false
	**/
	public final static String CPROP_STAT = new String("stat");

	/**
	*	Display group number
	**/
	public final static String CPROP_GROUP = new String("group");

	/**
	*	Color value for ON state true=ON
	**/
	public final static String CPROP_COLORON = new String("colorON");

	/**
	*	Color value for ON state false=OFF
	**/
	public final static String CPROP_COLOROFF = new String("colorOFF");

	/**
	*	Color value for SYSTEM state X=DP
	**/
	public final static String CPROP_COLORX = new String("colorX");

	/**
	*	Alert value for ALARM state true=ALARM
	**/
	public final static String CPROP_ALARMON = new String("alarmON");

	/**
	*	Alert value for ALARM state false=NO ALARM
	**/
	public final static String CPROP_ALARMOFF = new String("alarmOFF");

	/**
	*	Stepcode for DIMMER prop 0=auto
	**/
	public final static String CPROP_STEPCODE = new String("stepcode");

	/**
	*	Editcolor for input BACKGROUND
	**/
	public final static String CPROP_BGEDIT = new String("bgedit");

	/**
	*	Editcolor for input FOREGROUND
	**/
	public final static String CPROP_FGEDIT = new String("fgedit");

	/**
	*	Viewcolor for output BACKGROUND
	**/
	public final static String CPROP_BGVIEW = new String("bgview");

	/**
	*	Viewcolor for output FOREGROUND
	**/
	public final static String CPROP_FGVIEW = new String("fgview");

	/**
	*	Sign output false=0, true=1
	**/
	public final static String CPROP_SIGNED = new String("signed");

	/**
	*	Sign input  false=0, true=1
	**/
	public final static String CPROP_UNSIGNED = new String("unsigned");

	/**
	*	Update information (read BUS), true=1
	**/
	public final static String CPROP_RDREQUEST = new String("rdrequest");

	/**
	*	Peek mode	only for analogue values in direct EIB queries, true=1
	**/
	public final static String CPROP_PEEK = new String("peek");

	/**
	*	Pixel width of label in chars, default 100
	**/
	public final static String CPROP_WLABEL = new String("wlabel");

	/**
	*	Pixel width of value in chars, default 50
	**/
	public final static String CPROP_WVALUE = new String("wvalue");

	/**
	*	Pixel width of set value in chars, default 50
	**/
	public final static String CPROP_WSET = new String("wset");

	/**
	*	Pixel width of node id in chars, default 50
	**/
	public final static String CPROP_WID = new String("wid");

	/**
	*	Panel refresh cycle ms, default 0
	**/
	public final static String CPROP_POLL = new String("poll");

	/**
	*	Peripheral or Node type, default eib
	**/
	public final static String CPROP_TYPE = new String("type");


/***** Default properties hash *****/

	/**
	*	Use additional set field ?
	**/
	private final static String DEFAULT_SET = new String("1");

	/**
	*	Use status display true/false
	**/
	private final static String DEFAULT_STAT = new String("1");

	/**
	*	Display grp number
	**/
	private final static String DEFAULT_GROUP = new String("1");

	/**
	*	Color value for ON state true=ON
	**/
	private final static String DEFAULT_COLORON = new String("#ffff60");

	/**
	*	Color value for ON state false=OFF
	**/
	private final static String DEFAULT_COLOROFF = new String("#000000");

	/**
	*	Color value for SYSTEM state X=DP
	**/
	private final static String DEFAULT_COLORX = new String("#808080");

	/**
	*	Alert value for ALARM state true=ALARM  #cc0000
	**/
	private final static String DEFAULT_ALARMON = new String("#cc0000");

	/**
	*	Alert value for ALARM state false=NO ALARM
	**/
	private final static String DEFAULT_ALARMOFF = new String("#00cc00");

	/**
	*	Stepcode for DIMMER prop 0=auto
	**/
	private final static String DEFAULT_STEPCODE = new String("1");

	/**
	*	Editcolor for input BACKGROUND
	**/
	private final static String DEFAULT_BGEDIT = new String("#ffffff");

	/**
	*	Editcolor for input FOREGROUND
	**/
	private final static String DEFAULT_FGEDIT = new String("#000000");

	/**
	*	Viewcolor for output BACKGROUND
	**/
	private final static String DEFAULT_BGVIEW = new String("#cccccc");

	/**
	*	Viewcolor for output FOREGROUND
	**/
	private final static String DEFAULT_FGVIEW = new String("#000000");

	/**
	*	Sign output false=0, true=1
	**/
	private final static String DEFAULT_SIGNED = new String("0");

	/**
	*	Sign input  false=0, true=1
	**/
	private final static String DEFAULT_UNSIGNED = new String("1");

	/**
	*	Update information (read BUS), true=1
	**/
	private final static String DEFAULT_RDREQUEST = new String("1");

	/**
	*	Peek mode	only for analogue values in direct EIB queries, true=1
	**/
	private final static String DEFAULT_PEEK = new String("0");

	/**
	*	Pixel width of label in chars, default 100
	**/
	private final static String DEFAULT_WLABEL = new String("100");

	/**
	*	Pixel width of value in chars, default 50
	**/
	private final static String DEFAULT_WVALUE = new String("50");

	/**
	*	Pixel width of set value in chars, default 50
	**/
	private final static String DEFAULT_WSET = new String("50");

	/**
	*	Pixel width of node id in chars, default 50
	**/
	private final static String DEFAULT_WID = new String("50");

	/**
	*	Panel refresh cycle ms, default 0
	**/
	private final static String DEFAULT_POLL = new String("0");

	/**
	*	Peripheral or Node type, default eib
	**/
	private final static String DEFAULT_TYPE = new String("eib");



/***** static fields  *****/

	/**
	*	Hashtable with all default values for layout props (singleton)
	**/
	private static Hashtable defaultValues 	= new Hashtable();


/***** static initializer  *****/

	static {
		// Every CPROP key must get an entry here. setDefaultProperties only overwrites keys that
		// already exist, so a key left out here can never be set from a table.
		defaultValues.put( CPROP_SET, DEFAULT_SET);
		defaultValues.put( CPROP_STAT, DEFAULT_STAT);
		defaultValues.put( CPROP_GROUP, DEFAULT_GROUP);
		defaultValues.put( CPROP_COLORON, DEFAULT_COLORON);
		defaultValues.put( CPROP_COLOROFF, DEFAULT_COLOROFF);
		defaultValues.put( CPROP_COLORX, DEFAULT_COLORX);
		defaultValues.put( CPROP_ALARMON, DEFAULT_ALARMON);
		defaultValues.put( CPROP_ALARMOFF, DEFAULT_ALARMOFF);
		defaultValues.put( CPROP_STEPCODE, DEFAULT_STEPCODE);
		defaultValues.put( CPROP_BGEDIT, DEFAULT_BGEDIT);
		defaultValues.put( CPROP_FGEDIT, DEFAULT_FGEDIT);
		defaultValues.put( CPROP_BGVIEW, DEFAULT_BGVIEW);
		defaultValues.put( CPROP_FGVIEW, DEFAULT_FGVIEW);
		defaultValues.put( CPROP_SIGNED, DEFAULT_SIGNED);
		defaultValues.put( CPROP_UNSIGNED, DEFAULT_UNSIGNED);
		defaultValues.put( CPROP_RDREQUEST, DEFAULT_RDREQUEST);
		defaultValues.put( CPROP_PEEK, DEFAULT_PEEK);
		defaultValues.put( CPROP_WLABEL, DEFAULT_WLABEL);
		defaultValues.put( CPROP_WVALUE, DEFAULT_WVALUE);
		defaultValues.put( CPROP_WSET, DEFAULT_WSET);
		defaultValues.put( CPROP_WID, DEFAULT_WID);
		defaultValues.put( CPROP_POLL, DEFAULT_POLL);
		defaultValues.put( CPROP_TYPE, DEFAULT_TYPE);
	}


/***** constants  *****/

	private final static char 	keyValueSeparator 	= '=';
	private final static char 	quoteChar 			= '\'';
	/**
	 * whiteSpaceChars includes ';', so pairs may also be separated like "a=1;b=2".
	 */
	private final static String whiteSpaceChars 	= " ;\t\r\n\f";



/***** static methods  *****/

	/**
	*	Parse properties from APLET tag property strings in:
	*	<object param property1='value 1' param property2='value2'	...	>
	*	... and return a complete list of properties
	*/
	public static Properties parseObjectAttributes(String attributes)
	{
		// Parses space, tab, CR, LF, FF or ';' separated key=value pairs. For example "set=1
		// stat=0" gives {set=1, stat=0}. Only keys found in attributes are returned; defaults are
		// not merged in. An empty string gives an empty result, and a repeated key keeps its last
		// value.
		char ch;
		int pos = 0;
		int len = attributes.length();
		Properties result = new Properties();
		while (pos < len) {
			ch = attributes.charAt(pos++);
			// white space char before any token start detected -> skip it
			if (whiteSpaceChars.indexOf(ch) >= 0) continue;
			// extract the key token
			int start = pos-1;
			// The key runs up to the first '=' and may contain blanks, because whitespace does not
			// end it. The key is not trimmed.
			while ((pos < len) && (ch != keyValueSeparator)) 
				ch = attributes.charAt(pos++);
			// The key must be followed by '='. pos now stands one past the '=', so the '=' is cut
			// off.
			String key = attributes.substring(start, pos-1);
			// extract independend of quotation
			start = pos++;
			// A string that ends at the '=' or in a key without '=' has no value left: the pairs
			// read so far are returned.
			if (start >= len) break;
			// start is the first value character, and a leading single quote marks the value as
			// quoted.
			boolean quoted = (attributes.charAt(start) == quoteChar);
			if (pos < len) {
				// An unquoted value ends at the next whitespace character or ';'. A quoted value
				// ends at the next single quote. Either one also ends at the end of the string.
				do {
					ch = attributes.charAt(pos++);
				} while (((pos < len) && 
						(((quoted == false) && (whiteSpaceChars.indexOf(ch) < 0)) ||
						((quoted == true)  && (ch != quoteChar)))));
			}
			// copy the value token according to quotation and set it
			String value = quoted 	? attributes.substring(start+1, ch == quoteChar ? pos-1 : pos).trim() 
									: 	( pos == len ? 
										attributes.substring(start) :
										attributes.substring(start, pos).trim() );
										
			// The value was trimmed unless it ran to the end of the string unquoted; in that case
			// it is copied whole.
			result.put(key, value);
		}
		return result;
	}

	/**
	*	Return true if a property key is contained in the default properties
	*/
	public static boolean isDefaultProperty(String key)
	{
		// This is true for every CPROP key and for any key added later through setDefaultProperty.
		return defaultValues.containsKey(key);
	}

	/**
	*	Return a default property or "Undefined" if unknown
	*/
	public static String getDefaultProperty(String key)
	{
		// An unknown key gives "Undefined", never null.
		Object val = defaultValues.get(key);
		return (val != null) ? (String)val : "Undefined";	
	}

	/**
	*	Set one property 
	*/
	public static void setDefaultProperty(String key, String value)
	{
		// Null keys or values are skipped, because Hashtable rejects them. Unlike
		// setDefaultProperties, this can add keys that are not already in the table.
		if ((key != null) && (value != null)) {
			defaultValues.put(key, value);
		}

	}

	/**
	*	Set from table 
	*/
	public static void setDefaultProperties(Properties params)
	{
		// This only overwrites keys already in the default table; unknown keys in params are
		// ignored. The table is static, so the changes apply to every panel.
		Object key;
		Enumeration enumer = params.keys();

		while(enumer.hasMoreElements()) {
			key = enumer.nextElement();
			if (defaultValues.containsKey(key)) {
				defaultValues.put(key, params.get(key));
			}
		}
	}

}
