// Stand-in for the Paper/Folia scheduler API (the server host is not available here): only the members the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
