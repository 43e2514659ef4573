package cc.belrovel.ssoh.client.settings;

import cc.belrovel.ssoh.client.capture.CaptureModes;

import kotlin.Pair;

import org.polyfrost.oneconfig.api.hud.v1.Hud;
import org.polyfrost.oneconfig.api.hud.v1.HudManager;
import org.polyfrost.oneconfig.api.hud.v1.TextHud;

/** The screenshot timer countdown, as an OneConfig HUD. */
public final class TimerHud extends TextHud {
    public TimerHud() {
        super("screenshoting-overhaul-timer.json", "Screenshot Timer", Hud.Category.getINFO(), "", "");
    }

    @Override
    protected String getText() {
        int seconds = CaptureModes.timerSecondsLeft();
        if (seconds > 0) {
            setHidden(false); // make sure an earlier hide doesn't stick
            return "Screenshot in " + seconds + "…";
        }
        // outside a countdown, show a sample only while the HUD editor is open
        setHidden(!HudManager.INSTANCE.isEditing());
        // The fixed sample gives the HUD a size to drag and place while editing.
        return HudManager.INSTANCE.isEditing() ? "Screenshot in 5…" : "";
    }

    public long updateFrequency() {
        return 50000000L;
    }

    @Override
    public Pair<Float, Float> defaultPosition() {
        // The first-run position, 10 units from the top-left corner.
        return new Pair<>(10f, 10f);
    }

    @Override
    public boolean showByDefault() {
        return true;
    }
}
