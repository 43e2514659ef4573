// Stand-in for Minecraft's Util (not the game's code).
package net.minecraft.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class Util {
    private Util() {}

    public static String getFilenameFormattedDateTime() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
    }
}
