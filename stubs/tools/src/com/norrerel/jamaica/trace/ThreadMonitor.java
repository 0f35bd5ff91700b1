// Stand-in for the distribution's thread monitor (lib/JamaicaTrace.jar): opens the trace file it is
// given (lines "TIME_MS THREAD STATE", '#' comments; given none or a folder, it asks for one) and shows per
// thread its events and the time spent in each state, in a window, or on stdout when headless.
package com.norrerel.jamaica.trace;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ThreadMonitor {
	public static void main(String[] args) throws Exception {
		boolean headless = GraphicsEnvironment.isHeadless();
		File file = args.length > 0 ? new File(args[0]) : null;
		if ((file == null || file.isDirectory()) && !headless) {
			JFileChooser chooser = new JFileChooser(file);
			file = chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
		}
		if (file == null || !file.isFile()) {
			System.err.println("ThreadMonitor: no trace file " + (file == null ? "given" : file));
			System.exit(1);
		}
		Map<String, Map<String, Long>> times = new LinkedHashMap<>();
		Map<String, String[]> last = new LinkedHashMap<>();
		int events = 0;
		for (String line : Files.readAllLines(file.toPath())) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] e = line.split("\\s+");
			if (e.length != 3 || !e[0].matches("\\d+")) {
				System.err.println("ThreadMonitor: " + file + ": not a trace line: " + line);
				System.exit(1);
			}
			events++;
			String[] previous = last.put(e[1], e);
			Map<String, Long> thread = times.computeIfAbsent(e[1], k -> new TreeMap<>());
			if (previous != null)
				thread.merge(previous[2], Long.parseLong(e[0]) - Long.parseLong(previous[0]), Long::sum);
		}
		StringBuilder text = new StringBuilder(file + ": " + events + " events, " + times.size() + " threads\n");
		times.forEach((thread, states) -> text.append(thread).append(": ").append(states).append(" ms, now ").append(last.get(thread)[2]).append('\n'));
		System.out.print(text);
		if (!headless) {
			JFrame frame = new JFrame("Thread Monitor - " + file.getName());
			frame.add(new JScrollPane(new JTextArea(text.toString(), 20, 80)));
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
		}
	}
}
