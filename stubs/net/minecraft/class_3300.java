// Stand-in for Minecraft's resource manager (passed along, not read).
package net.minecraft;

public interface class_3300 {
}
