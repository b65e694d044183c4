package jeib.core;

import java.util.Properties;
import java.util.Vector;

import jeib.util.Attributes;
import jeib.util.ConvertUtil;
import jeib.util.LogUtil;

/**
 * <center>Title: <b>JEibComponent</b>
 * &nbsp;&nbsp;-&nbsp; Description: <b> Basic building block
 * element in EIB devices</b>&nbsp;&nbsp;</center> A component can be nested in another component or have
 *     other components nested.
 */
public abstract class JEibComponent implements JEibConnectedListener, JEibEventSource {

	/**
	 * Shared by every subclass and every prefix; the next generated name takes the current value
	 * and advances it.
	 */
	private static int FUniqueCounter = 0;

	/**
	 * component/object has been enabled. Disabled objects do not process events.
	 */
	protected boolean FEnabled;

	/**
	 * object name and parent are used to assign a reference
	 */
	protected String FName;

	/**
	 * object name and parent are used to assign a reference
	 */
	protected JEibComponent FParent = null;

	/**
	 * event dispatcher
	 */
	protected JEibEventListener FConnector = null;
	/**
	 * terms to define positive processing
	 */
	protected Vector FTerms = null;
	/**
	 * object attributes
	 */
	protected Attributes FAttributes = null;

	/**
	 * constructor for a top-level element without parent
	 *
	 * @param name
	 */
	public JEibComponent(String name) {
		this(name, null);
	}

	/**
	 * constructor with name and parent
	 *
	 * @param name
	 * @param parent
	 */
	public JEibComponent(String name, JEibComponent parent) {
		super();
		FEnabled = true;
		FName = name;
		FParent = parent;
		FConnector = null;
		FTerms = null;
	}

	/**
	 * get value from device
	 *
	 * @return
	 */
	public abstract Object getValue();

	/** {@inheritDoc} */
	public abstract void initialize(Object aObject);

	/**
	 * import properties at connection time
	 *
	 * @param props
	 */
	public abstract void setProperties(Properties props);

	protected abstract void processInternal(JEibEventSource src, Object value);


	/**
	 * store / replace an attribute
	 *
	 * @param aName
	 * @param aValue
	 */
	public void setAttribute(String aName, Object aValue) {
		// Storage is created lazily, so components without attributes hold no map.
		if (FAttributes == null) {
			FAttributes = new Attributes();
		}
		FAttributes.setAttribute(aName, aValue);
	}

	/**
	 * retrieve an attribute's value
	 *
	 * @param aName
	 * @return null if not set
	 */
	public Object getAttribute(String aName) {
		if (FAttributes != null) {
			return FAttributes.getAttribute(aName);
		} else {
			return null;
		}
	}

	/**
	 * are any user-defined attributes defined ?
	 *
	 * @return
	 */
	public boolean hasAttributes() {
		if ((FAttributes != null) && (FAttributes.size() > 0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * remove attribute from internal storage
	 *
	 * @param aName
	 */
	public void removeAttribute(String aName) {
		if (FAttributes != null) {
			FAttributes.removeAttribute(aName);
		}
	}


	/** {@inheritDoc} */
	public void addTerm(JEibTerm aTerm) {
		if (aTerm != null) {
			if (FTerms == null) {
				// Terms are created lazily; a null term is ignored.
				FTerms = new Vector(2);
			}
			FTerms.addElement(aTerm);
		}
	}

	/**
	 * component has a terms parsed from input file
	 *
	 * @return
	 */
	public boolean hasTerm() {
		if ((FTerms != null) && (FTerms.size() > 0)) {
			return true;
		} else {
			return false;
		}
	}

	/** {@inheritDoc} */
	public JEibTerm getMatchingTerm(Object aVal) {
		JEibTerm cur;
		if ((FTerms != null) && (FTerms.size() > 0)) {
			// Both conversions are made once, before the loop, and every term is checked against
			// the same converted value.
			float fVal = ConvertUtil.valTofloat(aVal);
			long lVal = ConvertUtil.valTolong(aVal);
			for (int i=0;i<FTerms.size();i++) {
				cur = (JEibTerm)FTerms.elementAt(i);
				// AND, OR, XOR are only matched against integer values!
				if (cur.getCondition() >= JEibConst.COMPARE_AND) {
					if (cur.matchCondition(lVal)) {
						return cur;
					}
				} else if (!Float.isNaN(fVal)) {
					if (cur.matchCondition(fVal)) {
						return cur;
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/** {@inheritDoc} */
	public void removeTerm(JEibTerm aTerm) {
		if ((FTerms != null) && (aTerm != null)) {
			FTerms.remove(aTerm);
		}
	}

	/** {@inheritDoc} */
	public void connectTo(String aTarget, JEibEventSource src) {
		if (src != null) {
			// The target name is not used here; only the source learns to call this component's
			// processEvent.
			src.addEventListener(this);
		}
	}

	/** {@inheritDoc} */
	public synchronized void disconnect() {
		if (FTerms != null) {
			FTerms.clear();
			FTerms = null;
		}
		if (FAttributes != null) {
			FAttributes.clearAttributes();
			FAttributes = null;
		}
		// Passing the whole chain as the listener makes the identity check in
		// JEibEventMulticaster.removeInternal return null, so this loop ends after one pass.
		while (FConnector != null) {
			removeEventListener(FConnector);
		}
	}

	/**
	 * getDriver, to get a component to be used - most likely a driver that is used for low-level access to the bus (for telegram sending)
	 *
	 * @param aTarget
	 * @return
	 */
	protected JEibEventSource getDriver(String aTarget) {
		//use this by default, nodes should override this!
		return this;
	}

	/**
	 * component's enabled status
	 *
	 * @return
	 */
	public boolean isEnabled() {
		return FEnabled;
	}

	/** get fully qualified name with parent addresses prepended
	 *
	 * @return
	 */
	public String getFullName() {
		String result = "";
		if (FParent != null) {
			// Parent names are joined with dots, and an empty ancestor name adds no dot: a parent
			// "" with child "a" gives "a", and "a" with child "b" gives "a.b".
			String parentName = FParent.getFullName();
			if (!"".equals(parentName)) {
				parentName = parentName + ".";
			}
			result = parentName;
		}
		return result + FName;
	}

	/** {@inheritDoc} */
	public String getName() {
		return FName;
	}

	/** {@inheritDoc} */
	public String getDisplayName() { return getDisplayName(false); }

	/** {@inheritDoc} */
	public String getDisplayName(boolean mode) {
		return mode?FName:getFullName();
	}

	/** {@inheritDoc} */
	public JEibComponent getParent() {
		return FParent;
	}

	/** {@inheritDoc} */
	public boolean isNamed(String aName) { return FName.equalsIgnoreCase(aName); }

	/**
	 * get unique object name for automatic assignment
	 *
	 * @param prefix
	 * @return
	 */
	protected static String getUniqueComponentName(String prefix) {
		// For example, prefix "in" with the counter at 3 returns "in3" and leaves the counter at
		// 4.
		return prefix+FUniqueCounter++;
	}

	/**
	 * change enabled state for this component. Disabled components do NOT process events!
	 *
	 * @param aFlag
	 */
	public void setEnabled(boolean aFlag) {
		FEnabled = aFlag;
	}

	/**
	 * rename object
	 *
	 * @param newName
	 */
	public void setName(String newName) {
		// A null name is ignored and the old name is kept, so a missing ID from the configuration
		// does not clear an existing name.
		if (newName == null) return;
		FName = newName;
	}

	/** {@inheritDoc} */
	public void setParent(JEibComponent newParent) {
		FParent = newParent;
	}

	/** {@inheritDoc} */
	public void processEvent(JEibEvent evt) {
		// Events reaching a disabled component are dropped and not queued. The event source is
		// cast to JEibEventSource.
		if (FEnabled) processInternal((JEibEventSource)evt.getSource(), evt.getValue());
	}

	/** {@inheritDoc} */
	public synchronized void addEventListener(JEibEventListener aListener) {
		if (aListener != null) {
		    FConnector = JEibEventMulticaster.add(FConnector, aListener);
		}
	}

	/** {@inheritDoc} */
	public synchronized void removeEventListener(JEibEventListener aListener) {
		if (aListener != null) {
		    FConnector = JEibEventMulticaster.remove(FConnector, aListener);
		}
	}

	/**
	 * event forwarder
	 *
	 * @param aValue
	 */
	public void dispatchEvent(Object aValue) {
		// Null values are never dispatched, and without listeners nothing is built or logged.
		if ((FConnector != null) && (aValue != null)) {
			if (LogUtil.isDebugLevel()) {
				LogUtil.debug("Event: "+FName+" -> "+aValue);
			}
			FConnector.processEvent(new JEibEvent(this, aValue));
		}
	}


} // JEibComponent
