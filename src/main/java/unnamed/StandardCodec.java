/*
 * Implements Flutter's standard binary message format for plain messages and method calls, with
 * one recursive writer and one recursive reader for all values. A message is a single value, and a
 * method call is the method name followed by its arguments. An envelope starts with 0 for success
 * or 1 for error. Every decode sets little-endian order on the buffer and rejects leftover bytes,
 * so a buffer must hold exactly what it encodes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flutter 标准二进制消息格式：每个值一个类型字节，其后为小端数据；长度小于 254 占一字节，
 * 否则 254 加两字节或 255 加四字节；double 按 8 字节对齐。
 */
public final class StandardCodec implements MessageEncoder, MethodCallCodec {
    /**
     * The codec keeps no per-call state, so all channels can share this one instance.
     */
    public static final StandardCodec INSTANCE = new StandardCodec();

    /**
     * Type byte written before each value; readValue rejects any byte not listed here as
     * corrupted.
     */
    private static final byte NULL = 0;
    private static final byte TRUE = 1;
    private static final byte FALSE = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte DOUBLE = 6;
    private static final byte STRING = 7;
    private static final byte BYTES = 8;
    private static final byte LIST = 12;
    private static final byte MAP = 13;

    @Override
    public ByteBuffer encodeMessage(Serializable message) {
        // A null message encodes to no buffer at all, not to a NULL type byte.
        if (message == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeValue(out, message);
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        // Setting the order changes the caller's buffer itself, and reading leaves its position
        // past the value.
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object value = readValue(message);
        // Trailing bytes mean writer and reader disagree, so the whole message is rejected instead
        // of partly used.
        if (message.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return value;
    }

    @Override
    public ByteBuffer encodeMethodCall(ChannelCall call) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeValue(out, call.method);
        writeValue(out, call.arguments);
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Override
    public ChannelCall decodeMethodCall(ByteBuffer message) {
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object method = readValue(message);
        Object arguments = readValue(message);
        // The method must decode to a String; e.g. bytes 07 04 p i n g 00 give method "ping" with
        // null arguments.
        if (!(method instanceof String) || message.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new ChannelCall((String) method, arguments);
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Leading 0 marks success; decodeEnvelope reads it back with get().
        out.write(0);
        writeValue(out, result);
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Leading 1 marks an error, followed by code, message and details as three values.
        out.write(1);
        writeValue(out, errorCode);
        writeValue(out, errorMessage);
        writeValue(out, errorDetails);
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Override
    public void decodeEnvelope(ByteBuffer envelope, ChannelResult result) {
        envelope.order(ByteOrder.LITTLE_ENDIAN);
        // A first byte other than 0 or 1 falls through to the exception at the end.
        byte flag = envelope.get();
        if (flag == 0) {
            Object value = readValue(envelope);
            // A success value followed by extra bytes is not accepted and falls through to the
            // throw.
            if (!envelope.hasRemaining()) {
                result.success(value);
                return;
            }
        } else if (flag == 1) {
            Object code = readValue(envelope);
            Object message = readValue(envelope);
            Object details = readValue(envelope);
            // The code must be a String and the message a String or null, while details may be any
            // value.
            if (code instanceof String && (message == null || message instanceof String) && !envelope.hasRemaining()) {
                result.error((String) code, (String) message, details);
                return;
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    private static void writeValue(ByteArrayOutputStream out, Object value) {
        // Checks run in this order; types with no branch, such as Short, Byte or Float, reach the
        // exception.
        if (value == null) {
            out.write(NULL);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer) {
            out.write(INT);
            // 5 is written as 03 05 00 00 00.
            writeLittleEndian(out, (Integer) value, 4);
        } else if (value instanceof Long) {
            out.write(LONG);
            writeLittleEndian(out, (Long) value, 8);
        } else if (value instanceof Double) {
            out.write(DOUBLE);
            // Padding counts from the start of this stream to match readValue's rounding: after
            // the type byte at offset 0 the size is 1, so 7 zero bytes follow and the data starts
            // at 8.
            while (out.size() % 8 != 0) {
                out.write(0);
            }
            writeLittleEndian(out, Double.doubleToLongBits((Double) value), 8);
        } else if (value instanceof String) {
            out.write(STRING);
            // The length counts UTF-8 bytes, not chars: "é" is one char but is written with size
            // 2.
            writeBytes(out, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.write(BYTES);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.write(LIST);
            writeSize(out, list.size());
            for (Object item : list) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.write(MAP);
            writeSize(out, map.size());
            // Entries are written in the map's iteration order; decoding puts them into a HashMap,
            // so that order is not kept.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: " + value);
        }
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Each round writes the low byte of the shifted value: 0x1234 over 2 bytes gives 34,
            // then 12.
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static void writeSize(ByteArrayOutputStream out, int size) {
        // Sizes 0 to 253 take one byte; 300 becomes 254, 2C, 01; 70000 becomes 255 followed by
        // four bytes.
        if (size < 254) {
            out.write(size);
        } else if (size <= 0xffff) {
            out.write(254);
            writeLittleEndian(out, size, 2);
        } else {
            out.write(255);
            writeLittleEndian(out, size, 4);
        }
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        writeSize(out, bytes.length);
        // The length prefix comes first, so readBytes knows how many bytes to take.
        out.write(bytes, 0, bytes.length);
    }

    private static Object readValue(ByteBuffer buffer) {
        // An empty buffer throws BufferUnderflowException here, not the corrupted-message
        // exception.
        byte type = buffer.get();
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return Boolean.TRUE;
            case FALSE:
                return Boolean.FALSE;
            case INT:
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case DOUBLE:
                // Rounds the position up to a multiple of 8 to skip the writer's padding: position
                // 1 becomes 8, while position 8 stays 8.
                buffer.position((buffer.position() + 7) / 8 * 8);
                return buffer.getDouble();
            case STRING:
                return new String(readBytes(buffer), StandardCharsets.UTF_8);
            case BYTES:
                return readBytes(buffer);
            case LIST: {
                int size = readSize(buffer);
                // The list is sized from the declared count before any element is read.
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            case MAP: {
                int size = readSize(buffer);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    // Java evaluates arguments left to right, so the key is read before its value;
                    // a repeated key keeps the last value.
                    map.put(readValue(buffer), readValue(buffer));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }

    private static int readSize(ByteBuffer buffer) {
        // & 0xff makes the byte unsigned, so the 254 and 255 markers are not read as -2 and -1.
        int size = buffer.get() & 0xff;
        if (size < 254) {
            return size;
        }
        // getChar reads two bytes as an unsigned 16-bit value, matching the writer's 254 form; 255
        // is followed by a four-byte int.
        return size == 254 ? buffer.getChar() : buffer.getInt();
    }

    private static byte[] readBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[readSize(buffer)];
        // Throws BufferUnderflowException when fewer bytes remain than the size states.
        buffer.get(bytes);
        return bytes;
    }
}
