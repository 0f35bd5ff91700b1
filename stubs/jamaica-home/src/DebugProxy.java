/*
 * Stand-in for the distribution's debug proxy (a plain stand-in, not the product): offers a port to the
 * debugger and forwards the connection to the VM's debug port, retrying until the VM listens.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class DebugProxy {
    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[1]));
        Socket debugger = server.accept();
        String host = args[0].substring(0, args[0].lastIndexOf(':'));
        int port = Integer.parseInt(args[0].substring(args[0].lastIndexOf(':') + 1));
        Socket vm = null;
        for (int i = 0; vm == null; i++) {
            try {
                vm = new Socket(host, port);
            } catch (java.io.IOException e) {
                if (i > 200) throw e;
                Thread.sleep(50);
            }
        }
        pump(debugger.getInputStream(), vm.getOutputStream());
        pump(vm.getInputStream(), debugger.getOutputStream());
    }

    private static void pump(final InputStream in, final OutputStream out) {
        new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = in.read(buf)) > 0; out.flush())
                    out.write(buf, 0, n);
            } catch (java.io.IOException e) {
                // connection closed
            }
            System.exit(0);
        }).start();
    }
}
