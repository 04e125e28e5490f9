// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.AttributeMap, only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** The attribute instances of one entity. */
public class AttributeMap {
    /** NBT type id of compound tags (for reading lists of them). */
    private static final int COMPOUND_TAG = 10;
    private final Map<Attribute, AttributeInstance> instances;

    AttributeMap(Map<Attribute, AttributeInstance> instances) {
        this.instances = instances;
    }

    /** getInstance */
    @Nullable
    public AttributeInstance m_22146_(Attribute attribute) {
        return this.instances.get(attribute);
    }

    /** getValue */
    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = this.instances.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("This entity has no attribute " + attribute);
        }
        return instance.m_22135_();
    }

    /** save: base values and permanent modifiers, by attribute description id. */
    public ListTag m_22180_() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : this.instances.values()) {
            CompoundTag tag = new CompoundTag();
            // The game writes the attribute's registry key as Name; this stub writes the
            // description id, so its saved tags differ from the game's.
            tag.m_128359_("Name", instance.m_22099_().m_22087_());
            tag.m_128347_("Base", instance.m_22115_());
            ListTag modifiers = new ListTag();
            for (AttributeModifier modifier : instance.permanentModifiers()) {
                CompoundTag m = new CompoundTag();
                m.m_128362_("UUID", modifier.m_22209_());
                m.m_128359_("Name", modifier.m_22214_());
                m.m_128347_("Amount", modifier.m_22218_());
                m.m_128405_("Operation", modifier.m_22217_().ordinal());
                modifiers.add(m);
            }
            tag.m_128365_("Modifiers", modifiers);
            list.add(tag);
        }
        return list;
    }

    /** load */
    public void m_22168_(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            String name = tag.m_128461_("Name");
            for (AttributeInstance instance : this.instances.values()) {
                if (!instance.m_22099_().m_22087_().equals(name)) {
                    continue;
                }
                instance.m_22100_(tag.m_128459_("Base"));
                ListTag modifiers = tag.m_128437_("Modifiers", COMPOUND_TAG);
                for (int j = 0; j < modifiers.size(); j++) {
                    CompoundTag m = modifiers.m_128728_(j);
                    AttributeModifier modifier = new AttributeModifier(m.m_128342_("UUID"), m.m_128461_("Name"),
                            m.m_128459_("Amount"), AttributeModifier.Operation.values()[m.m_128451_("Operation")]);
                    instance.m_22120_(modifier.m_22209_());
                    instance.m_22125_(modifier);
                }
            }
        }
    }
}
