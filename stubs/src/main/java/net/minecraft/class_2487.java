// Stand-in for Minecraft's NbtCompound (class_2487). Values keep their NBT types, and the binary
// form (type byte, name, payload) round-trips them; getters answer defaults for missing keys.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2487 implements class_2520 {
    /**
     * Entries keep insertion order, so write emits them in that order; Minecraft's compound keeps
     * them in a plain hash map.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte method_10711() {
        return 10;
    }

    public void method_10544(String key, long value) { values.put(key, value); }
    public void method_10582(String key, String value) { values.put(key, value); }
    public void method_10549(String key, double value) { values.put(key, value); }
    public void method_10548(String key, float value) { values.put(key, value); }
    public void method_10556(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }
    public void method_10569(String key, int value) { values.put(key, value); }
    /**
     * Returns the element just stored, while Minecraft's put returns the element the key held
     * before, or null.
     */
    public class_2520 method_10566(String key, class_2520 element) { values.put(key, element); return element; }

    public boolean method_10545(String key) { return values.containsKey(key); }
    public long method_10537(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }
    public int method_10550(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    public double method_10574(String key) { return values.get(key) instanceof Number n ? n.doubleValue() : 0.0; }
    public float method_10583(String key) { return values.get(key) instanceof Number n ? n.floatValue() : 0.0F; }
    public boolean method_10577(String key) { return values.get(key) instanceof Number n && n.byteValue() != 0; }
    public String method_10558(String key) { return values.get(key) instanceof String s ? s : ""; }
    public class_2487 method_10562(String key) { return values.get(key) instanceof class_2487 c ? c : new class_2487(); }

    public class_2499 method_10554(String key, int type) {
        if (values.get(key) instanceof class_2499 list && (list.isEmpty() || list.get(0).method_10711() == type)) return list;
        return new class_2499();
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            byte type = v instanceof Byte ? 1 : v instanceof Integer ? 3 : v instanceof Long ? 4 : v instanceof Float ? 5
                    : v instanceof Double ? 6 : v instanceof String ? 8 : ((class_2520) v).method_10711();
            out.writeByte(type);
            out.writeUTF(e.getKey());
            writePayload(out, v);
        }
        out.writeByte(0);
    }

    private static void writePayload(DataOutput out, Object v) throws IOException {
        if (v instanceof Byte b) out.writeByte(b);
        else if (v instanceof Integer i) out.writeInt(i);
        else if (v instanceof Long l) out.writeLong(l);
        else if (v instanceof Float f) out.writeFloat(f);
        else if (v instanceof Double d) out.writeDouble(d);
        else if (v instanceof String s) out.writeUTF(s);
        else if (v instanceof class_2487 c) c.write(out);
        else {
            class_2499 list = (class_2499) v;
            out.writeByte(list.isEmpty() ? 0 : list.get(0).method_10711());
            out.writeInt(list.size());
            for (class_2520 element : list) writePayload(out, element);
        }
    }

    public static class_2487 read(DataInput in) throws IOException {
        class_2487 tag = new class_2487();
        for (byte type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            tag.values.put(key, readPayload(in, type));
        }
        return tag;
    }

    private static Object readPayload(DataInput in, byte type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 8 -> in.readUTF();
            case 10 -> read(in);
            case 9 -> {
                byte elementType = in.readByte();
                int size = in.readInt();
                class_2499 list = new class_2499();
                for (int i = 0; i < size; i++) list.add((class_2520) readPayload(in, elementType));
                yield list;
            }
            // Only byte, int, long, float, double, string, list and compound are known here;
            // Minecraft's NBT also has short, byte-array, int-array and long-array tags, which
            // would end in this exception.
            default -> throw new IOException("Unknown NBT type " + type);
        };
    }
}
