/*
 * Wraps the response body stream of an HttpMethod and decides, at close, whether the connection
 * must be aborted or can be closed normally. Each read records whether it hit end of stream or
 * failed, and close uses that flag: an unfinished body makes it call abort, otherwise it closes
 * the stream, and in both cases it then releases the connection. When the method has no response
 * body, reads, skip, available and reset throw IOException, mark does nothing and markSupported
 * returns false.
 */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.transport.internal.nls.Messages;

import java.io.FilterInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Input stream to wrap the transport specific HttpMethod input stream.
 * Ensures the HttpMethod connection is released or aborted as necessary.
 */
public class ReleasingAndAbortingInputStream extends FilterInputStream {
    
    private HttpMethod method;
	/**
	 * Set by the read methods only: true after a read returns -1 or throws IOException, false
	 * after any successful read; skip leaves it unchanged.
	 */
	private boolean eofReached;
    
    public ReleasingAndAbortingInputStream(HttpMethod method) throws IOException {
        super(method.getResponseBodyAsStream());
        this.method = method;
    }
    
    public int read() throws IOException {
        assertUnderlyingInputStreamIsNotNull();
        try {
        	int read = super.read();
        	eofReached = read == -1;
        	return read;
        }
        catch(IOException e) {
        	// A failed read also counts as finished, so close takes the normal close path instead
        	// of aborting.
        	eofReached = true;
        	throw e;
        }
    }
    
    public int read(byte[] b, int off, int len) throws IOException {
        assertUnderlyingInputStreamIsNotNull();
        try {
        	int read = super.read(b, off, len);
        	eofReached = read == -1;
        	return read;
        }
        catch(IOException e) {
        	eofReached = true;
        	throw e;
        }
    }
    
    public int read(byte[] b) throws IOException  {
        assertUnderlyingInputStreamIsNotNull();
        try {
        	int read = super.read(b);
        	eofReached = read == -1;
        	return read;
        }
        catch(IOException e) {
        	eofReached = true;
        	throw e;
        }
    }
    
    public long skip(long n) throws IOException {
        assertUnderlyingInputStreamIsNotNull();
        return super.skip(n);
    }
    
    public int available() throws IOException {
        assertUnderlyingInputStreamIsNotNull();
        return super.available();
    }
    
    public synchronized void mark(int readlimit) {
        if(in != null) {
            super.mark(readlimit);
        }
    }
    
    public synchronized void reset() throws IOException {
        assertUnderlyingInputStreamIsNotNull();
        super.reset();
    }
    
    public boolean markSupported() {
        if(in != null) {
            return super.markSupported();
        }
        return false;
    }
    
    public void close() throws IOException {
    	try {    	
	        if (in == null) {
	        	return;
	        }
	        // For example, a close after reading half the body aborts the method, while a close
	        // after a read returned -1 closes the stream.
	        if(!eofReached) {
	        	method.abort();
	        }
	        else {
	        	super.close();
	        }
    	}
    	finally {
		     // Runs on every path, including a null body and an exception from abort or close.
		     method.releaseConnection();
    	}

    }
    

    /**
     * Shared guard so operations on a response without a body fail with a localized IOException
     * rather than a NullPointerException.
     */
    private void assertUnderlyingInputStreamIsNotNull() throws IOException {
        if(in == null) {
            throw new IOException(Messages.getClientString("ReleasingAndAbortingInputStream.NoResponseBody")); //$NON-NLS-1$
        }
    }

}
