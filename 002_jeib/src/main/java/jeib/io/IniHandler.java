/*
 * Holds an INI file in memory as sections of key/value strings, reads it with load and writes it
 * back with save. FSections maps each section name to an OrderedHashMap of its entries. Both
 * levels remember first-insertion order, so save writes sections and keys in the order they were
 * first read or put. The typed getters all go through getString and fall back to the caller's
 * default. The typed putters convert to strings and go through putString, which creates the
 * section on demand.
 */
package jeib.io;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * IniHandler is a class to read and write "*.ini" files
 * 
 */
public class IniHandler
{

	private OrderedHashMap FSections = new OrderedHashMap();

	public IniHandler(String filename) throws FileNotFoundException, IOException
	{
		this( new FileReader( filename ) );
	}

	public IniHandler(InputStream stream) throws FileNotFoundException, IOException
	{
		this( new InputStreamReader( stream ) );
	}

	public IniHandler(Reader reader) throws FileNotFoundException, IOException
	{
		load( new BufferedReader( reader ) );
	}

	public IniHandler()
	{
	}

	public void load(BufferedReader reader) throws IOException
	{
		// Init the internal properties list
		FSections.clear();
		// Replaces any content already held. A section enters the map only when its first key is
		// read, so after loading, a header with no keys under it does not appear in getSections.
		String currentSection = null, line = null;
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();

			// Blank lines and lines starting with ';', '//' or '#' are comments; a comment after a
			// value on the same line stays part of the value.
			if (line.equals( "" ) || line.startsWith( ";" ) || line.startsWith( "//" ) || line.startsWith( "#" ))
				continue;

			if (line.startsWith( "[" ))
			{
				if (line.endsWith( "]" ))
				{
					// Header names are trimmed, so "[ net ]" and "[net]" name the same section.
					currentSection = line.substring( 1, (line.length() - 1) ).trim();
				} else
				{
					throw new IOException( "[IniReader.initialize]: ']' expected in section header" );
				}
			} else
			{
				// A key before any header, or a line without '=', stops the load with IOException;
				// entries read before that point stay in FSections.
				if (currentSection == null)
					throw new IOException( "[IniReader.initialize]: section header expected" );
				// Splits at the first '=', so "a = b=c" gives key "a" and value "b=c"; a repeated
				// key overwrites its value but keeps its first position.
				int p = line.indexOf( '=' );
				if (p < 0)
					throw new IOException( "[IniReader.initialize]: Missing key/value pair delimiter '='" );
				Map sec = (Map) FSections.get( currentSection );
				if (sec == null)
					FSections.put( currentSection, sec = new OrderedHashMap() );
				sec.put( line.substring( 0, p ).trim(), line.substring( p + 1 ).trim() );
			}
		}
		reader.close();
	}

	public void createSection(String aSection)
	{
		if (FSections.get( aSection ) == null)
			FSections.put( aSection, new OrderedHashMap() );
	}

	public void eraseSection(String aSection)
	{
		// Empties the section but keeps it, so save still writes its header, with no keys under
		// it.
		Map p = (Map) FSections.get( aSection );
		if (p != null)
			p.clear();
	}

	/**
	 * Removes the specified key from a section and returns its value
	 */
	public String removeKey(String aSection, String aKey)
	{
		Map p = (Map) FSections.get( aSection );
		if (p != null)
			return (String) p.remove( aKey );
		else
			return null;
	}

	/**
	 * Return all section keys
	 */
	public Object[] getSections()
	{
		return FSections.getKeys();
	}

	/**
	 * Return all keys of the specified section
	 */
	public Object[] getSectionKeys(String aSection)
	{
		OrderedHashMap p = (OrderedHashMap) FSections.get( aSection );
		if (p != null)
			return p.getKeys();
		else
			return new String[0];
	}

	/**
	 * Return all values of the specified section
	 */
	public Object[] getSectionValues(String aSection)
	{
		OrderedHashMap p = (OrderedHashMap) FSections.get( aSection );
		if (p != null)
			return p.getValues();
		else
			return new String[0];
	}

	/**
	 * Return the properties of the specified section
	 */
	public Properties getSectionProperties(String aSection)
	{
		// Copies the entries into a new Properties, so later puts or removals on either side do
		// not affect the other.
		Properties prop = new Properties();
		OrderedHashMap p = (OrderedHashMap) FSections.get( aSection );
		if (p != null)
		{
			Object[] a = p.getKeys();
			for (int i = 0; i < a.length; i++)
			{
				prop.put( a[i], p.get( a[i] ) );
			}
			return prop;
		} else
			return prop; // empty properties
	}

	/**
	 * Returns the specified string property or the defaultValue if not available
	 */
	public String getString(String aSection, String aKey, String defaultValue)
	{
		String result = null;
		Map sec = (Map) FSections.get( aSection );
		if (sec != null)
		{
			result = (String) sec.get( aKey );
		}
		return (result != null) ? result : defaultValue;
	}

	/**
	 * A value that is not a valid decimal int, such as "12a" or one beyond int range, yields
	 * defaultValue, the same as a missing key.
	 */
	public int getInt(String aSection, String aKey, int defaultValue)
	{
		int result;
		String s = getString( aSection, aKey, null );
		if (s != null)
		{
			try
			{
				result = Integer.parseInt( s );
			} catch (Exception e)
			{
				result = defaultValue;
			}
		} else
		{
			result = defaultValue;
		}
		return result;
	}

	public boolean getBoolean(String aSection, String aKey, boolean defaultValue)
	{
		boolean result;
		String s = getString( aSection, aKey, null );
		if (s != null)
		{
			// Only "true" in any case, or "1", reads as true; any other present value, including
			// "yes", gives false instead of the default. putBoolean writes "1" or "0", which read
			// back correctly.
			result = s.equalsIgnoreCase( "true" ) || s.equals( "1" );
		} else
		{
			result = defaultValue;
		}
		return result;
	}

	public void putString(String aSection, String aKey, String aValue)
	{
		Map sec = (Map) FSections.get( aSection );
		if (sec == null)
			FSections.put( aSection, sec = new OrderedHashMap() );
		sec.put( aKey, aValue );
	}

	public void putInteger(String aSection, String aKey, int aValue)
	{
		putString( aSection, aKey, Integer.toString( aValue ) );
	}

	public void putFloat(String aSection, String aKey, float aValue)
	{
		putString( aSection, aKey, Float.toString( aValue ) );
	}

	public void putBoolean(String aSection, String aKey, boolean aValue)
	{
		putString( aSection, aKey, aValue ? "1" : "0" );
	}

	public void putObject(String aSection, String aKey, Object aValue)
	{
		putString( aSection, aKey, aValue.toString() );
	}

	/**
	 * Write the contents of the ini file to the given writer
	 */
	public void save(Writer writer) throws IOException
	{
		if (writer == null)
			return;

		// Each section is written as its header, then its key=value lines in insertion order, then
		// a blank line, all with the platform line separator; a null value is written as an empty
		// string. The writer is flushed but not closed.
		String lineseparator = System.getProperty( "line.separator" );
		Object[] skeys = FSections.getKeys();
		for (int i = 0; i < skeys.length; i++)
		{
			writer.write( "[" + (String) skeys[i] + "]" + lineseparator );
			OrderedHashMap sec = (OrderedHashMap) FSections.get( skeys[i] );
			if (sec != null)
			{
				Object[] pkeys = sec.getKeys();
				for (int j = 0; j < pkeys.length; j++)
				{
					String s = (String) sec.get( pkeys[j] );
					if (s == null)
						s = "";
					writer.write( (String) pkeys[j] + "=" + s + lineseparator );
				}
			}
			writer.write( lineseparator );
		}
		writer.flush();
	}

	/**
	 * A Hashmap with methods to access the keys and values in the order they were added
	 */
	class OrderedHashMap extends HashMap
	{
		private static final long serialVersionUID = -5536802729314753523L;
		/**
		 * Keys in first-insertion order; they must stay in step with the HashMap's own keys, which
		 * is why clear, put and remove are overridden.
		 */
		Vector FKeys = new Vector();

		public Object[] getKeys()
		{
			return FKeys.toArray();
		}

		public Object[] getValues()
		{
			Object[] result = new Object[FKeys.size()];
			for (int i = 0; i < FKeys.size(); i++)
				result[i] = super.get( FKeys.elementAt( i ) );
			return result;
		}

		public void clear()
		{
			super.clear();
			FKeys.clear();
		}

		public Object put(Object aKey, Object aValue)
		{
			// The key is appended only when the map held no non-null value for it, so replacing a
			// value keeps the key's place.
			Object oldvalue = super.put( aKey, aValue );
			if (oldvalue == null)
				FKeys.addElement( aKey );
			return oldvalue;
		}

		public Object remove(Object aKey)
		{
			// The key leaves the order list only when a non-null value was actually removed.
			Object oldvalue = super.remove( aKey );
			if (oldvalue != null)
				FKeys.remove( aKey );
			return oldvalue;
		}
	}

}
