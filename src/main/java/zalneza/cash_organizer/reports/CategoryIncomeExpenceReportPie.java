/*
 * Shows a pie chart of per-project amounts passed in the launching intent, with a list under it
 * acting as the chart's legend. onCreate reads the amounts, names and date text from the extras,
 * then show() picks one color per amount, builds the chart's renderer and dataset, fills the
 * legend list and assembles the screen. The colors array is the shared link: the renderer and the
 * legend both index it by position, so slice i and legend row i get the same color. The amounts,
 * names and colors are matched by index, so the amounts and names arrays must be the same length.
 */
package zalneza.cash_organizer.reports;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class CategoryIncomeExpenceReportPie extends Activity{
	
	String dates;
	DBAdapter db;
	 /**
	  * Extra keys under which the launching intent passes the slice amounts, their names and the
	  * date-range text.
	  */
	 public static final String VALUES = "values";
	 public static final String PROJECTNAMES = "ProjectNames";
	 public static final String DATES = "dates";
	 /**
	  * Slice amounts in legend order; index i pairs with ProjectNames[i] and colors[i].
	  */
	 double[] values,xdata;
	 String[] ProjectNames;
	 private double min = Double.POSITIVE_INFINITY;
	 private double max = Double.NEGATIVE_INFINITY;
	 /**
	  * One color per slice, filled once in show() and read by both the renderer and the legend,
	  * which keeps them in step even for random colors.
	  */
	 int[] colors;
	 private final static int MENU_QUIT   = 0;
	 private static final int SET_FILTER   = 1;
	 private final static int QUIT_TOOLS  = 3;
	 private ReportFilter _filter = ReportFilter.empty();
	 private GraphicalView mView;
	 private AbstractChart mChart;
	 private static final int FILTER_REQUEST = 1;
	 ListView listView;
	 private long[] _accbalance = null;
	 private long[] _accid = null;
	 
	
	 private CharSequence[] _acclist;

	 public static final String FILTER = "filter";
	

	 
	 protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		 
			Bundle bundle = this.getIntent().getExtras();
			values = bundle.getDoubleArray(VALUES);
			// buildCategoryDataset reads a name for every amount and fillData reads a color for
			// every name, so a length mismatch between these two arrays throws
			// ArrayIndexOutOfBoundsException.
			ProjectNames = bundle.getStringArray(PROJECTNAMES);
			dates = bundle.getString(DATES);
			  
			  show();           
	 }
	 
	 protected void show() {
		 
		    // The first six slices get these fixed colors; with eight amounts, slices 6 and 7 get
		    // random colors, which differ on every call to show().
		    int [] def_colors =  new int[]{ Color.RED, Color.BLUE, Color.GREEN, Color.MAGENTA, Color.YELLOW,Color.CYAN};
		
			colors = new int[values.length];
			for (int i=0; i<values.length; i++){
				if (i<def_colors.length)
					colors[i] = def_colors[i];
				else
					colors[i] = generateRandomColor();
			}	
		     
			// Density scales the 16-unit text sizes below to pixels, e.g. density 1.5 gives
			// (int)(16 * 1.5) = 24 px.
			float _font_scale =  getBaseContext().getResources().getDisplayMetrics().density;
			
			 DefaultRenderer rend = (DefaultRenderer) buildCategoryRenderer(colors);
			 
			 // Slice labels and the chart's own legend are turned off because the ListView below
			 // shows each name beside its color.
			 rend.setShowLabels(false);
			 rend.setLabelsTextSize((int) (16 * _font_scale));
			 rend.setLabelsColor(Color.BLACK);
			 rend.setLegendTextSize((int) (16 * _font_scale));
			 rend.setApplyBackgroundColor(true);
			 rend.setBackgroundColor(Color.WHITE);
			 rend.setShowLegend(false);
			 rend.setShowAxes(true);
			 
			 // The dataset pairs each amount with its name; the renderer colors the slices by
			 // position.
			 mChart = new PieChart(
					 buildCategoryDataset(getString(R.string.Project_Report), values),
					 rend);
			 
			 mView = new GraphicalView(this, mChart);
			
			 TextView title_tv = new TextView(this);
			 title_tv.setText(getString(R.string.Income_Expense_Category));
			 title_tv.setTextColor(Color.BLACK);
			 title_tv.setGravity(Gravity.CENTER);
			 title_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			 title_tv.setTypeface(title_tv.getTypeface() , Typeface.BOLD);
			 
			 TextView date_tv = new TextView(this);
			 date_tv.setTextColor(Color.BLACK);
			 date_tv.setGravity(Gravity.LEFT);
			 date_tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			 date_tv.setText(dates);
			//for legend
			 
			 listView = new ListView(this);
			 
			 // Shown instead of the list when the legend adapter has no rows, i.e. when
			 // ProjectNames is empty.
			 TextView empty_tv = new TextView(this);
			 empty_tv.setText("No accounts");
			 empty_tv.setTextColor(Color.GRAY);
			 empty_tv.setBackgroundColor(Color.WHITE);
			 empty_tv.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT,1));
			 
			 empty_tv.setGravity(Gravity.CENTER);
			 listView.setEmptyView(empty_tv);
			 
			 listView.setDividerHeight(0);
			 
			 // Needs colors and listView to exist already, so it must stay after both are set up.
			 fillData();
			 
			 LinearLayout view_pie = new LinearLayout(this);
			 view_pie.setOrientation(LinearLayout.VERTICAL);
			 view_pie.setBackgroundColor(Color.WHITE);
			 view_pie.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT,1));
		
			 view_pie.addView(title_tv);
			 view_pie.addView(date_tv);
			 view_pie.addView(mView);
			 
			 LinearLayout view_pie_bar = new LinearLayout(this);
			 view_pie_bar.setOrientation(LinearLayout.VERTICAL);
			 view_pie_bar.setBackgroundColor(Color.WHITE);
			 
			 LinearLayout view_list = new LinearLayout(this);
			 view_list.setOrientation(LinearLayout.VERTICAL);
			 view_list.setBackgroundColor(Color.WHITE);
			 
			 view_list.addView(listView);
			 view_list.addView(empty_tv);
			 // Weights split the vertical space between the chart block (weight 1) and the legend
			 // block (weight 4).
			 view_list.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT, 4));
			 view_pie_bar.addView(view_pie);
			 view_pie_bar.addView(view_list);
			
			 setContentView(view_pie_bar);
			 
			 } 
	
	/**
	 * Builds one map per name holding its text and color and binds them through myAdapter to the
	 * legend row layout. The local list shadows the values field; the field is not changed.
	 */
	private void fillData() {
		List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
		for (int i=0; i<ProjectNames.length; i++){
			Map<String, Object> v = new HashMap<String, Object>();
			v.put("project",ProjectNames[i]);
			v.put("color",colors[i]);
			values.add(v);
		}

		myAdapter adapter = new myAdapter(this, values, R.layout.legend_list_item, 
				new String[] {"project", "color" }, 
				new int[] { R.id.legend_tv, R.id.bimage  });
		
		listView.setAdapter(adapter);
		 
}

	/**
	 * getView binds rows by hand so the color becomes the ImageView's background; SimpleAdapter's
	 * default binding would treat an Integer as an image resource id.
	 */
	private class myAdapter extends SimpleAdapter{

		public myAdapter(Context context,List<? extends Map<String, ?>> data, 
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			View view = null;
			// Reuses a recycled row when the list provides one and inflates a new row otherwise.
			if(convertView == null){
				LayoutInflater inflater = getLayoutInflater();
				view = inflater.inflate(R.layout.legend_list_item, null);
			}
			else
				view = convertView;
			// The cast holds because fillData stores HashMap instances.
			HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);
			TextView project = (TextView) view.findViewById(R.id.legend_tv); 
			project.setText((String) data.get("project"));
			ImageView iv = (ImageView) view.findViewById(R.id.bimage); 
			Object _col = data.get("color");
			iv.setBackgroundColor((Integer) _col);
			return view;
			}
		} 
	
	/**
	 * Makes one series renderer per amount, colored by position from the given array; the random
	 * fallback only applies if the array is shorter than values.
	 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
	    
	    DefaultRenderer renderer = new DefaultRenderer();
	    int i=0;
	    // The loop variable is not read; the loop runs once per amount in the values field.
	    for (double color : values) {
	      SimpleSeriesRenderer r = new SimpleSeriesRenderer();
	      if (i < colors.length) {
		      r.setColor(colors[i]);
		      i++;
	      }else
	    	  r.setColor(generateRandomColor());
	      renderer.addSeriesRenderer(r);
	    }
	    return renderer;
	  }
 
    /**
     * Adds each amount under the name at the same index, so ProjectNames needs at least as many
     * entries as values.
     */
    protected CategorySeries buildCategoryDataset(String title, double[] values) {
    CategorySeries series = new CategorySeries(title);
    int k=0;
    for (double value : values) {
      series.add((String) ProjectNames[k], value);
      k++;
    }
    return series;
  }
	
	/**
	 * Builds an opaque color from three random components in 0..255; duplicates or near-matches
	 * with the fixed colors are possible.
	 */
	public int generateRandomColor() {
	    Random random = new Random();
	    int red = random.nextInt(256);
	    int green = random.nextInt(256);
	    int blue = random.nextInt(256);
	    int color = Color.rgb(red, green, blue);
	    return color;
	  }
		



}
