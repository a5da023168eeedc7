// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

/** Opens a report form. */
public class ReportShowParameter extends FormShowParameter {
}
