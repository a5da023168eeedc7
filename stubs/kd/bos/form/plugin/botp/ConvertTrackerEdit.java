// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.plugin.botp;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The plug-in a target bill opened from a push gets as a custom plug-in. The stand-in keeps no conversion
 * tracking beyond the records the push saved, so it adds no handlers of its own.
 */
public class ConvertTrackerEdit extends AbstractFormPlugin {
}
