/*
 * Wraps a multipart request body so that the bytes written while it is serialised are counted and
 * reported to an optional listener. writeTo wraps the caller's stream in CountingOutputStream. Its
 * write overloads forward to the underlying stream first, then report the running total.
 */
package cn.com.broadlink.econtrol.plus.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class HttpMultipartEntity extends MultipartEntity  {
	
	public interface ProgressListener {
		void transferred(long count);
	}
	
	public static class CountingOutputStream extends FilterOutputStream {

	    private final ProgressListener progressListener;
	    /**
	     * Cumulative byte count since construction, not per write; the listener receives this
	     * total each time.
	     */
	    private long transferred;

	    public CountingOutputStream(OutputStream out, ProgressListener listener) {
	        super(out);
	        this.progressListener = listener;
	        this.transferred = 0;
	    }

	    @Override
	    public void write(byte[] b, int off, int len) throws IOException {
	    	out.write(b, off, len);
	        // Counted only after the underlying write returns, so a failed write is not added to
	        // the total.
	        transferred += len;
	        if (progressListener != null) {
	            progressListener.transferred(transferred);
	        }
	    }

	    @Override
	    public void write(int b) throws IOException {
	    	out.write(b);
	        transferred++;
	        if (progressListener != null) {
	            progressListener.transferred(transferred);
	        }
	    }
	}
	
	 private final ProgressListener mProgressListener;

	    public HttpMultipartEntity(final ProgressListener listener) {
	        super();
	        this.mProgressListener = listener;
	    }

	    @Override
	    public void writeTo(final OutputStream outputStream) throws IOException {
	        // Each serialisation gets a fresh counting stream, so a second writeTo call starts
	        // counting from zero again.
	        super.writeTo(new CountingOutputStream(outputStream, this.mProgressListener));
	    }

}
