// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo, YesNoCancel
}
