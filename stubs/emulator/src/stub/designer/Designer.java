/*
 * Stand-in for the distribution's designer, tools/designer.jar (part of the stand-in emulator in
 * stubs/emulator): it opens the resource file it is given, prints its name and size, and shows them in
 * a window until that is closed.
 */
package stub.designer;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class Designer {

	public static void main(String[] args) {
		String text = "no resource file";
		if (args.length > 0) {
			File file = new File(args[0]);
			if (!file.isFile()) {
				System.err.println("designer: cannot open " + file);
				System.exit(1);
			}
			text = file.getName() + " (" + file.length() + " bytes)";
		}
		System.out.println("designer: opened " + (args.length > 0 ? args[0] : text));
		if (GraphicsEnvironment.isHeadless())
			return;
		String shown = text;
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Designer - " + shown);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(new JLabel(shown));
			frame.setSize(400, 200);
			frame.setVisible(true);
		});
	}
}
