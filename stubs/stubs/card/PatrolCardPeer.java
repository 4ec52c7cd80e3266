package stubs.card;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the patrol card, a Bluetooth LE device: the GATT peer that the app's
 * PatrolCardModel talks to. The host (Robolectric's Bluetooth shadows) hands it the app's GATT
 * callback when the app connects (attach); it then sees each read and write the app makes and
 * answers through that callback, later on the main looper, as a device does.
 * It keeps the card's state: the tracks it records (46-byte points while patrolling), battery,
 * storage, location frequency, clock, firmware version and image, and its log. Its answers follow
 * the frame rules that PatrolCardModel builds and parses: FF FE, command, body length (two bytes,
 * low first), body, XOR of command, length and body, FF FD; numbers little-endian, text GBK.
 * Frames longer than a notification are sent in pieces of MTU - 3 bytes.
 */
public class PatrolCardPeer extends BluetoothGattCallback {
    public static final String CARD_SERVICE = "69400001-b5a3-f393-e0a9-e50e24dcca99";
    public static final String UPGRADE_SERVICE = "00002600-0000-1000-8000-00805f9b34fb";
    private static final int PAGE = 4096, STORAGE_KB = 3072, POINTS_PER_BATCH = 10;

    public int battery = 80;
    public String version = "V1.0.0";
    public int frequency = 5;
    /** The card's clock in Unix seconds; 0 until the app sets it. */
    public int clock;
    public int satellites = 9;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    /** Recorded tracks by their 5-byte id in hex, each a list of 46-byte points. */
    private final Map<String, List<byte[]>> tracks = new LinkedHashMap<>();
    private final List<byte[]> log = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int mtu = 23, sequence;
    private String patrolTrack;
    private double[] fix;
    /** The receiver's GPS time runs with the host's clock (the looper's under Robolectric) from the wall time at power-on. */
    private final long wallAtStart = System.currentTimeMillis(), upAtStart = android.os.SystemClock.uptimeMillis();
    /** The firmware transfer: the digest sent in parts 0 and 1, the image as it arrives, the page now written and its chunks. */
    private final byte[] digest = new byte[32];
    private byte[] image = new byte[0], installed = new byte[0];
    private int imageSize, chunkSize, page;
    private byte[] pageChunks = new byte[0];

    public PatrolCardPeer() {
        BluetoothGattService card = new BluetoothGattService(UUID.fromString(CARD_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : new String[]{"02", "03", "04", "05", "06", "07", "08", "10", "11", "14"}) {
            card.addCharacteristic(characteristic("694000" + id + "-b5a3-f393-e0a9-e50e24dcca99"));
        }
        BluetoothGattService upgrade = new BluetoothGattService(UUID.fromString(UPGRADE_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        upgrade.addCharacteristic(characteristic("00007000-0000-1000-8000-00805f9b34fb"));
        upgrade.addCharacteristic(characteristic("00007001-0000-1000-8000-00805f9b34fb"));
        services.add(card);
        services.add(upgrade);
        log(0x01, new byte[0]);
    }

    private static BluetoothGattCharacteristic characteristic(String uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(new byte[0]);
        return c;
    }

    public List<BluetoothGattService> services() {
        return services;
    }

    /** Takes the app's connection: returns the callback the host calls in its place. */
    public BluetoothGattCallback attach(BluetoothGatt gatt, BluetoothGattCallback app) {
        this.gatt = gatt;
        this.app = app;
        return this;
    }

    /** The card's receiver gets a position (or loses it with null); while patrolling it records and sends it. */
    public void fix(double lat, double lon) {
        fix = new double[]{lat, lon};
        if (patrolTrack == null) return;
        byte[] point = point();
        tracks.get(patrolTrack).add(point);
        notify("05", frame(0x05, point));
    }

    /** The card's own patrol key: starts a patrol (a new track) or ends the one running. */
    public void pressPatrolKey() {
        if (patrolTrack != null) {
            log(0x04, new byte[0]);
            patrolTrack = null;
            return;
        }
        patrolTrack = String.format("%08X%02X", clock == 0 ? sequence : clock, tracks.size() & 0xFF);
        tracks.put(patrolTrack, new ArrayList<>());
        log(0x03, new byte[0]);
    }

    public boolean patrolling() {
        return patrolTrack != null;
    }

    /** The points the card holds, over all its tracks. */
    public int storedPoints() {
        int count = 0;
        for (List<byte[]> track : tracks.values()) count += track.size();
        return count;
    }

    /** The firmware image the last upgrade installed. */
    public byte[] firmware() {
        return installed;
    }

    /** A raw notification on a card characteristic (its last uuid digits), as the card's radio would deliver it. */
    public void notify(String id, byte[] value) {
        if (app == null) return;
        int piece = Math.max(1, mtu - 3);
        for (int at = 0; at < value.length; at += piece) {
            byte[] part = Arrays.copyOfRange(value, at, Math.min(value.length, at + piece));
            main.post(() -> {
                BluetoothGattCharacteristic c = find(id);
                c.setValue(part);
                app.onCharacteristicChanged(gatt, c);
            });
        }
    }

    /** A frame as the card sends it. */
    public static byte[] frame(int command, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xFE);
        byte[] head = {(byte) command, (byte) body.length, (byte) (body.length >> 8)};
        out.write(head, 0, 3);
        out.write(body, 0, body.length);
        byte xor = 0;
        for (byte b : head) xor ^= b;
        for (byte b : body) xor ^= b;
        out.write(xor);
        out.write(0xFF);
        out.write(0xFD);
        return out.toByteArray();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        log(newState == BluetoothGatt.STATE_CONNECTED ? 0x05 : 0x06, new byte[0]);
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        this.mtu = Math.min(mtu, 512);
        app.onMtuChanged(g, this.mtu, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        byte[] answer = read(id(c));
        main.post(() -> {
            c.setValue(answer);
            app.onCharacteristicRead(g, c, status);
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] written = c.getValue().clone();
        main.post(() -> {
            c.setValue(written);
            app.onCharacteristicWrite(g, c, status);
        });
        if (c.getService().getUuid().toString().equals(UPGRADE_SERVICE)) upgrade(id(c), written);
        else command(id(c), written);
    }

    private static String id(BluetoothGattCharacteristic c) {
        String uuid = c.getUuid().toString();
        return uuid.startsWith("694000") ? uuid.substring(6, 8) : uuid.substring(4, 8);
    }

    private BluetoothGattCharacteristic find(String id) {
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) if (id(c).equals(id)) return c;
        }
        return null;
    }

    /** What a read of a card characteristic gives. */
    private byte[] read(String id) {
        switch (id) {
            case "02":
                return frame(0x02, concat(new byte[]{(byte) (patrolling() ? 1 : 0)}, trackId(patrolTrack)));
            case "03": {
                String rtc = clock == 0 ? "0/0/0 0:0:0" : new java.text.SimpleDateFormat("yyyy/M/d H:m:s").format(clock * 1000L);
                String info = "VER=" + version + ",BATT=" + battery + "%,ICC=0,ENTR=1,FREE_SPACE=" + freeKb() + "KB,ALL_SPACE=" + STORAGE_KB
                        + "KB,UUID=" + Integer.toHexString(hashCode()) + ",RTC=" + rtc;
                return frame(0x03, info.getBytes(Charset.forName("GBK")));
            }
            case "04":
                return frame(0x04, new byte[]{(byte) battery});
            case "05":
                return frame(0x05, point());
            case "08":
                return frame(0x08, le(frequency, 2));
            case "10":
                return frame(0x0A, concat(le(freeKb(), 2), le(STORAGE_KB, 2)));
            case "14":
                return frame(0x0E, le(clock, 4));
            case "7001":
                return pageChunks;
            default:
                return new byte[0];
        }
    }

    /** A framed command written to a card characteristic; a frame whose checksum fails is dropped. */
    private void command(String id, byte[] frame) {
        if (frame.length < 8 || (frame[0] & 0xFF) != 0xFF || (frame[1] & 0xFF) != 0xFE) return;
        byte xor = 0;
        for (int i = 2; i < frame.length - 3; i++) xor ^= frame[i];
        if (xor != frame[frame.length - 3]) return;
        byte[] body = Arrays.copyOfRange(frame, 5, frame.length - 3);
        switch (id) {
            case "02":
                // start {1}, stop {0}; anything else is refused
                if (body[0] == 1 && patrolTrack == null) {
                    pressPatrolKey();
                } else if (body[0] == 0 && patrolTrack != null) {
                    log(0x04, new byte[0]);
                } else {
                    notify(id, frame(0x02, new byte[]{1, 0, 0, 0, 0, 0}));
                    return;
                }
                notify(id, frame(0x02, concat(new byte[]{0}, trackId(patrolTrack))));
                if (body[0] == 0) patrolTrack = null;
                return;
            case "06":
                sendTrack(body);
                return;
            case "07":
                tracks.clear();
                if (patrolTrack != null) tracks.put(patrolTrack, new ArrayList<>());
                notify(id, frame(0x07, new byte[]{0}));
                return;
            case "08":
                frequency = (body[0] & 0xFF) | (body[1] & 0xFF) << 8;
                notify(id, frame(0x08, new byte[]{0}));
                return;
            case "11":
                sendLog();
                return;
            case "14":
                clock = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
    }

    /** A track's points in batches: total and sent-so-far counts, then the points. {id 5 bytes} one track, {0,0,0,0,FF} all, {sent, total, FE} the rest. */
    private void sendTrack(byte[] body) {
        List<byte[]> points = new ArrayList<>();
        int from = 0;
        if (body.length == 5 && (body[4] & 0xFF) == 0xFF || body.length == 5 && (body[4] & 0xFF) == 0xFE) {
            for (List<byte[]> track : tracks.values()) points.addAll(track);
            from = (body[0] & 0xFF) | (body[1] & 0xFF) << 8;
        } else {
            String wanted = hex(body);
            if (tracks.containsKey(wanted)) points.addAll(tracks.get(wanted));
        }
        int total = points.size();
        do {
            int to = Math.min(total, from + POINTS_PER_BATCH);
            ByteArrayOutputStream batch = new ByteArrayOutputStream();
            batch.write(le(total, 2), 0, 2);
            batch.write(le(to, 2), 0, 2);
            for (byte[] point : points.subList(from, to)) batch.write(point, 0, point.length);
            notify("06", frame(0x06, batch.toByteArray()));
            from = to;
        } while (from < total);
    }

    /** The log in fragments: FF, 0, fragment number, fragment count, then entries of type, length, payload. */
    private void sendLog() {
        int count = Math.max(1, (log.size() + 9) / 10);
        for (int fragment = 1; fragment <= count; fragment++) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(0xFF);
            body.write(0);
            body.write(le(fragment, 2), 0, 2);
            body.write(le(count, 2), 0, 2);
            for (byte[] entry : log.subList(Math.min(log.size(), (fragment - 1) * 10), Math.min(log.size(), fragment * 10))) {
                body.write(entry, 0, entry.length);
            }
            notify("11", frame(0x0B, body.toByteArray()));
        }
    }

    /** The raw upgrade packets: {1, part, 16 digest bytes}, {2, address, size, chunk size}, {4, page}, chunks on 7001, {5} to finish. */
    private void upgrade(String id, byte[] packet) {
        if (id.equals("7001")) {
            int chunk = packet[0] & 0xFF;
            int at = page * PAGE + chunk * chunkSize;
            System.arraycopy(packet, 1, image, at, Math.min(packet.length - 1, image.length - at));
            pageChunks[chunk / 8] |= (byte) (1 << (chunk % 8));
            return;
        }
        switch (packet[0]) {
            case 1:
                System.arraycopy(packet, 2, digest, packet[1] * 16, 16);
                return;
            case 2: {
                ByteBuffer start = ByteBuffer.wrap(packet, 1, 12).order(ByteOrder.LITTLE_ENDIAN);
                start.getInt();
                imageSize = start.getInt();
                chunkSize = start.getInt();
                image = new byte[(imageSize + PAGE - 1) / PAGE * PAGE];
                main.post(() -> answer(new byte[]{3, 0}));
                return;
            }
            case 4:
                page = (packet[1] & 0xFF) | (packet[2] & 0xFF) << 8;
                pageChunks = new byte[((PAGE + chunkSize - 1) / chunkSize + 7) / 8];
                return;
            case 5: {
                byte[] received = Arrays.copyOf(image, imageSize);
                boolean good;
                try {
                    good = Arrays.equals(MessageDigest.getInstance("SHA-256").digest(received), digest);
                } catch (java.security.NoSuchAlgorithmException e) {
                    good = false;
                }
                if (good) {
                    installed = received;
                    log(0x08, version.getBytes(Charset.forName("GBK")));
                }
                byte[] result = {6, (byte) (good ? 0 : 1)};
                main.post(() -> answer(result));
            }
        }
    }

    private void answer(byte[] value) {
        BluetoothGattCharacteristic c = find("7000");
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    /** A point as PatrolCardModel reads it: sequence, fix flag, time (ms), status (bit 0 a fix), latitude, longitude, altitude, speed (km/h), accuracy, satellites, battery, -, signal. */
    private byte[] point() {
        ByteBuffer point = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN);
        int hasFix = fix == null ? 0 : 1;
        point.putInt(++sequence).put((byte) hasFix).putLong(wallAtStart + android.os.SystemClock.uptimeMillis() - upAtStart).put((byte) hasFix);
        point.putDouble(fix == null ? 0 : fix[0]).putDouble(fix == null ? 0 : fix[1]);
        point.putFloat(0).putFloat(0).putFloat(hasFix == 1 ? 5 : 0);
        point.put((byte) (hasFix * satellites)).put((byte) battery).put((byte) 0).put((byte) (hasFix * 4));
        return point.array();
    }

    private int freeKb() {
        return STORAGE_KB - storedPoints() * 46 / 1024;
    }

    private void log(int type, byte[] text) {
        byte[] payload = concat(le(clock, 4), text);
        log.add(concat(new byte[]{(byte) type, (byte) payload.length}, payload));
    }

    private static byte[] trackId(String hex) {
        byte[] id = new byte[5];
        for (int i = 0; hex != null && i < 5; i++) id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return id;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02X", b & 0xFF));
        return text.toString();
    }

    private static byte[] le(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) (value >> (8 * i));
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
