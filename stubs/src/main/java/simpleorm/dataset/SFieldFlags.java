// Stand-in for simpleorm: flags of a record field.
package simpleorm.dataset;

public enum SFieldFlags {
    SPRIMARY_KEY,
    SMANDATORY
}
