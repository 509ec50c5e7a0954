/*
 * Sends the phone's Wi-Fi details to an unconfigured device over UDP and then waits for that
 * device to report itself, along one of two paths. startActivate encodes the details into the
 * destination addresses of empty multicast datagrams while a SearchListener waits on a bound port
 * for replies, and it starts broadcasting search requests once sending ends. startConfigure
 * instead joins the network named deviceSsid, sends a Base64 credential frame to its gateway, and
 * after the device acknowledges, NetworkSwitcher reconnects to the original network and runs the
 * same search, acknowledge and quiet-period logic. Both paths share the stopped flag, sockets,
 * timers, lastArcTime and awaitingFirstReply across several threads. They report progress to the
 * DeviceManager and end with a parsed DeviceQrInfo, or with null after a failed connection or a 60
 * s timeout.
 */
package net.alnetro.linkus.sdk.onboard;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.bean.DeviceQrInfo;
import net.alnetro.linkus.sdk.listener.OnBoardingListener;
import net.alnetro.linkus.sdk.manager.DeviceManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceActivator {

    static LinkusLogger log = LinkusLogger.getLogger(DeviceActivator.class.getSimpleName());

    /**
     * Destination pattern for data datagrams: the third octet is the byte index and the fourth is
     * the byte value, so no payload is needed.
     */
    private static String magicHostDataFormat = "238.33.%s.%s";
    /**
     * Length marker destinations: the fourth octet carries the total number of encoded bytes, and
     * sendActivateMagic alternates between this pattern and the odd one.
     */
    private static String magicHostEvenFormat = "238.55.33.%s";
    private static String magicHostOddFormat = "238.55.44.%s";
    /**
     * Destination UDP port for every multicast datagram sent by sendUdp.
     */
    private static int magicPort = 4333;
    /** The LAN broadcast address; the setting powerstrip.broadcast can point it elsewhere. */
    private static String broadcastHost = System.getProperty("powerstrip.broadcast", "255.255.255.255");

    /**
     * Encoded credential bytes produced by buildMagicPackets; each byte is sent as one data
     * datagram.
     */
    private byte[] magicBytes;
    /**
     * Created lazily by sendUdp and closed and cleared by stopDeviceActivate; sendUdp recreates it
     * only while stopped is false.
     */
    private MulticastSocket multicastSocket;

    /**
     * Pause in milliseconds between datagrams; buildMagicPackets replaces the default with 1000
     * divided by the encoded length, so the data datagrams of one pass span about a second, plus
     * the extra waits after length markers.
     */
    private int sendIntervalMs = 5;
    private SearchListener searchListener;
    private Thread searchThread;
    private Thread senderThread;

    /**
     * Last six characters of a device MAC, used to filter replies; parseReply ignores it when null
     * or empty, and startConfigure overwrites it from the device network name.
     */
    private String macSuffix;
    private String localIp;
    /**
     * Local port that SearchListener binds and that is written into the encoded bytes; bindSocket
     * raises it by one for each failed bind until a free port is found.
     */
    private int searchPort = 42000;
    /**
     * A device's activation counts as finished once no valid reply has arrived for this many
     * milliseconds after the last one.
     */
    int quietTimeMs = 3000;
    DeviceManager deviceManager = null;
    private GatewaySender gatewaySender;
    private NetworkSwitcher networkSwitcher;
    private Thread activateThread;
    private Context context = null;
    /**
     * Device-side UDP port that receives the search requests and the gateway credential frame.
     */
    private int devicePort = 41200;
    /**
     * Overall limit for each path (60 s); stopDeviceActivate cancels the timers that use it, and
     * both listeners call it on the first valid reply.
     */
    private static int timeoutMillis = 60000;
    private Timer timeoutTimer;
    private Timer switchTimer;

    /**
     * 到此表示广播包开始从路由器返回，不再发送广播包
     **/
    Boolean awaitingFirstReply = true;
    /**
     * 最后一次收到回复包的时间，当超过quietTimeMs没有后续包时，表示单个设备的激活结束
     **/
    long lastArcTime;

    /**
     * Ends the multicast send loop and blocks sendUdp; SearchListener's watcher thread also reads
     * it and starts broadcasting search requests once it turns true.
     */
    boolean stopped = false;
    /**
     * Socket of the access-point path: startConfigure creates it so its port can be sent to the
     * device, and NetworkSwitcher reuses it for searching and acknowledgements.
     */
    DatagramSocket socket;
    /**
     * Port of socket, sent in the ipport field; NetworkSwitcher.bindSocket advances it when that
     * port cannot be bound again.
     */
    private int localPort;
    private WifiConnector wifiConnector;

    public DeviceActivator(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    /**
     * Starts the multicast path and returns at once; the work runs on the listener thread, a
     * sender thread and a timer thread.
     */
    public final void startActivate(Context ctx, String ssid, String password, String bssid, String macSuffix) {

        this.context = ctx;
        stopped = false;
        WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        WifiInfo wiFiInfo = manager.getConnectionInfo(); // 获得WlanInfo动信息

        if (wiFiInfo != null) {
            // WifiInfo reports the address as an int with the first octet in the low byte, which
            // intToIp unpacks; without WifiInfo, localIp keeps its previous value and may be null.
            localIp = intToIp(wiFiInfo.getIpAddress());
        }

        this.macSuffix = macSuffix;
        // The listener binds its socket in its constructor, before the sender thread starts, so
        // searchPort already holds the bound port when buildMagicPackets writes it into the
        // encoded bytes.
        searchListener = new SearchListener(manager);
        searchThread = new Thread(searchListener);
        searchThread.start();

        // Encoding and sending run on their own thread because sendActivateMagic holds its thread
        // with spinning waits for all twenty passes.
        new WifiConfigThread(ssid, password, bssid, macSuffix).start();

        this.deviceManager.notifyOnBoardingListener(OnBoardingListener.sendInfoByMuticast);

        // Timeout after 60 s: the listener is told null and everything is stopped; the first valid
        // reply cancels this timer through stopDeviceActivate.
        this.timeoutTimer = new Timer();
        this.timeoutTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                deviceManager.notifyOnBoardingListener(null);
                DeviceActivator.this.stop();
            }
        }, timeoutMillis);
    }

    public static String intToIp(long i) {
        return String.format("%d.%d.%d.%d", (i & 0xFF), ((i >> 8) & 0xFF), ((i >> 16) & 0xFF), (i >> 24 & 0xFF));
    }

    /**
     * Each step checks for null first, so repeated calls are harmless. Closing each helper's
     * socket makes a thread blocked in receive throw, so its loop ends without waiting for a new
     * packet.
     */
    public final void stop() {

        try {

            // Runs asynchronously, so the multicast socket and timers may still be open briefly
            // after stop returns.
            stopDeviceActivate();

            if (searchListener != null) {
                searchListener.stopped = true;
                DatagramSocket listenerSocket = searchListener.socket;
                if (listenerSocket != null) {
                    listenerSocket.close();
                }
            }
            if (gatewaySender != null) {
                gatewaySender.stopped = true;
                DatagramSocket senderSocket = gatewaySender.socket;
                if (senderSocket != null) {
                    senderSocket.close();
                }
            }
            if (networkSwitcher != null) {
                networkSwitcher.stopped = true;
            }

            // Clearing socket means a NetworkSwitcher started afterwards binds a new one at
            // localPort.
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 构建组播包
     */
    private void buildMagicPackets(String ssid, String password, String bssid, String macSuffix) {

        // The CRC32 covers IP, port, SSID length, SSID, password, BSSID and MAC suffix, while the
        // sent sequence holds CRC, IP, port, SSID length, SSID and password, with every byte XORed
        // with 0x55.
        ByteArrayOutputStream wifiBytes = new ByteArrayOutputStream();
        try {
            ByteArrayOutputStream withoutCrc = new ByteArrayOutputStream();
            ByteArrayOutputStream withCrc = new ByteArrayOutputStream();

            // Compose dhcpBytes portion.
            byte[] dhcpBytes = new byte[4];
            // Without a local address the CRC input has no IP bytes, while dhcpBytes still enters
            // the sent sequence as four zero bytes.
            if (localIp != null) {
                String[] tokens = localIp.split("\\.");
                for (int i = 0; i < dhcpBytes.length; i++) {
                    dhcpBytes[i] = (byte) Integer.parseInt(tokens[i]);
                }
                withoutCrc.write(dhcpBytes);
            }

            // Compose port portion, big-endian
            byte[] portBytes = new byte[2];
            // Big-endian: 42000 is 0xA410, which gives the bytes 164 and 16.
            portBytes[0] = (byte) (searchPort >>> 8);
            portBytes[1] = (byte) searchPort;
            withoutCrc.write(portBytes);

            byte ssidLen = 0;
            if (ssid != null) {
                // The length is the UTF-8 byte count with bit 7 set, so a 4-byte SSID gives 132
                // (0x84); with a null ssid the byte stays 0.
                ssidLen = (byte) (ssid.getBytes("UTF8").length | 128); // Turn on
            }
            // highest
            // bit to
            // indicate
            // SSID.
            withoutCrc.write(ssidLen);
            if (ssid != null) {
                withoutCrc.write(ssid.getBytes("UTF8"));
            }
            // password must not be null; an empty password adds no bytes.
            withoutCrc.write(password.getBytes("UTF8"));

            if (bssid != null) {
                withoutCrc.write(bssid.getBytes("UTF8"));

            }
            if (macSuffix != null) {

                withoutCrc.write(macSuffix.getBytes("UTF8"));
            }

            // Compose CRC32 bytes.
            CRC32 crc32 = new CRC32();
            crc32.update(withoutCrc.toByteArray());
            byte[] crcBytes = new byte[4];
            long value = crc32.getValue();
            for (int i = 0; i < crcBytes.length; i++) {
                // Writes the CRC big-endian: i = 0 takes bits 24–31 and i = 3 takes bits 0–7.
                crcBytes[i] = (byte) (value >>> 8 * (crcBytes.length - 1 - i) & 0xFF);
            }

            withCrc.write(crcBytes);
            withCrc.write(dhcpBytes);
            withCrc.write(portBytes);
            withCrc.write(ssidLen);

            if (ssid != null) {
                withCrc.write(ssid.getBytes("UTF8"));
            }

            withCrc.write(password.getBytes("UTF8"));
            // For example CRC 4 + IP 4 + port 2 + length 1 + SSID 4 + password 8 gives 23 bytes
            // and an interval of 1000 / 23 = 43 ms; a length above 1000 would give 0.
            final int packetCount = withCrc.toByteArray().length;
            sendIntervalMs = 1000 / packetCount;

            for (int i = 0; i < packetCount; i++) {
                wifiBytes.write((byte) (withCrc.toByteArray()[i] ^ 0x55));
            }

        } catch (IOException e) {
            log.e(e);
        }

        // If an exception occurs before the masking loop, magicBytes is empty, so
        // sendActivateMagic sends nothing and only sets stopped.
        this.magicBytes = wifiBytes.toByteArray();

        sendActivateMagic();
    }

    // 发送组播包
    private void sendActivateMagic() {

        // Sends the encoded bytes twenty times over, one datagram per byte, with a length marker
        // before every third byte. Timing uses spinning loops on the wall clock, not sleeps, and
        // each wait is measured from the previous data send held in startTimeMs.
        final int packageCount = this.magicBytes.length;
        long startTimeMs = System.currentTimeMillis();
        int sendTimes = 20;
        for (int i = 0; i < sendTimes && !this.stopped; i++) {

            for (int j = 0; j < packageCount && !this.stopped; j++) {

                long timeBefore = System.currentTimeMillis();
                // Waits until sendIntervalMs has passed since the previous data send; timeBefore
                // ends as the moment the wait finished.
                while (((timeBefore = System.currentTimeMillis()) - startTimeMs) < this.sendIntervalMs) {
                    // busy-wait for the send interval
                }

                if (j % 3 == 0) { // Send length to even:33, odd:44

                    int length = this.magicBytes.length;
                    String format = (j % 6 == 0) ? magicHostEvenFormat : magicHostOddFormat;
                    String host = String.format(format, length);

                    log.v(String.format("sendDeviceActivateMagic, index=%s, host=%s, length=%s", j, host, length));

                    this.sendUdp(host);

                    long timeAfter;
                    // A second wait spaces the marker and the following data datagram by one
                    // interval as well.
                    do {
                        timeAfter = System.currentTimeMillis();

                    } while ((timeAfter - timeBefore) < this.sendIntervalMs);

                    timeBefore = timeAfter;

                }

                // Widened to 0–255 so the octet is never negative.
                short magicByte = (short) (this.magicBytes[j] & 0xff);
                // For example, index 5 holding 0x9A is sent to 238.33.5.154.
                String host = String.format(magicHostDataFormat, j, magicByte);

                log.v(String.format("sendDeviceActivateData, index=%d, data[%d]=%s, host=%s", j, j, this.magicBytes[j], host));

                this.sendUdp(host);

                // The next wait is measured from just before this data send.
                startTimeMs = timeBefore;

            }

        }

        // Marks sending as finished, which the SearchListener watcher thread takes as its signal
        // to start broadcasting search requests.
        stopped = true;

    }

    /**
     * Stops only the multicast sending and both timeouts; listener sockets stay open. The work
     * runs on a new thread, so this returns before it is done.
     */
    final void stopDeviceActivate() {
        log.e("-----stopDeviceActivate-----" + "stopUDPSocket");
        new Thread() {
            @Override
            public void run() {
                if (!stopped) {
                    stopped = true;
                }
                if (multicastSocket != null && !multicastSocket.isClosed()) {
                    multicastSocket.close();
                }
                multicastSocket = null;
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                if (switchTimer != null) {
                    switchTimer.cancel();
                    switchTimer = null;
                }
            }
        }.start();

    }

    /**
     * UDP组播发送
     */
    private void sendUdp(String host) {

        // After stop, or once sending has ended, no datagram goes out.
        if (stopped) {
            return;
        }

        try {
            // If the socket cannot be created it stays null, the send is skipped, and the next
            // call tries again.
            if (this.multicastSocket == null) {

                try {
                    this.multicastSocket = new MulticastSocket();

                } catch (IOException e) {
                    log.e(e);
                }
            }
            InetAddress dest = InetAddress.getByName(host);

            byte buf[] = "p".getBytes();
            // The length argument is 0, so each datagram is empty and all information is in the
            // destination address.
            DatagramPacket data = new DatagramPacket(buf, 0, dest, magicPort);

            if (this.multicastSocket != null) {
                this.multicastSocket.send(data);
            }

        } catch (IOException ioe) {
            log.e(ioe);
        }
    }

    /**
     * Receives device replies on searchPort for the multicast path, acknowledges them, and reports
     * the first reply once replies have been quiet for quietTimeMs. Its own stopped field, not the
     * outer one, ends its loops and threads.
     */
    final class SearchListener implements Runnable {

        public Boolean stopped = false;
        WifiManager.MulticastLock multicastLock;
        /**
         * Set by the receive loop on a valid reply; it ends the broadcast loop in sendSearch.
         */
        Boolean heardReply = false;
        DatagramSocket socket;

        public SearchListener(WifiManager manager) {
            this.multicastLock = manager.createMulticastLock("UDPwifi");
            // Reset here so each new listener treats its first valid reply as the first.
            DeviceActivator.this.awaitingFirstReply = true;
            socket = bindSocket(searchPort);
        }

        @Override
        public final void run() {

            byte data[] = new byte[256];
            // Polls once a second until the outer sending finishes, then broadcasts search
            // requests on this thread; if the listener is stopped first, it exits without
            // searching.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!stopped) {
                        if (DeviceActivator.this.stopped) {
                            heardReply = false;
                            sendSearch();
                            return;
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }).start();

            log.e("socket--" + socket.getLocalAddress().getHostAddress() + "--ip--" + localIp + "--port:" + socket.getLocalPort());
            DatagramPacket packet = new DatagramPacket(data, data.length);
            // The lock is held for the whole receive loop and released after it exits, including
            // after a caught exception.
            this.multicastLock.acquire();
            try {
                while (!stopped) {
                    log.e("准备接收");
                    // Blocks until a datagram arrives; closing the socket from stop or from the
                    // quiet-period thread makes this throw, which ends the loop.
                    socket.receive(packet);
                    // A reply that is malformed or has another MAC suffix gives null; it is
                    // skipped and does not refresh lastArcTime.
                    final DeviceQrInfo info = parseReply(packet);
                    if (info == null) {
                        continue;
                    }
                    heardReply = true;
                    // The three-byte acknowledgement goes both to the replying address and to the
                    // broadcast address at the replier's port.
                    byte data_arc[] = new byte[]{(byte) 2, (byte) 1, (byte) 0};
                    final DatagramPacket packet1 = new DatagramPacket(data_arc, data_arc.length, packet.getAddress(), packet.getPort());
                    final DatagramPacket packet2 = new DatagramPacket(data_arc, data_arc.length, InetAddress.getByName(broadcastHost), packet.getPort());
                    // Every valid reply, not only the first, pushes back the end of the quiet
                    // period.
                    lastArcTime = System.currentTimeMillis();
                    log.e("last_arc_time : " + lastArcTime);
                    // Only the first valid reply starts the helper threads; later ones only
                    // refresh lastArcTime, and the info reported is the one from this first reply.
                    if (awaitingFirstReply) {
                        // Stops the multicast sending and cancels the 60 s timeout, so from here
                        // only the quiet period ends the process.
                        stopDeviceActivate();
                        awaitingFirstReply = false;
                        // Resends both acknowledgements every 100 to 200 ms until the listener is
                        // stopped.
                        new Thread(new Runnable() {
                            int count = 0;

                            @Override
                            public void run() {
                                while (!stopped) {
                                    try {
                                        log.e("send arc--" + count);
                                        count++;
                                        if (socket != null) {
                                            socket.send(packet1);
                                            socket.send(packet2);
                                            Thread.sleep(new Random().nextInt(101) + 100);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }).start();
                        // Checks once a second: with the last reply at 10,000 ms, a check at
                        // 13,000 ms meets the 3000 ms limit and finishes.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                while (!stopped) {
                                    long currentTime = System.currentTimeMillis();
                                    if ((currentTime - lastArcTime) >= quietTimeMs) {
                                        stopped = true;
                                        // Closing the socket makes the receive loop throw and
                                        // exit; the acknowledgement thread sees stopped and ends.
                                        socket.close();
                                        socket = null;
                                        log.e("close  datagramSocket: " + currentTime);
                                        deviceManager.notifyOnBoardingListener(info);
                                        log.e("on boarding : " + info.LID);
                                    } else {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                            }
                        }).start();
                    }
                }

            } catch (Exception e) {
                log.e(e);
            }
            this.multicastLock.release();
        }

        /**
         * Tries the port and, on any failure, the next one up, recursing until a bind succeeds, so
         * searchPort ends up holding the bound port. Broadcast is enabled so sendSearch can reach
         * the broadcast address.
         */
        private DatagramSocket bindSocket(int port) {
            DatagramSocket socket = null;

            try {
                socket = new DatagramSocket(port);
                log.e("port" + port);
            } catch (Exception e) {
                searchPort++;
                socket = bindSocket(searchPort);
            }

            try {
                socket.setBroadcast(true);
            } catch (SocketException e1) {
                e1.printStackTrace();
            }

            return socket;
        }

        public final void sendSearch() {

            deviceManager.notifyOnBoardingListener(OnBoardingListener.searchMuticastDevice);

            log.e("UDP发送数据:search");
            // Three-byte search request sent to the broadcast address at devicePort.
            byte searchRequest[] = new byte[]{(byte) 5, (byte) 1, (byte) 0};
            InetAddress address = null;
            try {
                address = InetAddress.getByName(broadcastHost);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            DatagramPacket packet = new DatagramPacket(searchRequest, 3, address, devicePort);

            try {
                int i = 0;
                // Repeats once a second until a valid reply arrives or the listener stops; a send
                // failure leaves the loop for good.
                while (!this.stopped && !heardReply) {
                    socket.send(packet);
                    log.e("发送search，第" + i + "次");
                    i++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs buildMagicPackets, and with it the whole send loop, off the caller's thread.
     */
    final class WifiConfigThread extends Thread {
        private String ssid = null;
        private String password = null;
        private String bssid = null;
        private String mac = null;

        public WifiConfigThread(String ssid, String password, String bssid, String mac) {
            super();
            this.ssid = ssid;
            this.password = password;
            this.bssid = bssid;
            this.mac = mac;
        }

        @Override
        public void run() {
            super.run();
            DeviceActivator.this.buildMagicPackets(ssid, password, bssid, mac);
        }

    }

    /**
     * 解析设备返回的数据
     */
    private DeviceQrInfo parseReply(DatagramPacket packet) {

        // Returns device info only for a reply whose first byte is 1, whose payload decodes and
        // parses, and whose MAC suffix matches when a suffix is set; otherwise returns null.
        log.e("接收到包");
        byte[] recivedData = packet.getData();
        if (recivedData.length == 0) {
            return null;
        }

        if (recivedData[0] != 1) {
            return null;
        }

        log.e("接收到数据" + packet.getAddress() + packet.getSocketAddress());

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Byte 1 is skipped; the bytes from index 2 up to the received length are the Base64 text,
        // trimmed of surrounding whitespace before decoding.
        for (int i = 2; i < packet.getLength(); i++) {
            byteArrayOutputStream.write(recivedData[i]);
        }
        String my_message_received = new String(byteArrayOutputStream.toByteArray()).trim();
        String content = new String(Base64.decode(my_message_received, Base64.NO_WRAP));

        boolean successParseContent = true;
        DeviceQrInfo qrInfo = null;
        try {
            qrInfo = parseDeviceInfo(content);
        } catch (LinkusException e) {
            e.printStackTrace();
            successParseContent = false;
        }
        if (!successParseContent) {
            return null;
        }
        if (qrInfo == null) {
            return null;
        }
        boolean macOk = true;
        if (macSuffix != null && macSuffix.length() > 0) {
            // Both sides hold the last six characters without colons and are compared ignoring
            // case; when a suffix is set, a reply with no MAC is rejected.
            if (qrInfo.mac == null || qrInfo.mac.length() <= 0 || !macSuffix.equalsIgnoreCase(qrInfo.mac)) {
                macOk = false;
            }
        }

        // 过滤返回结果
        if (!macOk) {
            return null;
        }
        log.e("on boarding : " + qrInfo.LID);
        return qrInfo;

    }

    /**
     * Builds DeviceQrInfo from JSON text: jid and devicetype are required, and a failure on them
     * becomes a LinkusException with parse_err; the other fields are optional.
     */
    private static DeviceQrInfo parseDeviceInfo(final String data) throws LinkusException {

        JSONObject object;
        DeviceQrInfo info = null;

        try {

            info = new DeviceQrInfo();
            object = new JSONObject(data);

            info.LID = object.getString("jid");
            info.devicetype = object.getInt("devicetype");

        } catch (JSONException exce) {

            throw new LinkusException(LinkusException.parse_err, exce);
        }
        // These fields share one try, so a missing devid also leaves devpass and mac unset, and a
        // missing devpass leaves mac unset.
        try {
            info.deviceid = object.getString("devid");
            info.password = object.getString("devpass");
            info.mac = object.getString("mac");
            if (info.mac != null) {
                // Normalises to the last six characters without colons: "AA:BB:CC:DD:EE:FF"
                // becomes "AABBCCDDEEFF" and then "DDEEFF"; shorter values stay whole.
                info.mac = info.mac.replaceAll(":", "");
                int l = info.mac.length();
                if (l > 6) {
                    info.mac = info.mac.substring(l - 6, l);
                }
            }
        } catch (JSONException e) {
        }

        return info;

    }

    /**
     * 连接指定wifi, 失败时重试
     */
    private boolean connectWifi(Context context, String ssid, String password) {
        // Blocks the calling thread for one attempt and then up to 30 retries, each followed by a
        // random 1000 to 3000 ms sleep, so a run that keeps failing sleeps between 30 and 90 s in
        // total.
        if (wifiConnector == null) {
            wifiConnector = new WifiConnector(context);
        }
        boolean res = wifiConnector.connect(ssid, password);
        int retryCount = 30;
        boolean retry = !res;
        while (retry && retryCount > 0) {
            log.e("--start connect--");
            res = wifiConnector.connect(ssid, password);
            log.e("--connect--" + ssid + "--" + retryCount);
            retryCount--;
            // The sleep also follows a retry that succeeds, before the result is returned.
            long retryTime = new Random().nextInt(2001) + 1000;
            retry = !res;
            try {
                Thread.sleep(retryTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * 向网关发送广播包
     */
    public final void startConfigure(final Context context, String name, String password, String bssid, String deviceSsid) {

        this.context = context;

        deviceManager.notifyOnBoardingListener(OnBoardingListener.cennectDeviceAP);

        // deviceSsid must have at least six characters; its last six become the MAC suffix that
        // GatewaySender and parseReply match against.
        this.macSuffix = deviceSsid.substring(deviceSsid.length() - 6, deviceSsid.length());

        try {
            // Bound to any free port before switching networks; that port is sent to the device in
            // the ipport field and reused after switching back.
            socket = new DatagramSocket();
            localPort = socket.getLocalPort();
        } catch (SocketException err) {
            err.printStackTrace();
        }

        if (wifiConnector == null) {
            wifiConnector = new WifiConnector(context);
        }

        long ipLong = wifiConnector.getIpAddress();

        // Address on the current network, read before joining the device network, with the first
        // octet in the low byte as in intToIp.
        String strIp = String.format("%d.%d.%d.%d", (ipLong & 0xff), (ipLong >> 8 & 0xff), (ipLong >> 16 & 0xff), (ipLong >> 24 & 0xff));
        strIp += (":" + localPort);

        // Joins deviceSsid with an empty password and blocks for up to the retry limit; on failure
        // the listener gets null and everything is stopped.
        if (!connectWifi(context, deviceSsid, "")) {
            deviceManager.notifyOnBoardingListener(null);

            stop();
        } else {

            WifiManager gatewayManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String gatewayIp = intToIp(gatewayManager.getDhcpInfo().gateway);
            log.e("gateway is " + gatewayIp);

            // The text is built by concatenation with the values inserted as given, and
            // GatewaySender Base64-encodes it.
            String message = "\"ssid\":\"" + name + "\",\"pwd\":\"" + password + "\",\"bssid\":\"" + bssid + "\",\"ipport\":\"" + strIp;
            gatewaySender = new GatewaySender(gatewayManager, message);
            senderThread = new Thread(gatewaySender);
            senderThread.start();
            // Created now but not run; startNetworkSwitch starts it once the device acknowledges,
            // and name and password are used to reconnect to the original network.
            networkSwitcher = new NetworkSwitcher(gatewayManager, name, password);

            // Same 60 s limit as the multicast path; stopDeviceActivate cancels it on the first
            // valid reply.
            switchTimer = new Timer();
            switchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    deviceManager.notifyOnBoardingListener(null);
                    DeviceActivator.this.stop();
                }
            }, timeoutMillis);

        }

    }

    /**
     * Called from the GatewaySender thread after the device acknowledges; reconnecting and
     * searching run on a new thread.
     */
    private void startNetworkSwitch() {
        deviceManager.notifyOnBoardingListener(OnBoardingListener.connectOriWifi);
        activateThread = new Thread(networkSwitcher);
        activateThread.start();

    }

    /**
     * Sends the credential frame to the gateway of the device network at devicePort, waits for the
     * device's acknowledgement, and then hands over to NetworkSwitcher.
     */
    final class GatewaySender implements Runnable {
        private InetAddress gatewayAddress = null;
        private String gateway;
        private DatagramSocket socket;
        private String message;
        public Boolean stopped = false;

        public GatewaySender(WifiManager manager, String message) {
            // When the system property is set, it replaces the DHCP gateway address.
            gateway = System.getProperty("powerstrip.gateway", intToIp(manager.getDhcpInfo().gateway)); // the setting points it elsewhere
            log.e("gateway is " + gateway);
            // createSocket returns null when no socket can be opened.
            this.socket = createSocket();
            this.message = message;
            try {
                gatewayAddress = InetAddress.getByName(gateway);

            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

        }

        @Override
        public final void run() {

            if (this.message != null) {
                log.e("UDP发送数据, gateway:" + gateway);

                byte[] content = this.message.getBytes();
                byte[] encodeContent = Base64.encode(content, Base64.NO_WRAP);
                // Frame layout: type byte 3, a length byte, then the Base64 text; the length byte
                // holds only the low 8 bits of the text length.
                byte[] wifiRequest = new byte[encodeContent.length + 2];
                wifiRequest[0] = (byte) 3;
                wifiRequest[1] = (byte) encodeContent.length;
                for (int i = 2; i < wifiRequest.length; i++) {
                    wifiRequest[i] = encodeContent[i - 2];
                }

                DatagramPacket packet = new DatagramPacket(wifiRequest, wifiRequest.length, gatewayAddress, devicePort);
                try {
                    // Sends the frame five times, 10 ms apart, or fewer times if stopped is set in
                    // the meantime.
                    int tryCount = 5;
                    while (true) {
                        socket.send(packet);
                        tryCount--;
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (tryCount <= 0 || stopped) {
                            break;
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // Listening uses the same socket, so replies sent back to the sending port are
            // received.
            this.receiveReply();
        }

        private DatagramSocket createSocket() {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
            } catch (Exception err) {
            }

            return socket;
        }

        /**
         * Waits on the sender socket until the device acknowledges. Type 2 is accepted as is, type
         * 1 must carry info whose MAC suffix matches, and other types are ignored; an exception
         * from receiving, decoding or parsing ends the loop.
         */
        private void receiveReply() {

            byte data[] = new byte[256];
            log.e("socket--" + socket.getLocalAddress().getHostAddress() + "--port:" + socket.getLocalPort());
            DatagramPacket packet = new DatagramPacket(data, 256);
            try {
                while (!stopped) {
                    log.e("准备接收");
                    this.socket.receive(packet);
                    byte[] recivedData = packet.getData();
                    if (recivedData.length > 0) {
                        if (recivedData[0] == 2) {
                            log.e("设备成功接收, 回复信息中不带设备信息");
                            // Setting stopped and closing the socket before startNetworkSwitch
                            // makes this loop end at its next check.
                            stopped = true;
                            socket.close();
                            socket = null;
                            startNetworkSwitch();

                        } else if (recivedData[0] == 1) {
                            log.e("设备成功接收, 并收到回复的设备信息");

                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            for (int i = 2; i < packet.getLength(); i++) {
                                byteArrayOutputStream.write(recivedData[i]);
                            }
                            String my_message_received = new String(byteArrayOutputStream.toByteArray()).trim();
                            String content = new String(Base64.decode(my_message_received, Base64.NO_WRAP));

                            // A LinkusException here leaves the loop through the outer handler.
                            DeviceQrInfo qrInfo = parseDeviceInfo(content);
                            // 过滤返回结果
                            if (qrInfo != null) {

                                String macSuffix = "";
                                if (qrInfo.mac != null) {
                                    macSuffix = qrInfo.mac;
                                    // Compared ignoring case with the suffix taken from
                                    // deviceSsid; a reply from another device is skipped and
                                    // listening continues.
                                    if (macSuffix.equalsIgnoreCase(DeviceActivator.this.macSuffix)) {
                                        stopped = true;
                                        socket.close();
                                        socket = null;
                                        startNetworkSwitch();

                                    }
                                }

                            }
                        }
                    }

                    log.e(packet.getAddress().getHostAddress().toString());

                }

            } catch (Exception e) {
                log.e(e);

            }

        }

    }

    /**
     * After the device acknowledges, reconnects to the original network and finds the device
     * there: it reuses the outer socket, broadcasts search requests and handles replies as
     * SearchListener does, but with its own stopped flag.
     */
    final class NetworkSwitcher implements Runnable {

        public Boolean stopped = false;
        WifiManager.MulticastLock multicastLock;
        /**
         * Set on a valid reply; it ends the loop in sendSearch.
         */
        Boolean replied = false;
        private String ssid;
        private String password;

        public NetworkSwitcher(WifiManager manager, String ssid, String password) {
            this.multicastLock = manager.createMulticastLock("UDPwifi");
            this.ssid = ssid;
            this.password = password;
        }

        @Override
        public final void run() {

            // socket is the outer field; it is null only if stop or an earlier quiet period closed
            // it, and then a new one is bound at localPort or the next free port.
            if (socket == null) {
                socket = bindSocket(localPort);
            }

            // Blocks while retrying the original network; if it never connects, the run ends and
            // only the 60 s timer, if still pending, reports failure.
            if (connectWifi(context, ssid, password)) {
                log.e("切换网络成功：--" + ssid);
                // Receiving runs on its own thread so this thread can go on to broadcast searches.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        byte data[] = new byte[256];
                        log.e("socket--" + socket.getLocalAddress().getHostAddress() + "--port:" + socket.getLocalPort());
                        DatagramPacket packet = new DatagramPacket(data, data.length);
                        multicastLock.acquire();
                        try {
                            while (!stopped) {
                                log.e("准备接收");
                                socket.receive(packet);
                                final DeviceQrInfo info = parseReply(packet);
                                if (info == null) {
                                    continue;
                                }
                                replied = true;
                                byte data_arc[] = new byte[]{(byte) 2, (byte) 1, (byte) 0};
                                final DatagramPacket packet1 = new DatagramPacket(data_arc, data_arc.length, packet.getAddress(), packet.getPort());
                                final DatagramPacket packet2 = new DatagramPacket(data_arc, data_arc.length, InetAddress.getByName(broadcastHost), packet.getPort());
                                lastArcTime = System.currentTimeMillis();
                                log.e("last_arc_time : " + lastArcTime);
                                // As in SearchListener, only the first valid reply starts the
                                // acknowledgement and quiet-period threads and cancels the 60 s
                                // timer through stopDeviceActivate.
                                if (awaitingFirstReply) {

                                    stopDeviceActivate();
                                    awaitingFirstReply = false;
                                    // 发送确认保证对方收到
                                    new Thread(new Runnable() {
                                        int count = 0;

                                        @Override
                                        public void run() {
                                            while (!stopped) {
                                                try {
                                                    log.e("send arc--" + count);
                                                    count++;
                                                    if (socket != null) {
                                                        socket.send(packet1);
                                                        socket.send(packet2);
                                                        Thread.sleep(new Random().nextInt(101) + 100);
                                                    }
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                        }
                                    }).start();
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            while (!stopped) {
                                                long currentTime = System.currentTimeMillis();
                                                // Reports the first reply's device once no valid
                                                // reply has come for quietTimeMs, then closes the
                                                // shared socket and clears it.
                                                if ((currentTime - lastArcTime) >= quietTimeMs) {
                                                    stopped = true;
                                                    socket.close();
                                                    socket = null;
                                                    log.e("close  datagramSocket: " + currentTime);
                                                    deviceManager.notifyOnBoardingListener(info);
                                                    log.e("on boarding : " + info.LID);

                                                } else {
                                                    try {
                                                        Thread.sleep(1000);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            }

                                        }
                                    }).start();

                                }

                            }

                        } catch (Exception e) {
                            log.e(e);
                        }
                        multicastLock.release();

                    }
                }).start();

                // Reset before searching so the next valid reply is treated as the first.
                replied = false;
                awaitingFirstReply = true;
                // Broadcasts on this thread once a second until a reply arrives or the switcher
                // stops.
                sendSearch();
            }

        }

        /**
         * Same upward-retry binding as SearchListener.bindSocket, but it advances localPort.
         */
        private DatagramSocket bindSocket(int port) {
            DatagramSocket socket = null;

            try {
                socket = new DatagramSocket(port);
                log.e("port" + port);
            } catch (Exception e) {
                localPort++;
                socket = bindSocket(localPort);
            }

            try {
                socket.setBroadcast(true);
            } catch (SocketException e1) {
                e1.printStackTrace();
            }

            return socket;
        }

        /**
         * Same request through the outer socket as SearchListener.sendSearch, but it reports a
         * different progress state first.
         */
        private void sendSearch() {
            deviceManager.notifyOnBoardingListener(OnBoardingListener.searchDirectconfigDevice);
            log.e("UDP发送数据:search");
            byte searchRequest[] = new byte[]{(byte) 5, (byte) 1, (byte) 0};
            InetAddress address = null;
            try {
                address = InetAddress.getByName(broadcastHost);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            DatagramPacket packet = new DatagramPacket(searchRequest, 3, address, devicePort);

            try {
                int i = 0;
                while (!this.stopped && !replied) {
                    socket.send(packet);
                    log.e("发送search，第" + i + "次");
                    i++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
