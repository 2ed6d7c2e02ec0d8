/*
 * Abstract HTTP response body whose subclasses supply a length, a content type and a source. The
 * final methods read the whole source into a byte array or a String, or expose it as an
 * InputStream. bytes() rejects bodies too long for an array and checks the bytes read against the
 * declared length. It passes the source to h.c in a finally block, so that call runs even if
 * reading fails.
 */
package b.d.a;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import b.d.a.d0.h;
import d.e_2;

//-------------------------------------------------------------------------------------------------
public abstract class ResponseBody implements Closeable
{
    //---------------------------------------------------------------------------------------------
    private Charset charset()
    {
        t contentType = contentType();
        // Without a content type the Charset h.c is used.
        return contentType != null ? contentType.b(h.c) : h.c;
    }

    //---------------------------------------------------------------------------------------------
    public final byte[] bytes() throws IOException
    {
        long contentLength = contentLength();

        // A byte array holds at most Integer.MAX_VALUE bytes, so larger declared lengths fail
        // before any reading.
        if (contentLength > Integer.MAX_VALUE)
            throw new IOException("Cannot buffer entire body for content length: " + contentLength);

        e_2 source = source();

        byte[] bytes;
        try
        {
            bytes = source.t();
        }
        finally
        {
            h.c(source);
        }

        // A length of -1 means unknown and skips the check; for example, a declared 10 with 8
        // bytes read throws.
        if (contentLength != -1 && contentLength != bytes.length)
            throw new IOException("Content-Length and stream length disagree");

        return bytes;
    }

    //---------------------------------------------------------------------------------------------
    public abstract long contentLength();

    //---------------------------------------------------------------------------------------------
    public abstract t contentType();

    //---------------------------------------------------------------------------------------------
    public abstract e_2 source();

    //---------------------------------------------------------------------------------------------
    public final String string() throws IOException
    {
        // Decodes the fully buffered bytes, so the same length limits and checks apply.
        return new String(bytes(), charset().name());
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void close() throws IOException
    {
        source().close();
    }

    //---------------------------------------------------------------------------------------------
    public final InputStream byteStream()
    {
        return source().S();
    }
}
