/*
 * Does food accounting for kitchen containers and villager inventories, scoring items through the
 * Villager.f_35369_ table. The transfer and bread-making helpers move items through
 * caller-supplied insert callbacks that return leftovers, and through consume callbacks that
 * remove what was moved.
 */
package com.nortavex.entity.ai;

import java.util.function.Function;
import java.util.function.IntConsumer;

import net.minecraft.world.Container;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class KitchenFood {
	public static final int STOCK_POINTS = 64;
	public static final int BREEDING_POINTS = 12;

	private KitchenFood() {}

	/**
	 * Null stacks, empty stacks and items missing from the table all score 0.
	 */
	public static int points(ItemStack stack) {
		return stack == null || stack.m_41619_() ? 0 : Villager.f_35369_.getOrDefault(stack.m_41720_(), 0);
	}

	public static boolean isFood(ItemStack stack) {
		return points(stack) > 0;
	}

	public static boolean isProduce(ItemStack stack) {
		return isFood(stack) || stack != null && !stack.m_41619_() && stack.m_150930_(Items.f_42405_) && !stack.m_41782_();
	}

	public static int foodPoints(Container container) {
		int result = 0;
		for (int i = 0; i < container.m_6643_(); i++) {
			ItemStack stack = container.m_8020_(i);
			result += points(stack) * stack.m_41613_();
		}
		return result;
	}

	static int giveVillager(ItemStack source, Container inventory, Function<ItemStack, ItemStack> insert,
							IntConsumer consume) {
		// Transfer just enough items to fill the villager's breeding food buffer.
		int needed = Math.max(0, BREEDING_POINTS - foodPoints(inventory));
		int value = points(source);
		// Rounds up: with 5 points stocked and an item worth 4, needed is 7 and (7 + 3) / 4 sends
		// 2 items. A full buffer sends 0 items, and transfer then returns 0.
		return value == 0 ? 0 : transfer(source, (needed + value - 1) / value, insert, consume);
	}

	static int transfer(ItemStack source, int maxItems, Function<ItemStack, ItemStack> insert,
						IntConsumer consume) {
		if (source == null || source.m_41619_() || maxItems <= 0) return 0;
		int requested = Math.min(maxItems, source.m_41613_());
		// Only the requested count goes to insert. The source itself is reduced solely through
		// consume, by the count that insert did not hand back.
		ItemStack leftover = insert.apply(source.m_255036_(requested));
		int moved = requested - leftover.m_41613_();
		if (moved > 0) consume.accept(moved);
		return moved;
	}

	static int wheatCount(Container chest) {
		int wheat = 0;
		for (int i = 0; i < chest.m_6643_(); i++) {
			ItemStack stack = chest.m_8020_(i);
			if (!stack.m_41619_() && stack.m_150930_(Items.f_42405_) && !stack.m_41782_()) wheat += stack.m_41613_();
		}
		return wheat;
	}

	static int makeBread(Container chest, Function<ItemStack, ItemStack> insert) {
		return makeBread(chest, insert, STOCK_POINTS - foodPoints(chest));
	}

	static int makeBread(Container chest, Function<ItemStack, ItemStack> insert,
						  int missingPoints) {
		// Loaves are capped by wheatCount / 3 and by the missing points rounded up in fours: 14
		// missing points with 10 counted items gives min(3, 4) = 3.
		int loaves = Math.min(wheatCount(chest) / 3, Math.max(0, (missingPoints + 3) / 4));
		if (loaves <= 0) return 0;
		ItemStack leftover = insert.apply(new ItemStack(Items.f_42406_, loaves));
		int crafted = loaves - leftover.m_41613_();
		// Inputs are removed only for loaves that insert accepted, three items per loaf, taken
		// from matching slots in order.
		int remaining = crafted * 3;
		for (int i = 0; i < chest.m_6643_() && remaining > 0; i++) {
			ItemStack stack = chest.m_8020_(i);
			if (stack.m_41619_() || !stack.m_150930_(Items.f_42405_) || stack.m_41782_()) continue;
			int used = Math.min(stack.m_41613_(), remaining);
			chest.m_7407_(i, used);
			remaining -= used;
		}
		if (crafted > 0) chest.m_6596_();
		return crafted;
	}
}
