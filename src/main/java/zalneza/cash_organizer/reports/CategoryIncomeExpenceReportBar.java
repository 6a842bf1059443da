package zalneza.cash_organizer.reports;

import zalneza.cash_organizer.R;

/**
 * The bar chart of CategoryIncomeExpenceReport: one bar per category.
 */
public class CategoryIncomeExpenceReportBar extends ProjectReportBar {

	@Override
	protected String title() {
		return getString(R.string.Income_Expense_Category);
	}
}
