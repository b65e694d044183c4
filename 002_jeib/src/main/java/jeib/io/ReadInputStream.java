package jeib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Adaptor that exposes a Reader as an InputStream, returning one character per read. A character
 * above 255 comes as the six characters of its Unicode escape (backslash, u, four hex digits),
 * which Properties.load, the reader of this stream, turns back into the character.
 */
public class ReadInputStream extends InputStream 
{
	private Reader FReader = null;
	private String FEscape = "";
	
	public ReadInputStream(Reader reader) {
		FReader = reader;
	}

	/**
	 * Returns one character from the Reader per call, or -1 at end.
	 */
	public int read() throws IOException
	{
		if (FEscape.length() > 0)
		{
			char c = FEscape.charAt(0);
			FEscape = FEscape.substring(1);
			return c;
		}
		int c = FReader.read();
		if (c > 255)
		{
			FEscape = String.format("u%04x", c);
			return '\\';
		}
		return c;
	}
}
