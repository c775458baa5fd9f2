// Stand-in for Minecraft's TextRenderer (class_327): Minecraft-like glyph advances and word wrap.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public final int field_2000 = 9;

    /**
     * Widths come from a fixed table of character groups, not from the loaded font's glyph
     * advances as in Minecraft.
     */
    public int method_1727(String text) {
        int width = 0;
        for (char c : text.toCharArray()) {
            width += "!,.:;'|i".indexOf(c) >= 0 ? 2 : "l`".indexOf(c) >= 0 ? 3 : " It[]\"()*".indexOf(c) >= 0 ? 4 : "fk<>{}".indexOf(c) >= 0 ? 5 : 6;
        }
        return width;
    }

    /**
     * Each line is built from the plain string, so styles are lost, which Minecraft's wrapping
     * keeps.
     */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        String line = "";
        for (String word : text.getString().split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (method_1727(candidate) <= width || line.isEmpty() && word.isEmpty()) {
                line = candidate;
                continue;
            }
            if (!line.isEmpty()) lines.add(ordered(line));
            line = word;
            while (method_1727(line) > width && line.length() > 1) {
                int cut = line.length() - 1;
                while (cut > 1 && method_1727(line.substring(0, cut)) > width) cut--;
                lines.add(ordered(line.substring(0, cut)));
                line = line.substring(cut);
            }
        }
        if (!line.isEmpty()) lines.add(ordered(line));
        return lines;
    }

    private static class_5481 ordered(String line) {
        return () -> line;
    }
}
