/*
 * Stands in for the Smartheart, the 12-lead ECG device that connects to the phone over Bluetooth.
 * Through Robolectric's Bluetooth shadows it connects to the RFCOMM server socket BluetoothService
 * listens on and speaks HBController's serial protocol: 'U', device, DataLen (big-endian, 12 +
 * payload), six 0xFF, PacketType, PacketIndex, PacketsToFollow (little-endian), payload, checksum.
 * It answers what the app sends (on(type, answer) adds a packet type) and keeps what it received.
 */
package com.welremex.Smartheart;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

public class SmartheartDeviceStandIn {

    public static final int SERIAL = 1234;
    public static final String NAME = "Smartheart " + SERIAL;

    /** What the device does with a frame the app sent. */
    public interface Answer {
        void answer(Frame frame) throws Exception;
    }

    public static class Frame {
        public final int type, index;
        public final byte[] payload;

        Frame(byte[] b) {
            type = le16(b, 10);
            index = le16(b, 12);
            payload = Arrays.copyOfRange(b, 16, b.length - 1);
        }
    }

    private final Map<Integer, Answer> answers = new HashMap<>();
    private final List<Frame> received = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<byte[][]> outbox = new LinkedBlockingQueue<>();
    private final ArrayDeque<byte[]> stream = new ArrayDeque<>();
    private byte[] lastStreamed;
    private int transmission;
    /**
     * The init packet always reports these fixed values, including the serial, firmware, belt size
     * and 80% battery, until setInitXml replaces them. A device would report its real battery and
     * state.
     */
    private volatile String initXml = "<HBInit><DeviceId>" + SERIAL + "</DeviceId><FirmwareVersion>2.1</FirmwareVersion>"
            + "<DeviceVersion>3</DeviceVersion><AttachedBeltSize>8</AttachedBeltSize><BatteryPercentage>80</BatteryPercentage></HBInit>";
    private volatile int electrodes;
    public volatile String name = NAME;
    private volatile boolean connected;
    private BluetoothSocket socket;
    private Thread thread;
    private JSInterface shNative;
    // the config and the log the device keeps; a new config comes line by line
    private volatile String config = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<HBDeviceConfig>\r\n<Gain>6</Gain>\r\n</HBDeviceConfig>\r\n";
    private final StringBuilder newConfig = new StringBuilder();
    private volatile String log = "2026-12-15 23:00 battery 80%\r\n".repeat(24);

    public SmartheartDeviceStandIn() {
        on(HBController.PACKET_TYPE_WAKEUP, f -> { });
        on(HBController.PACKET_TYPE_GET_INI_PACKET, f -> sendInit());
        on(HBController.PACKET_TYPE_GET_ELECTRODES_STATUS,
                f -> send(frame(HBController.PACKET_TYPE_ELECTRODES_STATUS, 0, 0, new byte[] { (byte) electrodes, (byte) (electrodes >> 8) })));
        on(HBController.PACKET_TYPE_GET_ECG_DATA, this::startEcg);
        on(HBController.PACKET_TYPE_GET_FORCE_ECG_DATA, this::startEcg);
        on(HBController.PACKET_TYPE_GET_FORCE_ECG_DATA_FOR_QUAILITY_CHECK, this::startEcg);
        on(HBController.PACKET_TYPE_ACK, this::next);
        on(HBController.PACKET_TYPE_STOP_ECG_DATA, f -> stream.clear());
        on(HBController.PACKET_TYPE_SHUTDOWN_DEVICE, f -> connected = false);
        // the sizes and genders 0-7 that HBMultiUserSizeAndGender tells
        on(HBController.PACKET_TYPE_SET_MU_GENDER_AND_SIZE, f -> ack(f, f.payload[0] >= 0 && f.payload[0] < 8));
        on(HBController.PACKET_TYPE_DISCONNECT_CURRENT_LINK, f -> ack(f, true));
        on(HBController.PACKET_TYPE_GET_DEVICE_CONFIG, f -> sendText(f.type, config));
        on(HBController.PACKET_TYPE_SET_DEVICE_CONFIG, this::setConfigLine);
        on(HBController.PACKET_TYPE_GET_DEVICE_LOG, f -> stream(textPackets(f.type, log))); // a packet per ACK
        on(HBController.PACKET_TYPE_CLEAR_DEVICE_LOG, f -> log = "");
        on(HBController.PACKET_TYPE_GET_PACE_DATA, this::startPace);
        on(HBController.PACKET_TYPE_GET_CALIBRATION_ECG_DATA, f -> {
            ack(f, true);
            stream(channelPackets(HBController.PACKET_TYPE_CALIBRATION_ECG_DATA_16_BIT, HybridSetEcgTime.deserialize(f.payload)));
        });
        // Flash packets are only ACKed and the image bytes are dropped. BOOT_FROM_EXT_FLASH merely
        // reconnects, so nothing flashed ever changes what this device reports.
        on(HBController.PACKET_TYPE_WRITE_EXT_FLASH, f -> ack(f, true));
        on(HBController.PACKET_TYPE_BOOT_FROM_EXT_FLASH, this::reboot);
        // a debug packet is answered with a debug packet that carries its data back
        on(HBController.PACKET_TYPE_DEBUG_PACKET_BEGIN, f -> send(frame(f.type, 0, 0, f.payload)));
    }

    /** Sets (or replaces) the answer to one packet type. */
    public void on(int type, Answer answer) {
        answers.put(type, answer);
    }

    /** Connects to the socket the app listens on (SHNative's HBController's); false when it doesn't listen. */
    public boolean connect(JSInterface shNative) throws InterruptedException {
        this.shNative = shNative;
        Object bt = ReflectionHelpers.getField(ReflectionHelpers.getField(shNative, "_hbCont"), "_btService");
        BluetoothServerSocket server = ReflectionHelpers.getField(bt, "_serverSocket");
        if (server == null)
            return false;
        // Every connection comes from this one fixed address. The name is applied only here, so a
        // change of name takes effect at the next connect.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        socket = shadowOf(server).deviceConnected(device);
        for (int i = 0; i < 500 && !socket.isConnected(); i++)
            Thread.sleep(10);
        ShadowBluetoothSocket s = shadowOf(socket);
        connected = true;
        thread = new Thread(() -> run(s.getOutputStreamSink(), s.getInputStreamFeeder()), "Smartheart stand-in");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** Drops the link. */
    public void disconnect() throws InterruptedException {
        connected = false;
        if (thread != null)
            thread.join(2000);
    }

    public List<Frame> received() {
        return received;
    }

    /** The last frame of that type the app sent, or null. */
    public Frame received(int type) {
        Frame last = null;
        for (Frame f : received)
            if (f.type == type)
                last = f;
        return last;
    }

    public void setInitXml(String xml) {
        initXml = xml;
    }

    /** Bit set: electrode off (bit 0 V6, 1 LA, 2 LL, 3 V1, 4 V3, 5 V4, 6 V5, 7 V2, 9 RA). */
    public void setElectrodes(int mask) {
        electrodes = mask;
    }

    public void pressButton() {
        send(frame(HBController.PACKET_TYPE_VERIFICATION_BUTTON_PRESSED, 0, 0, new byte[0]));
    }

    /** Says it is already connected to someone else, with its serial. */
    public void alreadySelected() {
        send(frame(HBController.PACKET_TYPE_HB_ALREADY_SELECTED, 0, 0, new byte[] { (byte) SERIAL, (byte) (SERIAL >> 8), 0, 0 }));
    }

    /** Sends bytes to the app, each array in a read of its own. */
    public void send(byte[]... reads) {
        outbox.add(reads);
    }

    public static byte[] frame(int type, int index, int toFollow, byte[] payload) {
        byte[] p = new byte[payload.length + 17];
        int length = payload.length + 12;
        p[0] = 'U';
        p[2] = (byte) (length >> 8);
        p[3] = (byte) length;
        Arrays.fill(p, 4, 10, (byte) 0xFF);
        p[10] = (byte) type;
        p[11] = (byte) (type >> 8);
        p[12] = (byte) index;
        p[13] = (byte) (index >> 8);
        p[14] = (byte) toFollow;
        p[15] = (byte) (toFollow >> 8);
        System.arraycopy(payload, 0, p, 16, payload.length);
        int sum = 0;
        for (int i = 2; i < p.length - 1; i++)
            sum += p[i];
        p[p.length - 1] = (byte) -sum;
        return p;
    }

    private static int le16(byte[] b, int at) {
        return (b[at] & 255) | (b[at + 1] & 255) << 8;
    }

    private void ack(Frame f, boolean ok) {
        send(frame(ok ? HBController.PACKET_TYPE_ACK : HBController.PACKET_TYPE_NACK, 0, 0, new byte[] { (byte) f.type, (byte) (f.type >> 8) }));
    }

    private void sendInit() {
        sendText(HBController.PACKET_TYPE_GET_INI_PACKET, initXml);
    }

    // text in packets of 64 bytes, all in one write
    private void sendText(int type, String text) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        textPackets(type, text).forEach(all::writeBytes);
        send(all.toByteArray());
    }

    private static List<byte[]> textPackets(int type, String text) {
        byte[] b = text.getBytes();
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0, count = (b.length + 63) / 64; i < count; i++)
            packets.add(frame(type, i, count - 1 - i, Arrays.copyOfRange(b, i * 64, Math.min(b.length, i * 64 + 64))));
        return packets;
    }

    private void startEcg(Frame f) {
        ack(f, true);
        stream(channelPackets(HBController.PACKET_TYPE_ECG_DATA_16_BIT, HybridSetEcgTime.deserialize(f.payload)));
    }

    // PaceDataTime seconds on all nine channels, a packet per 0.216 s at 20 kHz (1), 0.1728 s at 25 kHz (2)
    private void startPace(Frame f) {
        ack(f, true);
        HybridSetPaceData p = HybridSetPaceData.deserialize(f.payload);
        int[] count = new int[9];
        Arrays.fill(count, (int) Math.ceil(p.PaceDataTime / (p.SamplingRate == 1 ? 0.216 : 0.1728)));
        stream(channelPackets(HBController.PACKET_TYPE_PACE_DATA, count, 500));
    }

    // the line that closes HBDeviceConfig completes the new config
    private void setConfigLine(Frame f) {
        if (f.index == 0)
            newConfig.setLength(0);
        String line = new String(f.payload);
        newConfig.append(line);
        if (line.startsWith("</HBDeviceConfig>"))
            config = newConfig.toString();
        ack(f, true);
    }

    // boots the flashed firmware: drops the link once the ACK is out, then connects again
    private void reboot(Frame f) {
        ack(f, true);
        new Thread(() -> {
            try {
                while (!outbox.isEmpty())
                    Thread.sleep(2);
                disconnect();
                for (int i = 0; i < 500 && !connect(shNative); i++)
                    Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }).start();
    }

    // packets of type base + channel, 240 16-bit samples (big-endian) of a sine each; channel 0 as
    // long as the longest channel. Channels take turns, so each channel's PacketsToFollow reaches 0
    // only with its last packet; byte 12 is the channel's packet index, byte 13 the transmission id.
    private List<byte[]> channelPackets(int base, HybridSetEcgTime t) {
        short[] times = { 0, t.Channel1Time, t.Channel2Time, t.Channel3Time, t.Channel4Time, t.Channel5Time, t.Channel6Time, t.Channel7Time, t.Channel8Time };
        int packetMs = t.SamplingRate == 2 ? 480 : 960, rate = t.SamplingRate == 2 ? 500 : 250;
        int[] count = new int[9];
        for (int c = 1; c < 9; c++) {
            count[c] = times[c] > 0 ? times[c] * 1000 / packetMs + 1 : 0;
            count[0] = Math.max(count[0], count[c]);
        }
        return channelPackets(base, count, rate);
    }

    private List<byte[]> channelPackets(int base, int[] count, int rate) {
        transmission++;
        List<byte[]> packets = new ArrayList<>();
        for (int k = 0; k < count[0]; k++)
            for (int c = 0; c < 9; c++)
                if (k < count[c]) {
                    byte[] samples = new byte[480];
                    for (int i = 0; i < 240; i++) {
                        // Every channel carries the same synthetic sine of amplitude 1000, not a
                        // measured signal. Sample k·240+i is 1000·sin(2π(k·240+i)/rate), so the
                        // wave repeats every rate samples, for example every 500 at rate 500.
                        short s = (short) (1000 * Math.sin(2 * Math.PI * (k * 240 + i) / rate));
                        samples[2 * i] = (byte) (s >> 8);
                        samples[2 * i + 1] = (byte) s;
                    }
                    packets.add(frame(base + c, (k & 255) | transmission << 8, count[c] - 1 - k, samples));
                }
        return packets;
    }

    /** Sends the packets one at a time, each after the app's ACK of the one before. */
    private void stream(List<byte[]> packets) {
        stream.clear();
        stream.addAll(packets);
        lastStreamed = null;
        next(null);
    }

    // the app ACKs a streamed packet with its type and its bytes 12-13; a repeated ACK is ignored
    private void next(Frame ack) {
        if (ack != null && (lastStreamed == null || ack.payload.length < 2 || le16(ack.payload, 0) != le16(lastStreamed, 10)
                || ack.index != le16(lastStreamed, 12)))
            return;
        lastStreamed = stream.poll();
        if (lastStreamed != null)
            send(lastStreamed);
    }

    private void run(InputStream fromApp, OutputStream toApp) {
        byte[] buffer = new byte[0];
        try {
            InputStream appIn = socket.getInputStream();
            while (connected) {
                boolean open = socket.isConnected();
                byte[][] reads = outbox.poll();
                for (int i = 0; reads != null && i < reads.length; i++) {
                    toApp.write(reads[i]);
                    toApp.flush();
                    while (i < reads.length - 1 && appIn.available() > 0 && socket.isConnected())
                        Thread.sleep(1);
                }
                int n = fromApp.available();
                if (n > 0) {
                    byte[] more = new byte[n];
                    n = fromApp.read(more);
                    byte[] joined = Arrays.copyOf(buffer, buffer.length + n);
                    System.arraycopy(more, 0, joined, buffer.length, n);
                    buffer = parse(joined);
                } else if (!open) {
                    break;
                } else if (reads == null) {
                    Thread.sleep(2);
                }
            }
            toApp.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] parse(byte[] b) throws Exception {
        while (b.length >= 17) {
            if (b[0] != 'U') {
                b = Arrays.copyOfRange(b, 1, b.length);
                continue;
            }
            int length = ((b[2] & 255) << 8 | (b[3] & 255)) + 5;
            if (b.length < length)
                break;
            Frame f = new Frame(Arrays.copyOf(b, length));
            b = Arrays.copyOfRange(b, length, b.length);
            received.add(f);
            Answer answer = answers.get(f.type);
            if (answer != null)
                answer.answer(f);
        }
        return b;
    }
}
