package jeib.core;

/**
 * <center>Title: <b>JEibConst</b>
 * &nbsp;&nbsp;- Description: <b>constant definitions</b>
 */
public final class JEibConst {

    /** condition: low */
	public static final int CBVALUE_OFF = 0;
	/** condition: high */
    public static final int CBVALUE_ON = 1;
	/** DONT CARE */
    public static final int CBVALUE_X = -1;

	/* Compare Modes: any/else */

	/** no comparison */
	public static final int COMPARE_ANY = -2;

	// comparison for floats
	/** lower */
	public static final int COMPARE_LESS = -1;
	/** equal */
    public static final int COMPARE_EQUAL = 0;
	/** greater */
    public static final int COMPARE_GREATER = 1;
	/** not equal */
    public static final int COMPARE_NOTEQUAL = 2;

	// compare for integers
	/** AND */
    public static final int COMPARE_AND = 3;
	/** OR */
    public static final int COMPARE_OR = 4;
	/** XOR */
    public static final int COMPARE_XOR = 5;

	/* condition textual representation constants */
	/** any */
	public static final String ANY = "any";
	/** lower than */
	public static final String LESS = "lower";
	/** equal to */
    public static final String EQUAL = "equal";
	/** greater than */
    public static final String GREATER = "greater";
	/** not equal to */
    public static final String NOTEQUAL = "notequal";
	/** and */
    public static final String AND = "and";
	/** or */
    public static final String OR = "or";
	/** xor */
    public static final String XOR = "xor";

	public static final String PORT_INT = "INT";

    /** JEIB home directory */
	public static final String PROP_HOME = "jeib.home";
	/** INI file to be used */
    public static final String PROP_INI = "jeib.ini";
	/** username within email network (if supported) */
    public static final String PROP_MAILUSR = "jeib.mail.User";
	/** password for above username */
    public static final String PROP_MAILPASS = "jeib.mail.Pass";
	/** email sender name (if supported) */
    public static final String PROP_MAILFROM = "jeib.mail.From";
	/** email server address */
    public static final String PROP_MAILSVR = "jeib.mail.Server";
	/** email access log */
    public static final String PROP_MAILLOG = "jeib.mail.Log";
	/** process ID in file */
	public static final String PROP_PIDFILE = "jeib.pidfile";

	public static final String PROP_VERSION = "jeib.version";

	// ---- property definitions from INI file ----
public static final String TOKEN_ALIAS = "alias";
/** updateable configuration */
public static final String TOKEN_CONFIG = "config";
/** general directory configuration */
public static final String TOKEN_DIR = "dir";
/** delay property */
public static final String TOKEN_DELAY = "delay";
/** time of the week - certain days in range */
public static final String TOKEN_DOW = "dow";
/** EIB server section */
public static final String TOKEN_EIB = "eib";
/** EIS type specification */
public static final String TOKEN_EIS = "eis";
public static final String TOKEN_HANDLER = "handler";

	/** EIS port ID parameter */
	public static final String TOKEN_ID = "ID";
public static final String TOKEN_MODBUS = "modbus";
/**
 * object/port name (INI entry). TOKEN_ID takes precedence here; JEibDesign.createPort falls back
 * to TOKEN_NAME only when ID is missing.
 */
public static final String TOKEN_NAME = "name";
public static final String TOKEN_PEEK = "peek";
public static final String TOKEN_POLL = "poll";
/** port list */
public static final String TOKEN_PORTS = "PORTS";

	/** read request property */
	public static final String TOKEN_READRQ = "rdrequest";
/** signed value */
public static final String TOKEN_SIGNED = "signed";
public static final String TOKEN_TASK = "task";
/** time of the day definitions */
public static final String TOKEN_TIME = "time";
/** statement target information */
public static final String TOKEN_TARGET = "target";
/** port type */
public static final String TOKEN_TYPE = "type";
/**
 * Has the same text as TERM_UNIT, so both resolve to the same key.
 */
public static final String TOKEN_UNIT = "unit";
/** unsigned value */
public static final String TOKEN_UNSIGNED = "unsigned";
/**
 * Has the same text as TERM_VALUE.
 */
public static final String TOKEN_VALUE = "value";
public static final String TOKEN_VIRTUAL = "virtual";
public static final String TOKEN_WIRE = "wire";
public static final String TOKEN_XMLRC = "xmlrc";

	//  ---- term properties ----
public static final String TERM_BOUNDS = "bounds";
/** term condition property */
public static final String TERM_CONDITION = "condition";
/** property for legacy bounds check */
public static final String TERM_OLDBOUNDS = "hysterese";
/** term run specification */
public static final String TERM_RUN = "run";
/** template reference specification */
public static final String TERM_TPL = "template";
/** value limit unit specification */
public static final String TERM_UNIT = "unit";
public static final String TERM_VALUE = "value";
//  ---- template variables ----
public static final String VAR_ALIAS = "$ALIAS";
/**
 * The variable keeps the spelling of TERM_OLDBOUNDS and not that of TERM_BOUNDS.
 */
public static final String VAR_BOUNDS = "$HYSTERESE";
public static final String VAR_CONDITION = "$CONDITION";

    public static final String VAR_FILTER = "$FILTER";
	/** variable for generated email */
    public static final String VAR_OBJECT = "$OBJECT";
	/** priority of email */
    public static final String VAR_PRIORITY = "$PRIORITY";
	/** SQL source code */
    public static final String VAR_SQL = "$SQL";
    public static final String VAR_TRIGGER = "$TRIGGER";
	/** value unit to be used */
    public static final String VAR_UNIT = "$UNIT";
	/** value which triggered action */
    public static final String VAR_VALUE = "$VALUE";

    /**
	 * convert constant to textual representation
	 *
	 * @param aCompare compare constant to convert
	 * @return textual representation of compare mode
	 */
	public static String compareToString(int aCompare) {
		// COMPARE_ANY and any unknown number both map to "any", so a later stringToCompare call
		// yields COMPARE_ANY again.
		switch (aCompare) {
			case COMPARE_LESS: return LESS;
			case COMPARE_EQUAL: return EQUAL;
			case COMPARE_GREATER: return GREATER;
			case COMPARE_NOTEQUAL: return NOTEQUAL;
			case COMPARE_AND: return AND;
			case COMPARE_OR: return OR;
			case COMPARE_XOR: return XOR;
		}
		// COMPARE_ANY or wrong...
		return ANY;
	}

	/**
	 * conversion from text to constant definition - unknown or null text
	 * yields COMPARE_ANY
	 *
	 * @param aComp comparison mode (textual representation)
	 * @return comparison mode (constant)
	 */
	public static int stringToCompare(String aComp) {
		// Matching ignores case, and "any" has no branch of its own because it falls through to
		// the default COMPARE_ANY.
		if (aComp == null) return COMPARE_ANY;
		if (LESS.equalsIgnoreCase(aComp)) {
			return COMPARE_LESS;
		}
		if (EQUAL.equalsIgnoreCase(aComp)) {
			return COMPARE_EQUAL;
		}
		if (GREATER.equalsIgnoreCase(aComp)) {
			return COMPARE_GREATER;
		}
		if (NOTEQUAL.equalsIgnoreCase(aComp)) {
			return COMPARE_NOTEQUAL;
		}
		if (AND.equalsIgnoreCase(aComp)) {
			return COMPARE_AND;
		}
		if (OR.equalsIgnoreCase(aComp)) {
			return COMPARE_OR;
		}
		if (XOR.equalsIgnoreCase(aComp)) {
			return COMPARE_XOR;
		}
		// wrong value!
		return COMPARE_ANY;
	}


} // JEibConst
