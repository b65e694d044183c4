package jeib.util;

import java.io.File;

/**
 * File name helpers.
 */
public class FileUtil
{
  private FileUtil() {}

  /**
   * @return the directory part of path, "." when it has none
   */
  public static String getDirectory(String path)
  {
    String parent = new File(path).getParent();
    return parent == null ? "." : parent;
  }
}
