// Stand-in for Minecraft's texture manager: keeps registered textures and closes them when destroyed or replaced.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 previous = textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public void method_4615(class_2960 id) {
        class_1044 texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    public class_1044 get(class_2960 id) {
        return textures.get(id);
    }

    /** The size of a registered texture's image, as a player would see it drawn. */
    public String size(class_2960 id) {
        class_1044 texture = textures.get(id);
        class_1011 image = texture == null ? null : texture.image();
        return image == null ? "missing" : image.method_4307() + "×" + image.method_4323();
    }
}
