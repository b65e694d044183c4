/*
 * Watches files tied to updateable items and tells each item when its file changed or was erased.
 * addUpdateableItem records one UpdateInfo per path and item in the static map, taking the file's
 * current modification time as the baseline. executeUpdates must be called repeatedly; on each
 * call it compares every file's modification time with the stored one. A changed file is passed on
 * only once it has been idle for MIN_IDLE_TIME, and a vanished file is reported once with
 * UIF_ERASED.
 */
package jeib.core;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jeib.util.LazyList;
import jeib.util.LogUtil;
import jeib.util.MultiMap;

/**
 * This class is used to updates objects.
 */
public class JEibUpdateChannel
{
  /**
   * Maps a file path to one UpdateInfo or to a list of them; every read goes through LazyList so
   * both forms are handled by the same loop.
   */
  private static MultiMap FItems = new MultiMap();
  private final static long MIN_IDLE_TIME = 5000L;
  /**
   * A change that stays too recent is retried on later calls; the fourth such call in a row logs
   * an error and restarts the count.
   */
  private final static int  MIN_RETRIES = 3;
  
  /**
   * Protected helper class.
   */
  protected static class UpdateInfo
  {
    private UpdateableItem FUpdateItem;
    private String FSource;
    private boolean FIsUpdating;
    private int  FFormat;
    private int  FCounter;
    private long FLastUpdate;
    
    public UpdateInfo(UpdateableItem item,String source)
    {
      this(item,source,UpdateableItem.UIF_DEF);
    }
    
    public UpdateInfo(UpdateableItem item,String source,int format)
    {
      this.FUpdateItem = item;
      this.FSource = source;
      this.FFormat = format;
      this.FIsUpdating = false;
      this.FCounter = 0;
      File file = new File(this.FSource);
      // An unreadable or missing file starts with time 0, which executeUpdates treats as already
      // erased, so no erase is reported for it.
      this.FLastUpdate = (file.canRead() ? file.lastModified() : 0L);
    }
    
    public boolean isUpdating()
    {
      return(this.FIsUpdating);
    }
    
    public void isUpdating(boolean updating)
    {
      this.FIsUpdating = updating;
    }
    
    public int  getCounter()
    {
      return(this.FCounter);
    }
     
    public int getFormat()
    {
      return(this.FFormat);
    }

    public String getSource()
    {
      return(this.FSource);
    }
    
    public UpdateableItem getUpdateItem()
    {
      return(this.FUpdateItem);
    }
    
    public long getUpdateTime()
    {
      return(this.FLastUpdate);
    }
    
    public int setCounter()
    {
      return(++this.FCounter);
    }
    
    public void resetCounter()
    {
      this.FCounter = 0;
    }
    
    public void setUpdateTime(long update)
    {
      // A negative time re-reads the file's own modification time instead of using the argument;
      // every call also clears the retry counter.
      this.FCounter = 0;
      if (update < 0L)
      {
        File file = new File(this.FSource);
        this.FLastUpdate = (file.canRead() ? file.lastModified() : 0L);
      }
      else this.FLastUpdate = update;
    }
  }
   
  /**
   * Try to update the objects in the map.
   */
  public static void executeUpdates()
  {
    long now = System.currentTimeMillis();
    for(Iterator iter = FItems.entrySet().iterator();iter.hasNext();)
    {
      Map.Entry entry = (Map.Entry)iter.next();
      String key = (String)entry.getKey();
      Object value = entry.getValue();
      File file = new File(key);
      for(int i = 0;i < LazyList.size(value);i++)
      {
        UpdateInfo info = (UpdateInfo)LazyList.get(value,i);
        if (info != null)
        {
          try
          {
            if (!file.exists())
            {
              // Time 0 marks an erase already sent, so the item hears UIF_ERASED once; when the
              // file returns, its time differs from 0 and a normal update follows.
              if (info.getUpdateTime() != 0L)
              {
                if (LogUtil.isDebugLevel()) LogUtil.debug("[JEibUpdateChannel]: Disabling " + key);
                info.getUpdateItem().updateItem(key,UpdateableItem.UIF_ERASED);
                info.setUpdateTime(0L);
              }
            }
            else
            {
              if (file.lastModified() != info.getUpdateTime() && file.canRead() && !info.isUpdating())
              {
                // For example, a file modified at 10000 ms and polled at 13000 ms is 3000 ms old
                // and skipped; at 15000 ms or later it is updated.
                if (Math.abs(now - file.lastModified()) >= MIN_IDLE_TIME)
                {
                  try
                  {
                    // The flag makes a nested executeUpdates skip this entry while updateItem
                    // runs; finally clears it even if updateItem throws.
                    info.isUpdating(true);
                    if (LogUtil.isDebugLevel()) LogUtil.debug("[JEibUpdateChannel]: Updating " + key);
                    info.getUpdateItem().updateItem(key,info.getFormat());
                    info.setUpdateTime(file.lastModified());
                  }
                  finally
                  {
                    info.isUpdating(false);
                  }
                }
                else
                {
                  if (info.setCounter() > MIN_RETRIES)
                  {
                    LogUtil.error("[JEibUpdateChannel]: " + key + " too many subsequent update requests.");
                    info.resetCounter();
                  }
                }
              }
            }
          }
          catch(Exception xc) { }
        }
      }
    }
  }
  
  /**
   * Adds an object to the updatemap.
   * @param item reference to UpdateableItem
   * @param source filesource to link to object
   */
  public static void addUpdateableItem(UpdateableItem item,String source)
  {
    addUpdateableItem(item,source,UpdateableItem.UIF_DEF);
  }
  
	/**
	 * Add an object to the updatemap.
   * @param item reference to UpdateableItem
   * @param source filesource to link to object
   * @param format fileformat
	 */
  public static void addUpdateableItem(UpdateableItem item,String source,int format)
  {
    Object list = FItems.get(source);
    if (list != null)
    {
      for(int i = 0;i < LazyList.size(list);i++)
      {
        // Items are compared by reference, so registering the same object twice for a path is
        // ignored.
        if (((UpdateInfo)LazyList.get(list,i)).getUpdateItem() == item) return;
      }
      FItems.putValues(source,(List)LazyList.add(list,new UpdateInfo(item,source,format)));
    }
    else
    {
      UpdateInfo info = new UpdateInfo(item,source,format);
      FItems.put(source,info);
    }
  }

  /**
   * Clear all refs to the objects.
   */
  public static void clear()
  {
    FItems.clear();
  }
}
