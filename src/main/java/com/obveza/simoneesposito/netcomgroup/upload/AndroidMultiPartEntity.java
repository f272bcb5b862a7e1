/*
 * Wraps the Apache multipart entity so that a listener hears the running byte count while the body
 * is written. writeTo gives the parent a CountingOutputStream around the real stream. Every byte
 * of the body passes through that stream, which forwards it and then reports the cumulative total
 * to the listener given at construction.
 */
package com.obveza.simoneesposito.netcomgroup.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Classe usata per il caricamento su server del media
 */

public class AndroidMultiPartEntity extends MultipartEntity
{

    private final ProgressListener listener;

    public AndroidMultiPartEntity(final ProgressListener listener)
    {
        super();
        this.listener = listener;
    }

    public AndroidMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener)
    {
        super(mode);
        this.listener = listener;
    }

    public AndroidMultiPartEntity(HttpMultipartMode mode,
                                  final String boundary, final Charset charset, final ProgressListener listener)
    {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException
    {
        // A new counter is built on each call, so every write-out of the entity reports from zero
        // again.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public static interface ProgressListener
    {
        /**
         * num is the cumulative total written so far, not the size of the latest chunk.
         */
        void transferred(long num);
    }

    public static class CountingOutputStream extends FilterOutputStream
    {

        private final ProgressListener listener;
        /**
         * Bytes passed to the wrapped stream since construction; a long so large uploads do not
         * overflow it.
         */
        private long transferred;

        public CountingOutputStream(final OutputStream out,
                                    final ProgressListener listener)
        {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        /**
         * Forwards the whole chunk in one call instead of FilterOutputStream's byte-by-byte
         * default, then reports the new total: chunks of 4096 and 1000 bytes report 4096, then
         * 5096.
         */
        public void write(byte[] b, int off, int len) throws IOException
        {
            out.write(b, off, len);
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        public void write(int b) throws IOException
        {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }

}
