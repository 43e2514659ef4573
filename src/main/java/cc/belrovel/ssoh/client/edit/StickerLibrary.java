package cc.belrovel.ssoh.client.edit;

import cc.belrovel.ssoh.ScreenShotingOverhaul;
import cc.belrovel.ssoh.client.util.FastImages;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jspecify.annotations.Nullable;

/**
 * The editor's sticker sources: the emoji atlas that ships with the mod and
 * pixel art taken from the game's own textures at runtime. The game textures
 * are read through the resource manager, so resource packs decide the pixels,
 * and a missing texture just leaves an empty cell.
 *
 * <p>Stickers are returned as {@link BufferedImage} cutouts; the two atlases
 * are also registered as textures on first use.
 */
public final class StickerLibrary {

    private StickerLibrary() {}

    /**
     * A pickable sticker. {@link #id()} is the stable key ({@code "emoji:N"} or
     * {@code "mc:N"}).
     *
     * @param atlasIndex the sticker's cell index in its atlas
     */
    public record Sticker(String id, String name, int atlasIndex, boolean pixelArt) {}

    /** A named group of emoji stickers. */
    public record Section(String name, List<Sticker> stickers) {}

    private static @Nullable List<Section> emojiSections;

    /** Emoji cells per row of the emoji atlas. */
    public static final int EMOJI_COLUMNS = 32;

    /** Pixel size of one emoji cell. */
    public static final int EMOJI_CELL = 48;

    /** Pixel size of one cell in the Minecraft atlas. */
    public static final int MC_CELL = 16;

    /** Cells per row in the Minecraft atlas the picker uploads. */
    public static final int MC_COLUMNS = 8;

    /**
     * Where each Minecraft sticker is sampled from. Paths are relative to
     * {@code textures/} in the default namespace. Heads give the [u, v]
     * origin of the face plus an optional second region drawn over it (the
     * hat); other textures are used whole.
     */
    private record McSource(String name, String path, int[] face, int @Nullable [] hat) {
        McSource(String name, String path) {
            this(name, path, null, null);
        }
    }

    /**
     * The array index is the sticker id ("mc:" + index) and the cell in the Minecraft atlas, so
     * reordering entries changes which texture an existing id shows.
     */
    private static final McSource[] MC_SOURCES = {
            // HUD
            new McSource("Heart", "gui/sprites/hud/heart/full"),
            new McSource("Hunger", "gui/sprites/hud/food_full"),
            // Items
            new McSource("Diamond", "item/diamond"),
            new McSource("Emerald", "item/emerald"),
            new McSource("Netherite ingot", "item/netherite_ingot"),
            new McSource("Gold ingot", "item/gold_ingot"),
            new McSource("Iron ingot", "item/iron_ingot"),
            new McSource("Redstone", "item/redstone"),
            new McSource("Golden apple", "item/golden_apple"),
            new McSource("Apple", "item/apple"),
            new McSource("Cake", "item/cake"),
            new McSource("Cookie", "item/cookie"),
            new McSource("Totem of Undying", "item/totem_of_undying"),
            new McSource("Nether star", "item/nether_star"),
            new McSource("Ender pearl", "item/ender_pearl"),
            new McSource("Eye of Ender", "item/ender_eye"),
            new McSource("Diamond sword", "item/diamond_sword"),
            new McSource("Diamond pickaxe", "item/diamond_pickaxe"),
            new McSource("Bow", "item/bow"),
            new McSource("Trident", "item/trident"),
            new McSource("Elytra", "item/elytra"),
            new McSource("Firework", "item/firework_rocket"),
            new McSource("Bottle o' Enchanting", "item/experience_bottle"),
            new McSource("Name tag", "item/name_tag"),
            new McSource("Book and quill", "item/writable_book"),
            new McSource("Map", "item/map"),
            new McSource("Compass", "item/compass_00"),
            new McSource("Clock", "item/clock_00"),
            new McSource("Bone", "item/bone"),
            new McSource("Music disc", "item/music_disc_cat"),
            // Blocks
            new McSource("TNT", "block/tnt_side"),
            new McSource("Grass block", "block/grass_block_side"),
            new McSource("Crafting table", "block/crafting_table_front"),
            new McSource("Furnace", "block/furnace_front"),
            new McSource("Diamond ore", "block/diamond_ore"),
            new McSource("Obsidian", "block/obsidian"),
            new McSource("Bookshelf", "block/bookshelf"),
            new McSource("Jukebox", "block/jukebox_side"),
            // Character heads: the 8x8 face, with the hat layer over it where
            // the texture has one, composited into one cell.
            new McSource("Steve", "entity/player/wide/steve",
                    new int[] { 8, 8 }, new int[] { 40, 8 }),
            new McSource("Alex", "entity/player/wide/alex",
                    new int[] { 8, 8 }, new int[] { 40, 8 }),
            new McSource("Creeper", "entity/creeper/creeper", new int[] { 8, 8 }, null),
            new McSource("Zombie", "entity/zombie/zombie",
                    new int[] { 8, 8 }, new int[] { 40, 8 }),
            new McSource("Enderman", "entity/enderman/enderman", new int[] { 8, 8 }, null),
    };

    private static @Nullable BufferedImage emojiAtlas;
    private static @Nullable List<Sticker> emojis;
    private static @Nullable List<Sticker> minecraft;
    private static final Map<Integer, BufferedImage> MC_IMAGES = new HashMap<>();
    private static final Map<String, BufferedImage> CUT = new HashMap<>();
    private static boolean emojiTextureReady;
    private static boolean mcTextureReady;

    /**
     * The emoji stickers, named from {@code emoji_names.json} and grouped by
     * {@code emoji_order.json}. Named cells that no section claims are put in
     * a trailing "More" section.
     */
    public static synchronized List<Sticker> emojis() {
        if (emojis == null) {
            Map<Integer, List<String>> names = new HashMap<>();

            // If this file is missing or unreadable, names stays empty and the emoji list is
            // cached empty; it is never reloaded.
            try (var in = StickerLibrary.class.getResourceAsStream("/assets/screenshoting-overhaul/stickers/emoji_names.json")) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();

                json.entrySet().forEach(e -> {
                    String glyph = e.getValue().getAsString();
                    // Glyphs are private-use code points counted from U+F0000.
                    int index = glyph.codePointAt(0) - 0xf0000;

                    names.computeIfAbsent(index, k -> new ArrayList<>()).add(e.getKey());
                });
            } catch (Exception e) {
                ScreenShotingOverhaul.LOGGER.warn("Couldn't load emoji names", e);
            }

            // One sticker per named cell; the order file then claims them
            // section by section.
            Map<Integer, Sticker> byIndex = new HashMap<>();

            names.forEach((index, n) ->
                    byIndex.put(index, new Sticker("emoji:" + index, String.join(" ", n), index, false)));

            List<Sticker> list = new ArrayList<>();
            List<Section> sections = new ArrayList<>();

            try (var in = StickerLibrary.class.getResourceAsStream(
                    "/assets/screenshoting-overhaul/stickers/emoji_order.json")) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                List<String> categories = new ArrayList<>();

                json.getAsJsonArray("categories").forEach(e -> categories.add(e.getAsString()));

                // Each "order" entry is [cell index, category index].
                List<List<Sticker>> grouped = new ArrayList<>();

                categories.forEach(c -> grouped.add(new ArrayList<>()));
                json.getAsJsonArray("order").forEach(e -> {
                    int index = e.getAsJsonArray().get(0).getAsInt();
                    int category = e.getAsJsonArray().get(1).getAsInt();
                    // Removing rather than reading means a cell is claimed once: a later order
                    // entry for the same cell finds null and is skipped.
                    Sticker sticker = byIndex.remove(index);

                    if (sticker != null && category < grouped.size())
                        grouped.get(category).add(sticker);
                });

                for (int i = 0; i < categories.size(); i++) {
                    // Categories that got no stickers produce no section.
                    if (!grouped.get(i).isEmpty()) {
                        sections.add(new Section(categories.get(i), grouped.get(i)));
                        list.addAll(grouped.get(i));
                    }
                }
            } catch (Exception e) {
                ScreenShotingOverhaul.LOGGER.warn("Couldn't load emoji order", e);
            }

            // Named cells the order file did not claim go here sorted by cell index. That is every
            // named cell when the order file cannot be read before any entry is processed.
            if (!byIndex.isEmpty()) {
                List<Sticker> rest = new ArrayList<>(byIndex.values());

                rest.sort(Comparator.comparingInt(Sticker::atlasIndex));
                sections.add(new Section("More", rest));
                list.addAll(rest);
            }

            // Both fields are set together, so emojiSections is non-null whenever emojis is.
            emojiSections = sections;
            emojis = list;
        }

        return emojis;
    }

    /** The emoji stickers in the sections {@link #emojis()} builds. */
    public static synchronized List<Section> emojiSections() {
        // Called for its side effect of filling emojiSections.
        emojis();
        return emojiSections;
    }

    public static synchronized List<Sticker> minecraft() {
        if (minecraft == null) {
            List<Sticker> list = new ArrayList<>();

            // Ids come from array position, so they only stay stable while MC_SOURCES keeps its
            // order.
            for (int i = 0; i < MC_SOURCES.length; i++)
                list.add(new Sticker("mc:" + i, MC_SOURCES[i].name(), i, true));
            minecraft = list;
        }

        return minecraft;
    }

    /** Case-insensitive search over {@link Sticker#name()}, ignoring colons.
     * A blank query returns the source list unchanged. */
    public static List<Sticker> search(List<Sticker> source, String query) {
        // Lowercase and trim first, then strip colons, so ":Fire:" searches "fire". A query of
        // just ":" becomes blank.
        String q = query.toLowerCase(Locale.ROOT).trim().replace(":", "");

        if (q.isEmpty())
            return source;

        List<Sticker> out = new ArrayList<>();

        for (Sticker sticker : source) {
            if (sticker.name().toLowerCase(Locale.ROOT).contains(q))
                out.add(sticker);
        }

        return out;
    }

    /** Whether the sticker is pixel art, which holds for the Minecraft stickers. */
    public static boolean isPixelArt(String id) {
        // Decided from the id prefix alone; the Sticker's pixelArt flag is not consulted.
        return id.startsWith("mc:");
    }

    /** The sticker's cutout, cached after the first lookup. */
    public static synchronized @Nullable BufferedImage image(String id) {
        // Only successful cutouts are stored, so an id that failed is looked up again on every
        // call.
        BufferedImage cached = CUT.get(id);

        if (cached != null)
            return cached;

        BufferedImage image = null;

        try {
            if (id.startsWith("emoji:")) {
                int index = Integer.parseInt(id.substring(6));
                BufferedImage atlas = emojiAtlas();
                // Cells run row by row: index 70 is column 6, row 2, at (288, 96).
                int x = (index % EMOJI_COLUMNS) * EMOJI_CELL;
                int y = (index / EMOJI_COLUMNS) * EMOJI_CELL;

                // Cells past the atlas edge yield null instead of making getSubimage throw. The
                // cutout shares pixels with the atlas.
                if (atlas != null && x + EMOJI_CELL <= atlas.getWidth() && y + EMOJI_CELL <= atlas.getHeight())
                    image = atlas.getSubimage(x, y, EMOJI_CELL, EMOJI_CELL);
            } else if (id.startsWith("mc:"))
                image = mcImage(Integer.parseInt(id.substring(3)));
        } catch (RuntimeException e) {
            ScreenShotingOverhaul.LOGGER.warn("Unknown sticker {}", id, e);
        }

        if (image != null)
            CUT.put(id, image);

        return image;
    }

    /**
     * A failed load leaves emojiAtlas null, so the next call tries again.
     */
    private static @Nullable BufferedImage emojiAtlas() {
        if (emojiAtlas == null) {
            try (var in = StickerLibrary.class.getResourceAsStream("/assets/screenshoting-overhaul/stickers/emoji.png")) {
                emojiAtlas = ImageIO.read(in);
            } catch (Exception e) {
                ScreenShotingOverhaul.LOGGER.warn("Couldn't load the emoji atlas", e);
            }
        }

        return emojiAtlas;
    }

    private static @Nullable BufferedImage mcImage(int index) {
        BufferedImage cached = MC_IMAGES.get(index);

        // Out-of-range indices return the null lookup result. Missing or failed textures are not
        // cached and are retried each call.
        if (cached != null || index < 0 || index >= MC_SOURCES.length)
            return cached;

        McSource source = MC_SOURCES[index];
        Identifier path = Identifier.withDefaultNamespace("textures/" + source.path() + ".png");
        // Read through the resource manager so resource packs supply the pixels.
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(path);

        if (resource.isEmpty())
            return null;

        try (InputStream in = resource.get().open()) {
            BufferedImage texture = ImageIO.read(in);
            BufferedImage out;

            if (source.face() != null) {
                // The face, then the hat over it, each scaled up to one cell.
                // Higher-resolution textures scale the source coordinates by
                // their width over 64.
                int scale = Math.max(1, texture.getWidth() / 64);

                out = new BufferedImage(MC_CELL, MC_CELL, BufferedImage.TYPE_INT_ARGB);

                var g = out.createGraphics();

                drawRegion(g, texture, source.face(), scale);

                if (source.hat() != null)
                    drawRegion(g, texture, source.hat(), scale);

                g.dispose();
            } else {
                // Item and block textures are cropped to their top-left square.
                int size = Math.min(texture.getWidth(), texture.getHeight());
                // A tall strip of animation frames, such as 16x512, keeps only its top 16x16
                // frame. Wider textures keep their full size here.
                out = texture.getSubimage(0, 0, size, size);
            }

            MC_IMAGES.put(index, out);

            return out;
        } catch (Exception e) {
            ScreenShotingOverhaul.LOGGER.warn("Couldn't load sticker texture {}", path, e);

            return null;
        }
    }

    private static void drawRegion(Graphics2D g, BufferedImage texture, int[] origin, int scale) {
        // Head regions are 8x8 at the 64-wide base size.
        int s = 8 * scale;

        // Maps the s-by-s source square onto the whole 16x16 cell.
        g.drawImage(texture, 0, 0, MC_CELL, MC_CELL,
                origin[0] * scale, origin[1] * scale, origin[0] * scale + s, origin[1] * scale + s, null);
    }

    /** The emoji atlas as a registered texture, uploaded once. */
    public static Identifier emojiTexture() {
        // The flag is set even when the atlas failed to load, so registration is never retried and
        // the id is returned unregistered.
        if (!emojiTextureReady) {
            BufferedImage atlas = emojiAtlas();

            if (atlas != null)
                Minecraft.getInstance().getTextureManager().register(EMOJI_ATLAS,
                        new DynamicTexture(() -> "ssoh_emoji", FastImages.toNative(atlas)));

            emojiTextureReady = true;
        }

        return EMOJI_ATLAS;
    }

    public static int emojiAtlasWidth() {
        BufferedImage atlas = emojiAtlas();

        // Without an atlas, it falls back to one row of 32 cells, 1536x48.
        return atlas == null ? EMOJI_COLUMNS * EMOJI_CELL : atlas.getWidth();
    }

    public static int emojiAtlasHeight() {
        BufferedImage atlas = emojiAtlas();

        return atlas == null ? EMOJI_CELL : atlas.getHeight();
    }

    public static final Identifier EMOJI_ATLAS = Identifier.fromNamespaceAndPath("screenshoting-overhaul", "stickers/emoji_atlas");

    public static final Identifier MC_ATLAS = Identifier.fromNamespaceAndPath("screenshoting-overhaul", "stickers/mc_atlas");

    /** Every installed Minecraft sticker in one atlas, packed 16px a cell. */
    public static Identifier mcTexture() {
        if (!mcTextureReady) {
            // Rounds up: 43 sources at 8 per row give 6 rows, a 128x96 atlas.
            int rows = (MC_SOURCES.length + MC_COLUMNS - 1) / MC_COLUMNS;
            BufferedImage atlas = new BufferedImage(MC_COLUMNS * MC_CELL, rows * MC_CELL, BufferedImage.TYPE_INT_ARGB);
            var g = atlas.createGraphics();

            for (int i = 0; i < MC_SOURCES.length; i++) {
                BufferedImage image = mcImage(i);

                if (image != null)
                    g.drawImage(image, (i % MC_COLUMNS) * MC_CELL, (i / MC_COLUMNS) * MC_CELL, MC_CELL, MC_CELL, null);
            }

            g.dispose();

            Minecraft.getInstance().getTextureManager().register(MC_ATLAS,
                    new DynamicTexture(() -> "ssoh_mc_stickers", FastImages.toNative(atlas)));

            // Built once; neither this flag nor MC_IMAGES is reset here, so later resource pack
            // changes do not reach the atlas.
            mcTextureReady = true;
        }

        return MC_ATLAS;
    }

    public static int mcAtlasHeight() {
        // Must match the row count used to build the atlas above.
        return ((MC_SOURCES.length + MC_COLUMNS - 1) / MC_COLUMNS) * MC_CELL;
    }
}
