// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name) {
        super(name, String.class, "");
    }
}
