// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.metadata.form;

/** A form's runtime metadata: the project only casts to it and reads nothing from it. */
public class FormMetadata {
}
