/*
 * Empty base for field lists; FieldListImpl holds the native field infos.
 */
package workspace.model;

public class FieldList {

    public FieldList() {
    }

}
