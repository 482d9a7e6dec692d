// Stand-in for Iris's program uniforms: per-frame uniforms refresh at most once per client frame.
package net.irisshaders.iris.gl.program;

import net.minecraft.class_310;

public class ProgramUniforms {
    private int lastFrame = -1;
    private int refreshes;

    public void update() {
        int frame = class_310.method_1551().frames;
        if (lastFrame == frame) {
            return;
        }
        lastFrame = frame;
        refreshes++;
    }

    public int refreshes() {
        return refreshes;
    }
}
