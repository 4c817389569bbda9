// Test stand-in for the caldarix Go library's native code: hand-written protobuf (proto2) wire
// encoding/decoding and Mumble's own voice-packet varints, used by MumbleStubClient.
package mumble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Proto {
    private Proto() { }

    /** Builds one protobuf message, field by field. */
    static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Writer uint(int field, long value) {
            rawVarint(out, ((long) field << 3)); // wire type 0
            rawVarint(out, value);
            return this;
        }

        Writer bool(int field, boolean value) { return uint(field, value ? 1 : 0); }

        Writer str(int field, String value) { return bytes(field, value.getBytes(StandardCharsets.UTF_8)); }

        Writer bytes(int field, byte[] value) {
            rawVarint(out, ((long) field << 3) | 2); // wire type 2: length-delimited
            rawVarint(out, value.length);
            out.write(value, 0, value.length);
            return this;
        }

        byte[] toByteArray() { return out.toByteArray(); }
    }

    /** A decoded protobuf message: every field number maps to its values (Long for varints, else byte[]). */
    static final class Message {
        private final Map<Integer, List<Object>> fields = new HashMap<>();

        Message(byte[] data) throws IOException {
            Cursor c = new Cursor(data);
            while (c.remaining() > 0) {
                long key = c.protoVarint();
                int field = (int) (key >>> 3);
                Object value;
                switch ((int) (key & 7)) {
                    case 0: value = c.protoVarint(); break;
                    case 1: value = c.take(8); break; // fixed64: kept raw, no field we read uses it
                    case 2: value = c.take((int) c.protoVarint()); break;
                    case 5: value = c.take(4); break; // fixed32: likewise
                    default: throw new IOException("unsupported protobuf wire type " + (key & 7));
                }
                fields.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
            }
        }

        boolean has(int field) { return fields.containsKey(field); }

        /** Last value wins, as proto2 says for a repeated occurrence of a singular field. */
        private Object last(int field) {
            List<Object> values = fields.get(field);
            return values == null ? null : values.get(values.size() - 1);
        }

        long num(int field, long fallback) {
            Object v = last(field);
            return v instanceof Long ? (Long) v : fallback;
        }

        boolean bool(int field, boolean fallback) { return num(field, fallback ? 1 : 0) != 0; }

        String str(int field, String fallback) {
            Object v = last(field);
            return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : fallback;
        }

        /** A repeated integer field, written either one by one or packed. */
        List<Long> nums(int field) throws IOException {
            List<Long> result = new ArrayList<>();
            for (Object v : fields.getOrDefault(field, List.of())) {
                if (v instanceof Long) {
                    result.add((Long) v);
                } else {
                    Cursor c = new Cursor((byte[]) v);
                    while (c.remaining() > 0) result.add(c.protoVarint());
                }
            }
            return result;
        }
    }

    /** Reads through a byte array: protobuf varints and Mumble varints. */
    static final class Cursor {
        private final byte[] data;
        private int pos;

        Cursor(byte[] data) { this.data = data; }

        int remaining() { return data.length - pos; }

        int next() throws IOException {
            if (pos >= data.length) throw new IOException("truncated data");
            return data[pos++] & 0xFF;
        }

        byte[] take(int n) throws IOException {
            if (n < 0 || n > remaining()) throw new IOException("truncated data");
            byte[] b = new byte[n];
            System.arraycopy(data, pos, b, 0, n);
            pos += n;
            return b;
        }

        long protoVarint() throws IOException {
            long result = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                int b = next();
                result |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return result;
            }
            throw new IOException("malformed varint");
        }

        private long bigEndian(long start, int n) throws IOException {
            long result = start;
            for (int i = 0; i < n; i++) result = (result << 8) | next();
            return result;
        }

        /** Mumble's varint (big-endian, length given by the leading bits of the first byte). */
        long mumbleVarint() throws IOException {
            int v = next();
            if ((v & 0x80) == 0x00) return v & 0x7F;
            if ((v & 0xC0) == 0x80) return bigEndian(v & 0x3F, 1);
            if ((v & 0xE0) == 0xC0) return bigEndian(v & 0x1F, 2);
            if ((v & 0xF0) == 0xE0) return bigEndian(v & 0x0F, 3);
            switch (v & 0xFC) {
                case 0xF0: return bigEndian(0, 4);
                case 0xF4: return bigEndian(0, 8);
                case 0xF8: return ~mumbleVarint();
                default: return ~(long) (v & 0x03); // 0xFC: small negative
            }
        }
    }

    static void rawVarint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    /** Writes a non-negative value as a Mumble varint. */
    static void mumbleVarint(ByteArrayOutputStream out, long v) {
        if (v < 0) throw new IllegalArgumentException("negative Mumble varint");
        int extra; // bytes after the first
        if (v < 0x80L) { out.write((int) v); return; }
        else if (v < 0x4000L) { out.write((int) (0x80 | (v >> 8))); extra = 1; }
        else if (v < 0x200000L) { out.write((int) (0xC0 | (v >> 16))); extra = 2; }
        else if (v < 0x10000000L) { out.write((int) (0xE0 | (v >> 24))); extra = 3; }
        else if (v < 0x100000000L) { out.write(0xF0); extra = 4; }
        else { out.write(0xF4); extra = 8; }
        for (int i = extra - 1; i >= 0; i--) out.write((int) (v >> (8 * i)) & 0xFF);
    }
}
