// Stand-in for OneConfig's TextHud (not OneConfig's code): a HUD that shows a line of text.
package org.polyfrost.oneconfig.api.hud.v1;

public abstract class TextHud extends Hud {
    private final String prefix;
    private final String suffix;

    protected TextHud(String id, String title, Category category, String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    protected abstract String getText();

    /** The line as drawn: prefix, text, suffix. */
    public String line() {
        return prefix + getText() + suffix;
    }
}
