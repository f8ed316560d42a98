/*
 * Implements the compressor with in-memory GZIP streams. compress pushes the chosen slice through
 * a GZIP output stream into a byte array. uncompress reads a GZIP stream over the slice in 10 KB
 * chunks until it is exhausted. The whole-array overloads pass offset 0 and the array length.
 */
package com.belrevan.framework.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipCompressor implements Compressor
{

	public byte[] compress ( byte[] p_data ) throws IOException
	{
		return compress(p_data, 0, p_data.length);
	}

	public byte[] compress(byte[] data, int offSet, int sz) throws IOException
	{
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        GZIPOutputStream packer = new GZIPOutputStream(packed);
        packer.write(data, offSet, sz);
        // finish writes the GZIP trailer before close and before the bytes are taken from the
        // output array.
        packer.finish();
        packer.close();

        return packed.toByteArray();
	}

    public byte[] uncompress(byte[] data) throws IOException
    {
        return uncompress(data, 0, data.length);
    }

    public byte[] uncompress(byte[] data, int offSet, int sz) throws IOException
    {
        ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
        ByteArrayInputStream bbais = new ByteArrayInputStream(data, offSet, sz);
        InputStream unpacker = new GZIPInputStream(bbais);
        int bytes_read = 0;
        byte[] buf = new byte[10 * 1024];

        // read returns -1 at the end of the stream, which ends the loop.
        while((bytes_read = unpacker.read(buf, 0, buf.length)) > 0)
        {
            unpacked.write(buf, 0, bytes_read);
        }
        unpacker.close();

        return unpacked.toByteArray();
    }

}
