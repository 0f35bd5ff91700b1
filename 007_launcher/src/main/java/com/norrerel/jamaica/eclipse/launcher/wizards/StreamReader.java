/*
 * Runs as its own thread and drains one process stream into a buffer owned by the caller until the
 * stream ends, so the process can keep writing while another thread polls it. Read and close
 * errors are logged and kept rather than thrown, and the owner checks them through getFailure.
 */
package com.norrerel.jamaica.eclipse.launcher.wizards;

import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.IProgressMonitor;

/*
 * Reads a process stream line by line into a buffer, reporting one unit of
 * work per line to the monitor, if one is given.
 */
class StreamReader extends Thread {
    
    private InputStream is;
    private StringBuffer sb;
    private IProgressMonitor mon;
    /**
     * Set by this reader thread; stays null when the stream was read and closed without error.
     */
    private Exception failure = null;
    
    public StreamReader(InputStream is, StringBuffer sb,
            IProgressMonitor m) {
        super();
        this.is = is;
        this.sb = sb;
        mon = m;
    }
    
    public Exception getFailure() {
        return failure;
    }
    
    @Override
    public void run() {
        BufferedReader b = new BufferedReader(new InputStreamReader(is));
        String line = null;
        try {
            while ((line = b.readLine()) != null) {
                sb.append(line + System.lineSeparator() );
                if(mon != null){
                    mon.worked(1);
                }
            }
        } catch (IOException e) {
            failure = e;
            LauncherPlugin.log(e);
        } finally {
            if (b != null) {
                try {
                    b.close();
                } catch (IOException e) {
                    // Keeps the first failure, so a read error is not replaced by a later close
                    // error.
                    failure = (failure == null) ? e : failure;
                    LauncherPlugin.log(e);
                }
            }
        }
    }
}
