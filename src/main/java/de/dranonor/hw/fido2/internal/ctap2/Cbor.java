/*
 * Encodes Java values to CBOR with one recursive writer and decodes them with a cursor-based
 * Reader. write dispatches on the Java type, emits a head through writeHead, then writes the
 * payload; maps pre-encode each key and value so that entries can be sorted by their key bytes.
 * decode runs one Reader.read and rejects leftovers, so a buffer must hold exactly one item. Tags,
 * floats, indefinite lengths and other simple values fail with IllegalArgumentException.
 */
package de.dranonor.hw.fido2.internal.ctap2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The CBOR subset CTAP2 uses: integers, byte and text strings, arrays, maps, booleans and null.
 * Maps are written in the CTAP2 canonical key order (shorter encoded key first, then bytewise).
 * Decoding gives Long, byte[], String, ArrayList, LinkedHashMap, Boolean or null.
 */
public class Cbor {
    private Cbor() {
    }

    public static byte[] encode(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, value);
        return out.toByteArray();
    }

    public static Object decode(byte[] data) {
        Reader reader = new Reader(data);
        Object value = reader.read();
        // A complete item followed by a stray byte fails here instead of being accepted.
        if (reader.pos != data.length) {
            throw new IllegalArgumentException("Trailing bytes after CBOR item");
        }
        return value;
    }

    private static void write(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            // 0xf6, 0xf5 and 0xf4 are major type 7 with info 22, 21 and 20, which Reader.read maps
            // back to null, true and false.
            out.write(0xf6);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? 0xf5 : 0xf4);
        } else if (value instanceof Number) {
            // Any Number becomes a long, so Integer 1 and Long 1L encode the same, and fractional
            // parts are dropped.
            long n = ((Number) value).longValue();
            if (n >= 0) {
                writeHead(out, 0, n);
            } else {
                // Negatives store -1 - n: -7 is written as 0x26, and -25 as 0x38 0x18.
                writeHead(out, 1, -1 - n);
            }
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            writeHead(out, 2, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            writeHead(out, 3, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof Collection) {
            Collection<?> items = (Collection<?>) value;
            writeHead(out, 4, items.size());
            for (Object item : items) {
                write(out, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // Pairs of encoded key and value bytes, so that the sort compares exactly the bytes
            // that will be written.
            List<byte[][]> entries = new ArrayList<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                entries.add(new byte[][] { encode(entry.getKey()), encode(entry.getValue()) });
            }
            // Example: COSE keys 1, 3, -1, -2, -3 encode as 0x01, 0x03, 0x20, 0x21, 0x22, one byte
            // each, so they sort in that order.
            entries.sort((a, b) -> a[0].length != b[0].length
                    ? Integer.compare(a[0].length, b[0].length) : Arrays.compareUnsigned(a[0], b[0]));
            writeHead(out, 5, entries.size());
            for (byte[][] entry : entries) {
                out.write(entry[0], 0, entry[0].length);
                out.write(entry[1], 0, entry[1].length);
            }
        } else {
            throw new IllegalArgumentException("Cannot encode " + value.getClass());
        }
    }

    private static void writeHead(ByteArrayOutputStream out, int major, long n) {
        // The top three bits hold the major type; info 0 to 23 is the value itself, and 24 to 27
        // announce 1, 2, 4 or 8 big-endian bytes, so 300 as major 0 becomes 0x19 0x01 0x2c.
        int type = major << 5;
        if (n < 24) {
            out.write(type | (int) n);
        } else if (n < 0x100) {
            out.write(type | 24);
            out.write((int) n);
        } else if (n < 0x10000) {
            out.write(type | 25);
            writeBigEndian(out, n, 2);
        } else if (n < 0x100000000L) {
            out.write(type | 26);
            writeBigEndian(out, n, 4);
        } else {
            out.write(type | 27);
            writeBigEndian(out, n, 8);
        }
    }

    private static void writeBigEndian(ByteArrayOutputStream out, long n, int length) {
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (n >>> (8 * i)) & 0xff);
        }
    }

    private static class Reader {
        private final byte[] data;
        private int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        private int next() {
            if (pos >= data.length) {
                throw new IllegalArgumentException("Truncated CBOR");
            }
            // Masking turns the signed byte into 0 to 255 before read splits it into major type
            // and info.
            return data[pos++] & 0xff;
        }

        private long readLength(int info) {
            // For example, 0x45 is major 2, info 5: a five-byte string with no length bytes.
            if (info < 24) {
                return info;
            }
            int length;
            switch (info) {
                case 24: length = 1; break;
                case 25: length = 2; break;
                case 26: length = 4; break;
                case 27: length = 8; break;
                default: throw new IllegalArgumentException("Unsupported CBOR length " + info);
            }
            long n = 0;
            for (int i = 0; i < length; i++) {
                n = (n << 8) | next();
            }
            return n;
        }

        private byte[] readBytes(long length) {
            // Checked against the remaining bytes before the int cast, so a claimed length larger
            // than the buffer fails as truncated.
            if (length > data.length - pos) {
                throw new IllegalArgumentException("Truncated CBOR");
            }
            byte[] bytes = Arrays.copyOfRange(data, pos, pos + (int) length);
            pos += (int) length;
            return bytes;
        }

        Object read() {
            int initial = next();
            int major = initial >>> 5;
            int info = initial & 0x1f;
            switch (major) {
                case 0:
                    return readLength(info);
                case 1:
                    return -1 - readLength(info);
                case 2:
                    return readBytes(readLength(info));
                case 3:
                    return new String(readBytes(readLength(info)), StandardCharsets.UTF_8);
                case 4: {
                    long count = readLength(info);
                    List<Object> items = new ArrayList<>();
                    for (long i = 0; i < count; i++) {
                        items.add(read());
                    }
                    return items;
                }
                case 5: {
                    long count = readLength(info);
                    // Integer keys come back as Long, so lookups need 1L or -2L, as
                    // Ctap2Client.fromCoseKey does.
                    Map<Object, Object> map = new LinkedHashMap<>();
                    for (long i = 0; i < count; i++) {
                        // The key is read before its value; a repeated key keeps its first
                        // position but takes its last value.
                        Object key = read();
                        map.put(key, read());
                    }
                    return map;
                }
                case 7:
                    if (info == 20) {
                        return Boolean.FALSE;
                    } else if (info == 21) {
                        return Boolean.TRUE;
                    } else if (info == 22) {
                        return null;
                    }
                    // fall through
                default:
                    // Tags (major 6) and other major 7 items, such as floats, end here.
                    throw new IllegalArgumentException("Unsupported CBOR item 0x" + Integer.toHexString(initial));
            }
        }
    }
}
