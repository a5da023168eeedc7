// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
