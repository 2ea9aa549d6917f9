/*
 * Stand-in for the IntelliJ Platform: the storage file named in @State (the stand-in stores by
 * state name and service level instead).
 */
package com.intellij.openapi.components;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Storage {
    String value() default "";
}
