package jeib.builtin.db;

import java.sql.SQLException;
import java.util.Vector;

/**
 * Storage is column-major: each element is a DBColAttributes holding that column's values, and
 * FRowCount counts the rows.
 */
public class DBRowVector extends Vector {
  protected int FRowCount = 0;

// properties delimitors
  public final static char keyValueSeparator = '=';
  public final static char quoteChar = '"';

// white space chars
  public final static String whiteSpaceChars = " \t\r\n\f";

  /**
   * add a column
   * @param name the column name
   * @param type the column type
   * @return the instance
   */
  public synchronized DBColAttributes addColAttributes(String name, int type) {
    // The column index is its position when added. Rows that existed before the column was added
    // hold null in it.
    DBColAttributes dca = new DBColAttributes(elementCount, type, name);
    dca.setSize(FRowCount);
    addElement(dca);
    return dca;
  }

  /**
   * get the attribute of a column
   * @param index the column index
   * @return the column attribute
   */
  public DBColAttributes getColumn(int index) {
    return (index >= 0 && index < elementCount) ?
            (DBColAttributes)elementAt(index) : null;
  }

  /**
   * predication routine
   * @return true for this record has more rows
   */
  public boolean hasMoreRows() {
    return FRowCount > 0;
  }

  /**
   * get a row in comma text
   * @param row the row number
   * @return a string containing all values seperated by "," in row
   * @throws SQLException if a non-nullable column has no value
   */
  public String commaText(int row) throws SQLException {
    String s = "";
    if (elementCount > 0) {
    for(int i = 0; i < elementCount - 1; i ++) {
        s += ((DBColAttributes)elementAt(i)).valueString(row);
        s += ",";
      }
      s += ((DBColAttributes)elementAt(elementCount - 1)).valueString(row);
    }

    return new String(s);
  }

  /**
   * Get row count
   * @return current row count
   */
  public int getRowCount() {
    return FRowCount;
  }

  /**
   * Get the value of at a given column and row
   * @param column the column index
   * @param row the row number
   * @return the value
   */
  public Object getValueAt(int column, int row) {
    return(column >= 0 && column < elementCount) ?
           ((DBColAttributes)elementAt(column)).getValue(row) : null;
  }

  /**
   * get a value identifed by a given alias
   * @param aliasName the alias name
   * @param row the row number
   * @return the value of the cell
   */
  public Object getValueOfAlias(String aliasName, int row) {
    int index = indexOfAlias(aliasName);
    return (index >= 0) ? getValueAt(index,row) : null;
  }

  /**
   * get a value identified by a given name
   * @param aliasName the name
   * @param row the row number
   * @return the value of the cell
   */
  public Object getValueOfName(String aliasName, int row) {
    int index = indexOfName(aliasName);
    return (index >= 0) ? getValueAt(index,row) : null;
  }

  /**
   * get the index of a given alias
   * @param aliasName the alias
   * @return the index
   */
  public int indexOfAlias(String aliasName) {
    DBColAttributes ca;
    for(int i = 0; i < elementCount; i ++) {
      ca = (DBColAttributes)elementAt(i);
      // The first matching column wins.
      if(aliasName.equals(ca.getAlias())) {
        return i;
      }
    }

    return -1;
  }

  /**
   * get the index of a given name
   * @param name the name
   * @return the index
   */
  public int indexOfName(String name) {
    DBColAttributes ca;
    for(int i = 0; i < elementCount; i ++) {
      ca = (DBColAttributes)elementAt(i);
      if(name.equals(ca.getName())) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Parse alias=value pairs into a new row
   * @param data a string containing the alias=value pairs
   */
  public synchronized void addAliasRowValues(String data) {
    // A "<a=1 b="x y"/>" form is accepted by stripping the leading '<' and everything from the
    // last "/>".
    if(data.startsWith("<"))
      data = data.substring(1,data.lastIndexOf("/>"));

    int p1 = 0;
    int len = data.length();
    String key, val;
    int p2, p3;
    char ch;
    boolean inquote;
    // The row is added first, so it exists even when no key matches.
    addRow();

    while(p1 < len) {
      ch = data.charAt(p1++);
      if(whiteSpaceChars.indexOf(ch) >= 0)
        continue;

      p2 = p1 - 1;
      while(p1 < len && ch != keyValueSeparator) ch = data.charAt(p1++);
      key = data.substring(p2,p1 - 1);
      p2 = p1 ++;

      // A quoted value runs to the closing quote, and an unquoted one to the next whitespace. For
      // example, a=1 b="x y" gives "1" and "x y".
      inquote = p2 < len && data.charAt(p2) == quoteChar;
      if(p1 < len) {
        do ch = data.charAt(p1++);
        while(p1 < len && (!inquote && whiteSpaceChars.indexOf(ch) < 0 || inquote && ch != quoteChar));

        if(inquote ? ch == quoteChar : whiteSpaceChars.indexOf(ch) >= 0) p1 --;
      }
      val = inquote? data.substring(p2 + 1,p1 ++).trim() : data.substring(p2,Math.min(p1 ++,len)).trim();

      // Keys that match no alias are ignored.
      p3 = indexOfAlias(key);
      if(p3 >= 0) {
        ((DBColAttributes)elementAt(p3)).setValue(val.length() > 0? val : null,FRowCount - 1);
      }
    }
  }

  /**
   * Add a new row
   */
  public synchronized void addRow() {
    for(int i = 0; i < elementCount; i ++) {
      ((DBColAttributes)elementAt(i)).addValue(null);
    }
    // The count is raised only after every column has received a value for the new row.
    FRowCount ++;
  }

  /**
   * Remove a row by index
   * @param row the row index
   */
  public synchronized void removeRow(int row) {
    if(row < 0 || row >= FRowCount)
      return;

    for(int i = 0; i < elementCount; i ++) {
      ((DBColAttributes)elementAt(i)).removeValue(row);
    }
    FRowCount --;
  }

  /**
   * Set the value of at a given column and row
   * @param value the value to be set
   * @param column the column index
   * @param row the row number
   */
  public void setValueAt(Object value, int column, int row) {
    if(column >= 0 && column < elementCount) {
      ((DBColAttributes)elementAt(column)).setValue(value,row);
    }
  }

  /**
   * set the value of a cell identifed by a given alias
   * @param value the value to be set
   * @param aliasName the alias name
   * @param row the row number
   */
  public void setValueOfAlias(Object value, String aliasName, int row) {
    int index = indexOfAlias(aliasName);
    // An unknown alias gives -1, which setValueAt ignores.
    setValueAt(value,index,row);
  }

  /**
   * set the value of a cell identified by a given name
   * @param value the value to be set
   * @param aliasName the column name
   * @param row the row number
   */
  public void setValueOfName(Object value, String aliasName, int row) {
    int index = indexOfName(aliasName);
    setValueAt(value,index,row);
  }
}
