package zalneza.cash_organizer;

/**
 * The filter a chart was drawn with. The pies start from the empty one, which selects nothing.
 */
public class ReportFilter {

	private ReportFilter() {
	}

	public static ReportFilter empty() {
		return new ReportFilter();
	}
}
