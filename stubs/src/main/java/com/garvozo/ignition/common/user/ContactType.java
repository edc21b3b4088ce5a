// Stand-in for the host platform: a kind of contact information (email, phone, ...).
package com.garvozo.ignition.common.user;

import java.io.Serializable;

public class ContactType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final ContactType EMAIL = new ContactType("email");
    public static final ContactType PHONE = new ContactType("phone");
    public static final ContactType SMS = new ContactType("sms");

    private final String contactType;

    public ContactType(String contactType) {
        this.contactType = contactType;
    }

    public String getContactType() {
        return contactType;
    }

    @Override
    public String toString() {
        return contactType;
    }
}
