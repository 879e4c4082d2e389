// Stand-in for the host platform: marks a property (its getter) of an ORM data entity class.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CollectionPropertyAttribute {
    String name() default "";
    Class<?> collectionItemPropertyType() default Object.class;
}
