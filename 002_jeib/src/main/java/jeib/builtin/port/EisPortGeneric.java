/*
 * Splits one raw data object into several named values according to a mask string. setMask parses
 * the mask into MaskItem entries, each with a bit position, an EIS type and an optional bit mask,
 * and records the total bit length. setMap then renames those entries. On init each entry gets a
 * virtual node named <port alias>.<entry alias>. Each incoming raw value is byte-reversed and
 * passed to every entry, which extracts its field and transmits and dispatches it only when it has
 * changed. Paths given to connectTo that match an entry's alias are routed to that entry.
 */
package jeib.builtin.port;

import java.util.Properties;
import java.util.Vector;

import jeib.core.JEibComponent;
import jeib.core.JEibDesign;
import jeib.core.JEibEventSource;
import jeib.core.JEibPort;
import jeib.core.api.client.CBISConst;
import jeib.core.api.client.CObjectNode;
import jeib.core.api.client.CVirtualNode;
import jeib.core.api.client.EIBValue;
import jeib.core.api.client.EISRaw;
import jeib.core.api.client.INodeAccess;
import jeib.core.api.client.INodePool;
import jeib.core.api.util.ArrayUtil;
import jeib.util.LogUtil;

/**
 * JEIB Port for generic EIS messages.
 */
public class EisPortGeneric extends JEibPort {
	/**
	 * Inner class represents EIS node mask element. 
	 */
	private class MaskItem extends JEibComponent {
   	/**
   	 * Position of the entry in the mask list. The default alias V<index+1> is derived from it.
   	 */
   	private int MIIndex;
   	private int MIByte;
   	private int MIBit;
   	/**
   	 * When nonzero, the extracted value is ANDed with this mask. When zero, the value is used
   	 * unmasked.
   	 */
   	private int MIBitMask;
   	private final short MIEis;
   	private INodeAccess MINode; 
   	private String MIAlias;
   	
    protected MaskItem(int index, int byte_num, int bit_num, short eis, int bit_mask) {
			super(null, null);
			MIIndex = index;
			MIByte = byte_num;
			MIBit = bit_num;
			MIEis = eis;
			MIBitMask = bit_mask;
			MINode = null;
      // Indexes are 0-based and aliases 1-based, so entry 0 is named V1 unless setMap renames it.
      MIAlias = "V"+String.valueOf(index+1);
    }
			
		@Override
		protected void finalize() throws Throwable {
			super.disconnect();
			MINode = null;
			MIAlias = null;
		}
    
		public String getAlias() {
	    return MIAlias;
	  }
		
    public int getByteNum() {
      return MIByte;
    }
		
    public int getBitNum() {
      return MIBit;
    }
    
    public int getIndex() {
      return MIIndex;
    }
    
    public short getEisType() {
      return MIEis;
    }
    
    public INodeAccess getNode() {
    	return MINode;
    }
    
    public void setAlias(String alias) {
      MIAlias = alias;
    }
    
    public void setNode(INodeAccess node) {
    	MINode = node;
    }
    
    @Override
		public Object getValue() {
      // This requires setNode to have run, which happens in the port's initInternal.
      return MINode.getValue();
    }

    public void setValue(byte[] value) {
      EIBValue curr_value = EIBValue.getInstance(MIEis);
      // The field is read starting at bit MIByte*8+MIBit of the reversed buffer. Nothing happens
      // when copyFrom reports failure, for example because the buffer is too short.
      if (curr_value.copyFrom(value, MIByte*8 + MIBit)) {
      	if (MIBitMask != 0)
      		curr_value.assign(curr_value.longValue() & MIBitMask);
      	String sval = curr_value.toString();
      	// Values are compared as strings, so a value equal to the node's current one is neither
      	// transmitted nor dispatched as an event.
      	if ( !sval.equals(MINode.getValue().toString()) ) {
	        MINode.transmitValue(JEibDesign.CBClient, sval);
	        dispatchEvent(curr_value);
        }
      }
    }
    
	  @Override
	  public void initialize(Object par) {
	  }

		@Override
		protected void processInternal(JEibEventSource sender, Object par) {
		}
		
	  @Override
	  public void setProperties(Properties prop) {
	  }

  }

  /**
   * Entries are kept in mask order. setMask appends to this list and disconnect clears it.
   */
  Vector<MaskItem> FMasks = new Vector<MaskItem>();

  /**
   * Bit position just past the furthest field, taken as the maximum over all mask items. It is
   * passed to the object node as its generic type size.
   */
  int FDataLength;
  
  public EisPortGeneric() {
    this(null, null);
  }

  public EisPortGeneric(String alias) {
    this(alias, null);
  }
  
  public EisPortGeneric(String alias, JEibComponent owner) {
    super(alias, owner);
    FValue = null;
    FDataLength = 0;
    FDataType = 0;
	}

	@Override
	public void connectTo(String path, JEibEventSource src) {
		for (MaskItem mask : FMasks) {
			// Aliases are matched without regard to case, and the first matching entry takes the
			// connection.
			if (path.equalsIgnoreCase(mask.MIAlias)) {
				mask.connectTo(path, src);
				return;
			}
		}
		super.connectTo(path, src);
	}

	@Override
	public void disconnect() {
    FDataLength = 0;
		FMasks.clear();
		super.disconnect();
	}

	@Override
  protected void initInternal() {
    // Virtual nodes are created only when at least one field was parsed and the port's node is an
    // object node. Otherwise the entries have no node, and setValue or getValue on them would
    // fail.
    if (FDataLength > 0 && FEibNode instanceof CObjectNode) {
      ((CObjectNode) FEibNode).setGenericType(FDataLength);
      INodePool np = JEibDesign.CBClient.getNodePool();
      for (MaskItem mask : FMasks) {
        mask.setNode( np.remVirtualNode(null, 
        		this.getAlias()+"."+mask.getAlias(), mask.getEisType(), CVirtualNode.TAG_VIRTUAL) );
    	}
    }
	} 

  public JEibComponent getVirtualNode(String mask_name) {
    for (MaskItem mask : FMasks) {
      if (mask_name.equalsIgnoreCase(mask.MIAlias))
        return mask;
    }
    return null;
  }
  
  public JEibComponent getComponent() {
    return this;
  }
	
  @Override
  protected void processInternal(INodeAccess sender, Object par) {
	  // Only non-null values from this port's own node are handled, and only raw EIS values are
	  // split into fields.
	  if (par == null || FEibNode == null || !FEibNode.equals(sender))
	    return;
	  try {
			if (par instanceof EISRaw) {
				// reverse byte order
				byte[] buffer = ArrayUtil.reverse( ((EISRaw)par).getBuffer() );
			  for (MaskItem mask : FMasks)
					mask.setValue(buffer);
			}
	  } catch (Exception e) {
	    LogUtil.error("[JEibPort.processInternal]: "+e.getMessage());
	  }
  }
  
  public void setMask(String mask_string) {
    if (mask_string == null || mask_string.length() == 0)
      return;
    // decode mask string
    String [] items = mask_string.split(":");
    int maskIndex = 0;
    for (String mask_item_str : items) {
      try {
        // Each ':'-separated item has the form byte.bit.eis[/mask][.count]. The mask may be
        // decimal or hex with 0x. For example "2.4.1/0x0F.3" means byte 2, bit 4 (absolute bit
        // 20), EIS type 1, mask 15, and three entries.
        String [] masks = mask_item_str.split("\\.");
        if (masks.length < 3)
          throw new RuntimeException("Invalid mask item "+mask_item_str);
        // set mask item
        int iByte = Integer.parseInt(masks[0]);
        int iBit = Integer.parseInt(masks[1]);
        short eis_type;
        int bit_mask = 0;
        int slash_pos = masks[2].indexOf('/');
        if (slash_pos > 0) { // EIS type with bit mask
          String str_bmask = masks[2].substring(slash_pos+1);
          if (str_bmask.startsWith("0x")) {
            bit_mask = Integer.parseInt(str_bmask.substring(2), 16);
          } else {
            bit_mask = Integer.parseInt(str_bmask);
          }
          eis_type = Short.parseShort(masks[2].substring(0, slash_pos));
        } else {
          // get EIS type value
          eis_type = Short.parseShort(masks[2]);
        }
        // calculate bit absolute position in data
        int i, iAbsoluteBitPosition = iByte*8 + iBit;
        i = 1;
        if (masks.length >= 4)
          i = Integer.parseInt(masks[3]);
        // duplicate node
        while (i-- > 0) {
          FMasks.addElement( new MaskItem(maskIndex, iAbsoluteBitPosition/8, iAbsoluteBitPosition%8, eis_type, bit_mask) );
          iAbsoluteBitPosition += CBISConst.BITSIZE_OF[eis_type];
          maskIndex++;
        }
        // set data length
        if (iAbsoluteBitPosition > FDataLength)
          FDataLength = iAbsoluteBitPosition;
      } catch (Exception e) {
        // A bad item is logged and skipped. Items before and after it are still added.
        LogUtil.error("[EisPortGeneric.setMask]: "+e.getMessage());
      }
    }
  }
	
	public void setMap(String map_string) {
    if (map_string == null || map_string.length() == 0)
      return;
		// decode map string
	  String [] aliases = map_string.split(":");
	  if (aliases.length > 0) {
	    // Aliases are applied by position. An empty alias keeps the default, so "a::c" renames
	    // entries 0 and 2 and leaves entry 1 as V2. Extra aliases beyond the entry count are
	    // ignored.
	    for (int i=0; i<aliases.length && i < FMasks.size(); i++) {  
        String alias = aliases[i];
        if (alias.length() > 0)
        	FMasks.elementAt(i).setAlias(alias);
	    }
	  }
	}

	@Override
	public void setProperties(Properties prop, String[] cfg_items) {
	  try {
			// set mask string
      String mask_str = prop.getProperty("mask");
	    // The mask is required and must be parsed before the map, because setMap can rename only
	    // entries that already exist.
	    if (mask_str == null || mask_str.length() == 0)
	      throw new RuntimeException("Missing necessary mask property.");
      setMask(mask_str);
      // set aliases
      setMap(prop.getProperty("map"));
      // force eis type 0
      prop.setProperty("eis", "0");
      super.setProperties(prop, cfg_items);
    } catch (Exception e) {
      LogUtil.error("[EisPortGeneric.setProperties]: "+e.getMessage());
    }
	}
  
}
