// Stand-in for the e-book engine's TrueType detector: reads the family name from the name table
// of each font file and groups the files by family.
package org.geometerplus.zlibrary.core.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ZLTTFInfoDetector {
    private static final int NAME_TABLE = 0x6e616d65;
    private static final int FAMILY_NAME = 1;

    public Map<String, File[]> collectFonts(Iterable<File> files) {
        Map<String, List<File>> found = new TreeMap<>();
        for (File dir : files) {
            File[] list = dir.isDirectory() ? dir.listFiles() : new File[]{dir};
            if (list == null)
                continue;
            for (File f : list) {
                String family = familyName(f);
                if (family == null)
                    continue;
                if (!found.containsKey(family))
                    found.put(family, new ArrayList<File>());
                found.get(family).add(f);
            }
        }
        Map<String, File[]> map = new TreeMap<>();
        for (Map.Entry<String, List<File>> e : found.entrySet())
            map.put(e.getKey(), e.getValue().toArray(new File[0]));
        return map;
    }

    /**
     * Reads the family name only, not the subfamily that FBReader's detector uses for style; any
     * read failure or unknown header gives null, so collectFonts skips the file.
     */
    static String familyName(File f) {
        try (RandomAccessFile file = new RandomAccessFile(f, "r")) {
            int version = file.readInt();
            if (version != 0x00010000 && version != 0x74727565 && version != 0x4f54544f)
                return null;
            int tables = file.readUnsignedShort();
            for (int i = 0; i < tables; i++) {
                file.seek(12 + 16 * i);
                if (file.readInt() != NAME_TABLE)
                    continue;
                file.readInt();
                long table = file.readInt() & 0xffffffffL;
                file.seek(table + 2);
                int count = file.readUnsignedShort();
                long strings = table + file.readUnsignedShort();
                for (int j = 0; j < count; j++) {
                    file.seek(table + 6 + 12 * j);
                    int platform = file.readUnsignedShort();
                    file.readInt();
                    int name = file.readUnsignedShort();
                    int length = file.readUnsignedShort();
                    int offset = file.readUnsignedShort();
                    if (name != FAMILY_NAME || (platform != 1 && platform != 3))
                        continue;
                    byte[] bytes = new byte[length];
                    file.seek(strings + offset);
                    file.readFully(bytes);
                    return new String(bytes, platform == 3 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
                }
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return null;
    }
}
