/*
 * Parses a tab-separated text export into a three-level tree and renders that tree as XML. The
 * first line names the root XNode. Each later line whose first tab field splits on dots into
 * exactly three names adds a Leaf under a main and a middle XNode, and those groups are created as
 * needed. Each leaf keeps a set of EISType values derived from the third field, and the second
 * field as its description. The constructors build the tree through parse; after the no-argument
 * constructor, getRoot returns null, getAllLeafNodes returns an empty list and toXml returns an
 * empty string.
 */
package jeib.io;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import jeib.core.api.util.EIBGroupAddr;
import jeib.core.types.EISType;

public class ESFReader {

	public static class Node
	{
		protected Node _Parent = null;
		protected String _Name = null;
		Node(Node parent, String name) {
			_Parent = parent; _Name = name; 
		}
	}
	public static class XNode extends Node
	{
		protected ArrayList<Node> _Children = new ArrayList<Node>();
		
		/**
		 * Registration with the parent happens in the constructor, so creating a node is enough to
		 * attach it to the tree; parse relies on this and discards the new leaf reference.
		 */
		XNode(Node parent, String name) {
			super(parent, name);
			if (parent != null && parent instanceof XNode)
				((XNode)parent).addChild(this);
		}
		
		void addChild(Node child) {
			_Children.add(child);
		}
		
		boolean hasChildren() {
			return (_Children.size() > 0);
		}
	}

	public static class Leaf extends Node
	{
		protected EnumSet<EISType> _TypeSet = null;
		protected String _Description = null;
		protected Map<String, Object> _Attributes = null;
		
		Leaf(XNode parent, String name, EnumSet<EISType> typeSet, String description) {
			super(parent, name);
			_TypeSet = typeSet;
			_Description = description;

			if (parent != null)
				parent.addChild(this);
		}
		
		public EnumSet<EISType> getTypeSet() {
			return _TypeSet;
		}
		
		/**
		 * Returns the ordinal of the first type in the set's natural enum order, or 0 when the set
		 * is empty, as happens when parse matched none of the known sizes.
		 */
		public int getEISType() {
			for (EISType type : _TypeSet) {
				return type.ordinal();
			}
			return 0;
		}
		
		public int getId() {
			return EIBGroupAddr.valueOf( _Name );
		}

		public void addAttribute(String name, Object value) {
			// The map is created on first use, so leaves without attributes keep it null and
			// nodeXml adds nothing for them.
			if (_Attributes == null)
				_Attributes = new HashMap<String, Object>();
			_Attributes.put(name, value);
		}
		
		public Object getAttribute(String name) {
			return (_Attributes == null) ? null : _Attributes.get(name);
		}
	}

	Map<String, String> FGateways = new HashMap<String, String>();
	XNode FRoot = null;
	
	public ESFReader(String filename) throws FileNotFoundException, IOException {
		this( new FileReader( filename ) );
	}

	public ESFReader(InputStream stream) throws FileNotFoundException, IOException {
		this( new InputStreamReader( stream));
	}

	public ESFReader(Reader reader) throws FileNotFoundException, IOException {
		parse( new BufferedReader(reader) );
	}

	public ESFReader() {
	}

	protected void parse(BufferedReader reader) throws IOException
	{
		FGateways.clear();
		XNode main = null, middle = null;
		
		String line = reader.readLine();
		// The first line is a name, not a record: it is trimmed and becomes the root's name.
		FRoot = new XNode(null, line.trim() );
		
		while ((line = reader.readLine()) != null)
		{
			String address, eisString;
			String[] parts = null, nameParts = null;
			EnumSet<EISType> typeSet;

			parts = line.trim().split( "\t" );
			// Records need at least four tab-separated fields after trimming; shorter lines, and
			// lines whose first field lacks exactly three dot-separated parts, are skipped
			// silently.
			if (parts.length > 3)
			{
				nameParts = parts[0].split( "\\." );
				if (nameParts.length == 3)
				{
					// Groups are reused only while consecutive records share them, so a main name
					// that reappears after a different one creates a second main node with the
					// same name; the middle check also compares the parent so that a new main
					// always gets a new middle.
					if (main == null || !main._Name.equals( nameParts[0] ))
						main = new XNode(FRoot, nameParts[0]);
					if (middle == null || middle._Parent != main || !middle._Name.equals( nameParts[1] ))
						middle = new XNode(main, nameParts[1]);
					address = parts[1];	
					eisString = parts[2];
					
					typeSet = EnumSet.noneOf( EISType.class );
					if (eisString.startsWith( "EIS" ))
					{
						// The type number starts after the four characters "EIS " and ends at the
						// next space; for "EIS 6 x" the substring from index 4 to 5 is "6".
						// Without a space after the number, indexOf returns -1 and substring
						// throws.
						int start = 4;
						EISType theType = EISType.valueOf( Integer.parseInt( eisString.substring( start, eisString.indexOf( ' ', start ) ) ) );
						typeSet = EnumSet.of( theType );
					}else
					{
						int start, end;
						
						// The size comes from the text between the first parentheses, compared
						// case-insensitively; for "Value (2 Byte)" it is "2 Byte", which selects
						// the 2-byte set, and an unmatched size keeps the empty set.
						start = eisString.indexOf( '(' );
						start++;
						end = eisString.indexOf( ')', start );
						String length = eisString.substring( start, end );
						if (length.equalsIgnoreCase( "1 bit" ))
							typeSet = EISType.get1BitSet();
						else if (length.equalsIgnoreCase( "4 bit" ))
							typeSet = EISType.get4BitSet();
						else if (length.equalsIgnoreCase( "1 byte" ))
							typeSet = EISType.get1ByteSet();
						else if (length.equalsIgnoreCase( "2 byte" ))
							typeSet = EISType.get2ByteSet();
						else if (length.equalsIgnoreCase( "3 byte" ))
							typeSet = EISType.get3ByteSet();
						else if (length.equalsIgnoreCase( "4 byte" ))
							typeSet = EISType.get4ByteSet();
					}
					// The leaf is named by the third name part, and the second tab field becomes
					// its description, which toXml emits as alias.
					new Leaf(middle, nameParts[2], typeSet, address );
				}
			}
		}
		// The reader is closed here, so a caller that passes its own Reader or stream cannot read
		// from it afterwards.
		reader.close();
	}
	
	public XNode getRoot()
	{
		return FRoot;
	}
	
	public ArrayList<Leaf> getAllLeafNodes() {
		ArrayList<Leaf> leaves = new ArrayList<Leaf>();
		if (FRoot != null) {
			collectLeafNodes( FRoot, leaves);
		}
		return leaves;
	}
	
	public String toXml() {
		StringBuilder builder;
		if (FRoot != null) {
			builder = new StringBuilder( String.format("<?xml version=\"1.0\" ?>\n<esf name=\"%s\" >\n", FRoot._Name) );
			if (FRoot._Children.size() > 0) {
				for (Node child : FRoot._Children) {
					nodeXml( 1, builder, child);
				}
			}
			builder.append("</esf>\n");
			return builder.toString();
		}
		return "";
	}
	
	/**
	 * Depth picks the element: 1 writes main, 2 writes middle, and deeper nodes are written only
	 * if they are leaves. The XNode casts rely on parse placing only XNodes at the first two
	 * levels.
	 */
	private void nodeXml(int depth, StringBuilder builder, Node node) {
		if (depth == 1) {
			// main
			builder.append( String.format("<main name=\"%s\" >\n", node._Name) );
			if (((XNode)node)._Children.size() > 0) {
				for (Node child : ((XNode)node)._Children) {
					nodeXml( depth+1, builder, child);
				}
			}
			builder.append( "</main>\n" );
		} else if (depth == 2){
			// middle
			builder.append( String.format("<middle name=\"%s\" >\n", node._Name) );
			if (((XNode)node)._Children.size() > 0) {
				for (Node child : ((XNode)node)._Children) {
					nodeXml( depth+1, builder, child);
				}
			}
			builder.append( "</middle>\n" );
		} else if (node instanceof Leaf) {
			Leaf leaf = (Leaf)node;
			String attr = "";
			if (leaf._Attributes != null) {
				for (Map.Entry<String, Object> item : leaf._Attributes.entrySet()) {
					String key = item.getKey();
					String value = item.getValue().toString();
					attr += key + "=\"" + value + "\" ";
				}
			}
			// id comes from EIBGroupAddr.valueOf applied to the leaf name and eis from getEISType;
			// extra attributes follow as key="value" pairs built from each value's toString.
			builder.append( String.format("<node id=\"%d\" name=\"%s\" alias=\"%s\" eis=\"%d\" %s />\n", leaf.getId(), leaf._Name, leaf._Description, leaf.getEISType(), attr ) );
		}
	}

	private void collectLeafNodes(XNode node, ArrayList<Leaf> leaves)
	{
		if (node.hasChildren())
		{
			for (Node child : node._Children)
			{
				if (child instanceof XNode)
					collectLeafNodes( (XNode)child, leaves);
				else if (child instanceof Leaf)
					leaves.add( (Leaf)child);
			}
		}
	}
	
	/**
	 * Each argument is read as a file name and its XML is printed; an IOException for one file is
	 * printed and the loop goes on to the next.
	 */
	public static void main(String[] args) {
		String xml;
		if (args != null) {
			for (int i=0; i<args.length; i++) {
				try {
					xml = new ESFReader( args[i] ).toXml();
					System.out.println( xml );
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
}
