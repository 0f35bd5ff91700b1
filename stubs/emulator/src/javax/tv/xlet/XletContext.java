/* Stand-in for the Xlet API (part of the stand-in emulator in stubs/emulator): what an Xlet learns from its manager. */
package javax.tv.xlet;

public interface XletContext {

	/** Key of the start arguments, a String[]. */
	String ARGS = "javax.tv.xlet.args";

	void notifyDestroyed();

	Object getXletProperty(String key);
}
