// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.report;

/** The display style of a report column; the code only creates it and hands it to its column. */
public class ColumnStyle {
}
