/*
 * Stand-in for the Crosswalk runtime (org.xwalk.core), which is not served: marks the bridge
 * methods that a page may call, as Crosswalk's own annotation does.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
