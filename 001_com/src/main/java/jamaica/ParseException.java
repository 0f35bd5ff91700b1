package jamaica;

/**
 * Thrown by the Parser when an option or its value cannot be parsed.
 */
public class ParseException extends Exception {

    public ParseException(String msg) {
	super(msg);
    }
}
