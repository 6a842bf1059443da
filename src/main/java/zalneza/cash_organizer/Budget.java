/*
 * Creates a new budget group or renames an existing one, identified by the name passed in the DESC
 * extra. For an existing name it loads the group, shows the name, and sets and locks the
 * income/expense choice from column 2. For an empty name it defaults to expense and opens the name
 * dialog at once. OK strips forbidden characters, rejects empty or already used names, then
 * updates or inserts the group and returns RESULT_OK.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class Budget extends Activity
{

	DBAdapter db;
	private static final int NAME_DIALOG_ID = 1;

	private RadioButton mIncomeRB;
	private RadioButton mExpenseRB;
	public final static String DESC = "_desc";
	public static String _desc;
	protected TextView name_tv;
	String newdesc;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.budget1);
		Bundle extras = getIntent().getExtras();
		// _desc keeps the original name for lookup and rename; newdesc seeds the name dialog.
		newdesc = _desc = extras.getString(DESC);
		name_tv = (TextView) findViewById(R.id.NameTextView);
		mIncomeRB = (RadioButton) findViewById(R.id.RadioButton01);
		mExpenseRB = (RadioButton) findViewById(R.id.RadioButton02);

		createListeners();

		db = Cash_Organizer.db;
		if (_desc.length() > 0)
		{
			Cursor c = db.getBudgetGroup(_desc);
			if (c.moveToFirst())
			{
				name_tv.setText(_desc);
				// A positive value in column 2 means income.
				mIncomeRB.setChecked((c.getInt(2) > 0));
				mExpenseRB.setChecked((c.getInt(2) <= 0));
				mIncomeRB.setEnabled(false);
				mExpenseRB.setEnabled(false);
			}
			c.close();
		}
		else
		{
			name_tv.setText("");
			mExpenseRB.setChecked(true);
			showDialog(NAME_DIALOG_ID);

		}
		Button bDone = (Button) findViewById(R.id.bOK);
		bDone.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				String newdesc = name_tv.getText().toString();
				newdesc = newdesc.trim();
				// The same stripping as the dialog, so text typed any other way is still cleaned;
				// " Food/Rent " becomes "FoodRent".
				newdesc = newdesc.replace("[", "").replace("]", "").replace("~", "").replace(";", "").replace(":", "")
						.replace("\"", "").replace("/", "").replace("\\", "").replace("^", "");
				if (newdesc.length() == 0)
					showmess(getString(R.string.Empty_name));
				else
				{
					if (_desc.length() > 0)
					{
						// The uniqueness check is skipped when the name is unchanged, so saving
						// without renaming does not report the group's own name as taken.
						if (!newdesc.equals(_desc))
						{
							Cursor c = db.getBudgetGroup(newdesc);
							boolean used = c.getCount() > 0;
							c.close();
							if (used)
							{
								showmess(getString(R.string.This_name_in_use));
								return;
							}
						}
						db.updateBudgetGroup(_desc, newdesc);
					}
					else
					{
						Cursor c = db.getBudgetGroup(newdesc);
						boolean used = c.getCount() > 0;
						c.close();
						if (used)
						{
							showmess(getString(R.string.This_name_in_use));
							return;
						}

						// The income choice is stored as 1 for income and 0 for expense.
						db.insertBudgetGroup(newdesc, mIncomeRB.isChecked() ? 1 : 0, -1L);
					}
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		Button bCancel = (Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	void createListeners()
	{
		// Tapping the name row reopens the name dialog.
		LinearLayout name_ll = (LinearLayout) findViewById(R.id.NameLinearLayout);
		name_ll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0)
			{
				showDialog(NAME_DIALOG_ID);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case NAME_DIALOG_ID:

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.Name);
			final EditText input = new EditText(this);

			input.setEnabled(true);
			input.setSingleLine();
			input.setWidth(300);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			input.setText(newdesc);

			alert.setView(input);
			alert.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{

					newdesc = input.getText().toString();
					newdesc = newdesc.trim();
					newdesc = newdesc.replace("[", "");
					newdesc = newdesc.replace("]", "");
					newdesc = newdesc.replace("~", "");
					newdesc = newdesc.replace(";", "");
					newdesc = newdesc.replace(":", "");
					newdesc = newdesc.replace("\"", "");
					newdesc = newdesc.replace("/", "");
					newdesc = newdesc.replace("\\", "");
					newdesc = newdesc.replace("^", "");
					input.setText(newdesc);
					name_tv.setText(newdesc);
					dialog.dismiss();
				}
			});

			alert.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
				}
			});

			final Dialog nameDialog = dialog = alert.create();

			// Keeps the soft keyboard visible while the name field has focus.
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
						nameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Shows a message with a single Close button that dismisses it.
	 */
	void showmess(String _mess)
	{

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(_mess).setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1)
			{
				arg0.cancel();
			}
		}).show();

	}

}
