/*
 * Draws a set of white line-art icons from code. Each enum constant carries a painter that strokes
 * or fills java.awt geometry on a 24×24 design grid, and rasterize turns that into a square image
 * of any size. rasterize first prepares the Graphics2D with antialiasing, a size/24 scale, white
 * colour and a round-capped stroke, and only then hands it to the constant's painter, so painters
 * just issue draw and fill calls in grid coordinates. The shape-style icons take their outlines
 * from Shapes.path, and forShape maps an editing style to one of those constants.
 */
package cc.belrovel.ssoh.client.gui.render;

import cc.belrovel.ssoh.client.edit.Shapes;
import cc.belrovel.ssoh.client.edit.TextAnnotation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

/**
 * 矢量图标。用 24×24 设计网格 + 圆端描边画成，运行时渲染成白色 BufferedImage。
 * {@link #forShape(TextAnnotation.Style)} 把编辑工具的形状也映射成图标。
 */
public enum Icon {
    /**
     * Closed pointer outline with its tip at (4.5,4.5). The outer corners (20,10.8) and (10.8,20)
     * mirror each other across the diagonal, and (13.4,13.4) on that diagonal forms the notch.
     */
    CURSOR(g -> {
        Path2D p = new Path2D.Float();
        p.moveTo(4.5, 4.5);
        p.lineTo(20.0, 10.8);
        p.lineTo(13.4, 13.4);
        p.lineTo(10.8, 20.0);
        p.closePath();
        g.draw(p);
    }),
    /**
     * The pencil body is one closed outline running from the top end (17,3)-(21,7) down to the
     * point at (2,22). The separate line from (15,5) to (19,9) runs parallel to the top end as a
     * band.
     */
    PENCIL(g -> {
        Path2D p = new Path2D.Float();
        p.moveTo(17.0, 3.0);
        p.lineTo(21.0, 7.0);
        p.lineTo(7.5, 20.5);
        p.lineTo(2.0, 22.0);
        p.lineTo(3.5, 16.5);
        p.closePath();
        g.draw(p);
        g.draw(new Line2D.Float(15.0f, 5.0f, 19.0f, 9.0f));
    }),
    LINE(g -> g.draw(new Line2D.Float(5.0f, 19.0f, 19.0f, 5.0f))),
    /**
     * The head is an open corner at the shaft's end (18,6): the path runs right from (8,6) to that
     * corner, then down to (18,16), giving a right-angle head aimed up and right.
     */
    ARROW(g -> {
        g.draw(new Line2D.Float(6.0f, 18.0f, 18.0f, 6.0f));
        Path2D p = new Path2D.Float();
        p.moveTo(8.0, 6.0);
        p.lineTo(18.0, 6.0);
        p.lineTo(18.0, 16.0);
        g.draw(p);
    }),
    RECT(g -> g.draw(new RoundRectangle2D.Float(3.0f, 5.0f, 18.0f, 14.0f, 4.0f, 4.0f))),
    ELLIPSE(g -> g.draw(new Ellipse2D.Float(2.5f, 5.0f, 19.0f, 14.0f))),
    /**
     * Uses the same 18×14 box as RECT but with square corners; forShape falls back to this
     * constant.
     */
    SHAPE_RECT(g -> g.draw(new Rectangle2D.Float(3.0f, 5.0f, 18.0f, 14.0f))),
    /**
     * These icons take their outline from Shapes.path for the given style and four numbers, so
     * each picture follows whatever geometry Shapes produces for that style. The numbers differ
     * per shape; HEXAGON, for example, starts at x=2 with 20 and 16.
     */
    ROUND_RECT(g -> g.draw(Shapes.path(TextAnnotation.Style.ROUND_RECT, 3f, 5f, 18f, 14f))),
    TRIANGLE(g -> g.draw(Shapes.path(TextAnnotation.Style.TRIANGLE, 3f, 4f, 18f, 16f))),
    DIAMOND(g -> g.draw(Shapes.path(TextAnnotation.Style.DIAMOND, 3f, 3f, 18f, 18f))),
    PENTAGON(g -> g.draw(Shapes.path(TextAnnotation.Style.PENTAGON, 3f, 3f, 18f, 18f))),
    HEXAGON(g -> g.draw(Shapes.path(TextAnnotation.Style.HEXAGON, 2f, 4f, 20f, 16f))),
    SHAPE_STAR(g -> g.draw(Shapes.path(TextAnnotation.Style.STAR, 2.5f, 2.5f, 19f, 19f))),
    HEART(g -> g.draw(Shapes.path(TextAnnotation.Style.HEART, 2.5f, 4f, 19f, 17f))),
    SHAPE_PLUS(g -> g.draw(Shapes.path(TextAnnotation.Style.PLUS, 3f, 3f, 18f, 18f))),
    /**
     * The triangle is filled and then drawn because fill alone keeps sharp corners, while the
     * round-joined stroke gives it the shaft's weight and rounded tips. The shaft stops at x=15,
     * just past the triangle's base at x=14, so the two overlap without a gap.
     */
    HEAD_FILLED(g -> {
        g.draw(new Line2D.Float(3.0f, 12.0f, 15.0f, 12.0f));
        Path2D p = new Path2D.Float();
        p.moveTo(14.0, 7.0);
        p.lineTo(21.0, 12.0);
        p.lineTo(14.0, 17.0);
        p.closePath();
        g.fill(p);
        g.draw(p);
    }),
    /**
     * The head is an open chevron, so the shaft runs all the way to the tip at x=20 instead of
     * stopping at a base.
     */
    HEAD_OPEN(g -> {
        g.draw(new Line2D.Float(3.0f, 12.0f, 20.0f, 12.0f));
        Path2D p = new Path2D.Float();
        p.moveTo(14.0, 6.0);
        p.lineTo(20.0, 12.0);
        p.lineTo(14.0, 18.0);
        g.draw(p);
    }),
    /**
     * Both triangles are closed subpaths of one Path2D, so a single fill and a single draw cover
     * both heads. The shaft from 7 to 17 ends just inside each triangle's base at x=8 and x=16.
     */
    HEAD_DOUBLE(g -> {
        g.draw(new Line2D.Float(7.0f, 12.0f, 17.0f, 12.0f));
        Path2D p = new Path2D.Float();
        p.moveTo(16.0, 8.0);
        p.lineTo(21.0, 12.0);
        p.lineTo(16.0, 16.0);
        p.closePath();
        p.moveTo(8.0, 8.0);
        p.lineTo(3.0, 12.0);
        p.lineTo(8.0, 16.0);
        p.closePath();
        g.fill(p);
        g.draw(p);
    }),
    /**
     * The dot is a 5-unit circle centred on (4.5,12). The shaft starts at x=6, inside that circle,
     * so the tail, shaft and head join up.
     */
    HEAD_DOT(g -> {
        g.fill(new Ellipse2D.Float(2.0f, 9.5f, 5.0f, 5.0f));
        g.draw(new Line2D.Float(6.0f, 12.0f, 15.0f, 12.0f));
        Path2D p = new Path2D.Float();
        p.moveTo(14.0, 7.0);
        p.lineTo(21.0, 12.0);
        p.lineTo(14.0, 17.0);
        p.closePath();
        g.fill(p);
        g.draw(p);
    }),
    UPLOAD(g -> {
        // 云 + 上指箭头
        Path2D cloud = new Path2D.Float();
        cloud.moveTo(7, 18);
        cloud.curveTo(3.5, 18, 2, 15.5, 2.5, 13);
        cloud.curveTo(3, 10.5, 5, 9.5, 7, 10);
        cloud.curveTo(7.5, 6, 10.5, 4, 13.5, 4.5);
        cloud.curveTo(16.5, 5, 18.5, 7.5, 18.5, 10);
        cloud.curveTo(21, 10.5, 22.5, 12.5, 22, 15);
        cloud.curveTo(21.5, 17, 20, 18, 18, 18);
        g.draw(cloud);
        // The shaft rises from y=21, below the cloud's baseline, to y=12, and ends just under the
        // chevron's tip at y=11.5.
        g.draw(new Line2D.Float(12, 21, 12, 12));
        Path2D head = new Path2D.Float();
        head.moveTo(9, 14.5);
        head.lineTo(12, 11.5);
        head.lineTo(15, 14.5);
        g.draw(head);
    }),
    /**
     * Stopwatch dial centred on (12,13) with radius 8. The hand runs from (12,9) down to the
     * centre and then bends down and right to (14,15). The short line at y=2 sits above the dial's
     * top at y=5.
     */
    CAMERA_TIMER(g -> {
        g.draw(new Ellipse2D.Float(4.0f, 5.0f, 16.0f, 16.0f));
        g.draw(new Line2D.Float(12.0f, 9.0f, 12.0f, 13.0f));
        g.draw(new Line2D.Float(12.0f, 13.0f, 14.0f, 15.0f));
        g.draw(new Line2D.Float(10.0f, 2.0f, 14.0f, 2.0f));
    }),
    SHAPES(g -> {
        g.draw(new RoundRectangle2D.Float(3.0f, 3.0f, 11.0f, 11.0f, 3.0f, 3.0f));
        g.draw(new Ellipse2D.Float(9.0f, 9.0f, 12.0f, 12.0f));
    }),
    TEXT(g -> {
        Path2D p = new Path2D.Float();
        p.moveTo(4.0, 7.0);
        p.lineTo(4.0, 4.0);
        p.lineTo(20.0, 4.0);
        p.lineTo(20.0, 7.0);
        g.draw(p);
        g.draw(new Line2D.Float(12.0f, 4.0f, 12.0f, 20.0f));
        g.draw(new Line2D.Float(9.0f, 20.0f, 15.0f, 20.0f));
    }),
    /**
     * Lays out a 3×3 grid of rounded squares centred at 6, 12 and 18 on each axis. Cells where
     * row+column is even (the corners and the middle) are 4.5 wide and the rest are 3, which gives
     * a checkerboard. For r=1,c=1 the centre is (12,12) and the square starts at 9.75.
     */
    BLUR(g -> {
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float size = ((r + c) % 2 == 0) ? 4.5f : 3.0f;
                float cx = 6 + c * 6;
                float cy = 6 + r * 6;
                g.fill(new RoundRectangle2D.Float(cx - size / 2, cy - size / 2, size, size,
                        1.5f, 1.5f));
            }
        }
    }),
    /**
     * Four cubic curves meet at the tip (12,2.5), the sides (19,15) and (5,15), and the bottom
     * (12,22). The first and last curves mirror each other across x=12.
     */
    DROP(g -> {
        Path2D p = new Path2D.Float();
        p.moveTo(12.0, 2.5);
        p.curveTo(13.0, 6.0, 19.0, 10.0, 19.0, 15.0);
        p.curveTo(19.0, 19.0, 16.0, 22.0, 12.0, 22.0);
        p.curveTo(8.0, 22.0, 5.0, 19.0, 5.0, 15.0);
        p.curveTo(5.0, 10.0, 11.0, 6.0, 12.0, 2.5);
        p.closePath();
        g.draw(p);
    }),
    CROP(g -> {
        // 两个互相扣住的 L 形裁切角标
        Path2D a = new Path2D.Float();
        a.moveTo(6, 2);
        a.lineTo(6, 16);
        a.quadTo(6, 18, 8, 18);
        a.lineTo(22, 18);
        g.draw(a);
        Path2D b = new Path2D.Float();
        b.moveTo(18, 22);
        b.lineTo(18, 8);
        b.quadTo(18, 6, 16, 6);
        b.lineTo(2, 6);
        g.draw(b);
    }),
    /**
     * The chevron points left at (4,9), and the body starts at that same point. It runs right,
     * then turns through two quarter curves around (14.5,14.5) with radius 5.5, and ends heading
     * left at (11,20).
     */
    UNDO(g -> {
        Path2D head = new Path2D.Float();
        head.moveTo(9, 14);
        head.lineTo(4, 9);
        head.lineTo(9, 4);
        g.draw(head);
        Path2D body = new Path2D.Float();
        body.moveTo(4, 9);
        body.lineTo(14.5, 9);
        body.curveTo(17.5, 9, 20, 11.5, 20, 14.5);
        body.curveTo(20, 17.5, 17.5, 20, 14.5, 20);
        body.lineTo(11, 20);
        g.draw(body);
    }),
    /**
     * Mirror image of UNDO across x=12: each x becomes 24−x, so for example 4→20, 14.5→9.5 and
     * 11→13.
     */
    REDO(g -> {
        Path2D head = new Path2D.Float();
        head.moveTo(15, 14);
        head.lineTo(20, 9);
        head.lineTo(15, 4);
        g.draw(head);
        Path2D body = new Path2D.Float();
        body.moveTo(20, 9);
        body.lineTo(9.5, 9);
        body.curveTo(6.5, 9, 4, 11.5, 4, 14.5);
        body.curveTo(4, 17.5, 6.5, 20, 9.5, 20);
        body.lineTo(13, 20);
        g.draw(body);
    }),
    /**
     * A letter T, with its bar at y=9 and its stem down to y=16, inside a rounded 20×16 frame.
     */
    TEXT_BOX(g -> {
        g.draw(new RoundRectangle2D.Float(2.0f, 4.0f, 20.0f, 16.0f, 5.0f, 5.0f));
        g.draw(new Line2D.Float(8.0f, 9.0f, 16.0f, 9.0f));
        g.draw(new Line2D.Float(12.0f, 9.0f, 12.0f, 16.0f));
    }),
    /**
     * One closed outline: a rectangle from (3,3) to (21,17) with quadTo-rounded corners. Its
     * bottom edge detours at x=8 down to the tail tip (4,21) and back up at x=4.
     */
    BUBBLE(g -> {
        Path2D p = new Path2D.Float();
        p.moveTo(21, 15);
        p.quadTo(21, 17, 19, 17);
        p.lineTo(8, 17);
        p.lineTo(4, 21);
        p.lineTo(4, 17);
        p.quadTo(3, 17, 3, 15);
        p.lineTo(3, 5);
        p.quadTo(3, 3, 5, 3);
        p.lineTo(19, 3);
        p.quadTo(21, 3, 21, 5);
        p.closePath();
        g.draw(p);
    }),
    /**
     * The can path is left open at the top because the line at y=6 already closes it. The lid
     * handle sits on that line between x=8 and x=16, and the two vertical lines are the slats.
     */
    TRASH(g -> {
        g.draw(new Line2D.Float(3f, 6f, 21f, 6f));
        Path2D can = new Path2D.Float();
        can.moveTo(19, 6);
        can.lineTo(19, 20);
        can.quadTo(19, 22, 17, 22);
        can.lineTo(7, 22);
        can.quadTo(5, 22, 5, 20);
        can.lineTo(5, 6);
        g.draw(can);
        Path2D lid = new Path2D.Float();
        lid.moveTo(8, 6);
        lid.lineTo(8, 4);
        lid.quadTo(8, 2, 10, 2);
        lid.lineTo(14, 2);
        lid.quadTo(16, 2, 16, 4);
        lid.lineTo(16, 6);
        g.draw(lid);
        g.draw(new Line2D.Float(10f, 11f, 10f, 17f));
        g.draw(new Line2D.Float(14f, 11f, 14f, 17f));
    }),
    /**
     * Arc2D angles run counterclockwise from 3 o'clock, so starting at 150° with extent −300°
     * sweeps clockwise over the top, right and bottom and stops at 210°. That leaves a 60° gap on
     * the left, and the chevron corner at (3.6,9.6) sits beside the arc's start near (4.2,7.5).
     */
    REVERT(g -> {
        g.draw(new Arc2D.Float(3.0f, 3.0f, 18.0f, 18.0f, 150.0f, -300.0f, Arc2D.OPEN));
        Path2D head = new Path2D.Float();
        head.moveTo(3.0, 4.0);
        head.lineTo(3.6, 9.6);
        head.lineTo(9.0, 8.5);
        g.draw(head);
    }),
    ALERT(g -> {
        Path2D p = new Path2D.Float();
        p.moveTo(12.0, 3.0);
        p.lineTo(22.0, 20.0);
        p.lineTo(2.0, 20.0);
        p.closePath();
        g.draw(p);
        g.draw(new Line2D.Float(12.0f, 9.5f, 12.0f, 13.5f));
        // This line is only 0.01 units long, so its round caps render it as a dot about one stroke
        // wide. INFO and STICKER use the same short-line dots.
        g.draw(new Line2D.Float(12.0f, 17.0f, 12.01f, 17.0f));
    }),
    /**
     * A capital A, made of two strokes and a crossbar at y=14, beside a small a. The small a is a
     * 6×7 ellipse whose right side touches the stem at x=21.
     */
    FONT(g -> {
        Path2D big = new Path2D.Float();
        big.moveTo(2.0, 20.0);
        big.lineTo(8.0, 4.0);
        big.lineTo(14.0, 20.0);
        g.draw(big);
        g.draw(new Line2D.Float(4.5f, 14.0f, 11.5f, 14.0f));
        g.draw(new Ellipse2D.Float(15.0f, 13.0f, 6.0f, 7.0f));
        g.draw(new Line2D.Float(21.0f, 12.0f, 21.0f, 20.0f));
    }),
    SEARCH(g -> {
        // The lens is centred at (10.5,10.5) with radius 7.5. The handle starts at (16,16), close
        // to the circle's edge along the diagonal, since 10.5+7.5/√2≈15.8.
        g.draw(new Ellipse2D.Float(3.0f, 3.0f, 15.0f, 15.0f));
        g.draw(new Line2D.Float(16.0f, 16.0f, 21.0f, 21.0f));
    }),
    INFO(g -> {
        g.draw(new Ellipse2D.Float(2.0f, 2.0f, 20.0f, 20.0f));
        g.draw(new Line2D.Float(12.0f, 11.0f, 12.0f, 16.5f));
        g.draw(new Line2D.Float(12.0f, 7.5f, 12.01f, 7.5f));
    }),
    HIGHLIGHT(g -> {
        g.draw(new RoundRectangle2D.Float(2.0f, 3.0f, 20.0f, 18.0f, 4.0f, 4.0f));
        g.draw(new RoundRectangle2D.Float(7.0f, 8.0f, 10.0f, 8.0f, 3.0f, 3.0f));
        for (int i = 0; i < 4; i++) {
            g.draw(new Line2D.Float(3.5f + i * 1.5f, 4.5f + i * 1.2f, 3.5f + i * 1.5f, 4.5f + i * 1.2f));
        }
    }),
    STEP(g -> {
        g.draw(new Ellipse2D.Float(2.0f, 2.0f, 20.0f, 20.0f));
        // Numeral 1: a short flag from (9.5,9) up to (12.5,7), then a stem down to y=17.
        Path2D one = new Path2D.Float();
        one.moveTo(9.5, 9.0);
        one.lineTo(12.5, 7.0);
        one.lineTo(12.5, 17.0);
        g.draw(one);
    }),
    FILTER(g -> {
        g.draw(new Line2D.Float(4.0f, 6.0f, 20.0f, 6.0f));
        g.draw(new Line2D.Float(4.0f, 12.0f, 20.0f, 12.0f));
        g.draw(new Line2D.Float(4.0f, 18.0f, 20.0f, 18.0f));
        // Each knob is 5 units across and starts 2.5 above its track's y, so it is centred on its
        // track. The knobs sit at x=15.5, 8.5 and 13.5.
        g.fill(new Ellipse2D.Float(13.0f, 3.5f, 5.0f, 5.0f));
        g.fill(new Ellipse2D.Float(6.0f, 9.5f, 5.0f, 5.0f));
        g.fill(new Ellipse2D.Float(11.0f, 15.5f, 5.0f, 5.0f));
    }),
    FIT(g -> {
        Path2D p = new Path2D.Float();
        // Each moveTo starts a separate subpath, so the single draw call produces four unconnected
        // corner brackets, going clockwise from the top-left.
        p.moveTo(3, 8);   p.lineTo(3, 3);   p.lineTo(8, 3);
        p.moveTo(16, 3);  p.lineTo(21, 3);  p.lineTo(21, 8);
        p.moveTo(21, 16); p.lineTo(21, 21); p.lineTo(16, 21);
        p.moveTo(8, 21);  p.lineTo(3, 21);  p.lineTo(3, 16);
        g.draw(p);
    }),
    PLUS(g -> {
        g.draw(new Line2D.Float(12.0f, 5.0f, 12.0f, 19.0f));
        g.draw(new Line2D.Float(5.0f, 12.0f, 19.0f, 12.0f));
    }),
    MINUS(g -> g.draw(new Line2D.Float(5.0f, 12.0f, 19.0f, 12.0f))),
    DRAG(g -> {
        g.draw(new Line2D.Float(12.0f, 3.0f, 12.0f, 21.0f));
        g.draw(new Line2D.Float(3.0f, 12.0f, 21.0f, 12.0f));
        // The four chevrons, one at each axis end, are separate subpaths of p, so the single draw
        // call strokes them all.
        Path2D p = new Path2D.Float();
        p.moveTo(9, 6);  p.lineTo(12, 3);  p.lineTo(15, 6);
        p.moveTo(9, 18); p.lineTo(12, 21); p.lineTo(15, 18);
        p.moveTo(6, 9);  p.lineTo(3, 12);  p.lineTo(6, 15);
        p.moveTo(18, 9); p.lineTo(21, 12); p.lineTo(18, 15);
        g.draw(p);
    }),
    STICKER(g -> {
        g.draw(new Ellipse2D.Float(2.0f, 2.0f, 20.0f, 20.0f));
        Path2D smile = new Path2D.Float();
        smile.moveTo(8.0, 14.0);
        smile.quadTo(12.0, 18.0, 16.0, 14.0);
        g.draw(smile);
        g.draw(new Line2D.Float(9.0f, 9.5f, 9.01f, 9.5f));
        g.draw(new Line2D.Float(15.0f, 9.5f, 15.01f, 9.5f));
    }),
    /**
     * Uses the local starShape rather than Shapes.path, unlike SHAPE_STAR. STAR_FILLED fills and
     * then strokes the star, giving it the same rounded tips as the filled arrow heads.
     */
    STAR(g -> g.draw(starShape())),
    STAR_FILLED(g -> {
        g.fill(starShape());
        g.draw(starShape());
    }),
    SORT(g -> {
        // All bars start at x=4, and each is 5 units shorter than the one above: 16, 11, then 6.
        g.draw(new Line2D.Float(4.0f, 6.0f, 20.0f, 6.0f));
        g.draw(new Line2D.Float(4.0f, 12.0f, 15.0f, 12.0f));
        g.draw(new Line2D.Float(4.0f, 18.0f, 10.0f, 18.0f));
    }),
    LAYER_UP(g -> {
        // 下层方块 + 上层方块带朝上箭头
        g.draw(new RoundRectangle2D.Float(3.0f, 12.0f, 13.0f, 9.0f, 3.0f, 3.0f));
        // The back block is only an open path from (8,12) to (16,12). Both ends lie on the front
        // block's top edge, so its outline never crosses the front block, and the arrow sits
        // inside the back block.
        Path2D p = new Path2D.Float();
        p.moveTo(8, 12);
        p.lineTo(8, 5);
        p.quadTo(8, 3, 10, 3);
        p.lineTo(19, 3);
        p.quadTo(21, 3, 21, 5);
        p.lineTo(21, 10);
        p.quadTo(21, 12, 19, 12);
        p.lineTo(16, 12);
        g.draw(p);
        g.draw(new Line2D.Float(14.5f, 10.0f, 14.5f, 5.5f));
        g.draw(new Line2D.Float(12.5f, 7.5f, 14.5f, 5.5f));
        g.draw(new Line2D.Float(16.5f, 7.5f, 14.5f, 5.5f));
    }),
    LAYER_DOWN(g -> {
        // 上层方块 + 下层方块带朝下箭头（与 LAYER_UP 对称）
        g.draw(new RoundRectangle2D.Float(8.0f, 3.0f, 13.0f, 9.0f, 3.0f, 3.0f));
        // This back block starts at (8,9) on the front block's left edge and ends at (16,12) on
        // its bottom edge. The arrow from y=13 to y=18 lies in the lower block, under the front
        // one.
        Path2D p = new Path2D.Float();
        p.moveTo(8, 9);
        p.lineTo(5, 9);
        p.quadTo(3, 9, 3, 11);
        p.lineTo(3, 19);
        p.quadTo(3, 21, 5, 21);
        p.lineTo(14, 21);
        p.quadTo(16, 21, 16, 19);
        p.lineTo(16, 12);
        g.draw(p);
        g.draw(new Line2D.Float(9.5f, 13.0f, 9.5f, 18.0f));
        g.draw(new Line2D.Float(7.5f, 16.0f, 9.5f, 18.0f));
        g.draw(new Line2D.Float(11.5f, 16.0f, 9.5f, 18.0f));
    }),
    DUPLICATE(g -> {
        // 后方页边 + 前方方块带加号
        g.draw(new RoundRectangle2D.Float(8.0f, 8.0f, 14.0f, 14.0f, 4.0f, 4.0f));
        // Only the back page's top-left corner is drawn, from (4,16) round to (16,4). Both ends
        // stop short of the front square, which begins at (8,8). COPY uses the same two shapes
        // without the plus.
        Path2D p = new Path2D.Float();
        p.moveTo(4, 16);
        p.quadTo(2, 16, 2, 14);
        p.lineTo(2, 4);
        p.quadTo(2, 2, 4, 2);
        p.lineTo(14, 2);
        p.quadTo(16, 2, 16, 4);
        g.draw(p);
        g.draw(new Line2D.Float(15.0f, 12.0f, 15.0f, 18.0f));
        g.draw(new Line2D.Float(12.0f, 15.0f, 18.0f, 15.0f));
    }),
    NEXT(g -> {
        Path2D p = new Path2D.Float();
        p.moveTo(9.0, 18.0);
        p.lineTo(15.0, 12.0);
        p.lineTo(9.0, 6.0);
        g.draw(p);
    }),
    ROTATE(g -> {
        // The arc sweeps counterclockwise from 60° round to 340°, leaving an 80° gap at the upper
        // right where the chevron near (20.5,8.5) sits.
        g.draw(new Arc2D.Float(3.0f, 3.0f, 18.0f, 18.0f, 60.0f, 280.0f, Arc2D.OPEN));
        Path2D head = new Path2D.Float();
        head.moveTo(21.0, 3.0);
        head.lineTo(20.5, 8.5);
        head.lineTo(15.0, 8.0);
        g.draw(head);
    }),
    MAGNET(g -> {
        Path2D p = new Path2D.Float();
        p.moveTo(6.0, 3.0);
        p.lineTo(6.0, 12.0);
        // Both control points sit at y=21, so the cubic bottoms out at
        // y=(12+3·21+3·21+12)/8=18.75. The short bars at y=7 cross each arm.
        p.curveTo(6.0, 21.0, 18.0, 21.0, 18.0, 12.0);
        p.lineTo(18.0, 3.0);
        g.draw(p);
        g.draw(new Line2D.Float(3.0f, 7.0f, 9.0f, 7.0f));
        g.draw(new Line2D.Float(15.0f, 7.0f, 21.0f, 7.0f));
    }),
    CLOSE(g -> {
        g.draw(new Line2D.Float(18.0f, 6.0f, 6.0f, 18.0f));
        g.draw(new Line2D.Float(6.0f, 6.0f, 18.0f, 18.0f));
    }),
    CHECK(g -> {
        Path2D p = new Path2D.Float();
        p.moveTo(20.0, 6.0);
        p.lineTo(9.0, 17.0);
        p.lineTo(4.0, 12.0);
        g.draw(p);
    }),
    BACK(g -> {
        Path2D p = new Path2D.Float();
        p.moveTo(15.0, 18.0);
        p.lineTo(9.0, 12.0);
        p.lineTo(15.0, 6.0);
        g.draw(p);
    }),
    FOLDER(g -> {
        // A single closed outline with rounded corners. The step from (12.1,6) to (10.1,3) forms
        // the tab at the top left.
        Path2D p = new Path2D.Float();
        p.moveTo(4, 20);
        p.lineTo(20, 20);
        p.quadTo(22, 20, 22, 18);
        p.lineTo(22, 8);
        p.quadTo(22, 6, 20, 6);
        p.lineTo(12.1, 6);
        p.lineTo(10.1, 3);
        p.lineTo(4, 3);
        p.quadTo(2, 3, 2, 5);
        p.lineTo(2, 18);
        p.quadTo(2, 20, 4, 20);
        p.closePath();
        g.draw(p);
    }),
    IMAGE(g -> {
        // A frame, a small circle at (9,9), and a line that peaks at (16,10) before running down
        // to (5,21) near the frame's bottom-left.
        g.draw(new RoundRectangle2D.Float(3, 3, 18, 18, 4, 4));
        g.draw(new Ellipse2D.Float(7, 7, 4, 4));
        Path2D p = new Path2D.Float();
        p.moveTo(21, 15);
        p.lineTo(16, 10);
        p.lineTo(5, 21);
        g.draw(p);
    }),
    PALETTE(g -> {
        // 调色板：圆轮廓 + 四个颜色点
        g.draw(new Ellipse2D.Float(2, 2, 20, 20));
        g.fill(new Ellipse2D.Float(12, 5.5f, 3, 3));
        g.fill(new Ellipse2D.Float(16, 9.5f, 3, 3));
        g.fill(new Ellipse2D.Float(6, 8, 3, 3));
        g.fill(new Ellipse2D.Float(7.5f, 13, 3, 3));
    }),
    COPY(g -> {
        g.draw(new RoundRectangle2D.Float(8, 8, 14, 14, 4, 4));
        Path2D p = new Path2D.Float();
        p.moveTo(4, 16);
        p.quadTo(2, 16, 2, 14);
        p.lineTo(2, 4);
        p.quadTo(2, 2, 4, 2);
        p.lineTo(14, 2);
        p.quadTo(16, 2, 16, 4);
        g.draw(p);
    }),
    SAVE(g -> {
        // 向下箭头指向托盘
        Path2D p = new Path2D.Float();
        p.moveTo(12, 3);
        p.lineTo(12, 15);
        g.draw(p);
        Path2D head = new Path2D.Float();
        head.moveTo(7, 10);
        head.lineTo(12, 15);
        head.lineTo(17, 10);
        g.draw(head);
        Path2D tray = new Path2D.Float();
        tray.moveTo(21, 15);
        tray.lineTo(21, 19);
        tray.quadTo(21, 21, 19, 21);
        tray.lineTo(5, 21);
        tray.quadTo(3, 21, 3, 19);
        tray.lineTo(3, 15);
        g.draw(tray);
    });

    /**
     * Builds a five-pointed star from ten vertices placed every 36°, starting at −90° (straight
     * up) and alternating radius 10 and 4.4. The centre is (12,12.8) because the top point sits
     * higher than the lowest ones: i=0 lands at (12,2.8), while i=4 at 54° lands near (17.9,20.9),
     * giving margins of about 2.8 above and 3.1 below. Each call builds a new path.
     */
    private static Shape starShape() {
        Path2D p = new Path2D.Float();
        for (int i = 0; i < 10; i++) {
            double r = (i % 2 == 0) ? 10.0 : 4.4;
            double a = Math.PI * 2 / 10 * i - Math.PI / 2;
            double x = 12 + Math.cos(a) * r;
            double y = 12.8 + Math.sin(a) * r;
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.closePath();
        return p;
    }

    /** 把编辑工具的形状样式映射成对应图标。 */
    public static Icon forShape(TextAnnotation.Style s) {
        // Each listed style has its own icon, and any other style falls through to SHAPE_RECT. A
        // null style makes the switch throw NullPointerException.
        return switch (s) {
            case ELLIPSE -> ELLIPSE;
            case ROUND_RECT -> ROUND_RECT;
            case TRIANGLE -> TRIANGLE;
            case DIAMOND -> DIAMOND;
            case PENTAGON -> PENTAGON;
            case HEXAGON -> HEXAGON;
            case STAR -> SHAPE_STAR;
            case HEART -> HEART;
            case PLUS -> SHAPE_PLUS;
            default -> SHAPE_RECT;
        };
    }

    /**
     * Draws the icon in 24×24 grid coordinates onto a Graphics2D that rasterize has already
     * scaled, coloured and given its stroke. The painters here only call draw and fill, so they
     * inherit those settings.
     */
    private final Consumer<Graphics2D> painter;

    Icon(Consumer<Graphics2D> painter) {
        this.painter = painter;
    }

    /** 把图标渲染成 {@code size×size} 的白色位图（透明背景）。 */
    BufferedImage rasterize(int size) {
        // Clamping to 1 keeps zero or negative sizes from reaching the BufferedImage constructor,
        // which throws IllegalArgumentException for non-positive dimensions.
        BufferedImage img = new BufferedImage(Math.max(1, size), Math.max(1, size),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // STROKE_PURE stops Java2D from nudging strokes to whole pixels, so fractional grid
        // coordinates such as 4.5 or 12.01 keep their exact positions after scaling.
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Scale factor from the 24-unit grid to pixels: size 48 gives k=2, so grid point (12,12)
        // lands on pixel (24,24).
        double k = size / 24.0;
        g.scale(k, k);
        g.setColor(Color.WHITE);
        // The stroke is in grid units and gets scaled by k, so on screen it is max(2k, 1.2)
        // pixels. At size 24 that is 2 px and at 48 it is 4 px, while at 12 the 2.4 grid units
        // give 1.2 px instead of 1. Math.max(1, size) avoids dividing by zero.
        float stroke = Math.max(2f, 24f * 1.2f / Math.max(1, size));
        g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        painter.accept(g);
        // The Graphics2D is released once the painter returns, and each call allocates and returns
        // a new image.
        g.dispose();
        return img;
    }
}
