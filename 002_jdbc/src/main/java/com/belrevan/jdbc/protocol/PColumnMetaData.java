/*
 * Decodes one column's metadata from a single comma-separated string read off the wire. The first
 * part gives the column number and name, and each later part is a key:value property stored in a
 * lookup table. writeObject sends nothing, so this type is only read.
 */
package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseJDBCObjectFactory;
import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseSerializable;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

public class PColumnMetaData implements JBaseSerializable {

	private static final Logger log = Logger.getLogger(PColumnMetaData.class.getName());		
	
	String internalEncodingOfMetaData = "";
	private String columnName;
	private int columnNumber;	
	
	/*
	 * Key: name of the property
	 * Value: value of the property
	 */
	Map<String,String> name2value = new Hashtable<String,String>();
	
	public int getColumnNumber() {
		return columnNumber;
	}

	public String getColumnName() {
		return columnName;
	}
	
	public String getProperty(String name)
	{
		return name2value.get(name);
	}
	
	private void parseInternalEncoding()
	{
		// 1:first_name,width:12,type:129u
		
		log.finest("internalEncodingOfMetaData=" + internalEncodingOfMetaData);
		
		String[] parts = internalEncodingOfMetaData.split(",");

		String[] part = parts[0].split(":");
		// parts[0] must look like "1:first_name". A missing colon throws IndexOutOfBoundsException
		// and a non-number throws NumberFormatException; neither is caught here.
		columnNumber = Integer.valueOf(part[0]);
		columnName = part[1];
		name2value.put("name", columnName);

		// For example, "1:first_name,width:12,type:129u" gives name=first_name, width=12 and
		// type=129u. A part "flag" with no colon is stored as flag="", and for "a:b:c" only "b" is
		// kept.
		for(int i=1;i<parts.length;i++){
			try
			{
				part = parts[i].split(":");
				String key = part[0];
				String value = "";
				try
				{
					value = part[1];
				}
				catch (IndexOutOfBoundsException e)
				{
					// A property without a value is stored with an empty value
				}
				name2value.put(key, value);
			}
			catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}

	public void writeObject(JBaseObjectWriter objectWriter, int version) throws IOException {
	}	
	
	public void readObject(JBaseObjectReader objectReader, int version)
		throws IOException, ClassNotFoundException
	{
		// Parsing runs right after the string is read, so the getters return useful values only
		// after readObject.
		internalEncodingOfMetaData = objectReader.readString();
		parseInternalEncoding();
	}
		
	public int getType() { return JBaseJDBCObjectFactory.TYPE.ColumnMetaData; }

	public int getVersion() {
		return 0;
	}	

}
