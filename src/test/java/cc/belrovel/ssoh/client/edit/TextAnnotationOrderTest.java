/*
 * Checks that an annotation's z-order survives `fromJson` and `copy`, and that objects made later
 * still sort above a loaded order.
 */
package cc.belrovel.ssoh.client.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class TextAnnotationOrderTest {
    /** Undo copies the objects; a restored object's copy keeps its saved z-position. */
    @Test
    void copyOfRestoredObjectKeepsItsOrder() {
        TextAnnotation made = new TextAnnotation(0, 0, -1, 20, TextAnnotation.Style.values()[0]);
        JsonObject saved = made.toJson();
        saved.addProperty("order", made.order() + 1000);
        TextAnnotation restored = TextAnnotation.fromJson(saved);

        assertEquals(made.order() + 1000, restored.copy().order());
        // The restored order lies 1000 above the made one, yet a new annotation still sorts after
        // it, so reading an order keeps later orders above it.
        assertTrue(new TextAnnotation(0, 0, -1, 20, TextAnnotation.Style.values()[0]).order() > restored.order());
    }
}
