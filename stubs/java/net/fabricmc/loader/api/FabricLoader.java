// Stand-in for Fabric Loader's FabricLoader (not Fabric's code): answers with the mod ids the
// launcher found on the class path.
package net.fabricmc.loader.api;

import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    /** Set by the launcher. */
    public static Set<String> modIds = Set.of();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return modIds.contains(id);
    }
}
