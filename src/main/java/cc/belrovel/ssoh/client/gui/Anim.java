package cc.belrovel.ssoh.client.gui;

/**
 * A value that eases toward a target by the time passed since it was last stepped, so it moves at
 * the same pace at any frame rate.
 */
public final class Anim {
    private float value;
    private long last;

    public Anim(float initial) {
        value = initial;
        last = System.nanoTime();
    }

    public float value() {
        return value;
    }

    /**
     * Moves toward {@code target}, closing the gap by {@code 1 - e^(-speed·dt)}: never past it, and
     * settling on it once the gap is negligible.
     */
    public float to(float target, float speed) {
        long now = System.nanoTime();
        // A stalled frame counts as at most a tenth of a second.
        float dt = Math.min(0.1f, Math.max(0, now - last) / 1_000_000_000f);
        last = now;
        value += (target - value) * (1f - (float) Math.exp(-speed * dt));
        if (Math.abs(target - value) < 0.001f * Math.max(1f, Math.abs(target))) value = target;
        return value;
    }

    /** Jumps to {@code v}; the next {@link #to} eases from there. */
    public void set(float v) {
        value = v;
        last = System.nanoTime();
    }

    /** Cubic ease-out of {@code t}, clamped to [0, 1]. */
    public static float easeOut(float t) {
        float c = 1f - Math.max(0f, Math.min(1f, t));
        return 1f - c * c * c;
    }
}
