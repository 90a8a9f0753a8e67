/*
 * Stand-in for the TINI temperature logger board, a device that this project does not rebuild.
 * It listens on the board's port 5588 and answers every connection in the board's wire format:
 * a big-endian int count, then per reading a long millisecond timestamp and a double temperature.
 * The readings come from a text file, read afresh at each connection, one reading a line:
 * "<epoch milliseconds> <temperature in degrees C>"; blank lines are skipped.
 *
 * Run: java stubs/TemperatureLoggerServer.java <readings file>
 */
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

public class TemperatureLoggerServer extends Thread
{
    private static final int PORT = 5588;

    private ServerSocket serverSocket;
    private File readingsFile;

    public TemperatureLoggerServer(File readingsFile) throws IOException
    {
        this.readingsFile = readingsFile;
        serverSocket = new ServerSocket(PORT);
        setDaemon(true);
    }

    public void run()
    {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                Vector<String[]> readings = new Vector<String[]>(); // The non-blank lines, split in two
                for (String line : Files.readAllLines(readingsFile.toPath())) {
                    if (!line.isBlank())
                        readings.addElement(line.trim().split("\\s+"));
                }
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                out.writeInt(readings.size());
                for (String[] fields : readings) {
                    out.writeLong(Long.parseLong(fields[0]));
                    out.writeDouble(Double.parseDouble(fields[1]));
                }
                out.flush();
            } catch (IOException | RuntimeException e) {
                if (!serverSocket.isClosed())
                    System.err.println("TemperatureLoggerServer: " + e);
            }
        }
    }

    public void close() throws IOException
    {
        serverSocket.close();
    }

    public static void main(String[] args) throws IOException
    {
        TemperatureLoggerServer server = new TemperatureLoggerServer(new File(args[0]));
        System.out.println("Serving " + args[0] + " on port " + PORT);
        server.run();
    }
}
