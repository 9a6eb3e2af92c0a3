/*
 * Collects binary values in an in-memory buffer, then writes them to a file behind a header of
 * marker, header version, data version and data size. The write methods append big-endian values
 * through a DataOutputStream; saveToFile then builds a FileHeader, writes it, and writes the
 * buffered bytes after it. Every failure records an error code and sets a failed flag that stays
 * true until reset, so a caller can run a series of writes and check isFailed once at the end.
 */
package com.valrino.PathPixLib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BinaryFileWriter {

    private enum ErrorCode {
        NO_ERROR,
        WRITEBYTE_FAILED,
        WRITEBYTES_FAILED,
        WRITEFLOAT_FAILED,
        WRITESHORT_FAILED,
        WRITEINT_FAILED,
        UNKNOWN_HEADER_VERSION,
        ILLEGAL_MARKER,
        CANNOT_WRITE_MARKER,
        CANNOT_WRITE_HEADER_VERSION,
        CANNOT_WRITE_DATA_VERSION,
        CANNOT_WRITE_DATA_SIZE,
        CANNOT_WRITE_CHECKSUM,
        NO_OUTPUT_STREAM,
        CANNOT_WRITE_HEADER,
        INCORRECT_DATA_SIZE,
        CANNOT_WRITE_DATA,
        CANNOT_CLOSE_FILE
    }

    private String marker;
    private int headerVersion;    // version of the header
    private int dataVersion;      // arbitrary version of the content
    private int dataSize;         // required for header
    private byte[] data;

    private ByteArrayOutputStream buffer;
    private DataOutputStream dataStream;

    private String errorMessage = "";
    private boolean failed = false;

    /**
     * Each call replaces the message, so it holds the latest error, while failed only ever turns
     * on; NO_ERROR leaves it as it was.
     */
    private void setError(ErrorCode code) {
        errorMessage = code.name();
        failed |= (code != ErrorCode.NO_ERROR);
    }

    private void setError(ErrorCode code,
                          String message) {
        errorMessage = code.name() + "; " + message;
        failed |= (code != ErrorCode.NO_ERROR);
    }

    BinaryFileWriter(String marker0,      // 4 bytes to identify the file
                     int headerVersion0,  // version of the header
                     int dataVersion0     // arbitrary version of the data
                     )
    {
        // A marker that isn't exactly four characters records ILLEGAL_MARKER and leaves the
        // versions, buffer and streams unset.
        if (marker0.length() != 4)
            setError(ErrorCode.ILLEGAL_MARKER, " '" + marker0 + "'");
        else {
            marker = marker0;
            headerVersion = headerVersion0;
            dataVersion = dataVersion0;

            // This is only a starting size; the byte array stream grows beyond it as needed.
            buffer = new ByteArrayOutputStream(100000);  // initial capacity
            dataStream = new DataOutputStream(buffer);
        }
    }

    boolean isFailed() {
        return failed;
    }

    /**
     * Writes the float as its four IEEE 754 bytes, high byte first; the overloads without a stream
     * target the buffered data stream.
     */
    boolean writeFloat(DataOutputStream wtr,
                              float v)
    {
        boolean ok = true;

        try {
            wtr.writeFloat(v);
        } catch (IOException ex) {
            setError(ErrorCode.WRITEFLOAT_FAILED);
            ok = false;
        }

        return ok;
    }

    boolean writeFloat(float v) {
        return writeFloat(dataStream, v);
    }

    boolean writeByte(DataOutputStream wtr,
                             int v)
    {
        boolean ok = true;

        try {
            // Only the low eight bits of v are written, e.g. 300 is stored as 44.
            wtr.writeByte(v);
        } catch (IOException ex) {
            setError(ErrorCode.WRITEBYTE_FAILED);
            ok = false;
        }

        return ok;
    }

    boolean writeByte(int v) {
        return writeByte(dataStream, v);
    }

    /**
     * Writes the low 16 bits of v, high byte first.
     */
    boolean writeShort(DataOutputStream os,
                              int v)
    {
        boolean ok = true;

        try {
            os.writeShort(v);
        } catch (IOException ex) {
            setError(ErrorCode.WRITESHORT_FAILED);
            ok = false;
        }

        return ok;
    }

    boolean writeInt(DataOutputStream os,
                            int v)
    {
        boolean ok = true;

        try {
            os.writeInt(v);
        } catch (IOException ex) {
            setError(ErrorCode.WRITEINT_FAILED);
            ok = false;
        }

        return ok;
    }

    boolean writeBytes(DataOutputStream wtr,
                              String str)
    {
        boolean ok = true;

        try {
            // Each character contributes only its low byte, so only ASCII strings read back
            // unchanged.
            wtr.writeBytes(str);
        } catch (IOException ex) {
            setError(ErrorCode.WRITEBYTES_FAILED);
            ok = false;
        }

        return ok;
    }

    boolean writeBytes(String str) {
        return writeBytes(dataStream, str);
    }

    // write the data we have buffered out to a file, where we also prepend a
    // header with a marker and some version content in the same order as
    // FileHeader
    boolean saveToFile(File fn)
    {
        FileOutputStream fos;
        try {
            // Opening the file truncates any existing content, even if a later step fails.
            fos = new FileOutputStream(fn);
        } catch (FileNotFoundException ex) {
            setError(ErrorCode.NO_OUTPUT_STREAM);
            return false;
        }

        // get buffered data from stream...
        data = buffer.toByteArray();
        dataSize = data.length;

        // ...so we know the size to include with the header...
        ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream(64);
        DataOutputStream headerWtr = new DataOutputStream(headerBuffer);
        // The header is built in its own small buffer and copied to the file only if it was
        // written without error.
        FileHeader header = new FileHeader(marker, headerVersion, dataVersion,
                                 dataSize);
        boolean ok = header.write(this, headerWtr);

        // ...and dump the header
        if (ok) {
            try {
                headerBuffer.writeTo(fos);
            } catch (IOException ex) {
                setError(ErrorCode.CANNOT_WRITE_HEADER);
                ok = false;
            }
        }
        try {
            // A stream over a byte array holds no file handle, so its close exception is ignored.
            headerWtr.close();
        } catch (IOException ex) {}

        if (ok && (data.length != dataSize)) {
            setError(ErrorCode.INCORRECT_DATA_SIZE,
                                "given " + dataSize + ", written " + data.length);
            ok = false;
        }

        // Data is written only after a good header, so a failed header leaves a file without data.
        if (ok)
            try {
                fos.write(data);
            } catch (IOException ex) {
                setError(ErrorCode.CANNOT_WRITE_DATA);
                ok = false;
            }

        // The file is closed on every path once it has been opened.
        try {
            fos.close();
        } catch (IOException ex) {
            // make sure we keep the error from the previous test
            if (ok)
                setError(ErrorCode.CANNOT_CLOSE_FILE);
            ok = false;
        }

        return ok;
    }

    void reset() {
        // Afterwards the writer holds no buffer or data, the message is empty and failed is false
        // again.
        if (dataStream != null)
            try {
                dataStream.close();
            } catch (IOException ex) {}

        dataStream = null;
        buffer = null;
        data = null;

        errorMessage = "";
        failed = false;
    }

}
