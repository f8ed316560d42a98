/*
 * Reads a row count and then that many Row objects into an array; writeObject sends nothing. Any
 * failure while reading is rethrown as an IOException, so a partial row list is never stored in
 * rows.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseSerializable;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class PResultSet implements JBaseSerializable {
	
	Object[] rows = null;

	public PResultSet()
	{
		super();
	}
	
	public Object[] getRows()
	{
		return rows;
	}
		
	public void writeObject(JBaseObjectWriter objectWriter, int version) throws IOException {
	}	
	
	public void readObject(JBaseObjectReader objectReader, int version)
	throws IOException, ClassNotFoundException
	{
		List rowList = new LinkedList();
		try
		{
			// A count of zero or less reads no rows and gives an empty array.
			int rowCount = objectReader.readInt();	
			for(int r=0; r < rowCount; r++)
			{					
				Row row = (Row)objectReader.readObject();	
				rowList.add(row);				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// rows cut short are no whole result
			throw new IOException("Unable to read the rows", e);
		}
		
		// rows stays null until readObject completes. The array's elements are the Row objects in
		// the order they were read.
		rows = rowList.toArray();
	}	
	
	public int getType() { return JBaseJDBCObjectFactory.TYPE.ResultSet; }

	public int getVersion() {
		return 0;
	}	
	
}
