/*
 * A holder class with no instances, kept only for its static logger.
 */
package cc.belrovel.ssoh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's shared logger. */
public final class ScreenShotingOverhaul {
    public static final Logger LOGGER = LoggerFactory.getLogger("screenshoting-overhaul");

    /**
     * Private so no instance can ever be created.
     */
    private ScreenShotingOverhaul() {
    }
}
