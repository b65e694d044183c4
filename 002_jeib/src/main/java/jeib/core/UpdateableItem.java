package jeib.core;

import jeib.xml.INodeContainer;

/**
 * This interface is used for objects that
 * are updateable by the systemhandler without
 * an event.
 */
public interface UpdateableItem extends INodeContainer
{
  /**
   * Format passed by the update channel when the file has disappeared.
   */
  public final static int UIF_ERASED = -1;
  /**
   * Format used when the caller registers without one.
   */
  public final static int UIF_DEF = 0;
  public final static int UIF_XML = 1;
  public final static int UIF_USR = 2;
  
  /**
   * This method is called from the update channel
   * when a file has changed or was erased. The
   * update channel issues this method for all objects
   * that define this file; format is UIF_ERASED
   * for an erased file
   */
  void updateItem(String filename,int format);

  /**
   * Reference to the creator of the item
   */
  JEibComponent getComponent();

}
