/*
 * A list plugin with no members of its own, so it keeps AbstractListPlugin's default behaviour.
 */
package kd.pmc.pmps.formplugin.businessoffer;

import kd.bos.list.plugin.AbstractListPlugin;

public class BusinessCostestimateListPlugin extends AbstractListPlugin {
}
