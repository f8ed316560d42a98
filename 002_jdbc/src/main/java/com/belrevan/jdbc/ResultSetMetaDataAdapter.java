package com.belrevan.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

/** 
 * Adapter to hold resultset meta data
 */
public class ResultSetMetaDataAdapter implements ResultSetMetaData {

	/**
	 * Immutable per-column record; the table name, column name, jBASE type code, scale and
	 * precision are fixed at construction and have no setters.
	 */
	public class ColumnMetaData
	{
		private String tableName;
		private String columnName;
		private int jbaseDataType;
		private int scale;
		private int precision;
		
		public ColumnMetaData(String tableName, String columnName, int jbaseDataType, int scale, int precision)
		{
			this.tableName = tableName;
			this.columnName = columnName;
			this.jbaseDataType = jbaseDataType;
			this.scale = scale;
			this.precision = precision;
		}
		
		
		public String getTableName()
		{
			return tableName;
		}
		
		public String getColumnName()
		{
			return columnName;
		}

		
		public int getJBaseDataType()
		{
			return jbaseDataType;
		}
		
		public int getScale() {
			return scale;
		}
		
		public int getPrecision()
		{
			return precision;
		}

		
	}
	
	/**
	 * Column descriptors in column order; element 0 is JDBC column 1. Null means the result set
	 * has no columns.
	 */
	ColumnMetaData[] colmd;
	/**
	 * Maps a column name to its 1-based JDBC index. It is built once in the constructor from
	 * colmd, so names added to colmd later are never indexed.
	 */
	Map<String, Integer> name2index;
	
	/**
	 * The index map is built right after initialize(), so a subclass that overrides initialize()
	 * to fill colmd gets its names indexed. Setting colmd at any later point leaves name2index
	 * stale.
	 */
	public ResultSetMetaDataAdapter() {
		super();
    	initialize();
		if (colmd != null)
		{
			if (colmd.length > 0)
			{
				// Hashtable rejects null keys, so a column whose name is null makes put throw a
				// NullPointerException.
				name2index = new Hashtable<String, Integer>(colmd.length);
				for (int i = 0; i < colmd.length; i++)
				{
					// Stores i + 1 so lookups return JDBC 1-based indexes. If two columns share a
					// name, the first index is kept.
					name2index.putIfAbsent(colmd[i].getColumnName(), i + 1);
				}
			}
			else
			{
				// An empty column array leaves the map null, the same as no columns, and
				// findColumnName then returns -1.
				name2index = null;
			}
		}
		else
		{
			name2index = null;
		}
	}

	/**
	 * Override point for subclasses to supply colmd. The constructor calls it before the name
	 * index is built, so subclass fields set in their own constructors are not yet assigned when
	 * it runs.
	 */
	public void initialize()
	{
		colmd = null;
	}

	/**
	 * Returns the number of columns in the result set.
	 * 
	 * @return the number of columns
	 * @exception SQLException
	 *  if problems
	 */
	public int getColumnCount() throws SQLException
	{
		// A null colmd counts as zero columns rather than an error.
		if (colmd == null)
		{
			return 0;
		}
		return colmd.length;
	}
	
	
	/**
	 * Determines whether the column is automatically numbered.
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return true if autoincrement field
	 * @exception SQLException
	 *  if problems
	 */
	public boolean isAutoIncrement(int column) throws SQLException
	{
		return false;
	}

	/**
	 * Determines whether a column's case matters.
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return true if CaseSensitive
	 * @exception SQLException
	 *  if problems
	 */
	public boolean isCaseSensitive(int column) throws SQLException
	{
		return true;
	}

	/**
	 * Determines whether the designated column can be used in a where clause.
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return true if searchable
	 * @exception SQLException
	 *  if problems
	 */
	public boolean isSearchable(int column) throws SQLException
	{
		return false;
	}

	/**
	 * Determines whether the designated column is a cash value. 
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return true if the column is a cash value
	 * @exception SQLException
	 *  if problems
	 */
	public boolean isCurrency(int column) throws SQLException
	{
		return false;
	}

	/**
	 * Determines whether a value can be null.
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return Nullability.  columnNoNulls, columnNullable,
	 *  columnNullableUnknown
	 * @exception SQLException
	 *  if problems
	 */
	public int isNullable(int column) throws SQLException
	{
		return columnNoNulls;
	}

	/**
	 * Determines whether the designated column is a signed number or not.
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return true if signed
	 * @exception SQLException
	 *  if problems
	 */
	public boolean isSigned(int column) throws SQLException
	{
		return true;
	}

	/**
	 * What is the column's normal maximum display size?
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return the maximum display size.
	 * @exception SQLException
	 *  if problems
	 */
	public int getColumnDisplaySize(int column) throws SQLException
	{
		// The display size comes from the column name, not from the data, and is at least 5. For
		// example, "CUSTOMER" gives 8, "ID" gives 5, and an out-of-range column gives 0.
		String labelString = getColumnName(column);
		if (labelString != null)
		{
			return Math.max(5, labelString.length());
		}
		return 0;
	}

	/**
	 * Gets the designated column's suggested title for use in printouts and 
	 * displays.
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return the suggested column label
	 * @exception SQLException
	 *  if problems
	 */
	public String getColumnLabel(int column) throws java.sql.SQLException
	{
		return getColumnName(column);
	}

	/**
	 * Get the designated column's name.
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return column name
	 * @exception SQLException
	 *  if problems
	 */
	public String getColumnName(int column) throws java.sql.SQLException
	{
		// Out-of-range or missing columns return null here instead of throwing SQLException. The
		// other per-column getters follow the same pattern, returning -1 or 0 where the result is
		// an int.
		if (colmd == null)
		{
			return null;
		}
		if ((column < 1) || (column > colmd.length))
		{
			return null;
		}
		return colmd[column-1].getColumnName();
	}

	/**
	 * Returns the 1-based index of the named column, or -1 when the name is absent or there are no
	 * columns. Matching is exact and case-sensitive, because it is a plain map lookup.
	 */
	public int findColumnName(String colName) throws java.sql.SQLException
	{
		if (name2index == null)
		{
			return -1;
		}
		Integer index = name2index.get(colName);
		// Auto-unboxing; the map stores only non-null Integer values, so the unboxing cannot fail.
		return index != null ? index : -1;
	}

	/**
	 * What is the column's table's schema?
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return schema name or "" if not applicable
	 * @exception SQLException
	 *  if problems
	 */
	public String getSchemaName(int column) throws SQLException
	{
		return "";
	}

	/**
	 * What is the column's number of decimal digits.
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return precision
	 * @exception SQLException
	 *  if problems
	 */
	public int getPrecision(int column) throws SQLException
	{
		// -1 marks an unknown column, so callers cannot confuse it with a real precision of 0.
		if (colmd == null)
		{
			return -1;
		}
		if ((column < 1) || (column > colmd.length))
		{
			return -1;
		}
		return colmd[column-1].getPrecision();
	}

	/**
	 * What is the column's number of digits to right of the decimal point?
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return scale
	 * @exception SQLException
	 *  if problems
	 */
	public int getScale(int column) throws SQLException
	{
		if (colmd == null)
		{
			return -1;
		}
		if ((column < 1) || (column > colmd.length))
		{
			return -1;
		}
		return colmd[column-1].getScale();
	}

	/**
	 * What is the column's table name?  null if not applicable
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return table name
	 * @exception SQLException
	 *  if problems
	 */
	public String getTableName(int column) throws java.sql.SQLException
	{
		if (colmd == null)
		{
			return null;
		}
		if ((column < 1) || (column > colmd.length))
		{
			return null;
		}
		return colmd[column-1].getTableName();
	}

	/**
	 * What is the column's table's catalog name? "" if not applicable
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return catalog name
	 * @exception SQLException
	 *  if problems
	 */
	public String getCatalogName(int column) throws SQLException
	{
		return "";
	}

	/**
	 * What is the column's SQL type?
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return SQL type
	 * @exception SQLException
	 *  if problems
	 * @see java.sql.Types
	 */
	public int getColumnType(int column) throws SQLException
	{
		// 0 is returned for an unknown column, which matches java.sql.Types.NULL.
		if (colmd == null)
		{
			return 0;
		}
		if ((column < 1) || (column > colmd.length))
		{
			return 0;
		}
		return JBaseJDBCResultSetMetaData.translateJbaseTypeToJDBCType(colmd[column-1].getJBaseDataType());
	}

	/**
	 * Whats the column's data source specific type name?
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return type name used by the data source
	 * @exception SQLException
	 *  if problems
	 */
	public String getColumnTypeName(int column) throws SQLException
	{
		// The type name is the numeric JDBC type code written as text. For example, a column of
		// Types.VARCHAR yields "12", and an unknown column yields "0".
		return Integer.toString(getColumnType(column));
	}

	/**
	 * Is a column definitely not writable?
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return true - yes, false - maybe
	 * @exception SQLException
	 *  if problems
	 */
	public boolean isReadOnly(int column) throws SQLException
	{
		// Every column is reported read-only, so isWritable is always false.
		return true;
	}

	/**
	 * Is it possible for a write on the column to succeed?
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return true - yes, false - no
	 * @exception SQLException
	 *  if problems
	 */
	public boolean isWritable(int column) throws SQLException
	{
		return ! isReadOnly(column);
	}

	/**
	 * Will a write on the column definitely succeed?
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return true - yes, false - maybe
	 * @exception SQLException
	 *  if problems
	 */
	public boolean isDefinitelyWritable(int column) throws SQLException
	{
		return false;
	}

	/**
	 * What is the fully-qualified name of the class whose instances
	 * are manufactured if the method ResultSet.getObject is called to
	 * retrieve a value from the column.
	 * ResultSet.getObject may return a subclass of the class returned
	 * by this method.
	 * 
	 * @param column
	 *  the first column is 1, the second is 2...
	 * @return the fully qualified classname of the class in
	 *  the Java programming language that would be used by the method
	 *  ResultSet.getObject to retrieve the value in the specified column.
	 *  This is the class name used for Custom Mapping.
	 * @exception SQLException
	 *  if problems
	 */
	public String getColumnClassName(int column) throws SQLException
	{
		// No type-specific class is reported; every column claims java.lang.Object.
		return "java.lang.Object";
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

}
