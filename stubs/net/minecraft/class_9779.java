// Stand-in for Minecraft's render tick counter.
package net.minecraft;

public interface class_9779 {
    class_9779 field_51956 = new class_9779() {
    };
}
