// Stand-in for Minecraft's key-binds screen: lists each binding's category, name and key.
package net.minecraft;

public class class_6599 extends class_437 {
    private final class_437 parent;
    private final class_315 options;

    public class_6599(class_437 parent, class_315 options) {
        super(class_2561.method_43470("Key Binds"));
        this.parent = parent;
        this.options = options;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_5244.field_24334, button -> method_25419())
                .method_46434(field_22789 / 2 - 100, field_22790 - 27, 200, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.add(field_22785.getString());
        for (class_304 binding : options.keyBindings) {
            graphics.add(class_2561.method_43471(binding.category.translationKey()).getString() + " · "
                    + class_2561.method_43471(binding.translationKey).getString() + ": " + (char) binding.code);
        }
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // The options are not written to disk on leaving, unlike Minecraft's options screens,
        // which save them when removed.
        field_22787.method_1507(parent);
    }
}
