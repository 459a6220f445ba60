/*
 * Describes a report form as a growable list of items, each with a category, a title, a selection
 * mode and its rating choices. Category is an interface whose single method matches Enum.ordinal,
 * so an enum can implement it, and getCategory then returns the constant's position.
 */
package com.syvator.libstuff;

import java.util.ArrayList;
import java.util.Arrays;

public class ReportData {
	public ReportData(Item... items) {
		// The items are copied into an ArrayList so the list can grow, unlike the fixed-size list
		// from Arrays.asList.
		m_items = new ArrayList<Item>(Arrays.asList(items));
	}

	public Item get(int index) {
		// An index outside the list throws IndexOutOfBoundsException.
		return m_items.get(index);
	}

	public static class Rating {
		public Rating(int name_res, int id) {
			m_name = name_res;
			m_id = id;
		}

		public int m_name;
		public int m_id;
	}

	public enum SelectType {
		NONE, ALL, ANY
	}

	public interface Category {
		public int ordinal();
	}

	public static class Item {
		public Item(Category categ, int title_res, Rating... ratings) {
			m_category = categ;
			// Without an explicit selection type, items default to ALL.
			m_selectType = SelectType.ALL;
			m_title = title_res;
			m_ratings = new ArrayList<Rating>(Arrays.asList(ratings));
		}

		public Item(Category categ, SelectType sel_type, int title_res, Rating... ratings) {
			m_category = categ;
			m_selectType = sel_type;
			m_title = title_res;
			m_ratings = new ArrayList<Rating>(Arrays.asList(ratings));
		}

		public Rating get(int index) {
			return m_ratings.get(index);
		}

		public int getCategory() {
			// For example, the third enum constant gives 2.
			return m_category.ordinal();
		}

		public Category m_category;
		public SelectType m_selectType;
		public int m_title;
		public ArrayList<Rating> m_ratings;
	}

	public ArrayList<Item> m_items;
}
