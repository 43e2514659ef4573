// Stand-in for the game's Resource (not the game's code): something that opens a stream.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public interface Resource {
    InputStream open() throws IOException;
}
