package com.norrerel.jamaica;

import com.norrerel.jamaica.range.Range;

/**
 * A tool option as a distribution's options descriptor lists it: its name, the group it is shown
 * in, its type (normal, extended or internal), its description and the range of its values.
 */
public class Option {
    public static final String TYPE_NORMAL = "normal";
    public static final String TYPE_EXTENDED = "extended";
    public static final String TYPE_INTERNAL = "internal";

    private final String name;
    private final String group;
    private final String type;
    private final String description;
    private final Range range;

    public Option(String name, String group, String type, String description, Range range) {
        this.name = name;
        this.group = group;
        this.type = type;
        this.description = description;
        this.range = range;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public Range getRange() {
        return range;
    }
}
