package zalneza.cash_organizer.reports;

import zalneza.cash_organizer.R;

/**
 * The bar chart of NetWorthReportList: one bar per month.
 */
public class NetWorthReportBar extends ProjectReportBar {

	@Override
	protected String title() {
		return getString(R.string.Net_Worth);
	}
}
