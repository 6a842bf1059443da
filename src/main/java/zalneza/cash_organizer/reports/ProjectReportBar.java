package zalneza.cash_organizer.reports;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import zalneza.cash_organizer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.zalneza.renderer.DefaultRenderer;

/**
 * Shows a bar chart of the values passed as intent extras, in hundredths, drawn in whole units,
 * with a legend list below it like the pie's. It never returns RESULT_OK, because its callers
 * start it under their filter request code and read RESULT_OK as a new filter.
 */
public class ProjectReportBar extends ProjectReportPie {

	protected String title() {
		return getString(R.string.Project_Report);
	}

	/**
	 * Names of the series whose values alternate in VALUES, one group of bars per project name,
	 * or null when each value is one bar of its own name.
	 */
	protected String[] seriesNames() {
		return null;
	}

	@Override
	protected void show() {
		String[] series = seriesNames();
		String[] legend = series == null ? ProjectNames : series;
		int group = series == null ? 1 : series.length;
		// One colour per legend row; values take them in turn, so with two series every first
		// value gets the first colour and every second value the second.
		int[] def_colors = new int[]{Color.RED, Color.BLUE, Color.GREEN, Color.MAGENTA, Color.YELLOW, Color.CYAN};
		int[] legend_colors = new int[legend.length];
		for (int i = 0; i < legend.length; i++)
			legend_colors[i] = i < def_colors.length ? def_colors[i] : generateRandomColor();
		colors = new int[values.length];
		for (int i = 0; i < values.length; i++)
			colors[i] = legend_colors[i % legend.length];

		float font_scale = getBaseContext().getResources().getDisplayMetrics().density;
		DefaultRenderer renderer = buildCategoryRenderer(colors);
		renderer.setLabelsTextSize((int) (12 * font_scale));
		renderer.setLabelsColor(Color.BLACK);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setShowLegend(false);

		CategorySeries[] dataset = new CategorySeries[group];
		for (int k = 0; k < group; k++)
			dataset[k] = new CategorySeries(series == null ? title() : series[k]);
		for (int i = 0; i < values.length; i++)
			dataset[i % group].add(ProjectNames[i / group], values[i] / 100);

		TextView title_tv = new TextView(this);
		title_tv.setText(title());
		title_tv.setTextColor(Color.BLACK);
		title_tv.setGravity(Gravity.CENTER);
		title_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title_tv.setTypeface(title_tv.getTypeface(), Typeface.BOLD);

		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < legend.length; i++) {
			Map<String, Object> v = new HashMap<String, Object>();
			v.put("project", legend[i]);
			v.put("color", legend_colors[i]);
			rows.add(v);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, rows, R.layout.legend_list_item,
				new String[] { "project", "color" }, new int[] { R.id.legend_tv, R.id.bimage });
		// The colour is the swatch's background, not an image resource.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String text) {
				if (!(data instanceof Integer))
					return false;
				view.setBackgroundColor((Integer) data);
				return true;
			}
		});
		listView = new ListView(this);
		listView.setDividerHeight(0);
		listView.setAdapter(adapter);

		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);
		panel.addView(title_tv);
		panel.addView(new GraphicalView(this, new BarChart(dataset, renderer)),
				new LayoutParams(LayoutParams.FILL_PARENT, 0, 4));
		panel.addView(listView, new LayoutParams(LayoutParams.FILL_PARENT, 0, 1));
		setContentView(panel);
	}
}
