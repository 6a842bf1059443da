/*
 * Shows a pie chart of per-project amounts passed in through the launching intent, with a color
 * legend list beneath it. onCreate reads the values, the project names and the date text from the
 * extras, then calls show. show gives one color per value, builds the chart renderer and dataset,
 * and stacks the title, dates, chart and legend in nested vertical LinearLayouts. The chart and
 * fillData share the colors array by index, so slice i and legend row i get the same color. Both
 * arrays are read in step by index, so they need the same length.
 */
package zalneza.cash_organizer.reports;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import zalneza.cash_organizer.DBAdapter;
import zalneza.cash_organizer.R;
import zalneza.cash_organizer.ReportFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.PieChart;
import org.achartengine.model.CategorySeries;
import org.zalneza.renderer.DefaultRenderer;
import org.zalneza.renderer.SimpleSeriesRenderer;

public class ProjectReportPie extends Activity {
	public static final String VALUES = "values";
	public static final String PROJECTNAMES = "ProjectNames";
	public static final String DATES = "dates";
	public static final String FILTER = "filter";
	private static final int FILTER_REQUEST = 1;
	private static final int QUIT_TOOLS = 3;
	private static final int MENU_QUIT = 0;
	private static final int SET_FILTER = 1;
	

	/**
	 * Amounts for each slice, in the same order as ProjectNames; this length also sets how many
	 * colors are made.
	 */
	double[] values;
	String[] ProjectNames;
	String dates;
	private double min = Double.POSITIVE_INFINITY;
	private double max = Double.NEGATIVE_INFINITY;

	private AbstractChart mChart;
	private GraphicalView mView;
	private ReportFilter _filter = ReportFilter.empty();
	
    private long[] _accid;
    private long[] _accbalance;
    private CharSequence[] _acclist;
    DBAdapter db;
    double[] xdata;
    ListView listView;
    int[] colors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = this.getIntent().getExtras();
		// The extras bundle must carry both arrays, since show and fillData read their lengths
		// without a null check.
		values = extras.getDoubleArray(VALUES);
		ProjectNames = extras.getStringArray(PROJECTNAMES);
		dates = extras.getString(DATES);
		
		show();
	}
	

	
	protected void show(){
		// The first six slices take these fixed colors and each later slice gets a random one, so
		// with eight values slices 6 and 7 change color on every launch.
		int[] def_colors= new int[]{Color.RED, Color.BLUE,Color.GREEN,Color.MAGENTA,Color.YELLOW,Color.CYAN };
		colors = new int[values.length];
		for (int i=0;i<values.length;i++){
			if (i<def_colors.length){
				colors[i] = def_colors[i];
			} else {
				colors[i] = generateRandomColor();
			}
		}
		
		// Density scales the sizes below to pixels; on a screen with density 1.5, 16 becomes 24.
		float font_scale=this.getBaseContext().getResources().getDisplayMetrics().density;
		
		DefaultRenderer renderer = buildCategoryRenderer(colors);
		// Slice labels and the chart's own legend are switched off; the colored ListView below
		// carries the names instead.
		renderer.setShowLabels(false);
		renderer.setLabelsTextSize((int)(16*font_scale));
		renderer.setLabelsColor(Color.BLACK);
		renderer.setLegendTextSize((int)(16*font_scale));
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setShowLegend(false);
		renderer.setShowAxes(true);
		mChart = new PieChart(buildCategoryDataset(getString(R.string.Project_Report), values), renderer);
		mView = new GraphicalView(this, mChart);
		
		//title line
		TextView title_tv=new TextView(this);
	    title_tv.setText(getString(R.string.Project_Report));
	    title_tv.setTextColor(Color.BLACK);
	    title_tv.setGravity(Gravity.CENTER);
		title_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title_tv.setTypeface(title_tv.getTypeface(),Typeface.BOLD);
		
		TextView date_tv=new TextView(this);
	    date_tv.setTextColor(Color.BLACK);
	    date_tv.setGravity(Gravity.LEFT);
	    date_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	    date_tv.setText(dates);
	   
	    
		listView=new ListView(this);
	    //empty list text
		TextView empty_tv = new TextView(this);
		empty_tv.setText("No accounts");
		empty_tv.setTextColor(Color.GRAY);
		empty_tv.setBackgroundColor(Color.WHITE);
		// The ListView shows this view in place of the list when the adapter has no rows; it sits
		// in the legend panel next to the list.
		empty_tv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT, 1));
		empty_tv.setGravity(Gravity.CENTER);
		listView.setEmptyView(empty_tv);
		listView.setDividerHeight(0);
		
		// Must run after colors is filled, since each legend row takes its color from colors by
		// index.
		fillData();
		
		LinearLayout panel=new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);
		panel.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, 1));
		panel.addView(title_tv);
		//dates
		panel.addView(date_tv);
		panel.addView(mView);
		 
		LinearLayout panel1=new LinearLayout(this);
		panel1.setOrientation(LinearLayout.VERTICAL);
		panel1.setBackgroundColor(Color.WHITE);
		
		LinearLayout panel2=new LinearLayout(this);
		panel2.setOrientation(LinearLayout.VERTICAL);
		panel2.setBackgroundColor(Color.WHITE);
		panel2.addView(listView);
		panel2.addView(empty_tv);
		// The chart panel (weight 1) and this legend panel (weight 4) share the height of panel1
		// by these weights.
		panel2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, 4));
		panel1.addView(panel);
		panel1.addView(panel2);
		setContentView(panel1);
	}
	
	
	private void fillData() {
		// This local list hides the values field; each map carries a project name and its color
		// under the keys that myAdapter reads back.
		List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
		for (int i=0;i<ProjectNames.length;i++) {
			Map<String, Object> v = new HashMap<String, Object>();
			v.put("project", ProjectNames[i]);
			v.put("color",colors[i]);
			values.add(v);
		}
		
		ListAdapter adapter = new myAdapter(this, values,
				R.layout.legend_list_item,
				new String[] { "project", "color" }, new int[] {
						R.id.legend_tv, R.id.bimage });
		listView.setAdapter(adapter);
	}
	
	// create colors;
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
		// Adds one series renderer per value. i only advances while colors has entries, and show
		// passes one color per value, so the random branch is reached only if a shorter array is
		// passed.
		DefaultRenderer renderer = new DefaultRenderer();
		int i=0;
		for (double d : values) {
			
		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		if (i<colors.length){
			r.setColor(colors[i++]);
		} else {
			r.setColor(generateRandomColor());
		}
		renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	/**
	 * Pairs each value with the project name at the same index, so ProjectNames must be at least
	 * as long as values.
	 */
	protected CategorySeries buildCategoryDataset(String title, double[] values) {
		CategorySeries series = new CategorySeries(title);
		int k = 0;
		for (double value : values) {
			series.add(ProjectNames[k], value);
			k++;
		}
		return series;
	}

	/**
	 *custom adapter to set different backgrounds.
	 */

	private class myAdapter extends SimpleAdapter {
		public myAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		/**
		 * Binds rows by hand so the color becomes the ImageView's background rather than an image;
		 * a recycled row view is reused, otherwise the legend layout is inflated without a parent.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView=getLayoutInflater().inflate(R.layout.legend_list_item, null);
			}
			// The cast holds because fillData stores HashMap rows; the color comes back as an
			// autoboxed Integer.
			HashMap<String, Object> data =(HashMap<String, Object>) this.getItem(position);
			TextView test_tv=(TextView)convertView.findViewById(R.id.legend_tv);
			test_tv.setText((String)data.get("project"));
			ImageView iv=(ImageView)convertView.findViewById(R.id.bimage);
			Object _col= data.get("color");
			iv.setBackgroundColor((Integer)_col);
			return convertView;
		}
	}

	// return a random color
	public int generateRandomColor() {
		// Each channel is drawn from 0 to 255 and Color.rgb sets full alpha, so the result is
		// always opaque.
		Random random = new Random();
		int red = random.nextInt(256);
		int green = random.nextInt(256);
		int blue = random.nextInt(256);
		int color = Color.rgb(red, green, blue);
		return color;
	}
}
