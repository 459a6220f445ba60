/*
 * Holds a menu definition: an int for an extra view (0 when none is given) plus a list of items,
 * each with int name, icon and action values.
 */
package com.syvator.libstuff;

import java.util.Arrays;
import java.util.List;

public class MenuData {
	public MenuData(Item... items) {
		this(0, items);
	}

	public MenuData(int extra_view, Item... items) {
		m_extraView = extra_view;
		// Arrays.asList gives a fixed-size list backed by the array, so items cannot be added or
		// removed.
		m_items = Arrays.asList(items);
	}

	public int m_extraView;
	public List<Item> m_items;

	public static class Item {
		public Item(int name, int icon_res, int act_id) {
			m_name = name;
			m_icon = icon_res;
			m_actionId = act_id;
		}

		public int m_name;
		public int m_icon;
		public int m_actionId;
	}
}
