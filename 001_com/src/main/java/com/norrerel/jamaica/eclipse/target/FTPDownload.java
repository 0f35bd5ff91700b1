/*
 * Uploads a built application to a target over FTP, running as a program of its own. main reads
 * seven positional arguments; the constructor connects with Apache Commons Net FTPClient and logs
 * in. main then sets binary passive mode, changes to the remote directory, and stores the local
 * file under the program name. PrintCommandListener echoes protocol traffic to standard output.
 * The result reaches the caller as the exit code: 1 after a failed connect, login or directory
 * change, or when the static error flag is set, and 0 otherwise.
 */
package com.norrerel.jamaica.eclipse.target;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCommand;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamException;

public class FTPDownload {
	/**
	 * Each instance owns its client, which getFtpClient hands to main after the constructor has
	 * connected and logged in.
	 */
	private FTPClient ftpClient = new FTPClient();
	/**
	 * Shared by the constructor and main, and read only at the end of main to pick the exit code.
	 */
	private static boolean error = false;
	int reply;

	public FTPDownload(String host, String port, String username, String password) {
		
		// A "<nil>" port means none was given and becomes 21. A non-numeric port such as "abc"
		// also ends up as 21, because portNumber keeps its initial value when parsing fails.
		if(port.equals("<nil>")) { //$NON-NLS-1$
			port = "21"; //$NON-NLS-1$
		}
		
		int portNumber = 21;
		
		try {
			portNumber = Integer.parseInt(port);
		} catch (NumberFormatException e1) {
			System.err.println("Jamaica Plugin: Error in parsing port. Port 21 is used."); //$NON-NLS-1$
		}
		
		// connect using FTP
        try {
            ftpClient.connect(host, portNumber);
            System.out.println("Connected to " + host + ":" + port); //$NON-NLS-1$ //$NON-NLS-2$
            reply = ftpClient.getReplyCode();
            // A negative reply only disconnects and prints a message. The constructor still goes
            // on to the login step.
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                System.err.println("FTP server refused connection."); //$NON-NLS-1$
            }
        } catch (IOException e) {
        	if (ftpClient.isConnected()) {
        		try { ftpClient.disconnect();} catch (IOException f) {}
        	}
	    	 System.err.println("Could not connect to server."); //$NON-NLS-1$
        	e.printStackTrace();
            // An I/O failure while connecting ends the whole JVM with code 1, skipping the rest of
            // main.
            System.exit(1);
        }

        // login
        try {
    		// A rejected login logs out and exits with 1. An IOException instead sets the error
    		// flag and lets main continue on the same client.
    		if (!ftpClient.login(username, password)) {
    			ftpClient.logout();
    			System.err.println("Jamaica Plugin: Could not login to FTP server"); //$NON-NLS-1$
    			error = true;
    			System.exit(1);
    		}
        } catch (IOException e) {
            error = true;
            e.printStackTrace();
        }
	}
	
	public static void main(String[] args) {
		String host = "<nil>";
		String port = "21";
		String user = "<nil>";
		String password = "<nil>";
		String remoteDirectory = "<nil>";
		String programName = "<nil>";
		String pathBuiltApplication = "<nil>";
		
		// try to read args
		try {
			// Arguments are read by position. If fewer than seven are given, the ones already read
			// are kept and the rest stay "<nil>"; with five arguments, for example, the local path
			// is "<nil>" and opening it normally fails, which sets the error flag.
			host = args[0];
			port = args[1];
			user = args[2];
			password = args[3];
			remoteDirectory = args[4];
			programName = args[5];
			pathBuiltApplication = args[6];
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Jamaica Plugin: ArrayIndexOutOfBounds in program args"); //$NON-NLS-1$
			e.printStackTrace();
		}
		
		FTPDownload ftpDownload = new FTPDownload(host, port, user, password);
		FTPClient ftpClient = ftpDownload.getFtpClient();
		// PrintCommandListener is an inner class, so it is created through the ftpDownload
		// instance.
		ProtocolCommandListener listener = ftpDownload.new PrintCommandListener(
				new PrintWriter(System.out));
		ftpClient.addProtocolCommandListener(listener);
		FileInputStream stream = null;


		try {
            System.out.println("Remote system is " + ftpClient.getSystemName()); //$NON-NLS-1$
            // Binary mode sends the file bytes unchanged. Passive mode makes the client open the
            // data connections.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            // use local passive mode
            ftpClient.enterLocalPassiveMode();
			
            // The local file is opened before the directory change, so a missing file skips the
            // upload entirely and sets the error flag.
            stream = new FileInputStream(pathBuiltApplication);
            
            // CWD is sent as a raw command, so success is judged from the reply code that follows.
            ftpClient.sendCommand(FTPCommand.CWD, remoteDirectory);
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                System.err.println("Jamaica Plugin: Error changing to directory '" + remoteDirectory + "'!"); //$NON-NLS-1$ //$NON-NLS-2$
                System.err.println("Check the entry 'Remote Directory' of your JamaicaVM Target Site Configuration."); //$NON-NLS-1$
            	// close connection
            	if(ftpClient.isConnected()) {
            	      try { ftpClient.disconnect();} catch (IOException f) {}            		
            	}
            	// System.exit does not run the finally block below. The input stream is left to
            	// the ending process.
            	System.exit(1);
            }
            
            // The file is stored under programName, relative to the directory just entered. A
            // false result sets the error flag, but logout still runs.
            if (!ftpClient.storeFile(programName, stream)) {
            	System.err.println("Jamaica Plugin: Error saving file on target."); //$NON-NLS-1$
            	error = true;
            }         

    		ftpClient.logout();

        } catch (CopyStreamException e) {
            System.err.println("Jamaica Plugin: Error while saving file."); //$NON-NLS-1$
            // Only the part after the last separator is printed. For example, "/work/out/app" is
            // shown as "app" together with its size, next to the byte count transferred before the
            // failure.
            System.err.println("Disk space required by '" + pathBuiltApplication.substring(pathBuiltApplication.lastIndexOf(File.separatorChar) + 1) + "': " + new File(pathBuiltApplication).length() + " Bytes"); //$NON-NLS-1$ //$NON-NLS-2$
            System.err.println("Transfered so far: " + e.getTotalBytesTransferred() + " Bytes"); //$NON-NLS-1$ //$NON-NLS-2$
            System.err.println("Not enough free disk space on target!"); //$NON-NLS-1$
            error = true;
        } catch (FTPConnectionClosedException e) {
            System.err.println("Server closed connection."); //$NON-NLS-1$
            error = true;
            e.printStackTrace();
        } catch (IOException e) {
        	error = true;
            e.printStackTrace();
        }
        finally {
            // Runs after every outcome that does not exit early, so the stream is closed and the
            // client disconnected before the exit code is chosen.
            if (stream != null) {
                try { stream.close(); } catch (IOException f) {}
            }
            if (ftpClient.isConnected()) {
                try {
                	ftpClient.disconnect();
                } catch (IOException f) {
                    // do nothing
                }
            }
        }		
		
		// exit with code 0 (success) or 1 (error)
		System.exit(error ? 1 : 0);
	}
	
	/**
	 * Prints each command sent and each reply received, flushing after every message so the
	 * traffic shows up while the transfer runs.
	 */
	private class PrintCommandListener implements ProtocolCommandListener {
		private PrintWriter __writer;

		public PrintCommandListener(PrintWriter writer)
		{
		    __writer = writer;
		}

		public void protocolCommandSent(ProtocolCommandEvent event)
		{
		    __writer.print(event.getMessage());
		    __writer.flush();
		}

		public void protocolReplyReceived(ProtocolCommandEvent event)
		{
		    __writer.print(event.getMessage());
		    __writer.flush();
		}
	}

	public FTPClient getFtpClient() {
		return ftpClient;
	}
}
