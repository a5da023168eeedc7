// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.filter;

/** A common filter column on a basedata field: its combo items are records of the base entity (value: pk). */
public class CommonBaseDataFilterColumn extends CommonFilterColumn {
}
