// Stand-in for the host platform: who may write a tag.
package com.garvozo.ignition.common.sqltags.model.types;

public enum AccessRightsType {
    Read_Only, Read_Write, Custom
}
