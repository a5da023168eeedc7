// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
