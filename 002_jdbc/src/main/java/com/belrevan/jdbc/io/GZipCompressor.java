package com.belrevan.jdbc.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Uses java.util.zip GZIP streams. Each call builds fresh streams, so the instance keeps no state
 * between calls and one instance can be shared.
 */
public class GZipCompressor implements Compressor {

	@Override
	public byte[] compress(byte[] toCompress) throws IOException {
		return compress(toCompress, 0, toCompress.length);
	}

	@Override
	public byte[] compress(byte[] toCompress, int fromIdx, int len)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzout = new GZIPOutputStream(out);
		gzout.write(toCompress, fromIdx, len); // write the input data to the
												// stream, this compresses it
		gzout.finish(); // finish the compression.
		gzout.close(); // release the deflater
		// The array is taken only after finish and close, so the GZIP trailer is included. A copy
		// taken before finish would be incomplete.
		return out.toByteArray(); // convert the byte output stream to a byte
									// array
									// and return it.
	}

	@Override
	public byte[] uncompress(byte[] toUncompress) throws IOException {	
		return uncompress(toUncompress, 0, toUncompress.length);
	}

	@Override
	public byte[] uncompress(byte[] toUncompress, int fromIdx, int len)
			throws IOException {
		// fromIdx and len bound the ByteArrayInputStream, so bytes outside the slice are never
		// read. Truncated or malformed input surfaces as an IOException from GZIPInputStream.
		ByteArrayOutputStream out = new ByteArrayOutputStream(); // The output
																	// stream
																	// that we
																	// are
																	// writing
																	// the
																	// uncompressed
																	// to.
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(
				toUncompress, fromIdx, len)); // The GZipInputStream
												// that will uncompress our
												// gzipped
												// bytes.

		// write the data to out
		byte[] buffer = new byte[1024 * 10]; // The buffer we use to read in
												// data
												// from the stream so we can
												// write it out.
		int numRead = in.read(buffer, 0, buffer.length); // Number of bytes read
															// from
															// the input stream
		// Reading in chunks is much faster than reading one byte at a time.
		while (numRead > 0) {
			out.write(buffer, 0, numRead); // Write the bytes read into the
											// buffer
											// to the output stream so we can
											// build our uncompressed stream of
											// bytes.
			numRead = in.read(buffer, 0, buffer.length); // Read in more bytes
															// from the input
															// stream.
		}
		in.close(); // release the inflater

		return out.toByteArray();
	}

}
