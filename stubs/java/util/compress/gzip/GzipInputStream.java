/*
 * Stand-in: no registry serves util.compress.gzip; this hands on to java.util.zip,
 * which the emulator's Java runtime has.
 */
package util.compress.gzip;

public class GzipInputStream extends java.util.zip.GZIPInputStream {
	public GzipInputStream(java.io.InputStream in) throws java.io.IOException {
		super(in);
	}
}
