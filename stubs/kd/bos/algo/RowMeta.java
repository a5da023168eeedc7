// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.algo;

public class RowMeta {

    private final String[] fieldNames;
    private final DataType[] types;

    public RowMeta(String[] fieldNames, DataType[] types) {
        if (fieldNames.length != types.length) {
            throw new IllegalArgumentException(fieldNames.length + " field names but " + types.length + " types");
        }
        this.fieldNames = fieldNames.clone();
        this.types = types.clone();
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public DataType getDataType(int index) {
        return types[index];
    }

    int size() {
        return fieldNames.length;
    }

    String name(int index) {
        return fieldNames[index];
    }

    /** Index of a field, matched exactly first and then ignoring case. */
    int index(String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field '" + name + "' in " + String.join(",", fieldNames));
    }
}
