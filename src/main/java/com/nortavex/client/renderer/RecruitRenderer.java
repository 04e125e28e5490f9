/*
 * Picks the skin and layers for recruit entities and draws the text above them. The constructor
 * attaches a faction uniform layer, an armor layer and a held-item layer, and addArmorDecorations
 * may attach one more later. m_5478_ chooses a skin from the combat class, then from the
 * profession, and otherwise uses a base skin. m_7649_ draws a faction-colored name when
 * ClientHealthBarEvents allows it, then optionally a wrapped, fading chat block above the name.
 */
package com.nortavex.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.nortavex.client.ClientHealthBarEvents;
import com.nortavex.client.model.RecruitModel;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.Vec3;

public class RecruitRenderer extends MobRenderer<RecruitEntity, RecruitModel> {
    /**
     * This is set only after a decoration layer has actually been attached, so addArmorDecorations
     * adds at most one.
     */
    private boolean armorDecorationsInstalled;

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("nortavex", "textures/entity/recruit/" + name);
    }

    private static final ResourceLocation RECRUIT_BASE_SKIN =
            texture("recruit_base.png");

    private static ResourceLocation roleTexture(String fileName) {
        return new ResourceLocation("nortavex",
                "textures/entity/recruit/roles/" + fileName);
    }

    private static final ResourceLocation SKIN_ADMIRAL = roleTexture("admiral.png");
    private static final ResourceLocation SKIN_CAPTAIN = roleTexture("captain.png");
    private static final ResourceLocation SKIN_COMMANDER = roleTexture("commander.png");
    private static final ResourceLocation SKIN_GENERAL = roleTexture("general.png");
    private static final ResourceLocation SKIN_SIEGE_ENGINEER = roleTexture("siege_engineer.png");
    private static final ResourceLocation SKIN_CROSSBOWMAN = roleTexture("crossbowman.png");
    private static final ResourceLocation SKIN_FOOTMAN = roleTexture("footman.png");
    private static final ResourceLocation SKIN_ARCHER = roleTexture("archer.png");
    private static final ResourceLocation SKIN_FARMER = roleTexture("farmer.png");
    private static final ResourceLocation SKIN_ANIMAL_FARMER = roleTexture("animal_farmer.png");
    private static final ResourceLocation SKIN_COOK = roleTexture("cook.png");
    private static final ResourceLocation SKIN_LUMBERJACK = roleTexture("lumberjack.png");
    private static final ResourceLocation SKIN_MINER = roleTexture("miner.png");

    public RecruitRenderer(EntityRendererProvider.Context context) {
        super(context, new RecruitModel(context.m_174023_(RecruitModel.LAYER_LOCATION)), 0.5F);
        m_115326_(new RecruitFactionUniformLayer(this));
        m_115326_(new RecruitArmorLayer(this, context));
        m_115326_(new RecruitItemInHandLayer(this, context.m_234598_()));
    }

    /**
     * Repeated calls return at once after a successful install. If
     * RecruitArmorDecorationLayer.create gives null, the flag stays false and a later call tries
     * again.
     */
    public void addArmorDecorations(EntityRendererProvider.Context context) {
        if (armorDecorationsInstalled) {
            return;
        }
        RecruitArmorDecorationLayer layer = RecruitArmorDecorationLayer.create(this, context);
        if (layer != null) {
            m_115326_(layer);
            armorDecorationsInstalled = true;
        }
    }

    @Override
    public ResourceLocation m_5478_(RecruitEntity entity) {
        // Only combat professions consult the combat class here. For example, HORSE_ARCHER maps to
        // SKIN_ARCHER and VANGUARD maps to SKIN_FOOTMAN.
        if (entity.getRecruitProfession().isCombat()) {
            RecruitCombatClass cc = entity.getRecruitCombatClass();
            switch (cc) {
                case ADMIRAL -> { return SKIN_ADMIRAL; }
                case CAPTAIN -> { return SKIN_CAPTAIN; }
                case COMMANDER -> { return SKIN_COMMANDER; }
                case GENERAL -> { return SKIN_GENERAL; }
                case ENGINEER -> { return SKIN_SIEGE_ENGINEER; }
                case CROSSBOWMAN -> { return SKIN_CROSSBOWMAN; }
                case FOOTMAN, VANGUARD, LINE_BREAKER_BERSERKER -> { return SKIN_FOOTMAN; }
                case BOWMAN, HORSE_ARCHER -> { return SKIN_ARCHER; }
                default -> { }
            }
        }
        // Other combat classes fall back to the profession skin.
        RecruitProfession profession = entity.getRecruitProfession();
        // A MINER gets SKIN_MINER, and any profession without a case here gets RECRUIT_BASE_SKIN.
        return switch (profession) {
            case FARMER -> SKIN_FARMER;
            case ANIMAL_FARMER -> SKIN_ANIMAL_FARMER;
            case COOK -> SKIN_COOK;
            case LUMBERJACK -> SKIN_LUMBERJACK;
            case MINER -> SKIN_MINER;
            default -> RECRUIT_BASE_SKIN;
        };
    }

    @Override
    public Vec3 m_7860_(RecruitEntity entity, float partialTicks) {
        Vec3 base = super.m_7860_(entity, partialTicks);
        // When the value from m_20202_ is a Horse, the base offset moves by -0.35 on y, so (0, 0,
        // 0) becomes (0, -0.35, 0). Otherwise the base is returned as is.
        if (entity.m_20202_() instanceof Horse) {
            return base.m_82520_(0.0, -0.35D, 0.0);
        }
        return base;
    }

    @Override
    protected void m_7546_(RecruitEntity entity, PoseStack poseStack, float partialTickTime) {
        super.m_7546_(entity, poseStack, partialTickTime);
    }

    @Override
    protected void m_7649_(RecruitEntity entity, Component displayName,
                                   PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Nothing is drawn, not even the head chat, unless
        // ClientHealthBarEvents.shouldRenderHealthPlate allows this entity.
        if (!ClientHealthBarEvents.shouldRenderHealthPlate(entity)) {
            return;
        }

        Font font = this.m_114481_();
        // A non-negative faction color keeps its low 24 bits with full alpha, so 0x3366CC becomes
        // 0xFF3366CC. A negative value such as -1 gives opaque white. The & binds before the |.
        int nameColor = entity.getFactionUnitColor() >= 0
                ? (0xFF000000 | entity.getFactionUnitColor() & 0xFFFFFF) : 0xFFFFFFFF;
        int nameBg = 0x60000000;

        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, entity.m_20206_() + 0.45F, 0.0F);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        // The factors -0.025, -0.025 and 0.025 shrink font units and flip the x and y axes of the
        // text.
        poseStack.m_85841_(-0.025F, -0.025F, 0.025F);

        float nameX = -font.m_92852_(displayName) / 2.0F;
        font.m_272077_(displayName, nameX, 0.0F, nameColor, false,
                poseStack.m_85850_().m_252922_(), buffer, Font.DisplayMode.NORMAL,
                nameBg, packedLight);
        poseStack.m_85849_();

        if (!entity.hasVisibleHeadChat()) {
            return;
        }

        String chatText = entity.getHeadChatText();
        if (chatText == null || chatText.isBlank()) {
            return;
        }

        // The chat text is wrapped into lines at most 170 font units wide, and an empty result
        // draws nothing.
        List<FormattedCharSequence> lines = font.m_92923_(Component.m_237113_(chatText), 170);
        if (lines.isEmpty()) {
            return;
        }

        float alpha = entity.getHeadChatAlpha(0.0F);
        // Both alpha bytes are clamped from below, so they never reach zero. Alpha 0.5 gives 127
        // for the text and 95 for the background, and alpha 0 gives 4 and 2. The background
        // reaches only 190 at alpha 1.0, below its cap of 210.
        int textAlpha = Math.max(4, Math.min(255, (int)(alpha * 255.0F)));
        int textColor = (textAlpha << 24) | 0xFFFFFF;
        int bgAlpha = Math.max(2, Math.min(210, (int)(alpha * 190.0F)));
        int bgColor = (bgAlpha << 24) | 0x101010;

        poseStack.m_85836_();
        // Each line after the first lifts the block another 0.08 above the 0.82 base. With three
        // lines the block sits at m_20206_ plus 0.98.
        poseStack.m_252880_(0.0F, entity.m_20206_() + 0.82F + (lines.size() - 1) * 0.08F, 0.0F);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        poseStack.m_85841_(-0.018F, -0.018F, 0.018F);

        // Lines are placed 10 font units apart, starting at -10 times the line count, so the last
        // line always starts at -10. With three lines the y values are -30, -20 and -10.
        float startY = -10.0F * lines.size();
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            float x = -font.m_92724_(line) / 2.0F;
            float y = startY + i * 10.0F;
            font.m_272191_(line, x, y, textColor, false,
                    poseStack.m_85850_().m_252922_(), buffer, Font.DisplayMode.NORMAL, bgColor, packedLight);
        }

        poseStack.m_85849_();
    }
}
