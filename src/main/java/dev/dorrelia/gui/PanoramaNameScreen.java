/*
 * Collects one name from the user and passes it, with surrounding whitespace stripped, to a
 * SubmitAction supplied by the caller. The constructor supplies the title, prompt, starting text
 * and submit label, so the same screen serves different naming flows. A change listener keeps the
 * submit button enabled only while the field holds non-blank text. A successful submit returns to
 * the parent. An exception keeps the screen open and shows its message, or its class name when the
 * message is null, in red near the bottom of the panel, shortened by fitText with the full text on
 * hover.
 */
package dev.dorrelia.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;

@Environment(EnvType.CLIENT)
public final class PanoramaNameScreen extends class_437 {
    private final class_437 parent;
    private final class_2561 prompt;
    private final String initialValue;
    private final class_2561 submitLabel;
    private final SubmitAction action;
    private class_342 nameField;
    private class_4185 submitButton;
    private class_2561 error;

    public PanoramaNameScreen(class_437 parent, class_2561 title, class_2561 prompt, String initialValue,
                              class_2561 submitLabel, SubmitAction action) {
        super(title);
        this.parent = parent;
        this.prompt = prompt;
        this.initialValue = initialValue;
        this.submitLabel = submitLabel;
        this.action = action;
    }

    @Override
    protected void method_25426() {
        int width = Math.min(360, this.field_22789 - 32);
        int left = (this.field_22789 - width) / 2;
        int y = this.field_22790 / 2 - 28;
        nameField = method_37063(new class_342(field_22793, left, y, width, 20, prompt));
        // Input is limited to 80 characters.
        nameField.method_1880(80);
        // The starting text is set before the change listener is attached, so the listener never
        // fires while submitButton is still null. The button's first enabled state is therefore
        // computed by hand once the button exists.
        nameField.method_1852(initialValue);
        nameField.method_1863(value -> submitButton.field_22763 = !value.isBlank());
        // Submit and cancel each take half the field width minus an 8-pixel gap and sit 32 pixels
        // below the field.
        submitButton = method_37063(class_4185.method_46430(submitLabel, button -> submit())
                .method_46434(left, y + 32, (width - 8) / 2, 20).method_46431());
        submitButton.field_22763 = !nameField.method_1882().isBlank();
        method_37063(class_4185.method_46430(class_5244.field_24335, button -> method_25419())
                .method_46434(left + (width + 8) / 2, y + 32, (width - 8) / 2, 20).method_46431());
        // Focus starts in the name field so the user can type straight away.
        method_48265(nameField);
    }

    private void submit() {
        try {
            // Whitespace is stripped here, so "  a " is submitted as "a". The isBlank check in the
            // listener already keeps whitespace-only input from being submitted through the
            // button.
            action.submit(nameField.method_1882().strip());
            // The screen returns to the parent only after submit succeeds. A failure records the
            // error and leaves the typed text in place so the user can try again.
            field_22787.method_1507(parent);
        } catch (Exception exception) {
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
        graphics.method_27534(field_22793, prompt, field_22789 / 2, top + 31, 0xFFB9C8D3);
        if (error != null) {
            String errorText = error.getString();
            // Allows 8 pixels of padding on each side, with a minimum of 1, which is wider than
            // the 12-pixel padding the delete screen uses.
            int errorWidth = Math.max(1, panelWidth - 16);
            int errorY = top + 118;
            graphics.method_25300(field_22793, fitText(errorText, errorWidth), field_22789 / 2, errorY, 0xFFFF7777);
            // The hover band spans errorY-2 to errorY+10 and shows the full error only when the
            // error was shortened.
            if (field_22793.method_1727(errorText) > errorWidth && mouseY >= errorY - 2 && mouseY < errorY + 11) {
                graphics.method_71276(error, mouseX, mouseY);
            }
        }
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    /**
     * Same trimming as the delete screen: the text fits as is, or it is cut to make room for the
     * ellipsis, or the result is empty when even the ellipsis is wider than the limit.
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
        // Leaving through cancel or close never calls the action.
        field_22787.method_1507(parent);
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface SubmitAction {
        void submit(String value) throws Exception;
    }
}
