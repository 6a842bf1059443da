package zalneza.cash_organizer.reports;

import zalneza.cash_organizer.R;

/**
 * The bar chart of ProfitLossStatementReport: an income and an expense bar for each month, from
 * values interleaved as income, expense per month.
 */
public class ProfitLossStatementReportBar extends ProjectReportBar {

	@Override
	protected String title() {
		return getString(R.string.Profit_Loss_Statement);
	}

	@Override
	protected String[] seriesNames() {
		return new String[] { getString(R.string.Income), getString(R.string.Expense) };
	}
}
