// Stand-in for Entity Culling's mod base: its instance and the two culling switches of its config.
package dev.tr7zw.entityculling;

public class EntityCullingModBase {
    public static EntityCullingModBase instance;
    public Config config = new Config();

    public EntityCullingModBase() {
        instance = this;
    }

    public static class Config {
        public boolean skipEntityCulling;
        public boolean skipBlockEntityCulling;
    }
}
