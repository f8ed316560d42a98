/*
 * Reads a column count and that many column metadata objects, storing them at 1-based slots and
 * mapping each column name to its number. findColumn and get turn lookup failures into
 * SQLException, and writeObject sends nothing.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseSerializable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

public class PResultSetMetaData
	implements JBaseSerializable
{

	int numberOfColumns = 0;
	PColumnMetaData[] columnMetaData = null;
	Map<String,Integer> name2index = null;

	public PResultSetMetaData()
	{
		super();
	}

	public int getNumberOfColumns() {
		return numberOfColumns;
	}

	public int findColumn( final String columnName ) throws SQLException
	{
		try
		{
			// An unknown name returns null, and unboxing null to int throws NullPointerException,
			// which becomes SQLException. Before readObject runs, name2index is null and fails the
			// same way.
			return name2index.get(columnName);
		}
		catch (Exception e)
		{
			throw new SQLException();
		}
	}

	public void writeObject(JBaseObjectWriter objectWriter, int version) throws IOException {
	}

	public PColumnMetaData get(int columnIndex) throws SQLException
	{
		try
		{
			// Valid indexes run from 1 to numberOfColumns. Index 0 returns null because slot 0 is
			// unused.
			return columnMetaData[columnIndex];
		}
		catch (IndexOutOfBoundsException e)
		{
			throw new SQLException("IndexOutOfBounds");
		}
	}

	public void readObject(JBaseObjectReader objectReader, int version)
	throws IOException, ClassNotFoundException
	{
		numberOfColumns = objectReader.readInt();
		// Columns are 1-based, slot 0 stays unused
		columnMetaData = new PColumnMetaData[numberOfColumns+1];
		name2index = new Hashtable<String,Integer>(numberOfColumns);

		for(int c=1; c <= numberOfColumns; c++)
		{
			PColumnMetaData cmd = (PColumnMetaData)objectReader.readObject();
			columnMetaData[c] = cmd;
			// The map stores the number each column reports, not c. If two columns share a name,
			// the later column wins.
			name2index.put(cmd.getColumnName(), new Integer(cmd.getColumnNumber()));
		}
	}

	public int getType() { return JBaseJDBCObjectFactory.TYPE.ResultSetMetaData; }
	
	public int getVersion() {
		return 0;
	}	

}
