package t2xml;

// Marks a class that lays out parsed flat file data by a schema
public interface IParseProperties {
}
