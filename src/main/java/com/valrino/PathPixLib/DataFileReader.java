/*
 * Loads a binary data file into memory and exposes it as big-endian primitive reads. open(File)
 * checks that the path is an existing regular file and passes a FileInputStream to
 * open(InputStream). That method reads a FileHeader through this reader, checks the declared data
 * size, and reads the whole payload into a byte array. It then switches the stream to read from
 * that array. Errors are recorded in a sticky failed flag plus a message instead of being thrown,
 * so callers check hasError() after a series of reads.
 */
package com.valrino.PathPixLib;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DataFileReader {

    /**
     * Points at the file or caller stream while the header and payload are read, and afterwards at
     * an in-memory stream over data.
     */
    private DataInputStream stream;
    /**
     * Payload bytes following the header; null until open has read them, and cleared again by
     * reset.
     */
    private byte[] data;

    private String errorMessage = "";
    /**
     * Sticky: once set, only reset() clears it, and readByte/readShort/readInt/readFloat then
     * return 0 without reading.
     */
    private boolean failed = false;

    private File file;
    private FileHeader header;

    /**
     * Always overwrites the message, but can only turn failed on; passing NO_ERROR replaces the
     * text without clearing an earlier failure.
     */
    private void setError(ErrorCode code) {
        errorMessage = code.name();
        failed |= (code != ErrorCode.NO_ERROR);
    }

    private void setError(ErrorCode code, String message) {
        errorMessage = code.name()+"; "+message;
        failed |= (code != ErrorCode.NO_ERROR);
    }

    /**
     * Random access into the loaded payload, independent of the stream position; masks to 0..255
     * and yields 0 when nothing is loaded or the offset is outside the array.
     */
    public int byteAt(int offset) {
        return ((data == null) || (offset < 0) || (offset >= data.length)) ? 0 : data[offset] & 0xff;
    }

    public int readBytes(byte[] buffer) {
        return readBytes(buffer, 0, buffer.length);
    }

    /**
     * Makes one read call, so a short read is recorded as READBUFFER_FAILED but the partial count
     * is still returned; -1 means end of stream or an IOException.
     */
    public int readBytes(byte[] buffer, int offset, int length) {
        int bytesRead = -1;
        try {
            bytesRead = stream.read(buffer, offset, length);
            if (bytesRead != length)
                setError(ErrorCode.READBUFFER_FAILED, "expected "+length+" bytes, received "+bytesRead);
        } catch (IOException e) {
            setError(ErrorCode.READBUFFER_FAILED);
        }
        return bytesRead;
    }

    boolean open(File file, boolean ignoreUnexpectedData) {

        // Open a data file

        // set or reset object state
        reset();
        // Stored after reset() so that open(InputStream) can compare the declared data size with
        // the real file length.
        this.file = file;

        if (!file.exists()) {
            setError(ErrorCode.FILE_DOES_NOT_EXIST);
            return false;
        }

        if (!file.isFile()) {
            setError(ErrorCode.NOT_A_FILE);
            return false;
        }

        try {
            // The stream is closed by open(InputStream) once the header and payload have been
            // read.
            InputStream input = new FileInputStream(file);
            return open(input, ignoreUnexpectedData);

        } catch (FileNotFoundException e) {

            setError(ErrorCode.NO_INPUT_STREAM);
            return false;
        }
    }

    public boolean open(InputStream input, boolean ignoreUnexpectedData) {

        boolean result = true;
        // reset() clears file, so it is saved and put back to keep the file-size check working
        // when called from open(File).
        File opened = file;
        reset();
        file = opened;

        // Read header
        stream = new DataInputStream(input);
        // The header is read through this reader's own stream, so header errors can also be
        // recorded in this reader's error message, which is kept in front of the header's message
        // below.
        header = FileHeader.fromReader(this,ignoreUnexpectedData);
        result = !header.isFailed();

        if (!result) {
            setError(ErrorCode.CANNOT_READ_HEADER,getErrorMessage()+"; BHError: "+header.getErrorMessage());
        }

        // Check data size
        if (result) {
            if (getDataSize() < 0) {
                setError(ErrorCode.NEGATIVE_DATA_SIZE);
                result = false;
            }
        }

        // Check file size
        if (result && (file != null)) {

            // get actual file size and derive expected data size
            int available = (int) file.length() - FileHeader.headerLength(getHeaderVersion());
            int expected = getDataSize();

            // The payload must fill the rest of the file exactly; for example, a 1000-byte file
            // whose header length is 20 gives available 980, so any other declared size fails.
            if (expected != available) {
                setError(ErrorCode.INCORRECT_DATA_SIZE, "expected = " + expected + ", available from file = " + available);
                result = false;
            }
        }

        if (result) {

            // Read data into data array
            int bytes = getDataSize();
            data = new byte[bytes];
            // A short or failed read sets failed inside readBytes, which is what hasError()
            // detects here.
            int received = readBytes(data);

            if (hasError()) {
                setError(ErrorCode.CANNOT_READ_DATA, "expected " + bytes + "bytes, received " + received + " bytes");
                result = false;
            }
        }

        // Replace stream by byte array for indexing and close old stream
        try {
            // The input stream is closed on both success and failure.
            stream.close();
        } catch (IOException ignore) {}

        // From here on, the read methods take bytes from the in-memory payload, starting at its
        // first byte.
        if (result)
            stream = new DataInputStream(new ByteArrayInputStream(data));

        return result;
    }

    /**
     * header is assigned only by open, so this and the other header getters throw
     * NullPointerException if called before the first open.
     */
    public int getHeaderVersion() {
        return header.getHeaderVersion();
    }

    /**
     * Returns -1 after an IOException; otherwise it returns the count reported by DataInputStream,
     * which may be smaller than n near the end.
     */
    public int skipBytes(int n) {
        int bytesSkipped = -1;
        try {
            bytesSkipped = stream.skipBytes(n);
        } catch (IOException e) {
            setError(ErrorCode.SKIPBYTES_FAILED);
        }
        return bytesSkipped;
    }

    public int getVersion() {
        return header.getDataVersion();
    }

    public int getDataSize() {
        return header.getDataSize();
    }

    public boolean hasError() {
        return failed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public byte readByte() {
        byte value = 0;
        if (!failed) {
            try {
                value = stream.readByte();
            } catch (IOException ignore) {
                setError(ErrorCode.READBYTE_FAILED);
            }
        }
        return value;
    }

    public short readShort() {
        short value = 0;
        if (!failed) {
            try {
                value = stream.readShort();
            } catch (IOException ignore) {
                setError(ErrorCode.READSHORT_FAILED);
            }
        }
        return value;
    }

    public int readInt() {
        int value = 0;
        if (!failed) {
            try {
                value = stream.readInt();
            } catch (IOException ignore) {
                setError(ErrorCode.READINT_FAILED);
            }
        }
        return value;
    }

    public float readFloat() {
        float value = 0;
        if (!failed) {
            try {
                value = stream.readFloat();
            } catch (IOException ignore) {
                setError(ErrorCode.READFLOAT_FAILED);
            }
        }
        return value;
    }

    /**
     * Closes any current stream and clears the payload, error state and file; header is left as it
     * was.
     */
    public void reset() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignore) {}
        }

        stream = null;
        data = null;
        errorMessage = "";
        failed = false;
        file = null;
    }

    /**
     * True before a successful open and after reset(); a successful open leaves both the payload
     * and the in-memory stream set.
     */
    public boolean isClosed() {
        return (data == null) || (stream == null);
    }

    public String getFormat() { return header.getMarker(); }

    /**
     * The constant's name becomes the start of errorMessage, so renaming a constant changes the
     * text callers see.
     */
    private enum ErrorCode {
        NO_ERROR,
        FILE_DOES_NOT_EXIST,
        NOT_A_FILE,
        CANNOT_READ_HEADER,
        FILE_SHORTER_THAN_HEADER,
        NO_INPUT_STREAM,
        INCORRECT_DATA_SIZE,
        CANNOT_READ_CHECKSUM,
        NEGATIVE_DATA_SIZE,
        CANNOT_READ_DATA,
        INCORRECT_CHECKSUM,
        READBYTE_FAILED,
        READBUFFER_FAILED,
        SKIPBYTES_FAILED,
        READSHORT_FAILED,
        READINT_FAILED, READFLOAT_FAILED
    }
}
