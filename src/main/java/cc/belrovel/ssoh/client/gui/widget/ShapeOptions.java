/*
 * Offers the shape tool's options in a popover: a five-column grid of every shape in Shapes.ALL
 * and an Outline/Filled segmented row. Clicks update the local selection and then report it
 * through onShape or onFill, while sync lets the owner push state back in without firing those
 * callbacks. The layout is a chain of offsets from contentY through gridY, fillLabelY and segY,
 * and height is derived from the end of that chain.
 */
package cc.belrovel.ssoh.client.gui.widget;

import cc.belrovel.ssoh.client.edit.Shapes;
import cc.belrovel.ssoh.client.edit.TextAnnotation.Style;
import cc.belrovel.ssoh.client.gui.Theme;
import cc.belrovel.ssoh.client.gui.render.Icon;
import cc.belrovel.ssoh.client.gui.render.Ui;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Shape-tool options popover: a grid of the catalog's shapes and the fill segmented row.
 */
public final class ShapeOptions extends Popover {
    private static final int COLS = 5;
    private static final int CELL_H = 26;
    private static final Segment[] FILL_SEGMENTS = {
            new Segment(Icon.SHAPE_RECT, "Outline"),
            new Segment(Icon.DROP, "Filled")
    };

    private final Consumer<Style> onShape;
    private final Consumer<Boolean> onFill;
    private Style shape;
    private boolean fill;

    public ShapeOptions(Font font, Style shape, boolean fill, Consumer<Style> onShape,
                        Consumer<Boolean> onFill, Runnable onClose) {
        super(font, "Shapes", onClose);
        this.shape = shape;
        this.fill = fill;
        this.onShape = onShape;
        this.onFill = onFill;
    }

    public void sync(Style shape, boolean fill) {
        this.shape = shape;
        this.fill = fill;
    }

    private int gridY() {
        return contentY() + 13;
    }

    private int rows() {
        // Ceiling division: a catalog of 12 shapes gives (12 + 4) / 5 = 3 rows.
        return (Shapes.ALL.length + COLS - 1) / COLS;
    }

    private int cellW() {
        // Integer width: 146 / 5 = 29, leaving a spare pixel at the right of the grid.
        return innerW() / COLS;
    }

    private int fillLabelY() {
        return gridY() + rows() * CELL_H + 8;
    }

    private int segY() {
        return fillLabelY() + 13;
    }

    @Override
    public int height() {
        // With contentY at y + 27 and three rows, segY is y + 139, so the height is 139 + 22 + 9 =
        // 170.
        return segY() + SEG_H + PAD - y;
    }

    private int cellAt(double mx, double my) {
        for (int i = 0; i < Shapes.ALL.length; i++) {
            int cx = innerX() + (i % COLS) * cellW();
            int cy = gridY() + (i / COLS) * CELL_H;
            if (Ui.inside(mx, my, cx, cy, cellW(), CELL_H)) return i;
        }
        return -1;
    }

    @Override
    protected void contentClicked(double mx, double my) {
        int cell = cellAt(mx, my);
        // The grid is tested first; only a click outside every cell falls through to the fill row.
        if (cell >= 0) {
            shape = Shapes.ALL[cell];
            onShape.accept(shape);
            return;
        }
        int seg = segmentAt(mx, my, innerX(), segY(), innerW(), FILL_SEGMENTS.length);
        if (seg >= 0) {
            // Index 1 is the Filled segment of FILL_SEGMENTS, so reordering that array changes
            // this mapping.
            fill = seg == 1;
            onFill.accept(fill);
        }
    }

    @Override
    protected boolean contentDragged(double mx, double my) {
        // There is no content drag, so drags inside the content are reported as unhandled.
        return false;
    }

    @Override
    protected void contentReleased() {
    }

    @Override
    protected boolean contentDragging() {
        return false;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        labelRow(g, "Shape", Shapes.name(shape), contentY(), a);
        int hover = cellAt(mouseX, mouseY);
        for (int i = 0; i < Shapes.ALL.length; i++) {
            Style s = Shapes.ALL[i];
            int cx = innerX() + (i % COLS) * cellW();
            int cy = gridY() + (i / COLS) * CELL_H;
            // The selection is matched by reference against the catalog entries.
            boolean selected = s == shape;
            if (selected) Ui.rect(g, cx + 1, cy + 1, cellW() - 2, CELL_H - 2, 4, Theme.fade(Theme.ACCENT, a));
            else if (i == hover) Ui.rect(g, cx + 1, cy + 1, cellW() - 2, CELL_H - 2, 4, Theme.fade(Theme.HOVER_TINT, a));
            int color = selected ? Theme.TEXT_ON_ACCENT : (i == hover ? Theme.TEXT : Theme.TEXT_DIM);
            // The 14-pixel icon is centred horizontally in its cell and placed 6 pixels below the
            // cell top.
            Ui.icon(g, Icon.forShape(s), cx + (cellW() - 14) / 2, cy + 6, 14, Theme.fade(color, a));
        }
        if (hover >= 0) {
            Ui.pointer(g);
            Ui.tooltip(Shapes.name(Shapes.ALL[hover]));
        }

        labelRow(g, "Style", null, fillLabelY(), a);
        segmented(g, innerX(), segY(), innerW(), FILL_SEGMENTS, fill ? 1 : 0, mouseX, mouseY, a);
    }
}
