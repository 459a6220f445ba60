/*
 * Holds the fixed tables that describe the three report categories. m_titles, m_icons,
 * m_backgrounds and m_menus are parallel arrays indexed by a Categs ordinal, which is the
 * "menu_id" MainFragment sends to MenuActivity. m_reports lists, for every menu entry, the rating
 * choices a report can carry. The two tables are tied by numbers: each menu item's last argument
 * is the position of the report item with the same label.
 */
package cl.ucsc.expucsc;

import com.syvator.libstuff.MenuData;
import com.syvator.libstuff.ReportData;

public final class Defs {
	/**
	 * The declaration order fixes each ordinal, and every parallel array below must keep this same
	 * order. Reordering or adding a constant without updating them shifts every lookup.
	 */
	public enum Categs implements ReportData.Category {
		CASINO,
		BIBLIOTECA,
		DEPORTE,
	}

	/**
	 * Entry i is the title for Categs ordinal i; CASINO, at 0, takes lbl_casino.
	 */
	public static final int[] m_titles = {
		R.string.lbl_casino,
		R.string.lbl_biblioteca,
		R.string.lbl_deporte,
	};

	/**
	 * Icons are indexed by category ordinal, like the titles.
	 */
	public static final int[] m_icons = {R.drawable.icon_casino, R.drawable.icon_biblioteca, R.drawable.icon_deporte};

	/**
	 * Backgrounds follow the same ordinal order.
	 */
	public static final int[] m_backgrounds = {R.drawable.bgcasino, R.drawable.bgbiblio, R.drawable.bgdeporte};

	/**
	 * Only the casino menu passes an extra layout, extra_casino; the other two use the constructor
	 * with items only. Each item's last argument runs from 0 to 10 across all three menus, with no
	 * gaps. That number matches the position of the report item with the same label in m_reports.
	 * For example, menu_biblio_0 has 3, and the fourth report item, at index 3, is the one for
	 * menu_biblio_0. Adding a menu item means inserting its report item at that same position.
	 */
	public static final MenuData[] m_menus = {
		new MenuData(
			R.layout.extra_casino,
			new MenuData.Item[] {
			new MenuData.Item(R.string.menu_casino_0, 0, 0),
			new MenuData.Item(R.string.menu_casino_1, 0, 1),
			new MenuData.Item(R.string.menu_casino_2, 0, 2)}),
		new MenuData(
			new MenuData.Item[] {
			new MenuData.Item(R.string.menu_biblio_0, 0, 3),
			new MenuData.Item(R.string.menu_biblio_1, 0, 4),
			new MenuData.Item(R.string.menu_biblio_2, 0, 5),
			new MenuData.Item(R.string.menu_biblio_3, 0, 6)}),
		new MenuData(
			new MenuData.Item[] {
			new MenuData.Item(R.string.menu_deporte_0, 0, 7),
			new MenuData.Item(R.string.menu_deporte_1, 0, 8),
			new MenuData.Item(R.string.menu_deporte_2, 0, 9),
			new MenuData.Item(R.string.menu_deporte_3, 0, 10)}),
	};

	/**
	 * There are eleven items in menu order: three casino, four biblioteca and four deporte. Their
	 * rating numbers run from 1 to 46 across the whole table with no repeats, so the second casino
	 * item holds 4 to 8 and the first biblioteca item starts at 12. Only the last deporte item
	 * passes a SelectType, ANY; the others use the constructor without one.
	 */
	public static final ReportData m_reports = new ReportData(
		new ReportData.Item(Categs.CASINO, R.string.menu_casino_0, new ReportData.Rating[] {
			new ReportData.Rating(R.string.score_c1_m1_1, 1),
			new ReportData.Rating(R.string.score_c1_m1_2, 2),
			new ReportData.Rating(R.string.score_c1_m1_3, 3)}),
		new ReportData.Item(Categs.CASINO, R.string.menu_casino_1, new ReportData.Rating[] {
			new ReportData.Rating(R.string.score_c1_m2_1, 4),
			new ReportData.Rating(R.string.score_c1_m2_2, 5),
			new ReportData.Rating(R.string.score_c1_m2_3, 6),
			new ReportData.Rating(R.string.score_c1_m2_4, 7),
			new ReportData.Rating(R.string.score_c1_m2_5, 8)}),
		new ReportData.Item(Categs.CASINO, R.string.menu_casino_2, new ReportData.Rating[] {
			new ReportData.Rating(R.string.score_c1_m3_1, 9),
			new ReportData.Rating(R.string.score_c1_m3_2, 10),
			new ReportData.Rating(R.string.score_c1_m3_3, 11)}),

		new ReportData.Item(Categs.BIBLIOTECA, R.string.menu_biblio_0, new ReportData.Rating[] {
			new ReportData.Rating(R.string.score_c2_m4_1, 12),
			new ReportData.Rating(R.string.score_c2_m4_2, 13),
			new ReportData.Rating(R.string.score_c2_m4_3, 14),
			new ReportData.Rating(R.string.score_c2_m4_4, 15)}),
		new ReportData.Item(Categs.BIBLIOTECA, R.string.menu_biblio_1, new ReportData.Rating[] {
			new ReportData.Rating(R.string.score_c2_m5_1, 16),
			new ReportData.Rating(R.string.score_c2_m5_2, 17),
			new ReportData.Rating(R.string.score_c2_m5_3, 18)}),
		new ReportData.Item(Categs.BIBLIOTECA, R.string.menu_biblio_2, new ReportData.Rating[] {
			new ReportData.Rating(R.string.score_c2_m6_1, 19),
			new ReportData.Rating(R.string.score_c2_m6_2, 20),
			new ReportData.Rating(R.string.score_c2_m6_3, 21),
			new ReportData.Rating(R.string.score_c2_m6_4, 22),
			new ReportData.Rating(R.string.score_c2_m6_5, 23)}),
		new ReportData.Item(Categs.BIBLIOTECA, R.string.menu_biblio_3, new ReportData.Rating[] {
			new ReportData.Rating(R.string.score_c2_m7_1, 24),
			new ReportData.Rating(R.string.score_c2_m7_2, 25),
			new ReportData.Rating(R.string.score_c2_m7_3, 26),
			new ReportData.Rating(R.string.score_c2_m7_4, 27),
			new ReportData.Rating(R.string.score_c2_m7_5, 28)}),

		new ReportData.Item(Categs.DEPORTE, R.string.menu_deporte_0, new ReportData.Rating[] {
			new ReportData.Rating(R.string.score_c3_m8_1, 29),
			new ReportData.Rating(R.string.score_c3_m8_2, 30),
			new ReportData.Rating(R.string.score_c3_m8_3, 31),
			new ReportData.Rating(R.string.score_c3_m8_4, 32),
			new ReportData.Rating(R.string.score_c3_m8_5, 33)}),
		new ReportData.Item(Categs.DEPORTE, R.string.menu_deporte_1, new ReportData.Rating[] {
			new ReportData.Rating(R.string.score_c3_m9_1, 34),
			new ReportData.Rating(R.string.score_c3_m9_2, 35),
			new ReportData.Rating(R.string.score_c3_m9_3, 36),
			new ReportData.Rating(R.string.score_c3_m9_4, 37)}),
		new ReportData.Item(Categs.DEPORTE, R.string.menu_deporte_2, new ReportData.Rating[] {
			new ReportData.Rating(R.string.score_c3_m10_1, 38),
			new ReportData.Rating(R.string.score_c3_m10_2, 39),
			new ReportData.Rating(R.string.score_c3_m10_3, 40),
			new ReportData.Rating(R.string.score_c3_m10_4, 41)}),
		new ReportData.Item(Categs.DEPORTE, ReportData.SelectType.ANY, R.string.menu_deporte_3, new ReportData.Rating[] {
			new ReportData.Rating(R.string.score_c3_m11_1, 42),
			new ReportData.Rating(R.string.score_c3_m11_2, 43),
			new ReportData.Rating(R.string.score_c3_m11_3, 44),
			new ReportData.Rating(R.string.score_c3_m11_4, 45),
			new ReportData.Rating(R.string.score_c3_m11_5, 46)}));
}
