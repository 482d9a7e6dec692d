/*
 * Asks the user to confirm deleting a named panorama, then runs a ConfirmAction supplied by the
 * caller. The constructor stores the screen to return to, a prompt with the panorama name filled
 * in, and the action. The back button returns without calling the action. The confirm button runs
 * it and leaves only if nothing is thrown. A failure's message is kept in error and drawn in red
 * inside the panel every frame. Long prompt or error lines are shortened by fitText and shown in
 * full on hover.
 */
package dev.dorrelia.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class PanoramaDeleteScreen extends class_437 {
    private final class_437 parent;
    private final class_2561 prompt;
    private final ConfirmAction action;
    private class_2561 error;

    public PanoramaDeleteScreen(class_437 parent, String panoramaName, ConfirmAction action) {
        super(class_2561.method_43471("panorama_studio.delete.title"));
        this.parent = parent;
        this.prompt = class_2561.method_43469("panorama_studio.delete.prompt", panoramaName);
        this.action = action;
    }

    @Override
    protected void method_25426() {
        // Width is capped at 360 and keeps 16 pixels free on each side of narrow windows. Each
        // button takes half the width minus an 8-pixel gap, so width 360 gives two 176-wide
        // buttons at left and left + 184.
        int width = Math.min(360, this.field_22789 - 32);
        int left = (this.field_22789 - width) / 2;
        // The buttons sit just below the vertical centre, inside the panel drawn from height/2 -
        // 78 to height/2 + 64.
        int y = this.field_22790 / 2 + 4;
        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("panorama_studio.delete.back"), button -> method_25419())
                .method_46434(left, y, (width - 8) / 2, 20).method_46431());
        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("panorama_studio.delete.confirm"), button -> confirm())
                .method_46434(left + (width + 8) / 2, y, (width - 8) / 2, 20).method_46431());
    }

    /**
     * The screen changes only after confirm returns normally. A failure keeps this screen open
     * with the error showing, and another click runs the action again.
     */
    private void confirm() {
        try {
            action.confirm();
            field_22787.method_1507(parent);
        } catch (Exception exception) {
            // Falls back to the exception's simple class name so the error line is never empty
            // when the exception has no message.
            error = class_2561.method_43470(exception.getMessage() == null
                    ? exception.getClass().getSimpleName() : exception.getMessage());
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        int panelWidth = Math.min(400, field_22789 - 16);
        int left = (field_22789 - panelWidth) / 2;
        int top = field_22790 / 2 - 78;
        graphics.method_25294(left, top, left + panelWidth, top + 142, 0xD0181B24);
        graphics.method_73198(left, top, panelWidth, 142, 0xFF4B90C8);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, top + 14, 0xFFFFFFFF);
        // Leaves 12 pixels of padding on each side and never drops below 1, so fitText always gets
        // a positive limit, even in a very narrow window.
        int wrapWidth = Math.max(1, panelWidth - 24);
        String promptText = prompt.getString();
        graphics.method_25300(field_22793, fitText(promptText, wrapWidth), field_22789 / 2, top + 35, 0xFFFFFFFF);
        // The hover band covers rows top+33 to top+45, around the prompt drawn at top+35. The full
        // prompt appears only when it was actually shortened.
        if (field_22793.method_1727(promptText) > wrapWidth && mouseY >= top + 33 && mouseY < top + 46) {
            graphics.method_71276(prompt, mouseX, mouseY);
        }
        graphics.method_27534(field_22793, class_2561.method_43471("panorama_studio.delete.warning"), field_22789 / 2,
                top + 53, 0xFFB9C8D3);
        graphics.method_27534(field_22793, class_2561.method_43471("panorama_studio.delete.pack_warning"),
                field_22789 / 2, top + 66, 0xFFB9C8D3);
        if (error != null) {
            String errorText = error.getString();
            int errorY = top + 118;
            graphics.method_25300(field_22793, fitText(errorText, wrapWidth), field_22789 / 2, errorY, 0xFFFF7777);
            if (field_22793.method_1727(errorText) > wrapWidth && mouseY >= errorY - 2 && mouseY < errorY + 11) {
                graphics.method_71276(error, mouseX, mouseY);
            }
        }
        // The superclass draws last, so the buttons appear on top of the panel.
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it trims the text to the space left after
     * reserving room for the ellipsis, then appends the ellipsis. For example, a limit of 100 with
     * a 6-pixel ellipsis trims to 94 pixels. If even the ellipsis does not fit, the result is
     * empty.
     */
    private String fitText(String value, int maximumWidth) {
        if (field_22793.method_1727(value) <= maximumWidth) {
            return value;
        }
        String ellipsis = "…";
        if (field_22793.method_1727(ellipsis) > maximumWidth) {
            return "";
        }
        return field_22793.method_27523(value, maximumWidth - field_22793.method_1727(ellipsis)) + ellipsis;
    }

    @Override
    public void method_25419() {
        // Closing, including through the back button, never runs the action.
        field_22787.method_1507(parent);
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface ConfirmAction {
        /**
         * May throw any exception. Its message becomes the red error line, and the screen stays
         * open.
         */
        void confirm() throws Exception;
    }
}
