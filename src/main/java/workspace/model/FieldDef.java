/*
 * Empty base for field definitions; FieldDefImpl adds the native settings.
 */
package workspace.model;

public class FieldDef {

    public FieldDef() {
    }

}
