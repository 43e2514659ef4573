// Stand-in for OneConfig's @Text option (not OneConfig's code).
package org.polyfrost.oneconfig.api.config.v1.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a text option field, with optional placeholder.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Text {
    String title();

    String description() default "";

    String category() default "";

    String subcategory() default "";

    String placeholder() default "";
}
