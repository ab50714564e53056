package t2xml;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

// Reads a whole flat file and hands it out record by record: a record is the
// text up to its end token, and the file is a container of such records
public class FileReader extends DelimitedContainer {

    public FileReader(String aFileName) throws Exception {
        // The stream opened here is closed by readAll.
        this(new FileInputStream(aFileName));
    }

    public FileReader(InputStream aIn) throws Exception {
        // The end token and escape are set per record by nextRecord before each read.
        super(readAll(aIn), null, null);
    }

    protected static String readAll(InputStream aIn) throws Exception {
        StringBuffer lContent = new StringBuffer();
        // This decodes with the platform's default charset.
        Reader lReader = new InputStreamReader(aIn);
        char[] lBuf = new char[4096];
        int lRead;
        try {
            while ((lRead = lReader.read(lBuf)) != -1) {
                lContent.append(lBuf, 0, lRead);
            }
        } finally {
            // Closing the reader also closes the stream handed in.
            lReader.close();
        }
        return lContent.toString();
    }

    public String nextRecord(String aEndToken) {
        return nextRecord(aEndToken, null);
    }

    /**
     * Each record may have its own end token and escape. An escaped end token stays inside the
     * record without its escape.
     */
    public String nextRecord(String aEndToken, String aEscapeChar) {
        mSeparator = aEndToken;
        mEscapeChar = aEscapeChar;
        return nextField();
    }

    /**
     * This uses >=, unlike nextField. When the file ends with an end token, reading counts as
     * completed, although nextField would still give one empty record.
     */
    public boolean isReadCompleted() {
        return mPosition >= mContent.length();
    }

    /**
     * Only one step back is kept: a second call returns to the same place.
     */
    public void rollBackOneRecord() {
        rollbackObject();
    }
}
