// Stand-in for OneConfig's Hud (not OneConfig's code): a HUD element with a place and a hidden flag.
package org.polyfrost.oneconfig.api.hud.v1;

import kotlin.Pair;

public abstract class Hud {
    public static final class Category {
        private static final Category INFO = new Category("Info");
        private final String name;

        private Category(String name) {
            this.name = name;
        }

        public static Category getINFO() {
            return INFO;
        }
    }

    private boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Pair<Float, Float> defaultPosition() {
        return new Pair<>(0f, 0f);
    }

    public boolean showByDefault() {
        return false;
    }
}
