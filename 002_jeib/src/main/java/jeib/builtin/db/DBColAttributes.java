/*
 * Models one table column: its metadata (position, java.sql.Types code, name, alias, default,
 * nullability) plus, as a Vector, one cell value per row. setValue converts incoming values to the
 * Java class that getValueClass gives for the type, and valueString renders a cell as an SQL
 * literal, which getAssignment turns into "name=value". DBRowVector keeps all its columns at the
 * same row count.
 */
package jeib.builtin.db;

import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.util.Vector;

import jeib.util.LogUtil;

/**
 * Column attributes
 */
public class DBColAttributes extends Vector {
  private int FIndex = 0;
  private int FType = java.sql.Types.VARCHAR;
  private String FColName = null;
  private String FAliasName = null;
  private Object FDefaultVal = null;
  private boolean FIsNullable = true;

  /**
   * The alias is the column name, there is no default, and the column is nullable.
   */
  public DBColAttributes(int index, int type, String colName) {
    this(index, type, colName, colName, null, true);
  }

  public DBColAttributes(int index, int type, String colName,
                         String aliasName) {
    this(index, type, colName, aliasName, null, true);
  }

  public DBColAttributes(int index,int type, String colName,
                       String aliasName, Object defVal, boolean nullable) {
    FIndex = index;
    FType = type;
    FColName = colName;
    FAliasName = aliasName;
    FIsNullable = nullable;
    FDefaultVal = defVal;
  }

  public int getIndex() { return FIndex; }
  public int getType() { return FType; }
  public String getName() { return FColName; }
  public String getAlias() { return FAliasName; }
  public boolean isNullable() { return FIsNullable; }

  public String getAssignment(int aindex) throws SQLException {
    // An index out of range gives "" rather than the default. Example: column "ID" holding 5 gives
    // "ID=5".
    return (aindex >= 0 && aindex < elementCount) ?
           FColName + "=" + valueString(aindex) : "";
  }

  public Object getValue(int aindex) {
    // A row past the end yields the default, while a negative row makes elementAt throw
    // ArrayIndexOutOfBoundsException.
    return (elementCount > aindex) ? elementAt(aindex) : FDefaultVal;
  }

  /**
   * This is Vector's backing array itself, and its length is the capacity, so slots past the size
   * are null.
   */
  public Object[] getValues() { return elementData; }

  public void setAlias(String name) {
    FAliasName = name;
  }

  public void setDefaultValue(String defValue) {
    FDefaultVal = defValue;
  }

  public void setNullable(boolean nullable) {
    FIsNullable = nullable;
  }

  /**
   * Appends through setValue, so null becomes the default and conversion applies.
   */
  public void addValue(Object avalue) {
    int len = this.elementCount;
    setValue(avalue, len);
  }

  public synchronized void removeValue(int aindex) {
    if(aindex >= 0 && aindex < elementCount) {
      removeElementAt(aindex);
    }
  }

  /**
   * null is replaced by the default. A value is converted only when its class differs from
   * getValueClass, and a failed conversion is logged while the original value is stored. An index
   * at or past the end appends at the end, and a negative index stores nothing.
   */
  public synchronized void setValue(Object avalue, int aindex) {
    if(avalue == null) {
      avalue = FDefaultVal;
    }

    if(avalue != null && avalue.getClass() != getValueClass()) {
      // Example: "#1F" in an INTEGER column is parsed in base 16 as 31. A lone "#" is not treated
      // as a prefix.
      String text = avalue.toString().trim();
      int base = 10;
      // a leading '#' marks a hexadecimal number
      if(text != null && text.length() > 1) {
        if(text.charAt(0) == '#') {
          base = 16;
          text = text.substring(1);
        }
      }

      try {
        switch(FType) {
          case Types.BIT:{
            // Only "1" or "true" in any case gives true; any other text gives false.
            avalue = new Boolean(text.equals("1") || text.equalsIgnoreCase("true"));
            break;
          }
          case Types.TINYINT:
          case Types.SMALLINT:
          case Types.INTEGER:{
            avalue = new Integer(Integer.parseInt(text,base));
            break;
          }
          case Types.BIGINT:{
            avalue = new Long(Long.parseLong(text,base));
            break;
          }
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
          case Types.DECIMAL:
          case Types.NUMERIC:{
            avalue = new Double(text);
            break;
          }
          case Types.DATE:{
            // Any java.util.Date takes this branch; other values are parsed as text.
            if(avalue instanceof java.util.Date) {
              avalue = new java.sql.Date(((java.util.Date)avalue).getTime());
            }
            else {
              // Text must match the locale's short date-and-time pattern, so a date-only string
              // fails to parse and is kept as it was.
              DateFormat fm = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);;
              avalue = new java.sql.Date(fm.parse(text).getTime());
            }
            break;
          }
          case Types.TIME:{
            if(avalue instanceof java.util.Date) {
              avalue = new java.sql.Time(((java.util.Date)avalue).getTime());
            }
            else {
              DateFormat fm = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);;
              avalue = new java.sql.Time(fm.parse(text).getTime());
            }
            break;
          }
          case Types.TIMESTAMP:{
            // a string without a '.' is taken as seconds since the epoch
            if((avalue instanceof String) && ((String)avalue).indexOf(".") < 0) {
              // Example: "60" becomes 60000 ms after the epoch. Integer.valueOf limits the count
              // to the int range.
              avalue = new java.sql.Timestamp(((Integer.valueOf(text,base)).longValue())*1000);
            }
            else if(avalue instanceof java.util.Date) {
              avalue = new java.sql.Timestamp(((java.util.Date)avalue).getTime());
            }
            else {
              DateFormat fm = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);;
              avalue = new java.sql.Timestamp(fm.parse(text).getTime());
            }
            break;
          }
          default:{
            avalue = new String(text);
            break;
          }
        }
      }
      catch(Exception ce) {
        LogUtil.error("DBColAttributes [setValue]: " + ce.getMessage());
      }
    }

    if(aindex >= elementCount) {
      addElement(avalue);
    }
    else if(aindex >= 0) {
      setElementAt(avalue, aindex);
    }
  }

  /**
   * A missing row falls back to the default. null renders as the word null when the column is
   * nullable, and otherwise throws. Single quotes are doubled, so O'Neil becomes 'O''Neil'.
   */
  public String valueString(int aindex) throws SQLException {
    Object obj = (elementCount > aindex) ? elementAt(aindex) : FDefaultVal;
    if(obj == null) {
      if(FIsNullable)
        return "null";
      else
        throw new SQLException("DBColAttributes [valueString]: Column " + FColName + " is not nullable.");
    }

    switch(FType) {
      case Types.BIT:{
        // A BIT value that never converted to a Boolean makes this cast throw ClassCastException.
        return (((Boolean)obj).booleanValue()) ? "1" : "0";
      }
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
      case Types.DECIMAL:
      case Types.NUMERIC:{
        // Text that failed conversion is quoted like a string value.
        return (obj instanceof Number) ? obj.toString() : "'" + obj.toString().replace("'", "''") + "'";
      }
      case Types.TIMESTAMP:{
        String s = obj.toString();
        // The fraction of a Timestamp is cut, so "12:30:05.0" becomes '12:30:05'. Text that failed
        // conversion is kept whole.
        if(obj instanceof java.sql.Timestamp) s = s.substring(0,s.lastIndexOf("."));
        return "'" + s.replace("'", "''") + "'";
      }
      case Types.DATE:
      case Types.TIME:{
        return "'" + obj.toString().replace("'", "''") + "'";
      }
      default:{
        return "'" + obj.toString().replace("'", "''") + "'";
      }
    }
  }

  /**
   * Other types get Object.class, so nearly any value for them is converted to text by the default
   * branch of setValue.
   */
  protected Class getValueClass() {
    switch(FType) {
      case Types.BIT:{
        return Boolean.class;
      }
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:{
        return Integer.class;
      }
      case Types.BIGINT:{
        return Long.class;
      }
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
      case Types.DECIMAL:
      case Types.NUMERIC:{
        return Double.class;
      }
      case Types.DATE:{
        return java.sql.Date.class;
      }
      case Types.TIME:{
        return java.sql.Time.class;
      }
      case Types.TIMESTAMP:{
        return java.sql.Timestamp.class;
      }
      case Types.VARCHAR:
      case Types.CHAR:
      case Types.LONGVARCHAR:{
        return String.class;
      }
    }

    return Object.class;
  }
}
