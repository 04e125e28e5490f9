// Stand-in for Minecraft 1.20.1: net.minecraft.client.Options, only what the mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

/** Game options: the key mappings (vanilla ones and those mods register), camera type, hidden GUI. */
public class Options {
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, 87, "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", InputConstants.Type.KEYSYM, 65, "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", InputConstants.Type.KEYSYM, 83, "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", InputConstants.Type.KEYSYM, 68, "key.categories.movement");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, 340, "key.categories.movement");
    public boolean f_92062_;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final List<KeyMapping> keyMappings = new ArrayList<>(List.of(f_92085_, f_92086_, f_92087_, f_92088_,
            keyAttack, f_92095_, keyShift));

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }

    /** Host: adds a mod key mapping (RegisterKeyMappingsEvent); a name may be registered once. */
    public void addKeyMapping(KeyMapping mapping) {
        for (KeyMapping existing : keyMappings) {
            if (existing.getName().equals(mapping.getName())) {
                if (existing == mapping) {
                    return;
                }
                throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is registered twice");
            }
        }
        keyMappings.add(mapping);
    }

    /** Host: every registered key mapping. */
    public List<KeyMapping> keyMappings() {
        return Collections.unmodifiableList(keyMappings);
    }

    /** Host: a registered key mapping by name, or null. */
    public KeyMapping keyMapping(String name) {
        for (KeyMapping mapping : keyMappings) {
            if (mapping.getName().equals(name)) {
                return mapping;
            }
        }
        return null;
    }
}
