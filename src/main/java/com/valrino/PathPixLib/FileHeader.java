/*
 * Reads and writes a binary file header: a 4-byte marker, a header version byte, a data version
 * byte and a data size whose width depends on the header version. fromReader parses from the
 * reader's current position and, when legacy is allowed, remaps old "PPS " headers. Failures in
 * reading or writing are recorded through setError and not thrown, so callers check isFailed and
 * getErrorMessage after each call.
 */
package com.valrino.PathPixLib;

import java.io.DataOutputStream;

/**
 * File information
 */
public class FileHeader {

    private String marker = "";
    private int headerVersion = -1;
    private int dataVersion = -1;
    private int dataSize = -1;

    /**
     * Only set through fromReader; it enables the "PPS " remapping in readHeader.
     */
    private boolean allowLegacy = false;
    private String errorMessage = "";
    private boolean failedFlag = false;

    private enum HeaderError {NO_ERROR, UNKNOWN_MARKER, UNKNOWN_HEADER_VERSION, CANNOT_READ_HEADER, CANNOT_READ_HEADER_VERSION, CANNOT_READ_MARKER, CANNOT_READ_DATA_VERSION, CANNOT_READ_DATA_SIZE, CANNOT_WRITE_HEADER_VERSION, CANNOT_WRITE_MARKER, CANNOT_WRITE_DATA_VERSION, CANNOT_WRITE_DATA_SIZE}

    /**
     * Builds a header to be written; the reading path uses the private constructor instead.
     */
    public FileHeader(String marker, int headerVersion, int dataVersion, int dataSize) {
        this.marker = marker;
        this.headerVersion = headerVersion;
        this.dataVersion = dataVersion;
        this.dataSize = dataSize;
    }

    /**
     * The boolean from readHeader is dropped, so callers learn of failure only through isFailed.
     */
    static FileHeader fromReader(DataFileReader reader, boolean allowLegacy) {
        FileHeader result = new FileHeader(allowLegacy);
        result.readHeader(reader);
        return result;
    }

    private FileHeader(boolean allowLegacy) {
        this.allowLegacy = allowLegacy;
    }

    /**
     * The message keeps only the latest error, while failedFlag stays set once any real error has
     * occurred.
     */
    private void setError(HeaderError newError) {
        errorMessage = newError.name();
        failedFlag |= newError != HeaderError.NO_ERROR;
    }

    private void setError(HeaderError newError, String details) {
        errorMessage = newError.name() + "; " + details;
        failedFlag |= newError != HeaderError.NO_ERROR;
    }

    /**
     * Read file details from where we're positioned
     * @param reader binary file to read
     * @return true if successful
     */
    private boolean readHeader(DataFileReader reader) {
        // Each step runs only while myDone is false, so the first failure stops all later reads
        // and leaves the remaining fields at -1.
        boolean myResult = true; // Will change to false on failure
        boolean myDone = false;  // Will change to true if there's no need to read anymore

        // Read Marker
        byte[] chars = new byte[4];
        int result = reader.readBytes(chars);
        if (reader.hasError()) {
            // Marker Not Read
            setError(HeaderError.CANNOT_READ_MARKER);
            myDone = true;
        }
        if (!myDone && result != 4) {
            setError(HeaderError.CANNOT_READ_MARKER, "found " + result + " bytes");
            myDone = true;
        }
        // Bytes become the marker with the platform default charset.
        if (!myDone) marker = new String(chars);

        // Read Header Version
        if (!myDone) {
            headerVersion = reader.readByte();
            if (reader.hasError()) {
                // Header Not Read
                setError(HeaderError.CANNOT_READ_HEADER_VERSION);
                myDone = true;
            }
        }
        // Fix missing fields
        if (!myDone && allowLegacy && marker.equals("PPS ")) {
            switch (headerVersion) {
                case 4:
                case 5:
                case 6:
                    dataVersion = headerVersion;
                    headerVersion = 0;
                    break;
            }
        }
        // Check headerVersion
        if (!myDone) {
            // Only header versions 0, 1, 2 and 4 are accepted; version 3 and above 4 fail here.
            switch (headerVersion) {
                case 0:
                case 1:
                case 2:
                case 4:
                    break;
                default:
                    // Unknown Header Version
                    setError(HeaderError.UNKNOWN_HEADER_VERSION, "found headerVersion " + headerVersion);
                    myDone = true;
                    break;
            }
        }

        // Read Data Version
        if (!myDone && headerVersion != 0) {
            dataVersion = reader.readByte();
            if (reader.hasError()) {
                // Data Version Not Read
                setError(HeaderError.CANNOT_READ_DATA_VERSION);
                myDone = true;
            }
        }

        // Read Data Size
        if (!myDone) {
            // Versions 0 and 2 hold a 4-byte size, while versions 1 and 4 hold a 2-byte size.
            switch (headerVersion) {
                case 0:
                case 2:
                    // Data Size
                    dataSize = reader.readInt();
                    break;
                case 1:
                    // Data Size 2 bytes
                case 4:
                    // Data Size 2 bytes
                    dataSize = reader.readShort() & 0xFFFF;
                    break;
            }
        }
        if (!myDone && reader.hasError()) {
            // Unable To Read Data Size
            setError(HeaderError.CANNOT_READ_DATA_SIZE);
            myDone = true;
        }

        // Header version 0: skip unknown 8 bytes
        if (!myDone && headerVersion == 0) {
            reader.skipBytes(8);
        }
        return !myDone && myResult;
    }

    /**
     * @return true if we've had an error
     */
    public boolean isFailed() {
        return failedFlag;
    }

    /**
     * Byte counts that follow from the layout: version 0 is 4 + 1 + 4 + 8 skipped = 17; versions 1
     * and 4 are 4 + 1 + 1 + 2 = 8; version 2 is 4 + 1 + 1 + 4 = 10. Any other version gives 0.
     */
    public static int headerLength(int headerVersion) {
        int result = 0;
        switch (headerVersion) {
            case 0 :
                result = 17;
                break;
            case 1:
            case 4:
                result = 8;
                break;
            case 2:
                result = 10;
                break;
        }
        return result;
    }

    /**
     * Write file details at fileDoS.
     * @param writer Binary file handler
     * @param fileDoS output stream
     * @return true if write completed successfully
     */
    public boolean write(BinaryFileWriter writer, DataOutputStream fileDoS) {
        // Each field is written only if the earlier ones succeeded, and the first failure decides
        // the error. The data version byte is written for every header version.
        boolean results = true;
        writer.writeBytes(fileDoS, marker);
        if (writer.isFailed()) {
            results = false;
            setError(HeaderError.CANNOT_WRITE_MARKER);
        }
        if (results) {
            writer.writeByte(fileDoS, headerVersion);
            if (writer.isFailed()) {
                results = false;
                setError(HeaderError.CANNOT_WRITE_HEADER_VERSION);
            }
        }
        if (results) {
            writer.writeByte(fileDoS, dataVersion);
            if (writer.isFailed()) {
                results = false;
                setError(HeaderError.CANNOT_WRITE_DATA_VERSION);
            }
        }
        if (results) {
            // Only versions 1, 2 and 4 write a size. Any other version, including 0, fails after
            // the marker and both version bytes are already written.
            switch (headerVersion) {
                case 2:
                    // Data Size
                    writer.writeInt(fileDoS, dataSize);
                    if (writer.isFailed()) {
                        results = false;
                        setError(HeaderError.CANNOT_WRITE_DATA_SIZE);
                    }
                    break;
                case 1:
                    // Data Size 2 bytes
                case 4:
                    // Data Size 2 bytes
                    writer.writeShort(fileDoS, dataSize);
                    if (writer.isFailed()) {
                        results = false;
                        setError(HeaderError.CANNOT_WRITE_DATA_SIZE);
                    }
                    break;
                default:
                    //Unknown headerVersion
                    results = false;
                    setError(HeaderError.UNKNOWN_HEADER_VERSION, "found " + headerVersion);
                    break;

            }
        }
        return results;
    }

    public String getErrorMessage() { return errorMessage; }
    public int getDataSize() { return dataSize; }
    public int getDataVersion() { return dataVersion; }
    public int getHeaderVersion() { return headerVersion; }
    public String getMarker() { return marker; }
}
