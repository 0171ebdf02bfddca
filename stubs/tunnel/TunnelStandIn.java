// Stands in for the device VPN tunnel (Android VpnService + OpenVPN engine), which is a host part
// that is not rebuilt here. It opens a plain TCP connection to the profile's server, so the
// connection states OpenVPNService reports come from a real attempt.
package tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TunnelStandIn {

    private final Socket socket = new Socket();

    /**
     * Connects to host:port within 5 seconds. True when the tunnel is up.
     */
    public boolean open(String host, String port) {
        try {
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 5000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Blocks until the server ends the connection or close is called.
     */
    public void waitUntilDown() {
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            while (in.read(buffer) != -1) {
            }
        } catch (IOException e) {
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
