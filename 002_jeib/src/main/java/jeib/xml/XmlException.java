package jeib.xml;

/**
 * Error raised by XmlParser, with the position in the document where it happened (-1 when not
 * known).
 */
public class XmlException extends Exception
{
    private int FLine;
    private int FColumn;

    public XmlException( String p_msg, int p_line, int p_column, Throwable p_cause )
    {
        super( p_msg, p_cause );
        FLine = p_line;
        FColumn = p_column;
    }

    public int getLine()
    {
        return FLine;
    }

    public int getColumn()
    {
        return FColumn;
    }
}
