// Stand-in for Minecraft's panoramic screenshot parameters.
package net.minecraft;

import org.joml.Vector3f;

public record class_12335(Vector3f forward) {
}
