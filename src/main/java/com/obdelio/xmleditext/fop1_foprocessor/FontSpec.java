/*
 * Describes one font file to embed in PDF output, with the family, weight and style triplets it
 * provides. It also converts lists of such fonts to and from one preference string. Each line of
 * that string is a quoted path followed by family, weight and style groups. fromPreferences drops
 * lines that are too short, name no existing file, or hold no valid group. For .ttc files, the
 * first triplet's family separates sub-fonts of the same file, and equals, hashCode, compareTo and
 * toString use it only for such files.
 */
package com.obdelio.xmleditext.fop1_foprocessor;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;

import java.io.File;
import java.io.IOException;

final class FontSpec implements Comparable<FontSpec>
{
    public static enum Weight
    {
        NORMAL,
        BOLD;

        /**
         * NORMAL has an empty label, so a name built from labels shows only non-default weights.
         */
        public String getLabel()
        {
            switch (this) {
            case NORMAL:
                return "";

            case BOLD:
                return "Bold";

            default:
                return "???";
            }
        }
    }

    public static enum Style
    {
        NORMAL,
        ITALIC,
        OBLIQUE;

        public String getLabel()
        {
            switch (this) {
            case NORMAL:
                return "";

            case ITALIC:
                return "Italic";

            case OBLIQUE:
                return "Oblique";

            default:
                return "???";
            }
        }
    }

    public static final class Info
    {
        public final String family;
        public final Weight weight;
        public final Style style;

        public Info(String family, Weight weight, Style style)
        {
            this.family = family;
            this.weight = weight;
            this.style = style;
        }
    }

    public final File file;
    public final Info[] infos;

    public FontSpec(File file, Info[] infos)
    {
        this.file = file;

        // The assert only runs with assertions enabled. The .ttc code reads infos[0] without a
        // check.
        assert infos != null && infos.length > 0;
        this.infos = infos;
    }

    public boolean isTTC()
    {
        return isTTC(file.getPath());
    }

    /**
     * Case-insensitive, so "A.TTC" matches. Paths shorter than four characters return false.
     */
    static final boolean isTTC(String path)
    {
        int len = path.length();

        int i = len - 4;
        if (i < 0) {
            return false;
        } else {
            return path.regionMatches(true, i, ".ttc", 0, 4);
        }
    }

    @Override
    public int hashCode()
    {
        int bits = file.hashCode();

        // Mixing in the family only for .ttc files keeps hashCode consistent with equals.
        if (isTTC()) {
            bits ^= infos[0].family.hashCode();
        }

        return bits;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || ! (obj instanceof FontSpec)) {
            return false;
        }

        FontSpec s = (FontSpec) obj;
        if (! this.file.equals(s.file)) {
            return false;
        }

        // For other files the path alone identifies the spec. Two specs for the same .ttf with
        // different triplets are equal.
        if (! isTTC()) {
            return true;
        }

        return this.infos[0].family.equals(s.infos[0].family);
    }

    @Override
    public String toString()
    {
        if (isTTC()) {
            StringBuilder buf = new StringBuilder(file.getName());
            buf.append(" (");
            buf.append(infos[0].family);
            buf.append(')');

            return buf.toString();
        } else {
            return file.getName();
        }
    }

    public int compareTo(FontSpec s)
    {
        int n = file.compareTo(s.file);

        // Equal files mean equal paths, so both specs are .ttc files when this one is.
        if (n == 0 && isTTC()) {
            n = infos[0].family.compareTo(s.infos[0].family);
        }

        return n;
    }

    public static final FontSpec[] EMPTY_LIST = new FontSpec[0];

    public String toPreference()
    {
        StringBuilder buf = new StringBuilder();
        toPreference(buf);
        return buf.toString();
    }

    /**
     * Weight and style are written as enum names, such as BOLD ITALIC, because fromPreferences
     * reads them back with the case-sensitive Enum.valueOf.
     */
    public void toPreference(StringBuilder buf)
    {
        buf.append(StringUtil.quoteArgument(file.getPath()));

        for (int i = 0; i < infos.length; ++i) {
            Info info = infos[i];

            buf.append(' ');
            buf.append(StringUtil.quoteArgument(info.family));

            buf.append(' ');
            buf.append(info.weight);

            buf.append(' ');
            buf.append(info.style);
        }
    }

    public static FontSpec[] fromPreferences(Preferences prefs,
                                             String pdfFontsKey)
    {
        String all = prefs.getString(pdfFontsKey, null);
        if (all == null || (all = all.trim()).length() == 0) {
            return EMPTY_LIST;
        }

        String[] lines = StringUtil.split(all, '\n');
        FontSpec[] specs = new FontSpec[lines.length];
        int count = 0;

        // <path> (<family> <weight> <style>)+
        for (int i = 0; i < lines.length; ++i) {
            String[] args = StringUtil.splitArguments(lines[i]);
            // Fewer than four arguments cannot hold a path plus one family, weight and style
            // group.
            if (args.length < 4) {
                System.err.println("Skipping short line '" + lines[i] + "'");
                continue;
            }

            File file = new File(args[0]);
            File cf;
            try {
                // The canonical file is stored, so preferences written back hold the canonical
                // path rather than the one read.
                cf = file.getCanonicalFile();
            } catch (IOException ignored) {
                cf = null;
            }

            if (cf == null || ! cf.isFile()) {
                System.err.println("Skipping invalid or non-existent file '" + args[0] + "'");
                continue;
            }

            // The number of complete groups after the path: 7 arguments give (7 - 1) / 3 = 2.
            int upper = (args.length - 1) / 3;
            Info[] infos = new Info[upper];
            int nInfos = 0;

            for (int j = 1; j < args.length; j += 3) {
                String family = args[j];
                Weight w = null;
                Style s = null;

                try {
                    // Only upper-case enum names such as NORMAL or BOLD parse here; "bold" fails
                    // and the group is skipped.
                    w = Enum.valueOf(Weight.class, args[j + 1]);
                    s = Enum.valueOf(Style.class, args[j + 2]);
                } catch (IllegalArgumentException ignored) {
                }

                if (family.length() == 0 || w == null || s == null) {
                    System.err.println("Invalid info '" + args[j] + "' '" + args[j + 1] + "' '" + args[j + 2] + "'");
                    continue;
                }

                infos[nInfos++] = new Info(family, w, s);
            }

            if (nInfos == 0) {
                System.err.println("Skipping invalid line '" + lines[i] + "'");
                continue;
            }

            if (nInfos != infos.length) {
                infos = ArrayUtil.trimToSize(infos, nInfos);
            }

            specs[count++] = new FontSpec(cf, infos);
        }

        if (count == 0) {
            return EMPTY_LIST;
        }

        if (count != specs.length) {
            specs = ArrayUtil.trimToSize(specs, count);
        }

        return specs;
    }

    /**
     * Lines are joined with '\n' and no trailing newline. An empty array stores the empty string,
     * which fromPreferences reads back as EMPTY_LIST.
     */
    public static void toPreferences(FontSpec[] specs, Preferences prefs,
                                     String pdfFontsKey)
    {
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < specs.length; ++i) {
            if (i > 0) {
                buf.append('\n');
            }

            specs[i].toPreference(buf);
        }

        prefs.putString(pdfFontsKey, buf.toString());
    }
}
