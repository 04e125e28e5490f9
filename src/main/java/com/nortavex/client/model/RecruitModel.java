/*
 * Builds and poses the humanoid model drawn for recruit entities. createBodyLayer defines a mesh
 * on a 64x64 texture, and the constructor looks up its parts by the same names. m_6973_ rebuilds
 * the pose on each call from the entity's equipment, profession, order and animation state, in
 * stages (walk, held items, combat stance, fisherman idle, work animation, swing, eating, riding),
 * so a later stage overwrites the angles an earlier one set. Armor in a slot hides the matching
 * body layers. copyArmorPoseTo and renderFactionUniform read the result, so they belong after the
 * pose pass.
 */
package com.nortavex.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.VillagerHeadModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.UseAnim;

/**
 * Implementing HeadedModel, VillagerHeadModel and ArmedModel lets renderers reach the head part,
 * switch the hat through m_7491_, and move to an arm through m_6002_.
 */
public class RecruitModel extends HierarchicalModel<RecruitEntity> implements HeadedModel, VillagerHeadModel, ArmedModel {
   public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(new ResourceLocation("nortavex", "recruit_worker"), "main");
   private final ModelPart root;
   private final ModelPart head;
   private final ModelPart hat;
   private final ModelPart hatRim;
   private final ModelPart crossedArms;
   private final ModelPart body;
   private final ModelPart jacket;
   private final ModelPart factionJacket;
   private final ModelPart rightArm;
   private final ModelPart leftArm;
   private final ModelPart rightSleeve;
   private final ModelPart leftSleeve;
   private final ModelPart rightFactionSleeve;
   private final ModelPart leftFactionSleeve;
   private final ModelPart rightLeg;
   private final ModelPart leftLeg;
   private final ModelPart rightPants;
   private final ModelPart leftPants;
   /**
    * Set by each pose pass from whether the head slot holds an ArmorItem, and read by m_7491_ so a
    * helmet keeps the hat hidden even when a caller asks to show it.
    */
   private boolean suppressVillagerHatForArmor;

   /**
    * Every child name here must match one created in createBodyLayer. Both arms have children
    * named "sleeve" and "faction_sleeve", which is why each is looked up under its own arm part.
    */
   public RecruitModel(ModelPart pRoot) {
      this.root = pRoot;
      this.head = pRoot.m_171324_("head");
      this.hat = this.head.m_171324_("hat");
      this.hatRim = this.hat.m_171324_("hat_rim");
      this.crossedArms = pRoot.m_171324_("arms");
      this.body = pRoot.m_171324_("body");
      this.jacket = this.body.m_171324_("jacket");
      this.factionJacket = this.body.m_171324_("faction_jacket");
      this.rightArm = pRoot.m_171324_("right_arm");
      this.leftArm = pRoot.m_171324_("left_arm");
      this.rightSleeve = this.rightArm.m_171324_("sleeve");
      this.leftSleeve = this.leftArm.m_171324_("sleeve");
      this.rightFactionSleeve = this.rightArm.m_171324_("faction_sleeve");
      this.leftFactionSleeve = this.leftArm.m_171324_("faction_sleeve");
      this.rightLeg = pRoot.m_171324_("right_leg");
      this.leftLeg = pRoot.m_171324_("left_leg");
      this.rightPants = this.rightLeg.m_171324_("pants");
      this.leftPants = this.leftLeg.m_171324_("pants");
      // The empty "arms" part and the three faction overlays start hidden. The overlays are only
      // switched on for the moment renderFactionUniform draws them.
      this.crossedArms.f_104207_ = false;
      this.factionJacket.f_104207_ = false;
      this.rightFactionSleeve.f_104207_ = false;
      this.leftFactionSleeve.f_104207_ = false;
   }

   /**
    * Each base cube gets an overlay of the same size, inflated by a CubeDeformation so it sits
    * just outside the base: 0.25 for jacket, sleeves and pants, 0.32 for the faction layers (just
    * outside the 0.25 layer), and 0.5 for the hat. The faction jacket and sleeves reuse the
    * texture offsets of the jacket and sleeves, so they read the same texture region from whatever
    * consumer renderFactionUniform is given.
    */
   public static LayerDefinition createBodyLayer() {
      MeshDefinition mesh = new MeshDefinition();
      PartDefinition rootPart = mesh.m_171576_();
      PartDefinition headPart = rootPart.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F), PartPose.f_171404_);
      PartDefinition hatPart = headPart.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0).m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.5F)), PartPose.f_171404_);
      // "hat_rim" and "arms" are built with no cubes. They exist so the constructor's lookups
      // succeed and their visibility can be switched.
      hatPart.m_171599_("hat_rim", CubeListBuilder.m_171558_(), PartPose.f_171404_);
      rootPart.m_171599_("arms", CubeListBuilder.m_171558_(), PartPose.f_171404_);
      PartDefinition bodyPart = rootPart.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16).m_171481_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F), PartPose.f_171404_);
      bodyPart.m_171599_("jacket", CubeListBuilder.m_171558_().m_171514_(16, 32).m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.f_171404_);
      bodyPart.m_171599_("faction_jacket", CubeListBuilder.m_171558_().m_171514_(16, 32).m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.32F)), PartPose.f_171404_);
      // Arms pivot at x = -5 and 5, y = 2. Their cubes run from 2 above the pivot to 10 below it,
      // so rotations swing them from the shoulder. Legs pivot at x = -1.9 and 1.9, y = 12.
      PartDefinition rightArmPart = rootPart.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171481_(-2.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
      rightArmPart.m_171599_("sleeve", CubeListBuilder.m_171558_().m_171514_(40, 32).m_171488_(-2.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.f_171404_);
      rightArmPart.m_171599_("faction_sleeve", CubeListBuilder.m_171558_().m_171514_(40, 32).m_171488_(-2.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.32F)), PartPose.f_171404_);
      // The left limbs use their own texture regions (32,48 and 48,48 for the arm, 16,48 and 0,48
      // for the leg) rather than sharing the right limbs' regions.
      PartDefinition leftArmPart = rootPart.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(32, 48).m_171480_().m_171481_(-2.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
      leftArmPart.m_171599_("sleeve", CubeListBuilder.m_171558_().m_171514_(48, 48).m_171480_().m_171488_(-2.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.f_171404_);
      leftArmPart.m_171599_("faction_sleeve", CubeListBuilder.m_171558_().m_171514_(48, 48).m_171480_().m_171488_(-2.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.32F)), PartPose.f_171404_);
      PartDefinition rightLegPart = rootPart.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
      rightLegPart.m_171599_("pants", CubeListBuilder.m_171558_().m_171514_(0, 32).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.f_171404_);
      PartDefinition leftLegPart = rootPart.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(16, 48).m_171480_().m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
      leftLegPart.m_171599_("pants", CubeListBuilder.m_171558_().m_171514_(0, 48).m_171480_().m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.f_171404_);
      // The texture size given here must match the texture the renderer binds, or the offsets
      // above map to the wrong pixels.
      return LayerDefinition.m_171565_(mesh, 64, 64);
   }

   /**
    * Copies each part's three rotation angles and its pivot onto the armor model. The head's pose
    * goes to both f_102808_ and f_102809_. Visibility is not copied. Calling this before m_6973_
    * would give the armor the previous call's pose.
    */
   public void copyArmorPoseTo(HumanoidModel<RecruitEntity> armorModel) {
      copyRotation(this.head, armorModel.f_102808_);
      armorModel.f_102808_.m_104227_(this.head.f_104200_, this.head.f_104201_, this.head.f_104202_);
      copyRotation(this.head, armorModel.f_102809_);
      armorModel.f_102809_.m_104227_(this.head.f_104200_, this.head.f_104201_, this.head.f_104202_);
      copyRotation(this.body, armorModel.f_102810_);
      armorModel.f_102810_.m_104227_(this.body.f_104200_, this.body.f_104201_, this.body.f_104202_);
      copyRotation(this.rightArm, armorModel.f_102811_);
      armorModel.f_102811_.m_104227_(this.rightArm.f_104200_, this.rightArm.f_104201_, this.rightArm.f_104202_);
      copyRotation(this.leftArm, armorModel.f_102812_);
      armorModel.f_102812_.m_104227_(this.leftArm.f_104200_, this.leftArm.f_104201_, this.leftArm.f_104202_);
      copyRotation(this.rightLeg, armorModel.f_102813_);
      armorModel.f_102813_.m_104227_(this.rightLeg.f_104200_, this.rightLeg.f_104201_, this.rightLeg.f_104202_);
      copyRotation(this.leftLeg, armorModel.f_102814_);
      armorModel.f_102814_.m_104227_(this.leftLeg.f_104200_, this.leftLeg.f_104201_, this.leftLeg.f_104202_);
   }

   /**
    * Copies only the three rotation fields. Callers set the pivot separately with m_104227_.
    */
   private static void copyRotation(ModelPart source, ModelPart target) {
      target.f_104203_ = source.f_104203_;
      target.f_104204_ = source.f_104204_;
      target.f_104205_ = source.f_104205_;
   }

   /**
    * Returns the root of the whole part tree, so drawing it draws every visible part under it.
    */
   public ModelPart m_142109_() {
      return this.root;
   }

   public ModelPart m_5585_() {
      return this.head;
   }

   /**
    * ANDs the requested visibility with the armor flag. For example, visible = true with a helmet
    * equipped leaves both the hat and its rim hidden.
    */
   @Override
   public void m_7491_(boolean visible) {
      boolean effectiveVisible = visible && !this.suppressVillagerHatForArmor;
      this.hat.f_104207_ = effectiveVisible;
      this.hatRim.f_104207_ = effectiveVisible;
   }

   /**
    * The order of the stages below matters: each later stage only overwrites the angles it sets,
    * so for example a mounted recruit keeps its arm pose but its legs are always replaced.
    */
   @Override
   public void m_6973_(RecruitEntity pEntity, float pLimbSwing, float pLimbSwingAmount, float pAgeInTicks, float pNetHeadYaw, float pHeadPitch) {
      // These are reset on every call so that no earlier state can leave the overlays or the empty
      // arms part shown.
      this.crossedArms.f_104207_ = false;
      this.factionJacket.f_104207_ = false;
      this.rightFactionSleeve.f_104207_ = false;
      this.leftFactionSleeve.f_104207_ = false;
      this.f_102610_ = false;
      boolean headArmor = isArmorEquipped(pEntity, EquipmentSlot.HEAD);
      boolean chestArmor = isArmorEquipped(pEntity, EquipmentSlot.CHEST);
      boolean legArmor = isArmorEquipped(pEntity, EquipmentSlot.LEGS);
      isArmorEquipped(pEntity, EquipmentSlot.FEET);
      this.suppressVillagerHatForArmor = headArmor;
      // A chest ArmorItem hides the body, jacket and both sleeves. The arms themselves stay shown
      // so the hands and held items still render.
      this.body.f_104207_ = !chestArmor;
      this.jacket.f_104207_ = this.body.f_104207_;
      this.rightArm.f_104207_ = true;
      this.leftArm.f_104207_ = true;
      this.rightSleeve.f_104207_ = !chestArmor;
      this.leftSleeve.f_104207_ = !chestArmor;
      // A leg ArmorItem hides both legs and their pants layers.
      this.rightLeg.f_104207_ = !legArmor;
      this.leftLeg.f_104207_ = !legArmor;
      this.rightPants.f_104207_ = this.rightLeg.f_104207_;
      this.leftPants.f_104207_ = this.leftLeg.f_104207_;
      // Runs the hat switch after suppressVillagerHatForArmor is updated, so the current helmet
      // state takes effect this call.
      this.m_7491_(true);
      // Converts degrees to radians. For example, a yaw of 90 gives about 1.571.
      this.head.f_104204_ = pNetHeadYaw * ((float)Math.PI / 180F);
      this.head.f_104203_ = pHeadPitch * ((float)Math.PI / 180F);
      // Body pitch is reset here because the work animations tilt the body. Without this reset the
      // lean would carry over into later calls.
      this.body.f_104203_ = 0.0F;
      // The legs swing by cos(swing × 0.6662) × 0.7 × amount, with the left leg offset by π so the
      // legs move in opposite directions. At swing 0 and amount 1 the right leg gets 0.7 and the
      // left gets -0.7.
      this.rightLeg.f_104203_ = Mth.m_14089_(pLimbSwing * 0.6662F) * 1.4F * pLimbSwingAmount * 0.5F;
      this.leftLeg.f_104203_ = Mth.m_14089_(pLimbSwing * 0.6662F + (float)Math.PI) * 1.4F * pLimbSwingAmount * 0.5F;
      this.rightLeg.f_104204_ = 0.0F;
      this.leftLeg.f_104204_ = 0.0F;
      this.rightLeg.f_104205_ = 0.0F;
      this.leftLeg.f_104205_ = 0.0F;
      // Uses the left leg's phase with a 0.85 amplitude. The right arm takes walkSwing and the
      // left arm its negation, so each arm moves against the leg on its own side. At swing 0 and
      // amount 1, walkSwing is -0.85, so the right arm gets -0.85 while the right leg gets +0.7.
      float walkSwing = Mth.m_14089_(pLimbSwing * 0.6662F + (float)Math.PI) * 0.85F * pLimbSwingAmount;
      this.rightArm.f_104203_ = walkSwing;
      this.leftArm.f_104203_ = -walkSwing;
      this.rightArm.f_104204_ = 0.0F;
      this.leftArm.f_104204_ = 0.0F;
      this.rightArm.f_104205_ = 0.0F;
      this.leftArm.f_104205_ = 0.0F;
      // A non-empty main hand raises the right arm to -0.48 and keeps 12% of the walk swing. With
      // walkSwing at -0.85 this gives about -0.58.
      if (!pEntity.m_21205_().m_41619_()) {
         this.rightArm.f_104203_ = -0.48F + walkSwing * 0.12F;
         this.rightArm.f_104204_ = -0.06F;
      }

      // The same for the off hand, applied to the left arm with the swing sign flipped.
      if (!pEntity.m_21206_().m_41619_()) {
         this.leftArm.f_104203_ = -0.40F - walkSwing * 0.12F;
         this.leftArm.f_104204_ = 0.08F;
      }

      if (pEntity.getRecruitProfession().isCombat()) {
         applyCombatReadyPose(pEntity);
      }

      // A working fisherman holding something gets a slow bob of sin(age × 0.14) × 0.06, which is
      // ±0.06 rad with a period of about 45 ticks. The left arm moves half as far in the opposite
      // direction.
      if (pEntity.getRecruitOrder() == RecruitOrder.WORK && pEntity.getRecruitProfession() == RecruitProfession.FISHERMAN && !pEntity.m_21205_().m_41619_()) {
         float idle = Mth.m_14031_(pAgeInTicks * 0.14F) * 0.06F;
         this.rightArm.f_104203_ = -0.92F + idle;
         this.rightArm.f_104204_ = -0.18F;
         this.rightArm.f_104205_ = -0.05F;
         this.leftArm.f_104203_ = -0.25F - idle * 0.5F;
         this.leftArm.f_104204_ = 0.14F;
         this.leftArm.f_104205_ = 0.08F;
      }

      // The fractional part of the age beyond the tick count is the partial tick.
      float partialTick = Mth.m_14036_(pAgeInTicks - (float)pEntity.f_19797_, 0.0F, 1.0F);
      // A progress of 0 means no work animation is running, so the work stage is skipped.
      float progress = pEntity.getWorkAnimationProgress(partialTick);
      if (progress > 0.0F) {
         applyWorkAnimation(pEntity, progress);
      }

      // The f_102608_ swing is skipped only when a pillar-breaking work animation is active, so it
      // cannot overwrite that animation. Every other work animation can still be overwritten by
      // the swing.
      if (this.f_102608_ > 0.0F && (!(progress > 0.0F) || !pEntity.isPillarBreakingAnimation())) {
         applyNetworkSwing(pEntity, this.f_102608_);
      }

      // Eating and drinking come after the swing, so they win while an EAT or DRINK item is in
      // use.
      if (pEntity.m_6117_() && (pEntity.m_21211_().m_41780_() == UseAnim.EAT || pEntity.m_21211_().m_41780_() == UseAnim.DRINK)) {
         applyEatingPose(pEntity, pAgeInTicks);
      }

      // Only a Horse vehicle triggers the riding legs. Any other vehicle keeps the walking legs.
      if (pEntity.m_20202_() instanceof Horse) {
         applyMountedPose();
      }
   }

   /**
    * chew moves the arm by ±0.10. bob uses the absolute value of a sine, so the head only tips
    * forward, adding between 0.04 and 0.08 to the look pitch. The arm is picked by m_5737_, and
    * the yaw and roll signs are flipped for a left-handed recruit.
    */
   private void applyEatingPose(RecruitEntity entity, float ageInTicks) {
      float chew = Mth.m_14031_(ageInTicks * 1.35F) * 0.10F;
      float bob = Mth.m_14154_(Mth.m_14031_(ageInTicks * 0.70F)) * 0.04F;
      boolean rightHand = entity.m_5737_() == HumanoidArm.RIGHT;
      ModelPart eatingArm = rightHand ? this.rightArm : this.leftArm;

      eatingArm.f_104203_ = -1.42F + chew;
      eatingArm.f_104204_ = rightHand ? -0.18F : 0.18F;
      eatingArm.f_104205_ = rightHand ? -0.05F : 0.05F;
      this.head.f_104203_ += 0.04F + bob;
   }

   /**
    * These are fixed fractions of π: pitch -0.45π (about 81°) lifts both legs forward, and yaw
    * ±0.1π with roll ±π/40 splays them outward.
    */
   private void applyMountedPose() {
      this.rightLeg.f_104203_ = -1.4137167F;
      this.rightLeg.f_104204_ = 0.31415927F;
      this.rightLeg.f_104205_ = 0.07853982F;
      this.leftLeg.f_104203_ = -1.4137167F;
      this.leftLeg.f_104204_ = -0.31415927F;
      this.leftLeg.f_104205_ = -0.07853982F;
   }

   /**
    * Only an ArmorItem counts. Any other item in the slot leaves the matching base layers shown.
    */
   private static boolean isArmorEquipped(RecruitEntity entity, EquipmentSlot slot) {
      return entity.m_6844_(slot).m_41720_() instanceof ArmorItem;
   }

   /**
    * A blocking shield raises the left arm first. A sword then sets only the right arm, so the
    * shield pose stays. A bow also raises the left arm unless the shield is blocking. A crossbow
    * always sets both arms, replacing the shield pose. With any other main-hand item, only the
    * shield step can apply.
    */
   private void applyCombatReadyPose(RecruitEntity entity) {
      RecruitProfession profession = entity.getRecruitProfession();
      boolean blockingShield = entity.m_6117_() && entity.m_21206_().m_41720_() instanceof ShieldItem;

      if (blockingShield) {
         this.leftArm.f_104203_ = -1.22F;
         this.leftArm.f_104204_ = 0.34F;
         this.leftArm.f_104205_ = 0.08F;
      }

      if (profession.isCombat() && entity.m_21205_().m_41720_() instanceof SwordItem) {
         this.rightArm.f_104203_ = -0.90F;
         this.rightArm.f_104204_ = -0.12F;
         this.rightArm.f_104205_ = -0.05F;
         return;
      }

      if (profession.isCombat() && entity.m_21205_().m_41720_() instanceof BowItem) {
         this.rightArm.f_104203_ = -1.30F;
         this.rightArm.f_104204_ = -0.24F;
         this.rightArm.f_104205_ = -0.08F;
         if (!blockingShield) {
            this.leftArm.f_104203_ = -1.06F;
            this.leftArm.f_104204_ = 0.56F;
            this.leftArm.f_104205_ = 0.08F;
         }
         return;
      }

      if (profession.isCombat() && entity.m_21205_().m_41720_() instanceof CrossbowItem) {
         this.rightArm.f_104203_ = -1.05F;
         this.rightArm.f_104204_ = -0.18F;
         this.rightArm.f_104205_ = -0.04F;
         this.leftArm.f_104203_ = -0.92F;
         this.leftArm.f_104204_ = 0.28F;
         this.leftArm.f_104205_ = 0.04F;
      }
   }

   /**
    * eased = sin(progress × π) is 0 at both ends and 1 at 0.5. For a sword at 0.5 the right arm
    * pitch is -0.78 - 1.55 = -2.33. Combat weapons are checked first, then fisherman, lumberjack
    * and miner. Any other case returns without changes, so the earlier pose stays.
    */
   private void applyNetworkSwing(RecruitEntity entity, float swingProgress) {
      float eased = Mth.m_14031_(swingProgress * (float)Math.PI);
      RecruitProfession profession = entity.getRecruitProfession();

      if (profession.isCombat() && entity.m_21205_().m_41720_() instanceof SwordItem) {
         this.rightArm.f_104203_ = -0.78F - eased * 1.55F;
         this.rightArm.f_104204_ = -0.18F + eased * 0.34F;
         this.rightArm.f_104205_ = -0.06F - eased * 0.12F;
         if (entity.m_21206_().m_41720_() instanceof ShieldItem) {
            this.leftArm.f_104203_ = -1.10F + eased * 0.16F;
            this.leftArm.f_104204_ = 0.30F;
            this.leftArm.f_104205_ = 0.08F;
         }
         return;
      }

      if (profession.isCombat() && entity.m_21205_().m_41720_() instanceof BowItem) {
         this.rightArm.f_104203_ = -1.30F + eased * 0.55F;
         this.rightArm.f_104204_ = -0.24F + eased * 0.10F;
         this.leftArm.f_104203_ = -1.06F + eased * 0.38F;
         this.leftArm.f_104204_ = 0.56F - eased * 0.22F;
         return;
      }

      if (profession.isCombat() && entity.m_21205_().m_41720_() instanceof CrossbowItem) {
         this.rightArm.f_104203_ = -1.05F + eased * 0.42F;
         this.leftArm.f_104203_ = -0.92F + eased * 0.28F;
         this.rightArm.f_104204_ = -0.18F + eased * 0.08F;
         this.leftArm.f_104204_ = 0.28F - eased * 0.10F;
         return;
      }

      if (profession == RecruitProfession.FISHERMAN) {
         this.rightArm.f_104203_ = -0.85F - eased * 1.25F;
         this.rightArm.f_104204_ = -0.20F - eased * 0.18F;
         this.rightArm.f_104205_ = -0.08F;
         this.leftArm.f_104203_ = -0.25F - eased * 0.35F;
         this.leftArm.f_104204_ = 0.16F;
         return;
      }

      if (entity.getRecruitProfession() == RecruitProfession.LUMBERJACK) {
         this.rightArm.f_104203_ = -0.55F - eased * 1.70F;
         this.rightArm.f_104204_ = -0.14F + eased * 0.12F;
         this.rightArm.f_104205_ = -0.06F - eased * 0.10F;
         return;
      }

      if (entity.getRecruitProfession() == RecruitProfession.MINER) {
         this.rightArm.f_104203_ = -0.62F - eased * 1.45F;
         this.rightArm.f_104204_ = -0.10F + eased * 0.08F;
         this.rightArm.f_104205_ = -0.04F - eased * 0.08F;
         this.leftArm.f_104203_ = -0.18F + eased * 0.12F;
         this.leftArm.f_104204_ = 0.08F;
      }
   }

   /**
    * The pillar-breaking case runs for any profession and is checked before all others. Its three
    * phase weights each clamp to 0–1: windup over progress 0–0.3, strike over 0.3–0.7, recover
    * over 0.7–1.
    */
   private void applyWorkAnimation(RecruitEntity entity, float progress) {
      if (entity.isPillarBreakingAnimation()) {
         float windup = Mth.m_14036_(progress / 0.3F, 0.0F, 1.0F);
         float strike = Mth.m_14036_((progress - 0.3F) / 0.4F, 0.0F, 1.0F);
         float recover = Mth.m_14036_((progress - 0.7F) / 0.3F, 0.0F, 1.0F);
         // Each phase blends from the previous result. At progress 0.5, windup is 1 so arm is
         // -2.15; strike is 0.5, which blends to -0.80; recover is 0, so the final pitch is -0.80.
         // At progress 1 the arm is back at the resting -0.48.
         float arm = Mth.m_14179_(windup, -0.48F, -2.15F);
         arm = Mth.m_14179_(strike, arm, 0.55F);
         this.rightArm.f_104203_ = Mth.m_14179_(recover, arm, -0.48F);
         this.rightArm.f_104204_ = -0.08F;
         this.rightArm.f_104205_ = -0.04F;
         // The left arm dips by at most 0.25. That happens at progress 0.7, where strike is 1 and
         // recover is 0, giving -0.05.
         this.leftArm.f_104203_ = -0.30F + strike * (1.0F - recover) * 0.25F;
         this.leftArm.f_104204_ = 0.12F;
         // The body and head lean forward along a half sine that peaks at progress 0.5: 0.24 for
         // the body, 0.35 added to the head.
         float bend = Mth.m_14031_(progress * (float)Math.PI);
         this.body.f_104203_ = bend * 0.24F;
         this.head.f_104203_ += bend * 0.35F;
         return;
      }
      RecruitProfession profession = entity.getRecruitProfession();
      // The sword uses the same three-phase scheme with boundaries at 0.35 and 0.7. It ends at
      // -0.88, where it started, so repeated swings join without a jump.
      if (profession.isCombat() && entity.m_21205_().m_41720_() instanceof SwordItem) {
         float windup = Mth.m_14036_(progress / 0.35F, 0.0F, 1.0F);
         float slash = Mth.m_14036_((progress - 0.35F) / 0.35F, 0.0F, 1.0F);
         float recover = Mth.m_14036_((progress - 0.7F) / 0.3F, 0.0F, 1.0F);
         float x = Mth.m_14179_(windup, -0.88F, -1.72F);
         x = Mth.m_14179_(slash, x, 0.28F);
         x = Mth.m_14179_(recover, x, -0.88F);
         float arc = Mth.m_14031_(progress * (float)Math.PI);
         this.rightArm.f_104203_ = x;
         this.rightArm.f_104204_ = -0.18F + arc * 0.34F;
         this.rightArm.f_104205_ = -0.06F - arc * 0.12F;
         if (entity.m_21206_().m_41720_() instanceof ShieldItem) {
            this.leftArm.f_104203_ = -1.12F;
            this.leftArm.f_104204_ = 0.32F;
            this.leftArm.f_104205_ = 0.08F;
         }
         return;
      }

      if (profession.isCombat() && entity.m_21205_().m_41720_() instanceof BowItem) {
         float release = Mth.m_14031_(progress * (float)Math.PI);
         this.rightArm.f_104203_ = -1.34F + release * 0.54F;
         this.rightArm.f_104204_ = -0.24F + release * 0.08F;
         this.leftArm.f_104203_ = -1.08F + release * 0.36F;
         this.leftArm.f_104204_ = 0.56F - release * 0.20F;
         return;
      }

      if (profession.isCombat() && entity.m_21205_().m_41720_() instanceof CrossbowItem) {
         float recoil = Mth.m_14031_(progress * (float)Math.PI);
         this.rightArm.f_104203_ = -1.06F + recoil * 0.44F;
         this.leftArm.f_104203_ = -0.94F + recoil * 0.30F;
         this.rightArm.f_104204_ = -0.18F + recoil * 0.08F;
         this.leftArm.f_104204_ = 0.28F - recoil * 0.10F;
         return;
      }

      // The farmer pitch is piecewise linear and continuous at the joins: -0.48 at 0, -0.70 at
      // 0.4, -0.22 at 0.7, and -0.48 again at 1. Progress 0.55 gives t = 0.5 and about -0.46.
      if (profession == RecruitProfession.FARMER) {
         if (progress < 0.40F) {
            float t = progress / 0.40F;
            this.rightArm.f_104203_ = Mth.m_14179_(t, -0.48F, -0.70F);
         } else if (progress < 0.70F) {
            float t = (progress - 0.40F) / 0.30F;
            this.rightArm.f_104203_ = Mth.m_14179_(t, -0.70F, -0.22F);
         } else {
            float t = (progress - 0.70F) / 0.30F;
            this.rightArm.f_104203_ = Mth.m_14179_(t, -0.22F, -0.48F);
         }
         this.rightArm.f_104204_ = -0.06F;
         this.rightArm.f_104205_ = -0.03F;
         return;
      }

      if (profession == RecruitProfession.LUMBERJACK) {
         // Building a pillar uses a single forward reach that peaks at 0.5, with a small body and
         // head lean, in place of the chop.
         if (entity.isPillarBuildingAnimation()) {
            float reach = Mth.m_14031_(progress * (float)Math.PI);
            this.rightArm.f_104203_ = -0.95F + reach * 0.75F;
            this.rightArm.f_104204_ = -0.10F + reach * 0.08F;
            this.rightArm.f_104205_ = -0.04F;
            this.leftArm.f_104203_ = -0.70F + reach * 0.40F;
            this.leftArm.f_104204_ = 0.18F;
            this.leftArm.f_104205_ = 0.04F;
            this.body.f_104203_ = reach * 0.12F;
            this.head.f_104203_ += reach * 0.10F;
            return;
         }
         // The chop rises to -2.20 at 0.3, swings through to 0.42 at 0.68, and returns to -0.48.
         // Exactly 0.3 falls into the middle branch with t = 0, so there is no jump.
         if (progress < 0.30F) {
            float t = progress / 0.30F;
            this.rightArm.f_104203_ = Mth.m_14179_(t, -0.48F, -2.20F);
         } else if (progress < 0.68F) {
            float t = (progress - 0.30F) / 0.38F;
            this.rightArm.f_104203_ = Mth.m_14179_(t, -2.20F, 0.42F);
         } else {
            float t = (progress - 0.68F) / 0.32F;
            this.rightArm.f_104203_ = Mth.m_14179_(t, 0.42F, -0.48F);
         }
         float impact = Mth.m_14031_(progress * (float)Math.PI);
         this.rightArm.f_104204_ = -0.14F + impact * 0.14F;
         this.rightArm.f_104205_ = -0.06F - impact * 0.08F;
         return;
      }

      if (profession == RecruitProfession.MINER) {
         float strike = Mth.m_14031_(progress * (float)Math.PI);
         // recover is sin(2π × progress) × 0.1, which is positive in the first half and negative
         // in the second. At progress 0.25 the pitch is -0.68 - 0.834 + 0.1, about -1.41.
         float recover = Mth.m_14031_(progress * (float)Math.PI * 2.0F) * 0.10F;
         this.rightArm.f_104203_ = -0.68F - strike * 1.18F + recover;
         this.rightArm.f_104204_ = -0.10F + strike * 0.07F;
         this.rightArm.f_104205_ = -0.03F - strike * 0.06F;
         // An empty off hand keeps the left arm nearly lowered. A held item raises it to -0.42.
         this.leftArm.f_104203_ = entity.m_21206_().m_41619_() ? -0.10F : -0.42F;
         this.leftArm.f_104204_ = entity.m_21206_().m_41619_() ? 0.0F : 0.10F;
         return;
      }

      if (profession == RecruitProfession.COOK) {
         float reach = Mth.m_14031_(progress * (float)Math.PI);
         // transfer shifts the two arms in opposite directions, by ±0.10 over a full sine period.
         float transfer = Mth.m_14031_(progress * (float)Math.PI * 2.0F) * 0.10F;
         this.rightArm.f_104203_ = -0.50F - reach * 1.05F + transfer;
         this.leftArm.f_104203_ = -0.38F - reach * 0.82F - transfer;
         this.rightArm.f_104204_ = -0.16F + reach * 0.08F;
         this.leftArm.f_104204_ = 0.18F - reach * 0.08F;
         this.rightArm.f_104205_ = -0.05F - reach * 0.08F;
         this.leftArm.f_104205_ = 0.05F + reach * 0.08F;
         return;
      }

      // The cast goes back to -1.90 by 0.34, forward to -0.08 by 0.70, and settles at the -0.92
      // idle value at 1. This matches the idle pose set in m_6973_.
      if (profession == RecruitProfession.FISHERMAN) {
         if (progress < 0.34F) {
            float t = progress / 0.34F;
            this.rightArm.f_104203_ = Mth.m_14179_(t, -0.92F, -1.90F);
            this.leftArm.f_104203_ = Mth.m_14179_(t, -0.25F, -0.55F);
         } else if (progress < 0.70F) {
            float t = (progress - 0.34F) / 0.36F;
            this.rightArm.f_104203_ = Mth.m_14179_(t, -1.90F, -0.08F);
            this.leftArm.f_104203_ = Mth.m_14179_(t, -0.55F, -0.18F);
         } else {
            float t = (progress - 0.70F) / 0.30F;
            this.rightArm.f_104203_ = Mth.m_14179_(t, -0.08F, -0.92F);
            this.leftArm.f_104203_ = Mth.m_14179_(t, -0.18F, -0.25F);
         }
         this.rightArm.f_104204_ = -0.18F;
         this.rightArm.f_104205_ = -0.08F;
         this.leftArm.f_104204_ = 0.14F;
         this.leftArm.f_104205_ = 0.08F;
         return;
      }

      // Any profession not matched above gets one raise of the right arm that peaks at -1.10 when
      // progress is 0.5.
      float wave = Mth.m_14031_(progress * (float)Math.PI);
      this.rightArm.f_104203_ = -0.48F - wave * 0.62F;
      this.rightArm.f_104204_ = -0.08F + wave * 0.10F;
   }

   /**
    * Each faction part is a child that the normal root render skips while it is hidden. So each
    * block pushes the stack, applies its parent's transform, shows the part just for this draw,
    * hides it again and pops. Each overlay is drawn only while its base layer is shown, so chest
    * armor suppresses the jacket and both sleeves.
    */
   public void renderFactionUniform(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
      if (this.body.f_104207_) {
         poseStack.m_85836_();
         this.body.m_104299_(poseStack);
         this.factionJacket.f_104207_ = true;
         this.factionJacket.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
         this.factionJacket.f_104207_ = false;
         poseStack.m_85849_();
      }

      if (this.rightArm.f_104207_ && this.rightSleeve.f_104207_) {
         poseStack.m_85836_();
         this.rightArm.m_104299_(poseStack);
         this.rightFactionSleeve.f_104207_ = true;
         this.rightFactionSleeve.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
         this.rightFactionSleeve.f_104207_ = false;
         poseStack.m_85849_();
      }

      if (this.leftArm.f_104207_ && this.leftSleeve.f_104207_) {
         poseStack.m_85836_();
         this.leftArm.m_104299_(poseStack);
         this.leftFactionSleeve.f_104207_ = true;
         this.leftFactionSleeve.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
         this.leftFactionSleeve.f_104207_ = false;
         poseStack.m_85849_();
      }
   }

   /**
    * Moves the pose stack into the chosen arm's frame, such as for drawing a held item. Any side
    * other than RIGHT uses the left arm.
    */
   public void m_6002_(HumanoidArm pSide, PoseStack pPoseStack) {
      ModelPart armPart = pSide == HumanoidArm.RIGHT ? this.rightArm : this.leftArm;
      armPart.m_104299_(pPoseStack);
   }
}
