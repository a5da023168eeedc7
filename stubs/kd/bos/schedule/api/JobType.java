// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.schedule.api;

/** How a job runs: a real-time job runs once, as soon as it is dispatched. */
public enum JobType {
    REALTIME
}
