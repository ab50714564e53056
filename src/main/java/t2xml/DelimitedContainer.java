package t2xml;

// A record whose fields are cut at a separator; a separator right after the
// escape character stays in the field, without the escape
public class DelimitedContainer implements IContainer {

    protected String mContent = null;

    protected String mSeparator = null;

    protected String mEscapeChar = null;

    protected int mPosition = 0;

    protected int mLastPosition = 0;

    public DelimitedContainer(
        String aContent,
        String aSeparator,
        String aEscapeChar) {
        mContent = aContent;
        mSeparator = aSeparator;
        mEscapeChar = aEscapeChar;
    }

    // Returns the text up to the next separator, null once no field is left
    public String nextField() {
        // Strictly greater, so a record ending in a separator yields one last empty field before
        // null. For example, "a,b," gives "a", "b", "" and then null, and empty content gives ""
        // once.
        if (mPosition > mContent.length())
            return null;
        // This is taken before the escape loop moves on, so a rollback returns to the start of the
        // whole field, escapes included.
        mLastPosition = mPosition;
        StringBuffer lField = new StringBuffer();
        int lEnd = mContent.indexOf(mSeparator, mPosition);
        // The escape must lie inside the current field, not in the previous separator. With
        // separator "," and escape "\", the text a\,b,c gives "a,b" and then "c".
        while (lEnd != -1
            && mEscapeChar != null
            && lEnd >= mPosition + mEscapeChar.length()
            && mContent.startsWith(mEscapeChar, lEnd - mEscapeChar.length())) {
            lField.append(
                mContent.substring(mPosition, lEnd - mEscapeChar.length()));
            lField.append(mSeparator);
            mPosition = lEnd + mSeparator.length();
            lEnd = mContent.indexOf(mSeparator, mPosition);
        }
        if (lEnd == -1)
            lEnd = mContent.length();
        lField.append(mContent.substring(mPosition, lEnd));
        // This is past the content when no separator was found, so the next call returns null.
        mPosition = lEnd + mSeparator.length();
        return lField.toString();
    }

    public void rollbackObject() {
        mPosition = mLastPosition;
    }
}
