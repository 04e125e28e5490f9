/*
 * Static helpers for approaching a bed: turn an observed bed block into its head position, check
 * that two states form one matching head/foot pair, list positions around the bed to approach
 * from, and rank those positions.
 */
package com.nortavex.entity.ai;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

final class HomeBedAccess {
	private HomeBedAccess() {}

	/**
	 * Returns null for anything that is not a BedBlock carrying both the part and facing
	 * properties. A foot half steps once along its facing value to reach the head.
	 */
	static BlockPos headPosition(BlockPos observed, BlockState state) {
		if (!(state.m_60734_() instanceof BedBlock) || !state.m_61138_(BedBlock.f_49440_)
				|| !state.m_61138_(BedBlock.f_54117_)) return null;
		return state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD ? observed.m_7949_()
				: observed.m_121945_(state.m_61143_(BedBlock.f_54117_));
	}

	static boolean matchingHalves(BlockState head, BlockState foot) {
		return head.m_60734_() instanceof BedBlock && foot.m_60713_(head.m_60734_())
				&& head.m_61143_(BedBlock.f_49440_) == BedPart.HEAD
				&& foot.m_61143_(BedBlock.f_49440_) == BedPart.FOOT
				&& head.m_61143_(BedBlock.f_54117_) == foot.m_61143_(BedBlock.f_54117_);
	}

	static List<BlockPos> approachCandidates(BlockPos head, Direction horizontalFacing) {
		// Side columns of both bed halves at three heights, then the block above each half.
		var candidates = new LinkedHashSet<BlockPos>();
		// The foot lies opposite the head's facing, which mirrors headPosition.
		BlockPos foot = head.m_121945_(horizontalFacing.m_122424_());
		for (BlockPos half : List.of(head, foot)) {
			for (Direction side : Direction.Plane.HORIZONTAL) {
				BlockPos column = half.m_121945_(side);
				// Skips the neighbour that is the other bed half. The LinkedHashSet drops repeats
				// while keeping insertion order.
				if (!column.equals(head) && !column.equals(foot))
					for (int y = -1; y <= 1; y++) candidates.add(column.m_7918_(0, y, 0));
			}
			candidates.add(half.m_7494_());
		}
		return List.copyOf(candidates);
	}

	/**
	 * Assigned beats unassigned, then walkable beats not walkable, then the smaller distance wins;
	 * an equal distance keeps the current best.
	 */
	static boolean betterCandidate(boolean assigned, boolean walkable, double distance,
			boolean bestAssigned, boolean bestWalkable, double bestDistance) {
		if (assigned != bestAssigned) return assigned;
		if (walkable != bestWalkable) return walkable;
		return distance < bestDistance;
	}
}
