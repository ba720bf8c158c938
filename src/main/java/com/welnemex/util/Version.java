package com.welnemex.util;

/**
 * A named version with its description, such as the framework's or an instrument model's.
 */
public class Version {
    private final String description;
    private final String version;
    private final String name;

    /**
     * Note the order: description first, name last. All three are kept as given, null included.
     */
    public Version(String description, String version, String name) {
        this.description = description;
        this.version = version;
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }
}
