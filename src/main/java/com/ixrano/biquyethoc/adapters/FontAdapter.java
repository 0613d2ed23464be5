/*
 * Supplies a RecyclerView list of selectable fonts and scans the device for font files. Entries
 * are FontView objects kept in ff: addBasics and add append them, and select stores one index.
 * onBindViewHolder highlights the row at that index and passes row taps to clickListener with the
 * adapter position. enumerateFonts walks three system folders plus a Fonts folder on external
 * storage, reads each file's name table with TTFAnalyzer, and maps each file's absolute path to
 * the name found.
 */
package com.ixrano.biquyethoc.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrano.biquyethoc.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontHolder> {
    private static final File FONTS = new File(Environment.getExternalStorageDirectory(), "Fonts");
    public ArrayList<FontView> ff = new ArrayList<FontView>();
    /**
     * Index into ff of the highlighted row; it starts at 0, so the first row shows as chosen until
     * select is called.
     */
    public int selected;
    /**
     * Must be set before any row is tapped; it is called with a null parent and view and an id of
     * -1, so only the position carries meaning.
     */
    public AdapterView.OnItemClickListener clickListener;
    private Context context;

    public static class TTFAnalyzer {
        /**
         * Shared by every call on this instance and replaced on each getTtfFontName call, so one
         * instance reads only one file at a time.
         */
        private RandomAccessFile m_file = null;

        private String getTtfFontName(File f) {
            try {
                m_file = new RandomAccessFile(f, "r");
                // The header must start with one of three accepted version values, or null is
                // returned; after it come the table count and three skipped words, 12 bytes in
                // all.
                int ver = readDword();
                if (ver == 0x74727565 || ver == 0x00010000 || ver == 0x4f54544f) {
                    int num_tables = readWord();
                    readWord();
                    readWord();
                    readWord();
                    // Each table directory entry is 16 big-endian bytes: tag, a skipped dword,
                    // offset and length.
                    for (int i = 0; i < num_tables; i++) {
                        int tag = readDword();
                        readDword();
                        int offset = readDword();
                        int length = readDword();
                        if (tag == 0x6e616d65) {
                            // The whole matching table is read into tmp; inside it the record
                            // count sits at byte 2, the string storage offset at byte 4, and
                            // 12-byte records start at byte 6.
                            byte[] tmp = new byte[length];
                            m_file.seek(offset);
                            read(tmp);
                            int count = getWord(tmp, 2);
                            int string_offset = getWord(tmp, 4);
                            for (int j = 0; j < count; j++) {
                                // Example: record j = 2 starts at 6 + 24 = 30, so its first field
                                // is at 30, the id compared with 4 at 36, the length at 38 and the
                                // offset at 40.
                                int platform_id = getWord(tmp, 6 + 12 * j);
                                int name_id = getWord(tmp, 6 + 12 * j + 6);
                                if (name_id == 4 && platform_id == 1) {
                                    int name_length = getWord(tmp, 6 + 12 * j + 8);
                                    int name_offset = getWord(tmp, 6 + 12 * j + 10);
                                    // p is the string's start inside tmp; new String(byte[], int,
                                    // int) decodes it with the platform default charset.
                                    int p = string_offset + name_offset;
                                    if (p >= 0 && p + name_length < length)
                                        return new String(tmp, p, name_length);
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
            } finally {
                try {
                    if (m_file != null)
                        m_file.close();
                } catch (IOException e) {
                }
            }
            // Reached when the version does not match, no record passes the checks, the bounds
            // test fails or an IOException was caught.
            return null;
        }

        private int readByte() throws IOException {
            // Masks to 0..255.
            return m_file.read() & 0xFF;
        }

        private int readWord() throws IOException {
            int b1 = readByte();
            int b2 = readByte();
            // Big-endian: bytes 0x01 then 0x02 give 258.
            return b1 << 8 | b2;
        }

        private int readDword() throws IOException {
            int b1 = readByte();
            int b2 = readByte();
            int b3 = readByte();
            int b4 = readByte();
            // The first byte lands in the top eight bits, so a value of 0x80 or more gives a
            // negative int.
            return b1 << 24 | b2 << 16 | b3 << 8 | b4;
        }

        private void read(byte[] arr) throws IOException {
            // One read call must fill the whole array or an IOException is thrown, which
            // getTtfFontName catches.
            if (m_file.read(arr) != arr.length) {
                throw new IOException();
            }
        }

        /**
         * Same big-endian join as readWord but from a buffer; offset + 1 must lie inside b.
         */
        private int getWord(byte[] b, int offset) {
            int b1 = b[offset] & 0xFF;
            int b2 = b[offset + 1] & 0xFF;
            return b1 << 8 | b2;
        }
    }

    public FontAdapter(Context c) {
        this.context = c;
    }

    public void addBasics() {
        add("sans-serif");
        add("serif");
        add("monospace");
    }

    /**
     * If several entries share the name, the last one wins; with no match the earlier index is
     * kept.
     */
    public void select(String s) {
        for (int i = 0; i < ff.size(); i++) {
            if (ff.get(i).name.equals(s))
                selected = i;
        }
        notifyDataSetChanged();
    }

    /**
     * pos is stored as given, with no range check.
     */
    public void select(int pos) {
        selected = pos;
        notifyDataSetChanged();
    }

    public void add(String s) {
        ff.add(new FontView(s));
    }

    @Override
    public int getItemCount() {
        return ff.size();
    }

    @Override
    public FontHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(R.layout.item_font_setting, parent, false);
        return new FontHolder(customView);
    }

    @Override
    public void onBindViewHolder(final FontHolder holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not captured at bind time.
                clickListener.onItemClick(null, null, holder.getAdapterPosition(), -1);
            }
        });

        // The background and the radio button's checked look both come from the same comparison
        // with selected.
        holder.containerFont.setBackgroundResource(selected == position ? R.drawable.shape_btn_read_setting_checked : R.drawable.shape_btn_read_setting_normal);
        holder.tv.setSelected(selected == position);

        holder.tv.setTypeface(ff.get(position).font);
        holder.tv.setText(ff.get(position).name);
    }

    public static class FontView {
        public String name;
        public File file;
        public Typeface font;

        /**
         * Entries loaded from a font file keep that file.
         */
        public FontView(String n, File f) {
            name = n;
            file = f;
            font = Typeface.createFromFile(f);
        }

        public FontView(String n) {
            name = n;
            // file stays null for these built-in families.
            font = Typeface.create(n, Typeface.NORMAL);
        }
    }

    public static class FontHolder extends RecyclerView.ViewHolder {
        public View containerFont;
        public RadioButton tv;

        public FontHolder(View itemView) {
            super(itemView);
            containerFont = itemView.findViewById(R.id.llFontContainer);
            tv = itemView.findViewById(R.id.tvFont);
        }
    }

    /**
     * Returns null rather than an empty map when nothing is found. Folders that are missing or
     * cannot be listed are skipped. Keys are absolute paths, so the same font in two folders gives
     * two entries.
     */
    public static HashMap<String, String> enumerateFonts() {
        String[] dirs = new String[]{
                "/system/fonts",
                "/system/font",
                "/data/fonts",
                FONTS.toString()
        };

        HashMap<String, String> map = new HashMap<>();
        FontAdapter.TTFAnalyzer an = new FontAdapter.TTFAnalyzer();
        for (String p : dirs) {
            File pp = new File(p);
            if (pp.exists()) {
                File[] ff = pp.listFiles();
                if (ff != null) {
                    for (File f : ff) {
                        String name = an.getTtfFontName(f); // slow better run in separated thread
                        if (name != null)
                            map.put(f.getAbsolutePath(), name);
                    }
                }
            }
        }

        if (map.isEmpty())
            return null;

        return map;
    }
}
