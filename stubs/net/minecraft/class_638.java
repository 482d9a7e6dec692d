// Stand-in for Minecraft's client world: only its dimension.
package net.minecraft;

public class class_638 {
    private final class_2960 dimension;

    public class_638(String dimension) {
        String[] parts = dimension.split(":", 2);
        this.dimension = parts.length == 2 ? class_2960.method_60655(parts[0], parts[1])
                : class_2960.method_60655("minecraft", dimension);
    }

    public RegistryKey method_27983() {
        return new RegistryKey(dimension);
    }

    public record RegistryKey(class_2960 method_29177) {
    }
}
