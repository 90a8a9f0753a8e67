import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

/** 
 * TINITemperatureLoggerClient.java version 1.1
 *
 * This applet displays the temperature readings from the TINI Temperature Logger
 * in both a text form, as well as plot in the applet's GraphPanel.
 *
 */
public class TINITemperatureLoggerClient extends JApplet
{
    private static final boolean DEBUG = false;

    private static final int PORT = 5588;
    private static final String SERVER = System.getProperty("logger.host", "logger-host.example");
    private static final int TIMEOUT = 5000; // Connect and read timeout in milliseconds
    private static final String ACQUIRE_BUTTON = "Acquire Logs";
    private static final int FRAME_X = 600;
    private static final int FRAME_Y = 400;
    private static final int YAXIS_TICKS = 10;
    private static final double MIN_TEMP = -40.0; // Candidate minimum temperatures
    private static final double MAX_TEMP = 100.0; // Candidate maximum temperatures

    private JPanel statusPanel = new JPanel();
    private JButton acquireButton = new JButton(ACQUIRE_BUTTON);
    private JTextArea temperatureTextArea = new JTextArea(20, 30);
    private JTextField statusTextField = new JTextField(20);
    private GraphPanel graphPanel = new GraphPanel();
    /**
     * Two decimal places for the y-axis temperature labels.
     */
    DecimalFormat myFormatter = new DecimalFormat("#.00"); 

    private ButtonListener buttonListener = new ButtonListener();
    private TemperatureLogger temperatureLogger = new TemperatureLogger();

    /**
     * A single temperature reading with the time it was taken.
     */
    private class TemperatureLog
    {
        private long timestamp = 0;
        private double temperature = 0.0;

        TemperatureLog(long timestamp, double temperature)
        {
            this.timestamp = timestamp;
            this.temperature = temperature;
        }

        private long getTimestamp() { return timestamp; }
        private Date getTimestampDate() { return new Date(timestamp); }
        private double getTemperature() { return temperature; }
    }

    /**
     * Downloads the temperature readings from the server and keeps their ranges.
     */
    private class TemperatureLogger
    {
        /**
         * This stays null until a connection has been made. isValid() and getLogs() test it before
         * the plot or text view touch the readings.
         */
        private Vector temperatureLogs = null; // A vector of TemperatureLogs
        private int size = 0;           // The number elements in the vector
        private long minTimestamp = 0;  // Oldest of all readings
        private long maxTimestamp = 0;  // Newest of all readings
        private double minTemperature = 0.0;
        private double maxTemperature = 0.0;

        private void setMaxMin(int entry, TemperatureLog log)
        {
            // Entry 0 seeds all four extremes from the first reading, so ranges from a previous
            // download do not carry over into this one.
            if (entry == 0) {
                minTimestamp = log.getTimestamp();
                maxTimestamp = log.getTimestamp();
                minTemperature = log.getTemperature();
                maxTemperature = log.getTemperature();
            } else {
                minTimestamp = (minTimestamp < log.getTimestamp() ? minTimestamp : log.getTimestamp());
                maxTimestamp = (maxTimestamp > log.getTimestamp() ? maxTimestamp : log.getTimestamp());
                minTemperature = (minTemperature < log.getTemperature() ? minTemperature : log.getTemperature());
                maxTemperature = (maxTemperature > log.getTemperature() ? maxTemperature : log.getTemperature());
            }
        }

        private boolean readLogger()
        {
            Socket socket = null;
            DataInputStream dataInputStream = null;

            try {
                // The download runs on the event thread, so a logger that does not answer fails
                // after TIMEOUT instead of holding the window indefinitely.
                socket = new Socket();
                socket.connect(new InetSocketAddress(InetAddress.getByName(SERVER), PORT), TIMEOUT);
                socket.setSoTimeout(TIMEOUT);
                dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

                // Wire format is a big-endian int count, then that many pairs of a long
                // millisecond timestamp and a double temperature. A count of zero or less reads no
                // pairs and leaves the vector empty.
                int readingsCount = dataInputStream.readInt();
                TemperatureLog temperatureLog = null;
                // The vector is replaced before any reading arrives. If an IOException hits
                // mid-stream, it keeps the readings read so far, and isValid() then reports true.
                temperatureLogs = new Vector();
                size = 0;
                for (int reading = 0; reading < readingsCount; reading++) {
                    temperatureLog = new TemperatureLog(dataInputStream.readLong(), dataInputStream.readDouble());
                    temperatureLogs.addElement(temperatureLog);
                    setMaxMin(reading, temperatureLog);
                    // size is reset with the vector and updated after each added reading, so it
                    // tracks the vector.
                    size = temperatureLogs.size();
                }

            } catch (IOException ioe) {
                System.out.println("Error downloading readings:"+ioe.getMessage());
                ioe.printStackTrace();
                return false;

            } finally {
                // The socket and stream are closed whether the download succeeded or not. An
                // IOException while closing makes the method return false.
                try { 
                    if (socket != null)
                        socket.close();
                    if (dataInputStream != null)
                        dataInputStream.close();
                } catch (IOException ioe1) {
                    return false;
                }

            }
            return true;
        }

        private boolean isValid() 
        { 
            if (temperatureLogs != null)
                return true;
            else
                return false;
        }

        private int getSize() { return size; }
        private long getMinTimestamp() { return minTimestamp; }
        private long getMaxTimestamp() { return maxTimestamp; }

        private double getMinTemperature() { return minTemperature; }
        private double getMaxTemperature() { return maxTemperature; }

        /**
         * Display the log entries in a String format with each 1
         * log entry per line. And readings include a timestamp and
         * a temperature.
         *
         * @return the String object that represents all log entries.
         */
        private String displayLogger()
        {
            StringBuffer sbuf = new StringBuffer();

            if (temperatureLogs != null) {
                TemperatureLog temperatureLog = null;

                int i = 0;
                // Entries are numbered from 0 in download order, not in timestamp order.
                for(Enumeration e = temperatureLogs.elements(); e.hasMoreElements(); i++) {
                    temperatureLog = (TemperatureLog)e.nextElement();
                    sbuf.append("Entry "+i+":"+temperatureLog.getTimestampDate());
                    sbuf.append(", TEMP="+temperatureLog.getTemperature()+"\n");
                }
                sbuf.append("Total readings="+getSize()+"\n");
            }

            return sbuf.toString();
        }

        private Enumeration getLogs()
        {
            if (temperatureLogs != null)
                return temperatureLogs.elements();
            else
                return null;
        }
    }

    /**
     * The GraphPanel is the Graph JComponent area for displaying the temperature
     * readings plot that are saved in TemperatureLogger object.
     *
     * See paintComponent() method for the details of the plot drawing. 
     *   
     * See TemperatureLog for the two attributes on which the plot is based.
     */
    class GraphPanel extends JPanel
    {
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            int panelWidth = getWidth();
            int panelHeight= getHeight();

            // Make the local variables X and Y, because the coordinate system
            // of this panel is different from the Swing coordinate system.
            // Allow 5% for each  of the x and Y axis lines.
            int currentX = 0;
            int currentY = 0;
            int previousX = 0;
            int previousY = 0;
            // The x-axis sits 5% of the height above the bottom, and the y-axis sits 10% of the
            // width in from the left. For example, a 400 x 600 panel gives 20 and 60.
            int yAxisY = (int)(panelHeight * 0.05);
            int xAxisX = (int)(panelWidth * 0.10);

            g.setColor(Color.BLUE);
            // Draw the x-Axis along the bottom
            g.drawLine(0, panelHeight-yAxisY, panelWidth, panelHeight-yAxisY);  
            // Draw the y-Axis along the left side
            g.drawLine(xAxisX, 0, xAxisX, panelHeight);  

            // Calculate the width and height of the workspace.
            int xWorkSpace = panelWidth - xAxisX;
            int yWorkSpace = panelHeight - yAxisY;

            // recordCount is the number of readings and drives the x gridline count and spacing.
            int recordCount = temperatureLogger.getSize();

            TemperatureLog temperatureLog = null;
            long minTimestamp = temperatureLogger.getMinTimestamp();
            if (DEBUG) System.out.println("minTimestamp="+minTimestamp);

            // If logs are available for plotting, then plot them!
            //
            if (temperatureLogger.isValid()) {
                // By subtracting off the minimum timestamp value, we assure
                // that the plotting value (temperature, timestamp) start
                // at 0.
                long newMinTimestamp = (temperatureLogger.getMinTimestamp()-minTimestamp);
                long newMaxTimestamp = (temperatureLogger.getMaxTimestamp()-minTimestamp);
                if (DEBUG) System.out.println("newMinTimestamp="+newMinTimestamp);
                if (DEBUG) System.out.println("newMaxTimestamp="+newMaxTimestamp);
                
                // Convert the timestamps from milliseconds to the seconds.
                //
                long minSeconds = newMinTimestamp / 1000;
                long maxSeconds = newMaxTimestamp / 1000;

                // Calculate realistic temperature range.  That is, scale it by 5.
                double realMinTemperature = temperatureLogger.getMinTemperature();
                double realMaxTemperature = temperatureLogger.getMaxTemperature();
                double minTemperature = bestFitLower(realMinTemperature, MIN_TEMP);
                double maxTemperature = bestFitUpper(realMaxTemperature, MAX_TEMP);

                // Pixels per second across the x workspace. For example, 540 px over 5400 s gives
                // 0.1 px/s. yPlotScale below is pixels per degree over the rounded temperature
                // range.
                double xPlotScale = (double)xWorkSpace/(maxSeconds-minSeconds);
                double yPlotScale = yWorkSpace/(maxTemperature-minTemperature);    
                // Seconds per record index, so the gridline loop below spaces its recordCount + 1
                // lines evenly by index across the plotted time span.
                double xAxisScale = ((double)(maxSeconds-minSeconds) / recordCount);
                double yAxisScale = ((maxTemperature - minTemperature) / YAXIS_TICKS);

                if (DEBUG) System.out.println("GraphPanel:recordCount="+recordCount);
                if (DEBUG) System.out.println("GraphPanel:workspace="+xWorkSpace+", "+yWorkSpace);
                if (DEBUG) System.out.println("GraphPanel:scale="+xPlotScale+", "+yPlotScale);
                if (DEBUG) System.out.println("GraphPanel:size="+temperatureLogger.getSize());
                if (DEBUG) System.out.println("GraphPanel:timestamps="+minSeconds+", "+maxSeconds);
                if (DEBUG) System.out.println("GraphPanel:temperatures="+minTemperature+", "+maxTemperature);
                if (DEBUG) System.out.println("GraphPanel:axis="+xAxisScale+", "+yAxisScale);

                // Label Axis and set color for drawing the temperature plot 
                //
                // X-Axis - Draw it first before setting the plot color
                String xAxis = null;
                g.setColor(Color.BLUE);
                // Use a smaller font size
                g.setFont(new Font("Serif", Font.ITALIC, 10));
                for(int i = 0;  i <= recordCount; i++) { 
                    // Get the X coordinate
                    currentX = xAxisX + (int)(i * xAxisScale * xPlotScale);

                    // Modify the X Axis to label HOUR, based on seconds when days span from 0-24 hours
                    int xAxisGridSize = 1;
                    int xAxisHourSize = 10;
                    
                    // Grid density depends on record count. Above 144 records, every 48th index is
                    // labelled and every 4th gets a line. Above 60, every 24th is labelled and
                    // every 2nd gets a line. Otherwise every 10th is labelled and every index gets
                    // a line.
                    if (recordCount > (6 * 24)) {
                        xAxisGridSize = 4;
                        xAxisHourSize = 12*4;
                    } else if (recordCount > 60) {
                        xAxisGridSize = 2;
                        xAxisHourSize = 24;
                    }
                    
                    // The label test comes first, so labelled indexes get the tall yellow line
                    // instead of a plain grid line. The label text is the index i.
                    if (i % xAxisHourSize == 0) {
                        xAxis = "Hour "+Integer.toString(i);
                        g.setColor(Color.BLACK);
                        // Labels sit half the left margin below the x-axis; plain grid lines start
                        // a third of it below.
                        g.drawString(xAxis, currentX, (panelHeight-yAxisY)+xAxisX/2);
                        g.setColor(Color.YELLOW);
                        g.drawLine(currentX, (panelHeight-yAxisY)+xAxisX/2, currentX, 0);  
                        g.setColor(Color.BLUE);
                    } else if (i % xAxisGridSize == 0) {
                        g.drawLine(currentX, (panelHeight-yAxisY)+xAxisX/3, currentX, 0);  
                    }
                }

                // Y-Axis - Plot the labels first before the points
                String yAxis = null;
                // Eleven lines, for i = 0 to 10, run from minTemperature to maxTemperature. For
                // example, a range of 20 to 30 gives yAxisScale 1.0 and labels 20.00 through
                // 30.00.
                for(int i = 0;  i <= YAXIS_TICKS; i++) {
                    currentY = (panelHeight-yAxisY) - (int)(i * yAxisScale * yPlotScale);

                    yAxis = myFormatter.format((i * yAxisScale) + minTemperature);
                    // Tick lines start two thirds of the way into the left margin, leaving the
                    // first third for the label text.
                    g.drawLine((xAxisX * 2 / 3), currentY, xWorkSpace+xAxisX, currentY);
                    g.drawString(yAxis,0,currentY+10);
                }

                // Plot the data!
                //
                currentX = 0;
                currentY = 0;
                previousX = 0;
                previousY = 0;
                double plotTemperature = 0.0;
                long plotTimestamp = 0;
                // Code to keep track of the 1st point to draw a line.
                g.setColor(Color.RED);
                int i = 0;
                for(Enumeration e = temperatureLogger.getLogs(); e.hasMoreElements(); i++) {
                    // Calculate the current position of plot points based on
                    // the corresponding temperature range and milliseconds range.
                    temperatureLog = (TemperatureLog)e.nextElement();

                    // The oldest timestamp is subtracted and milliseconds become seconds, the same
                    // units as minSeconds and xPlotScale.
                    plotTimestamp = ((temperatureLog.getTimestamp()-minTimestamp) / 1000);

                    plotTemperature = temperatureLog.getTemperature();
                    if (DEBUG) System.out.println("GraphPanel:plotTimestamp="+plotTimestamp);
                    if (DEBUG) System.out.println("GraphPanel:plotTemp="+temperatureLog.getTemperature());
                    currentX = xAxisX + (int)((plotTimestamp - minSeconds) * xPlotScale);
                    // Swing y grows downward, so the temperature offset is subtracted from the
                    // x-axis baseline.
                    currentY = (panelHeight-yAxisY) - (int)((plotTemperature - minTemperature) * yPlotScale);

                    if (DEBUG) System.out.println("currentXY="+currentX+", "+currentY);
                    // Special handling for the case where only 1 point is shown.
                    if (i == 0) {  // This is the 1st point; draw it as a zero-length line.
                        previousX = currentX;
                        previousY = currentY;
                        g.drawLine(previousX, previousY, currentX, currentY);
                    } else {  // Connect to the previous point.
                        g.drawLine(previousX, previousY, currentX, currentY);
                        previousX = currentX;
                        previousY = currentY;
                    }
                }
            }
        }
    }

    // Local utility method to simplify code.
    private double bestFitLower(double realNumber, double nominalRange)
    {
        // Only values above nominalRange are rounded down to a multiple of 5 from their int
        // truncation. For example, 23.7 gives tmp 23, so the result is 20, and -3.7 gives tmp -3,
        // so floorDiv makes it -5. For 25.4, tmp 25 is already a multiple, so 25.4 is returned
        // unchanged. Anything at or below -40 yields nominalRange itself.
        if (realNumber > nominalRange) {
            int tmp = (int)realNumber;
            if ((tmp % 5) != 0) { // Not yet a multiple of 5
                realNumber = Math.floorDiv(tmp, 5) * 5;
            }
        } else {
            realNumber = nominalRange;
        }
        return realNumber;
    }

    // Local utility method to simplify code.
    private double bestFitUpper(double realNumber, double nominalRange)
    {
        // The mirror of bestFitLower. For example, 23.7 gives tmp 23, so the result is (4 + 1) * 5
        // = 25. A value whose truncated part is a multiple of 5 is returned as is. Anything at or
        // above nominalRange yields nominalRange.
        if (realNumber < nominalRange) {
            int tmp = (int)realNumber;
            if ((tmp % 5) != 0) { // Not yet a multiple of 5
                realNumber = (tmp / 5 + 1) * 5;
            }
        } else {
            realNumber = nominalRange;
        }
        return realNumber;
    }

    class ButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent ae)
        {
            JButton button = (JButton)ae.getSource();

            // The action is chosen by the button's text, so that text must stay equal to
            // ACQUIRE_BUTTON.
            if (ACQUIRE_BUTTON.equals(button.getText())) {
                // The status line reports success only when the download succeeded.
                boolean acquired = temperatureLogger.readLogger();
                temperatureTextArea.setText(temperatureLogger.displayLogger());

                statusTextField.setText(acquired ? "Logs acquired from "+SERVER : "Download from "+SERVER+" failed");

                // Repainting makes paintComponent redraw the graph from the readings just
                // downloaded.
                repaint();  // Force a repaint
            }
        }
    }

    public void init()
    {
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());

        cp.add(new JLabel("TINI Temperature Logger Client - Version 1.1"), BorderLayout.NORTH);

        // Add Text Area
        temperatureTextArea.setFont(new Font("Serif", Font.ITALIC, 10));
        temperatureTextArea.setLineWrap(true);
        temperatureTextArea.setWrapStyleWord(true);

        JScrollPane temperatureScrollPane = new JScrollPane(temperatureTextArea);
        temperatureScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        temperatureScrollPane.setPreferredSize(new Dimension(300, 400));

        // Titled border "Temperature Log" with a small empty margin
        temperatureScrollPane.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder("Temperature Log"),
                        BorderFactory.createEmptyBorder(2,2,2,2)),
                        temperatureScrollPane.getBorder()));

        cp.add(temperatureScrollPane,  BorderLayout.WEST);
        
        cp.add(graphPanel, BorderLayout.CENTER);
        statusPanel.setLayout(new FlowLayout());
        statusPanel.add(acquireButton);
        statusPanel.add(statusTextField);

        cp.add(statusPanel, BorderLayout.SOUTH);

        acquireButton.addActionListener(buttonListener);
    }

    /**
     * Runs the applet inside a JFrame of FRAME_X by FRAME_Y pixels. Closing the frame exits the
     * JVM.
     */
    public static void main(String s[])
    {
        JApplet tbTemperatureClient = new TINITemperatureLoggerClient();

        JFrame f = new JFrame("TINI Temperature Logger Client - Version 1.1");

        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.getContentPane().add(tbTemperatureClient);
        f.setSize(FRAME_X, FRAME_Y);
        // Outside a browser no applet host exists, so main calls init() and start() itself before
        // showing the frame.
        tbTemperatureClient.init();
        tbTemperatureClient.start();
        f.setVisible(true);
    }

}
