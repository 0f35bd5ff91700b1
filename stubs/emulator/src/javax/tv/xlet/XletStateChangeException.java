/* Stand-in for the Xlet API (part of the stand-in emulator in stubs/emulator): an Xlet refuses a state change. */
package javax.tv.xlet;

public class XletStateChangeException extends Exception {

	public XletStateChangeException() {
	}

	public XletStateChangeException(String message) {
		super(message);
	}
}
