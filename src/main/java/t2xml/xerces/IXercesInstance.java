package t2xml.xerces;

// Marks a class that writes an XML instance from a schema loaded by Xerces
public interface IXercesInstance {
}
