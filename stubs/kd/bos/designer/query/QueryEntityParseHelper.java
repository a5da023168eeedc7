// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.designer.query;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/** Builds the tree of an entity's fields, as a condition editor offers them: entries are nodes with their fields below. */
public class QueryEntityParseHelper {
    public static TreeNode buildBillTreeNodes(QueryEntityTreeBuildParameter parameter, boolean headOnly, Set<String> excluded) {
        DynamicObjectType type = parameter.getMainType();
        TreeNode root = new TreeNode(null, type.getName(), parameter.getMainType().getDisplayName().getLocaleValue());
        addFields(root, type, "", headOnly, excluded);
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, String prefix, boolean headOnly, Set<String> excluded) {
        for (IDataEntityProperty p : type.getProperties()) {
            String id = prefix + p.getName();
            if (excluded != null && excluded.contains(id)) {
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), id, p.getDisplayName().getLocaleValue());
            if (p instanceof EntryProp) {
                if (headOnly) {
                    continue;
                }
                addFields(node, ((EntryProp) p).getItemType(), id + ".", false, excluded);
            }
            parent.addChild(node);
        }
    }
}
