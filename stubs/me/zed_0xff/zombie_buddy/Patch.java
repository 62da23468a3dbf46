// Stand-in for ZombieBuddy's Patch annotation: marks a class whose static methods are woven into
// the game method `className`.`methodName`. The nested annotations are ByteBuddy's Advice ones
// under other names, with the same attributes (the Loader renames them before weaving).
package me.zed_0xff.zombie_buddy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Patch {
    String className();
    String methodName();

    /** Advice.OnMethodEnter: runs before the method body */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
    @interface OnEnter {}

    /** Advice.OnMethodExit: runs after the method body, also after a throw of `onThrowable` */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
    @interface OnExit { Class<?> onThrowable() default void.class; }

    /** Advice.This: the instance the method runs on */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
    @interface This {}

    /** Advice.Argument: the method's argument `value`; assigning it replaces it when not readOnly */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
    @interface Argument { int value(); boolean readOnly() default true; }

    /** Advice.Return: the returned value; assigning it replaces it when not readOnly */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
    @interface Return { boolean readOnly() default true; }
}
