package com.norrerel.jamaica.eclipse.target;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.net.io.Util;
import org.apache.commons.net.telnet.TelnetClient;

/**
 * Little helper class to run an interactive shell on the board.
 */
public class TelnetInteractive
{
    /** The telnet object */
    private TelnetClient telnet = new TelnetClient();
    /** The input-stream */
    private InputStream in;
    /** The output-stream */
    private PrintStream out;
    
    public static void main(String[] args)
    {
        String host     = "<nil>";
        String port     = "<nil>";
        String username = "<nil>";
        String password = "<nil>";
        boolean login     = false;

        try {
            // On too few arguments the ones already read are kept and the rest stay "<nil>".
            host      = args[0];
            port      = args[1];
            username  = args[2];
            password  = args[3];
            // Any value except exactly "true" leaves login off.
            if(args[4].equals("true")) {
                login = true;
            } else {
                login = false;
            }
        }
        catch(ArrayIndexOutOfBoundsException e) {
            System.err.println("Jamaica Plugin: ArrayIndexOutOfBounds in program args");
            e.printStackTrace();
        }


        TelnetInteractive ti = new TelnetInteractive(host,port,username,password,login);

        // Here we finally handle interactivity.
        readWrite(ti.getInputStream(), ti.getOutputStream(),System.in,System.out);
        try {
            ti.getInputStream().close();
            ti.getOutputStream().close();
        }
        catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
        System.exit(0);
    }

    /**
     * Constructor.
     * Connects and logs in the server and handle errors.
     * 
     * @param host     The host name.
     * @param port     The port where the telnet server is running.
     * @param username The username.
     * @param password The password.
     * @param login    True if the shell has to log in.
     */
    public TelnetInteractive(String host, String port, String username, String password, boolean login)
    {
        if(host.equals("<nil>")) {
            System.err.println("Jamaica Plugin: Please specify a host name");
            System.exit(1);
        }
        if(port.equals("<nil>")) {
            port = "23";
        }

        int int_port = 23;

        try {
            // A port like "abc" falls back to 23.
            int_port = Integer.parseInt(port);
        }
        catch(NumberFormatException nfe) {
            System.err.println("Jamaica Plugin: Error in parsing port. Port 23 is used.");
        }

        // telnet connect and error handling.
        try {
            telnet.connect(host,int_port);
        }
        catch(IOException ioexception) {
            ioexception.printStackTrace();
            System.exit(1);
        }

        // get input and output stream.
        this.in = telnet.getInputStream();
        this.out = new PrintStream(telnet.getOutputStream());
    
        if(login)
        {
            // With login on but no username given, an empty line is still sent at the prompt.
            if(username.equals("<nil>")) 
                username = "";
            if(password.equals("<nil>"))
                password = "";

            // Matching "ogin:" accepts both "login:" and "Login:" prompts.
            this.readUntil("ogin:");
            this.write(username);
            
            /* Password */
            if(password.length() > 0) 
            {
                this.readUntil("assword:");
                this.write(password);
            }
        }
    }

    /**
     * Copies the streams in both directions until the remote input ends.
     * 
     * @param remoteInput  Stream coming from the telnet server.
     * @param remoteOutput Stream going to the telnet server.
     * @param localInput   Local input forwarded to the server.
     * @param localOutput  Local output receiving the server's data.
     */
    public static final void readWrite(final InputStream remoteInput, final OutputStream remoteOutput,
                                       final InputStream localInput, final OutputStream localOutput)
    {
        Thread reader, writer;

        reader = new Thread()
            {
                public void run()
                {
                    int ch;

                    try {
                        while(!Thread.interrupted() && (ch = localInput.read()) != -1)
                        {
                            remoteOutput.write(ch);
                            remoteOutput.flush();
                        }

                    }
                    catch(IOException e) {}
                }
            };

        writer = new Thread()
            {
                public void run()
                {
                    try {
                        Util.copyStream(remoteInput, localOutput);
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                        System.exit(1);
                    }
                }
            };

        writer.setPriority(Thread.currentThread().getPriority() + 1);

        writer.start();
        // Daemon status keeps a read blocked on the local input from holding the JVM open once the
        // server side ends.
        reader.setDaemon(true);
        reader.start();

        try {
            // Returns only after the server's stream ends or copying fails, which exits the
            // process.
            writer.join();
            // Interruption is only checked between reads, so a reader blocked in read() stays
            // there; exit relies on the daemon flag and System.exit.
            reader.interrupt();
        }
        catch(InterruptedException e) {}
    }

    /**
     * Reads the input-stream until it reads the string s and returns the read characters.
     * @param s The string it is reading until. 
     */
    public String readUntil(String s)
    {
        try
        {
            /* lastChar is needed to find a new 's' in  the stream */
            char lastChar = s.charAt(s.length() - 1);
            StringBuffer sb = new StringBuffer(); 

            /* This is after all not very pretty */
            int read = in.read();
            while(true)
            {
                /* The stream ended before 's' was found */
                if(read == -1)
                    return null;
                // Each byte becomes one char, so multi-byte characters are not decoded; read text
                // is also echoed to the console.
                char ch = (char)read;
                System.out.print(ch);
                sb.append(ch);
                // Comparing the whole buffer only when the last character of s arrives avoids an
                // endsWith test on every byte read.
                if(ch == lastChar)
                    if(sb.toString().endsWith(s))
                        break;
                
                read = in.read();
            }
            
            return sb.toString();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }	

    /**
     * Writes s to the output-stream.
     */
    public void write(String s)
    {
        try
        {
            // println adds the line separator that ends each reply to a prompt.
            out.println(s);
            // Flushing sends the line at once instead of leaving it buffered.
            out.flush();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public InputStream getInputStream() {return this.in;}
    public PrintStream getOutputStream() {return this.out;}	
    
}
