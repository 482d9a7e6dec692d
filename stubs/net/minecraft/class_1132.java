// Stand-in for Minecraft's integrated server: the name of the singleplayer world.
package net.minecraft;

public record class_1132(String levelName) {
    public SaveProperties method_27728() {
        return new SaveProperties(levelName);
    }

    public record SaveProperties(String method_150) {
    }
}
