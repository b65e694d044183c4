package jeib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Adaptor that exposes a Reader as an InputStream, returning one character per read.
 */
public class ReadInputStream extends InputStream 
{
	private Reader FReader = null;
	
	public ReadInputStream(Reader reader) {
		FReader = reader;
	}

	/**
	 * Returns one character from the Reader per call, or -1 at end.
	 */
	public int read() throws IOException
	{
		return FReader.read();
	}
}
