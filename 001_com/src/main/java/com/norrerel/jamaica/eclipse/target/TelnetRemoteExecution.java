/*
 * Runs as a standalone command-line program that logs into a host over telnet, changes to a remote
 * directory, makes a file executable, runs a command and can then delete the file. Every command
 * is followed by an echo of a marker string, so readUntil can tell where that command's output
 * ends by watching the input stream for the marker. The constructor must connect and log in before
 * sendCommand is used, and disconnect ends the session.
 */
package com.norrerel.jamaica.eclipse.target;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

public class TelnetRemoteExecution {

	/**
	 * Static, so every instance in the process shares this one client and its connection.
	 */
	private static TelnetClient telnetClient = new TelnetClient();
	private InputStream in;
	private PrintStream out;

	private static boolean verbose = false;

	public static final String ECHO_ID = "%94ofjERCB";
	private static final String ECHO_COMMAND = "echo " + ECHO_ID;

	public TelnetRemoteExecution(String host, String port, String username, String password) {
		TerminalTypeOptionHandler opHandlerTerminalType = new TerminalTypeOptionHandler("dumb", true, true, true, true);
		SuppressGAOptionHandler opHandlerSPBTGT = new SuppressGAOptionHandler(true, true, true, true);

		try {
			telnetClient.addOptionHandler(opHandlerTerminalType);
			telnetClient.addOptionHandler(opHandlerSPBTGT);
		} catch (InvalidTelnetOptionException | IOException e) {
			System.err.println("Jamaica Plugin:Error registering telnet option handlers: " + e.getMessage());
		}

		// "<nil>" is the placeholder for an absent value; for the port it means telnet's default
		// port 23.
		if (port.equals("<nil>"))
			port = "23";

		int telnetPort = 23;
		try {
			// If parsing fails, telnetPort keeps 23.
			telnetPort = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			System.err.println("Jamaica Plugin: Error in parsing port. Port 23 is used.");
		}
		
		try {
			if (verbose)
				System.err.print("Connecting to " + host + ":" + telnetPort + " ... ");
			telnetClient.connect(host, telnetPort);
			if (verbose)
				System.err.println("done.");
		} catch (IOException e) {
			System.err.println("Jamaica Plugin: Error connecting to remote host " + host + ":" + telnetPort);
			System.exit(1);
		}

		in = telnetClient.getInputStream();
		out = new PrintStream(telnetClient.getOutputStream());

		if (username.equals("<nil>"))
			username = "";

		if (password.equals("<nil>"))
			password = "";

		if (verbose)
			System.err.print("Waiting for login prompt... ");
		// Matching on "ogin:" accepts the prompt whether it reads "login:" or "Login:".
		readUntil("ogin:");
		if (verbose)
			System.err.println("done.");
		write(username);

		// The password prompt is awaited only when a password is given, so an empty or "<nil>"
		// password skips it.
		if (password.length() > 0) {
			if (verbose)
				System.err.print("Waiting for password prompt... ");
			readUntil("assword:");
			if (verbose)
				System.err.println("done.");
			write(password);
		}
		// Consumes the rest of the line after the login input.
		readUntil("\n");
	}

	public static void main(String[] args) {
		String telnetHost = "<nil>";
		String telnetPort = "<nil>";
		String username = "<nil>";
		String password = "<nil>";
		String remoteDir = "<nil>";
		String remoteFile = "<nil>";
		String command = "<nil>";
		// Arguments in order: host, port, user, password, remote directory, remote file, verbose
		// flag, remove flag, command, then extra command arguments.
		int removeAfter = 0;
		
		try {
			telnetHost = args[0];
			telnetPort = args[1];
			username = args[2];
			password = args[3];
			remoteDir = args[4];
			remoteFile = args[5];
			
			// Any value other than "false" turns verbose output on.
			if (args[6].equals("false"))
				verbose = false;
			else
				verbose = true;
			
			// Only the exact value "true" asks for the file to be removed afterwards.
			if (args[7].equals("true"))
				removeAfter = 1;
			else
				removeAfter = 0;
			
			command = args[8];
			
			// Each non-empty extra argument is appended in double quotes, so args[8] "./app" with
			// args[9] "a b" gives ./app "a b".
			for (int i = 9; i < args.length; i++) {
				if (args[i].length() > 0) 
					command += " \"" + args[i] + "\"";
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Jamaica Plugin: ArrayIndexOutOfBounds in program args");
			e.printStackTrace();
		}

		if (verbose)
			System.err.println("Executing application on target.\n");

		TelnetRemoteExecution telnet = new TelnetRemoteExecution(telnetHost, telnetPort, username, password);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		telnet.sendCommand("cd " + remoteDir, verbose);
		telnet.sendCommand("chmod 755 " + remoteFile, verbose);

		// The command's own output is always printed, while the cd, chmod and rm steps print only
		// in verbose mode.
		telnet.sendCommand(command, true);
		
		if (removeAfter != 0)
			telnet.sendCommand("rm -f " + remoteFile, verbose);

		telnet.sendCommand(ECHO_COMMAND, true);

		try {
			// wait to be sure the output of the last command will be showed in a correct way
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		telnet.disconnect();
	}

	/**
	 * Reads further characters after <code>c</code> as long as they match
	 * <code>searchString</code>. Returns the characters read on a mismatch,
	 * or null if the whole search string was matched.
	 */
	private String parseID(char c, String searchString) {
		// Example with searchString "%94": after '%' a read of '9' still matches, but a read of
		// 'x' ends the loop and returns "%9x".
		StringBuffer ouputBuffer = new StringBuffer();
		ouputBuffer.append(c);

		for (int i = 1; i < searchString.length(); i++) {
			try {
				ouputBuffer.append((char) in.read());
				if (!searchString.startsWith(ouputBuffer.toString()))
					return ouputBuffer.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String readUntil(String pattern) {
		return readUntil(pattern, false);
	}

	public String readUntil(String pattern, boolean printOutput) {

		try {
			// The buffer is checked only when the pattern's last character arrives, which avoids a
			// suffix test on every character.
			char lastChar = pattern.charAt(pattern.length() - 1);
			StringBuffer sb = new StringBuffer();
			int nextChar = in.read();
			if (nextChar < 0)
				return null;
			char tmpChar = (char) nextChar;

			while (true) {
				// Characters the marker checks consume are printed but not added to sb.
				if (printOutput) {
					// Check if match at the current character
					if (tmpChar == ECHO_ID.charAt(0)) {
						/*
						 * Check if it is the right command.
						 */
						String restString = parseID(tmpChar, ECHO_ID);
						// The echo's output: the command before it has ended
						if (restString == null)
							return null;
						else
							System.out.print(restString);
					}
					else if (tmpChar == ECHO_COMMAND.charAt(0)) {
						// The echo command itself, which a terminal may echo before the command's output
						String restString = parseID(tmpChar, ECHO_COMMAND);
						if (restString != null)
							System.out.print(restString);
					}
					else
						System.out.print(tmpChar);
				}

				sb.append(tmpChar);

				if (tmpChar == lastChar) {
					// A buffer beginning with a newline and the marker has that prefix removed, so
					// a marker at the very start of the read is not taken as the match.
					if (sb.toString().startsWith("\n" + ECHO_ID)) {
						sb.delete(0, 1 + ECHO_ID.length());
					}

					if (sb.toString().endsWith(pattern)) {
						// For the echo command pattern, the text before that command is returned
						// instead of the whole buffer.
						if (pattern.equals(ECHO_COMMAND)) {
							String toReturn = sb.toString();
							return toReturn.substring(0, toReturn.length() - ECHO_COMMAND.length());
						}
						else
							return sb.toString();
					}
				}
				nextChar = in.read();
				if (nextChar < 0)
					return null;
				tmpChar = (char) nextChar;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void write(String value) {
		try {
			out.println(value);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks until a newline followed by the marker is read, or the stream ends.
	 */
	public void sendCommand(String command, boolean verbose) {
		try {
			write(command);
			write(ECHO_COMMAND);
			readUntil("\n" + ECHO_ID, verbose);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void disconnect() {
		try {
			if (telnetClient.isConnected()) {
				telnetClient.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
