// Stand-in for the Bukkit API (the server host is not available here): only the members the plug-in calls.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;
    /** Skip the handler once an earlier handler cancelled the event. */
    boolean ignoreCancelled() default false;
}
