package t2xml;

// A record whose fields are read one after the other
public interface IContainer {

    // The next field read returns the last one again
    public void rollbackObject();
}
