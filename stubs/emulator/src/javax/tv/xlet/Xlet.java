/* Stand-in for the Xlet API (part of the stand-in emulator in stubs/emulator): the life cycle of an Xlet. */
package javax.tv.xlet;

public interface Xlet {

	void initXlet(XletContext ctx) throws XletStateChangeException;

	void startXlet() throws XletStateChangeException;

	void pauseXlet();

	void destroyXlet(boolean unconditional) throws XletStateChangeException;
}
