/*
 * Lets a cook invite up to two nearby villagers to walk to free spots around its kitchen's serving
 * stand. invite records a Visit per villager UUID in VISITS and sets the villager's walk and look
 * memories. onVillagerTick re-applies those memories and ends the visit when the villager or cook
 * stops qualifying, the kitchen changes, the visit expires or progress stalls; served also ends
 * it. Every visit that ends goes through release, which puts the villager in RETRY_AT so invite
 * skips it until the cooldown passes, and both maps are dropped per level on unload.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.util.WorkerChestUtil;
import com.nortavex.workarea.KitchenAreaConfigSavedData;
import com.nortavex.workarea.WorkAreaSavedData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KitchenVillagerVisitors {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Ticks a visit lasts from its invitation before it lapses.
	 */
	private static final int DURATION = 600;
	/**
	 * Cooldown in ticks, added to the game time whenever a villager is released or finds no stand.
	 */
	private static final int RETRY = 200;
	/**
	 * A level's entries are removed when it unloads. Inner maps are keyed by villager UUID.
	 */
	private static final Map<ServerLevel, Map<UUID, Visit>> VISITS = new WeakHashMap<>();
	/**
	 * Game tick before which a villager may not be invited again. Expired entries are purged in
	 * invite; a level's entries are removed when it unloads.
	 */
	private static final Map<ServerLevel, Map<UUID, Long>> RETRY_AT = new WeakHashMap<>();

	private KitchenVillagerVisitors() {}

	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level) {
			VISITS.remove(level);
			RETRY_AT.remove(level);
		}
	}

	/**
	 * Holds the cook weakly, so a visit never keeps a removed cook alive. invite and
	 * onVillagerTick treat a cleared reference as an ended visit.
	 */
	private static final class Visit {
		final WeakReference<RecruitEntity> cook;
		final WorkAreaSavedData.WorkArea kitchen;
		final List<BlockPos> chests;
		final WalkTarget walk;
		final EntityTracker look;
		final BlockPos servingStand;
		final long expires;
		/**
		 * Smallest squared distance to the stand seen so far. Starting at MAX_VALUE makes the
		 * first reading count as progress.
		 */
		double distance = Double.MAX_VALUE;
		long lastProgress;

		Visit(RecruitEntity cook, WorkAreaSavedData.WorkArea kitchen, List<BlockPos> chests,
				  BlockPos stand, BlockPos serving, long now) {
			this.cook = new WeakReference<>(cook);
			this.kitchen = kitchen;
			this.chests = List.copyOf(chests);
			this.walk = new WalkTarget(stand, 0.5F, 0);
			this.look = new EntityTracker(cook, true);
			this.servingStand = serving.m_7949_();
			this.expires = now + DURATION;
			this.lastProgress = now;
		}
	}

	/**
	 * Every condition must hold. RecruitEntity villagers are excluded, and any listed memory being
	 * present or any listed activity being active disqualifies the villager.
	 */
	static boolean needsFood(Villager villager) {
		Brain<Villager> brain = villager.m_6274_();
		return !(villager instanceof RecruitEntity) && villager.m_6084_() && !villager.m_6162_() && villager.m_146764_() == 0
			&& !villager.m_5803_() && !villager.m_35306_() && !villager.m_35506_()
			&& !brain.m_21874_(MemoryModuleType.f_26375_)
			&& !brain.m_21874_(MemoryModuleType.f_26381_)
			&& !brain.m_21874_(MemoryModuleType.f_26323_)
			&& !brain.m_21954_(Activity.f_37984_) && !brain.m_21954_(Activity.f_37987_)
			&& !brain.m_21954_(Activity.f_37985_) && !brain.m_21954_(Activity.f_37986_)
			&& !brain.m_21954_(Activity.f_37982_);
	}

	static boolean atKitchen(WorkAreaSavedData.WorkArea area, Villager villager) {
		// Uses the kitchen bounds grown by one block, so a villager standing just outside still
		// counts.
		return area.renderBounds().m_82400_(1.0).m_82390_(villager.m_20182_());
	}

	static boolean belongsTo(ServerLevel level, Villager villager, RecruitEntity cook) {
		Visit visit = VISITS.getOrDefault(level, Map.of()).get(villager.m_20148_());
		// A villager without a visit belongs to any cook. A villager with a visit belongs only to
		// the cook that invited it.
		return visit == null || visit.cook.get() == cook;
	}

	static BlockPos servingStand(ServerLevel level, Villager villager) {
		Visit visit = VISITS.getOrDefault(level, Map.of()).get(villager.m_20148_());
		return visit == null ? null : visit.servingStand;
	}

	static void invite(ServerLevel level, RecruitEntity cook, WorkAreaSavedData.WorkArea kitchen,
					   List<BlockPos> chests, BlockPos servingStand) {
		var visits = VISITS.computeIfAbsent(level, unused -> new HashMap<>());
		var retry = RETRY_AT.computeIfAbsent(level, unused -> new HashMap<>());
		long now = level.m_46467_();
		// Purges expired cooldowns first, so villagers whose wait is over can be picked again
		// below.
		retry.entrySet().removeIf(entry -> entry.getValue() <= now);
		// Iterates over a copy of the keys because release removes entries from visits. A visit
		// survives while its cook is still referenced and now has not passed expires.
		for (UUID id : new ArrayList<>(visits.keySet())) {
			Visit visit = visits.get(id);
			if (visit.cook.get() != null && visit.expires >= now) continue;
			// A loaded villager is released, which clears its memories and starts a cooldown; a
			// villager that is not loaded is just forgotten.
			if (level.m_8791_(id) instanceof Villager villager) release(level, villager, now + RETRY);
			else visits.remove(id);
		}
		long assigned = visits.values().stream().filter(visit -> visit.cook.get() == cook).count();
		// Makes no new invitations when this cook already has two visits or when the stand's block
		// centre lies outside the grown kitchen bounds.
		if (assigned >= 2 || servingStand == null
				|| !kitchen.renderBounds().m_82400_(1.0).m_82393_(servingStand.m_123341_() + 0.5,
					servingStand.m_123342_(), servingStand.m_123343_() + 0.5)) return;
		// Eligible villagers around the kitchen, nearest to the serving stand first.
		List<Villager> candidates = new ArrayList<>(level.m_6443_(Villager.class,
			kitchen.renderBounds().m_82400_(24.0), villager -> needsFood(villager)
				&& !visits.containsKey(villager.m_20148_()) && !retry.containsKey(villager.m_20148_())));
		candidates.sort(Comparator.comparingDouble(villager -> villager.m_20275_(
			servingStand.m_123341_() + 0.5, servingStand.m_123342_(), servingStand.m_123343_() + 0.5)));
		// Collects stands already held by visits to this same kitchen (same owner and id), so
		// invited villagers are not sent to a spot that is taken.
		Set<BlockPos> reserved = new HashSet<>();
		for (Visit visit : visits.values()) {
			if (visit.kitchen.owner().equals(kitchen.owner()) && visit.kitchen.id() == kitchen.id())
				reserved.add(visit.walk.m_26420_().m_6675_());
		}
		for (Villager villager : candidates) {
			BlockPos stand = visitorStand(level, villager, kitchen, servingStand, reserved);
			if (stand == null) {
				// No reachable free stand for this villager; try it again later.
				retry.put(villager.m_20148_(), now + RETRY);
				continue;
			}
			Visit visit = new Visit(cook, kitchen, chests, stand, servingStand, now);
			visits.put(villager.m_20148_(), visit);
			reserved.add(stand);
			// Sets both memories now; onVillagerTick keeps re-applying them while the visit lasts.
			villager.m_6274_().m_21879_(MemoryModuleType.f_26370_, visit.walk);
			villager.m_6274_().m_21879_(MemoryModuleType.f_26371_, visit.look);
			LOGGER.debug("[Cook {}][VILLAGER-INVITE] villager={} kitchen=#{} stand={}",
				cook.m_20148_(), villager.m_20148_(), kitchen.id(), stand);
			// Stops once this cook reaches two visits, counting visits it already had.
			if (++assigned >= 2) return;
		}
	}

	/**
	 * Tries the eight blocks around the serving stand at its own height, then one block below,
	 * then one above. Returns the first block that is unreserved, inside the grown kitchen bounds,
	 * navigable, and reached by a path passing m_77403_, or null if none qualifies.
	 */
	private static BlockPos visitorStand(ServerLevel level, Villager villager,
			WorkAreaSavedData.WorkArea kitchen, BlockPos serving, Set<BlockPos> reserved) {
		for (int dy : new int[] {0, -1, 1}) for (int dx = -1; dx <= 1; dx++)
		for (int dz = -1; dz <= 1; dz++) if (dx != 0 || dz != 0) {
			BlockPos candidate = serving.m_7918_(dx, dy, dz);
			if (!reserved.contains(candidate)
					&& kitchen.renderBounds().m_82400_(1.0).m_82393_(candidate.m_123341_() + 0.5,
						candidate.m_123342_(), candidate.m_123343_() + 0.5)
					&& RecruitPathingUtil.isNavigableStand(level, candidate)) {
				Path path = villager.m_21573_().m_7864_(candidate, 0);
				if (path != null && path.m_77403_()) return candidate;
			}
		}
		return null;
	}

	@SubscribeEvent
	public static void onVillagerTick(LivingEvent.LivingTickEvent event) {
		// Handles only villagers in a ServerLevel that have a recorded visit.
		if (!(event.getEntity() instanceof Villager villager)
				|| !(villager.m_9236_() instanceof ServerLevel level)) return;
		Visit visit = VISITS.getOrDefault(level, Map.of()).get(villager.m_20148_());
		if (visit == null) return;
		RecruitEntity cook = visit.cook.get();
		long now = level.m_46467_();
		// Cheap checks run every tick: the villager must still qualify, the visit must not have
		// expired, and the cook must be alive in this level as a working COOK able to work now.
		boolean safe = needsFood(villager) && now < visit.expires && cook != null && cook.m_6084_()
			&& cook.m_9236_() == level && cook.getRecruitProfession() == RecruitProfession.COOK
			&& cook.getRecruitOrder() == RecruitOrder.WORK && cook.canPerformProfessionWorkNow();
		// Costlier checks run only when f_19797_ is a multiple of 20. The kitchen must still exist
		// unchanged and allow this cook, its chests must hold some food points, and its config
		// must enable feedVillager.
		if (safe && villager.f_19797_ % 20 == 0) {
			var current = WorkAreaSavedData.get(level.m_7654_())
				.getAreas(visit.kitchen.owner(), visit.kitchen.dimension()).stream()
				.filter(area -> area.id() == visit.kitchen.id()).findFirst().orElse(null);
			boolean stocked = visit.chests.stream().map(pos -> WorkerChestUtil.getChestContainer(level, pos))
				.filter(Objects::nonNull).mapToInt(KitchenFood::foodPoints).sum() > 0;
			safe = current != null && visit.kitchen.equals(current) && current.allowsWorker(cook.m_20148_())
				&& stocked && KitchenAreaConfigSavedData.get(level.m_7654_())
					.getOrCreate(current.owner(), current.id()).feedVillager();
		}
		if (!safe) {
			release(level, villager, now + RETRY);
			return;
		}
		// Give up when the villager stops getting closer to its stand.
		BlockPos stand = visit.walk.m_26420_().m_6675_();
		double distance = villager.m_20275_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5);
		// Squared distance must drop by more than 0.04 to count as progress: from a best of 9.0, a
		// reading of 8.97 does not reset lastProgress.
		if (distance + 0.04 < visit.distance) {
			visit.distance = distance;
			visit.lastProgress = now;
		}
		// Within squared distance 1.0 the villager may wait without progress until the visit
		// expires or it is served. Farther out, 100 ticks without progress releases it.
		if (distance > 1.0 && now - visit.lastProgress >= 100) {
			release(level, villager, now + RETRY);
			return;
		}
		// Keep the visit's walk and look targets in place.
		villager.m_6274_().m_21879_(MemoryModuleType.f_26370_, visit.walk);
		villager.m_6274_().m_21879_(MemoryModuleType.f_26371_, visit.look);
	}

	/**
	 * Ends the villager's visit and starts the standard RETRY cooldown.
	 */
	static void served(ServerLevel level, Villager villager) {
		release(level, villager, level.m_46467_() + RETRY);
	}

	/**
	 * Does nothing, and starts no cooldown, when the villager has no visit.
	 */
	private static void release(ServerLevel level, Villager villager, long retryAt) {
		Map<UUID, Visit> visits = VISITS.get(level);
		Visit visit = visits == null ? null : visits.remove(villager.m_20148_());
		if (visit == null) return;
		// Clears the walk memory only if it still holds this visit's target, which leaves targets
		// set by other behaviours alone. Stops navigation only when the current path ends at the
		// visit's stand.
		if (villager.m_6274_().m_21938_(MemoryModuleType.f_26370_, visit.walk)) {
			villager.m_6274_().m_21936_(MemoryModuleType.f_26370_);
			Path path = villager.m_21573_().m_26570_();
			if (path != null && path.m_77406_().equals(visit.walk.m_26420_().m_6675_()))
				villager.m_21573_().m_26573_();
		}
		if (villager.m_6274_().m_21938_(MemoryModuleType.f_26371_, visit.look))
			villager.m_6274_().m_21936_(MemoryModuleType.f_26371_);
		RETRY_AT.computeIfAbsent(level, unused -> new HashMap<>()).put(villager.m_20148_(), retryAt);
	}
}
