// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.earlywarn;

/** The run of a warn scheme that asks its data source for filters; the plug-ins read nothing from it. */
public class EarlyWarnContext {
}
