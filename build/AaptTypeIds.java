/*
 * Rewrites resource type ids around an aapt run whose app package begins with an attr type at id
 * 1. In raise mode, main uses replace to shift the type byte of each 0x7f id in a public.xml up by
 * one. In lower mode, lowerApk rebuilds the APK one entry at a time. resources.arsc goes through
 * lowerTable, which rebuilds the app package with lowerPackage, lowerEntries, readPool and
 * writePool, and each compiled XML goes through lowerXml. main then lowers the ids in R.java.
 * Every lowered id passes through lowerId and lowerType, so an app resource still of type 1 throws
 * and stops the build.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step around Debian's aapt (version 1). aapt 1 always gives the app's resource type 1 to
 * "attr", even when there is no attribute, while the committed R.java numbers its types from 1 =
 * color (it has no attr type). So the build hands aapt a public.xml whose type ids are one higher
 * ("raise"), then takes the empty attr type out of the packaged resource table and lowers every
 * app type id by one again ("lower"): in resources.arsc, in every compiled XML file (manifest,
 * layouts, drawables, xml) and in the R.java that aapt wrote.
 *
 * java AaptTypeIds.java raise PUBLIC_XML OUT_XML
 * java AaptTypeIds.java lower AP_FILE R_JAVA
 */
public class AaptTypeIds {
    /**
     * Only the two type digits after id="0x7f are captured and the entry digits stay outside the
     * match, so id="0x7f020003" becomes id="0x7f030003".
     */
    private static final Pattern PUBLIC_ID = Pattern.compile("id=\"0x7f([0-9a-fA-F]{2})");
    private static final Pattern R_ID = Pattern.compile("0x7f([0-9a-fA-F]{2})([0-9a-fA-F]{4})");

    public static void main(String[] args) throws Exception {
        if (args[0].equals("raise")) {
            String text = Files.readString(Path.of(args[1]));
            Files.createDirectories(Path.of(args[2]).getParent());
            Files.writeString(Path.of(args[2]), replace(PUBLIC_ID, text, m -> String.format("id=\"0x7f%02x", Integer.parseInt(m.group(1), 16) + 1)));
        } else {
            // The APK is rewritten before R.java, so an attr resource found in its table or XML
            // throws with R.java still untouched.
            lowerApk(Path.of(args[1]));
            String r = Files.readString(Path.of(args[2]));
            // Only an empty attr class is removed; if it had fields, their 0x7f01 ids would reach
            // lowerType on the next line and throw.
            r = r.replaceAll("public static final class attr \\{\\s*\\}\\s*", "");
            // The entry digits are kept and the type is lowered, e.g. 0x7f030005 becomes
            // 0x7f020005; ids of other packages do not match.
            Files.writeString(Path.of(args[2]), replace(R_ID, r, m -> String.format("0x7f%02x%s", lowerType(Integer.parseInt(m.group(1), 16)), m.group(2))));
        }
    }

    interface Rewrite { String apply(Matcher m); }

    /**
     * Text between matches is copied unchanged, and each match is replaced by the lambda's result;
     * quoteReplacement keeps any $ or backslash in that result literal instead of reading it as a
     * group reference.
     */
    static String replace(Pattern pattern, String text, Rewrite rewrite) {
        Matcher m = pattern.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(rewrite.apply(m)));
        m.appendTail(out);
        return out.toString();
    }

    static int lowerType(int type) {
        if (type < 2) throw new IllegalStateException("app resource of type 1 (attr) is not supported");
        return type - 1;
    }

    /** An app resource id (0x7fTTEEEE) with its type lowered by one; other ids stay. */
    static int lowerId(int id) {
        // Only ids whose top byte is 0x7f change, so framework ids and the null id 0 pass through;
        // e.g. 0x7f040002 becomes 0x7f030002 with package and entry kept.
        return (id >>> 24) == 0x7f ? (0x7f << 24) | (lowerType((id >>> 16) & 0xff) << 16) | (id & 0xffff) : id;
    }

    /** Res_value at offset: references and attribute references (plain or dynamic) carry ids. */
    static void lowerValue(ByteBuffer b, int offset) {
        // A Res_value is a 16-bit size, a zero byte, the data type byte at +3 and the 32-bit data
        // at +4. Literal types such as strings and integers are left alone, and the size never
        // changes.
        int dataType = b.get(offset + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            b.putInt(offset + 4, lowerId(b.getInt(offset + 4)));
        }
    }

    static void lowerApk(Path apk) throws Exception {
        // Output goes to a sibling .tmp file that replaces the APK only after the try block has
        // closed every stream; a failure leaves the original in place.
        Path out = apk.resolveSibling(apk.getFileName() + ".tmp");
        try (ZipFile zip = new ZipFile(apk.toFile()); OutputStream file = Files.newOutputStream(out); ZipOutputStream zos = new ZipOutputStream(file)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data;
                try (InputStream in = zip.getInputStream(entry)) { data = in.readAllBytes(); }
                if (entry.getName().equals("resources.arsc")) data = lowerTable(data);
                else if (isCompiledXml(entry.getName(), data)) lowerXml(data);
                // Only name and method carry over; other entry metadata such as modification time
                // is not copied.
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                // A STORED entry needs size, compressed size and CRC before putNextEntry or
                // ZipOutputStream throws; deflated entries get them computed while writing.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                zos.putNextEntry(copy);
                zos.write(data);
                zos.closeEntry();
            }
        }
        Files.move(out, apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The first four bytes must read, little-endian, as chunk type 0x0003 and header size 8, the
     * compiled XML tree header; plain files under res/ fail this and are copied unchanged.
     */
    static boolean isCompiledXml(String name, byte[] data) {
        return (name.equals("AndroidManifest.xml") || name.startsWith("res/")) && data.length >= 8 &&
            data[0] == 0x03 && data[1] == 0x00 && data[2] == 0x08 && data[3] == 0x00;
    }

    /** Compiled XML: lower the values of element attributes and the resource map, in place. */
    static void lowerXml(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Walks the child chunks after the outer header, stepping by each chunk's 32-bit size.
        // Type 0x0180 is the resource map, a run of 32-bit attribute ids after its header.
        int pos = b.getShort(2) & 0xffff;
        while (pos < data.length) {
            int type = b.getShort(pos) & 0xffff;
            int headerSize = b.getShort(pos + 2) & 0xffff;
            int size = b.getInt(pos + 4);
            if (type == 0x0180) {
                for (int i = pos + headerSize; i < pos + size; i += 4) b.putInt(i, lowerId(b.getInt(i)));
            } else if (type == 0x0102) {
                int ext = pos + headerSize;
                int attributeStart = b.getShort(ext + 8) & 0xffff;
                int attributeSize = b.getShort(ext + 10) & 0xffff;
                int attributeCount = b.getShort(ext + 12) & 0xffff;
                // attributeStart counts from the extension, and each attribute has namespace, name
                // and raw value (4 bytes each) before its Res_value, hence +12.
                for (int i = 0; i < attributeCount; i++) lowerValue(b, ext + attributeStart + i * attributeSize + 12);
            }
            pos += size;
        }
    }

    /** resources.arsc: drop the empty attr type of the app package and lower the other types. */
    static byte[] lowerTable(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int tableHeader = b.getShort(2) & 0xffff;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, tableHeader);
        int pos = tableHeader;
        while (pos < data.length) {
            int type = b.getShort(pos) & 0xffff;
            int size = b.getInt(pos + 4);
            // Only the package whose 32-bit id at +8 is 0x7f is rebuilt. The global string pool
            // and other packages are copied byte for byte, and the total size is then patched
            // because the package may shrink.
            if (type == 0x0200 && b.getInt(pos + 8) == 0x7f) out.writeBytes(lowerPackage(b, pos, size));
            else out.write(data, pos, size);
            pos += size;
        }
        byte[] table = out.toByteArray();
        ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN).putInt(4, table.length);
        return table;
    }

    /**
     * The package header holds the id, a 256-byte name, and then, relative to the package start,
     * the type string pool offset at +268, lastPublicType at +272 and the key string pool offset
     * at +276.
     */
    static byte[] lowerPackage(ByteBuffer b, int start, int size) {
        int headerSize = b.getShort(start + 2) & 0xffff;
        int typeStrings = start + b.getInt(start + 8 + 4 + 256);
        int keyStrings = start + b.getInt(start + 8 + 4 + 256 + 8);
        List<String> typeNames = readPool(b, typeStrings);
        // Type names are indexed by type id minus one, so anything other than attr first means a
        // layout this step cannot handle.
        if (!typeNames.get(0).equals("attr")) throw new IllegalStateException("first type is " + typeNames.get(0));
        // Dropping the first name shifts each later name down one index to match its lowered id,
        // e.g. index 1 (type 2) becomes index 0 (type 1).
        byte[] newTypePool = writePool(typeNames.subList(1, typeNames.size()));
        int keyPoolSize = b.getInt(keyStrings + 4);

        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        int pos = keyStrings + keyPoolSize;
        while (pos < start + size) {
            int type = b.getShort(pos) & 0xffff;
            int chunkSize = b.getInt(pos + 4);
            byte[] chunk = new byte[chunkSize];
            b.get(pos, chunk);
            ByteBuffer c = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
            // 0x0202 is a type spec and 0x0201 a type; both keep the type id in byte 8 and the
            // entry count at 12. Other chunks are copied unchanged.
            if (type == 0x0201 || type == 0x0202) {
                int id = chunk[8] & 0xff;
                if (id == 1) {
                    // Attributes declared by the app cannot be renumbered away, so this throws; an
                    // empty attr chunk is simply dropped.
                    if (c.getInt(12) != 0) throw new IllegalStateException("the app defines attributes");
                    pos += chunkSize;
                    continue;
                }
                chunk[8] = (byte) (id - 1);
                if (type == 0x0201) lowerEntries(c);
            }
            chunks.writeBytes(chunk);
            pos += chunkSize;
        }

        // The original header is reused and three fields are patched: type pool offset,
        // lastPublicType and key pool offset, which now follows the shorter type pool.
        byte[] header = new byte[headerSize];
        b.get(start, header);
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(8 + 4 + 256, headerSize);
        h.putInt(8 + 4 + 256 + 4, typeNames.size() - 1);
        h.putInt(8 + 4 + 256 + 8, headerSize + newTypePool.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header);
        out.writeBytes(newTypePool);
        out.write(b.array(), keyStrings, keyPoolSize);
        out.writeBytes(chunks.toByteArray());
        byte[] pkg = out.toByteArray();
        ByteBuffer.wrap(pkg).order(ByteOrder.LITTLE_ENDIAN).putInt(4, pkg.length);
        return pkg;
    }

    /** ResTable_type: lower simple values, bag parents and bag values. */
    static void lowerEntries(ByteBuffer c) {
        // A 32-bit offset for each entry follows the header; entryCount is at 12 and entriesStart
        // at 16, both relative to the chunk.
        int headerSize = c.getShort(2) & 0xffff;
        int entryCount = c.getInt(12);
        int entriesStart = c.getInt(16);
        for (int i = 0; i < entryCount; i++) {
            int offset = c.getInt(headerSize + i * 4);
            // -1 marks an entry with no value in this configuration.
            if (offset == -1) continue;
            int entry = entriesStart + offset;
            int entrySize = c.getShort(entry) & 0xffff;
            int flags = c.getShort(entry + 2) & 0xffff;
            if ((flags & 0x0001) == 0) {
                lowerValue(c, entry + entrySize);
            } else {
                // Flag 0x0001 marks a bag, whose parent id at +8 and map count at +12 follow the
                // key; parent 0 stays 0.
                c.putInt(entry + 8, lowerId(c.getInt(entry + 8)));
                int count = c.getInt(entry + 12);
                for (int m = 0; m < count; m++) {
                    // Maps start after the entry header and are 12 bytes each: a 32-bit name id,
                    // then a Res_value.
                    int map = entry + entrySize + m * 12;
                    c.putInt(map, lowerId(c.getInt(map)));
                    lowerValue(c, map + 4);
                }
            }
        }
    }

    /**
     * Only the strings are read, not styles: count at +8, flags at +16 (0x100 means UTF-8),
     * stringsStart at +20, and 32-bit offsets after the header.
     */
    static List<String> readPool(ByteBuffer b, int pool) {
        int headerSize = b.getShort(pool + 2) & 0xffff;
        int count = b.getInt(pool + 8);
        boolean utf8 = (b.getInt(pool + 16) & 0x100) != 0;
        int stringsStart = pool + b.getInt(pool + 20);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int at = stringsStart + b.getInt(pool + headerSize + i * 4);
            if (utf8) {
                // A UTF-8 entry gives its UTF-16 length (one byte, or two if the high bit is set),
                // which is skipped, then its byte length in the same form; e.g. 05 05 then five
                // bytes.
                at += (b.get(at) & 0x80) != 0 ? 2 : 1;
                int length = b.get(at) & 0xff;
                if ((length & 0x80) != 0) { length = ((length & 0x7f) << 8) | (b.get(at + 1) & 0xff); at += 2; } else at += 1;
                byte[] bytes = new byte[length];
                b.get(at, bytes);
                out.add(new String(bytes, StandardCharsets.UTF_8));
            } else {
                int length = b.getShort(at) & 0xffff;
                byte[] bytes = new byte[length * 2];
                b.get(at + 2, bytes);
                out.add(new String(bytes, StandardCharsets.UTF_16LE));
            }
        }
        return out;
    }

    /** A UTF-16 string pool of short plain strings (the type names). */
    static byte[] writePool(List<String> strings) {
        // Each string is a 16-bit char count whose high byte is always 0, so counts must stay
        // under 256, then UTF-16LE chars and a 16-bit terminator; e.g. color takes 2 + 10 + 2 = 14
        // bytes, padded later to a multiple of 4.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[strings.size()];
        for (int i = 0; i < strings.size(); i++) {
            offsets[i] = data.size();
            byte[] chars = strings.get(i).getBytes(StandardCharsets.UTF_16LE);
            data.write(chars.length / 2);
            data.write(0);
            data.writeBytes(chars);
            data.write(0);
            data.write(0);
        }
        while (data.size() % 4 != 0) data.write(0);
        int headerSize = 28;
        ByteBuffer pool = ByteBuffer.allocate(headerSize + offsets.length * 4 + data.size()).order(ByteOrder.LITTLE_ENDIAN);
        pool.putShort((short) 0x0001).putShort((short) headerSize).putInt(pool.capacity());
        // Flags 0 make the new pool UTF-16 and unsorted whatever the old one used; style count and
        // stylesStart are 0.
        pool.putInt(strings.size()).putInt(0).putInt(0).putInt(headerSize + offsets.length * 4).putInt(0);
        for (int offset : offsets) pool.putInt(offset);
        pool.put(data.toByteArray());
        return pool.array();
    }
}
