// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

/**
 * The show parameter is its event source; handlers may cancel it and set a message.
 */
public class PreOpenFormEventArgs extends CancelableEvent {
    private static final long serialVersionUID = 1L;
    private String cancelMessage;
    private FormShowParameter cancelFormShowParameter;

    public PreOpenFormEventArgs(FormShowParameter parameter) {
        super(parameter);
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) getSource();
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public void setCancelFormShowParameter(FormShowParameter cancelFormShowParameter) {
        this.cancelFormShowParameter = cancelFormShowParameter;
    }
}
