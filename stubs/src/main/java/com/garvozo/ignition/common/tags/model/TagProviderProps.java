// Stand-in for the host platform: a tag provider's name, description, edit rights, the tag types
// it allows and its attribute flags.
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.util.Flags;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class TagProviderProps implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final EditRights editRights;
    private final Set<TagTypeDescriptor> allowedTypes;
    private final Flags attributes;

    private TagProviderProps(Builder b) {
        this.name = b.name;
        this.description = b.desc;
        this.editRights = b.editRights;
        this.allowedTypes = b.allowedTypes;
        this.attributes = new Flags(b.attributes);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public EditRights getEditRights() {
        return editRights;
    }

    public Set<TagTypeDescriptor> getAllowedTypes() {
        return allowedTypes;
    }

    public Flags getAttributes() {
        return attributes;
    }

    public static class Builder {
        private String name;
        private String desc;
        private EditRights editRights = new EditRights(false, false, false);
        private final Set<TagTypeDescriptor> allowedTypes = new LinkedHashSet<>();
        private int attributes;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder desc(String desc) {
            this.desc = desc;
            return this;
        }

        public Builder editRights(EditRights editRights) {
            this.editRights = editRights;
            return this;
        }

        public Builder allowedTypes(TagTypeDescriptor... types) {
            allowedTypes.addAll(Arrays.asList(types));
            return this;
        }

        public Builder attribute(int flag) {
            attributes |= flag;
            return this;
        }

        public TagProviderProps build() {
            return new TagProviderProps(this);
        }
    }
}
