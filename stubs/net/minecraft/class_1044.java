// Stand-in for Minecraft's texture base class.
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    /** The image the texture holds, or null. */
    public abstract class_1011 image();

    @Override
    public void close() {
    }
}
