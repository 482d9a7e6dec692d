// Stand-in for Minecraft's resource-pack profile: its id, and the pack it opens (none for the pinned vanilla pack).
package net.minecraft;

import java.nio.file.Path;

public class class_3288 {
    private final String id;
    private final Path path;

    public class_3288(String id, Path path) {
        this.id = id;
        this.path = path;
    }

    public String method_14463() {
        return id;
    }

    public boolean method_14465() {
        return path == null;
    }

    public Compatibility method_14460() {
        return Compatibility.COMPATIBLE;
    }

    public class_3262 method_14458() {
        return new class_3262(path);
    }

    public enum Compatibility {
        COMPATIBLE;

        public boolean method_14437() {
            return true;
        }
    }
}
