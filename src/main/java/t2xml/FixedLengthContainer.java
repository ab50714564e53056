package t2xml;

// A record whose fields are cut by their lengths
public class FixedLengthContainer implements IContainer {

    protected String mContent = null;

    protected int mPosition = 0;

    protected int mLastPosition = 0;

    public FixedLengthContainer(String aContent) {
        mContent = aContent;
    }

    // Returns the next aLength characters (fewer at the end), null once none are left
    public String nextField(int aLength) {
        // Unlike the delimited container, the end of the content gives null, never an empty field.
        if (mPosition >= mContent.length())
            return null;
        mLastPosition = mPosition;
        // A short last field is cut at the end. With 10 characters, position 8 and length 4, it
        // returns 2 characters and the position becomes 10.
        mPosition = Math.min(mPosition + aLength, mContent.length());
        return mContent.substring(mLastPosition, mPosition);
    }

    public void rollbackObject() {
        mPosition = mLastPosition;
    }
}
