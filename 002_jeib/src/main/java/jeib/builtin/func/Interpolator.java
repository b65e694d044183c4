/*
 * Maps an input value to an integer from 0 to 100. It finds the pair of consecutive base values
 * around the input and interpolates linearly within that segment, which spans FDistance steps.
 * Base values come from the "basevalues" property, split on '|', or from a file under jeib.home's
 * tasks directory named by "xmlrc" or "config". A file is registered with JEibUpdateChannel, which
 * calls updateItem to reload it. The result is dispatched on every IValue event, whichever port it
 * came from.
 */
package jeib.builtin.func;

import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibProperties;
import jeib.core.JEibSimpleComponent;
import jeib.core.JEibUpdateChannel;
import jeib.core.UpdateableItem;
import jeib.core.types.IValue;
import jeib.core.types.JEibInteger;
import jeib.util.LogUtil;
import jeib.util.StringUtil;

/**
 * Function component which performs a live interpolation
 * within a given range of value bases. If the value exceeds the
 * last base value, the maximum of 100 is returned once the base
 * values were loaded from a file.
 */
public class Interpolator extends JEibSimpleComponent implements UpdateableItem
{
	/**
	 * Length of the all-zero base array used until base values are loaded.
	 */
	private final int DEFAULT_BASELENGTH = 10;
	/**
	 * Upper cap for every result.
	 */
	private final int DEFAULT_SCALEVALUE = 100;
	
	private float[] FBaseValues;
	private boolean FInitialized = false;
	private float FDistance;

	public Interpolator ()
	{
		this( null, null );
	}

	public Interpolator( String name )
	{
		this( name, null );
	}

	public Interpolator( String name, JEibComponent parent )
	{
		super( name, parent );
		FBaseValues = new float[DEFAULT_BASELENGTH];
		// Stays 10 however many bases are loaded; results above 100 are capped.
		FDistance = DEFAULT_BASELENGTH;
		for( int i = 0; i < FBaseValues.length; i++ )
			FBaseValues[i] = 0;
		FValue = new JEibInteger( );
	}
	/** {@inheritDoc} */
	protected void processInternal( JEibEventSource triggeredSource, Object value )
	{
		if( value instanceof IValue )
		{
			float val = ((IValue)value).floatValue( );
			int result = 0;
			// Above the last base the result is 0 until bases have been loaded from a file, and
			// 100 after that. Below the first base no segment matches, which also gives 0.
			if( val > FBaseValues[FBaseValues.length - 1] )
			{
				if( FInitialized )
					result = DEFAULT_SCALEVALUE;
			}
			else
			{
				float lastValue = FBaseValues[0];
				for( int i = 0; i < FBaseValues.length; i++ )
				{
					float actualValue = FBaseValues[i];
					if( val >= lastValue &&  val <= actualValue )
					{
						float actualRound = Math.abs( actualValue - lastValue );
						float newRound = val - lastValue;
						// Index i marks the segment's upper base. Bases 0|10|20|...|90 with input
						// 25 match at i=3 (20 to 30): step = round(5*10/10) = 5, so the result is
						// 3*10+5 = 35. When two bases are equal, 0/0 is NaN and rounds to step 0.
						int step = Math.round( (newRound * FDistance) / actualRound  );
						result = i * (int)FDistance + step;
						if( result > DEFAULT_SCALEVALUE )
							result = DEFAULT_SCALEVALUE;
						break;
					}
					lastValue = actualValue;
				}
			}
			FValue.assign( result );
			dispatchEvent( FValue );
		}
	}
	
	/** {@inheritDoc} */
	public void setProperties( Properties props )
	{
		try
		{
			// Only one source is used, checked in the order xmlrc, config, basevalues. For
			// example, "curve.txt" resolves to jeib.home followed by tasks/curve.txt, and the file
			// is read at once as well as registered for updates.
			if( props.containsKey( "xmlrc" ) )
			{
				String fn = props.getProperty( "xmlrc" );
				if( fn != null && fn.length( ) > 0 )
				{
					fn = JEibProperties.getProperty( "jeib.home", "" ) + File.separator + "tasks" + File.separator + fn;
					JEibUpdateChannel.addUpdateableItem( this, fn, 1 );
					updateItem( fn, 1 );
				}
			}
			else if( props.containsKey( "config" ) )
			{
				String fn = props.getProperty( "config" );
				if( fn != null && fn.length( ) > 0 )
				{
					fn = JEibProperties.getProperty( "jeib.home", "" ) + File.separator + "tasks" + File.separator + fn;
					JEibUpdateChannel.addUpdateableItem( this, fn );
					updateItem( fn, 0 );
				}
			}
			else if( props.containsKey( "basevalues" ) )
			{
				setBaseValues( props.getProperty( "basevalues" ) );
			}
			super.setProperties( props );
		}
		catch( Exception e )
		{
			LogUtil.alert( "[Interpolator.setProperties] " + e.getMessage( ) );
		}
	}

	/**
	 * Bases must be ascending for the segment search to match. The array is replaced only when the
	 * count differs, and an unparsable entry is logged and keeps the old value at that index, or 0
	 * in a fresh array.
	 */
	private void setBaseValues( String strings )
	{
		if( strings != null && strings.length( ) > 0 )
		{
			List list = StringUtil.split( strings, '|' );
			int num = list.size( );
			if( num > 0 )
			{
				if( FBaseValues.length != num )
					FBaseValues =  new float[num];
				for( int i = 0; i < num; i++ )
				{
					String s = (String) list.get( i );
					try
					{
						FBaseValues[i] = Float.parseFloat( s );
					}
					catch( Exception e )
					{
						LogUtil.alert( "[Interpolator.setBaseValues] " + e.getMessage( ) );
					}
				}
			}
		}
	}

	// callbacks from JEibUpdateChannel
	public boolean acceptToken( String token, int finalize )
	{
		return false;
	}
	public void handleToken( String token, Properties atts )
	{
	}
	public void addPrivateNode( Properties atts, String node )
	{
	}
	/**
	 * Buffer size comes from the file's byte length, and the bases are applied and FInitialized
	 * set only when one read fills it exactly. Files with multi-byte characters, or a short read,
	 * are therefore skipped. A missing file changes nothing, and the mode argument is not used.
	 */
	public synchronized void updateItem( String name, int mode )
	{
		File f = new File( name );
		if( f.exists( ) )
		{
			int sz = (int) f.length( );
			char cBuf[] = new char[sz];
			try( FileReader fr = new FileReader( f ) )
			{
				int readCount = fr.read( cBuf, 0, sz );
				if( readCount == sz )
				{
					setBaseValues( new String( cBuf ) );
					FInitialized = true;
				}
			}
			catch( Exception e )
			{
				LogUtil.alert( "[Interpolator.updateItem] " + e.getMessage( ) );
			}
		}
	}
	public JEibComponent getComponent( )
	{
		return this;
	}

}
