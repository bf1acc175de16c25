// Stand-in for Mixin's @Accessor: an interface method that reads the named field of the target.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Accessor {
    /**
     * In Mixin this may be left empty, and the name then comes from the method.
     */
    String value();
}
