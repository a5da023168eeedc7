// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.metadata.dao;

import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.Metadata;

/** Reads a form's runtime metadata; a form's metadata id is its number here. */
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return Metadata.form(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        Metadata.require(id);
        return new FormMetadata();
    }
}
