/*
 * Shows the about screen without a title bar; its OK button returns RESULT_OK with an empty intent
 * to the caller and closes the activity.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class About extends Activity {

	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the platform rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		Button bDone = (Button) findViewById(R.id.bOK);

		bDone.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				// Pass back result... 
                setResult(RESULT_OK, intent);
				finish();

			}
		});
	}
}
