/*
 * Lets the user enter an amount on an on-screen calculator and pick its currency, then returns
 * both to the calling activity. The starting amount and currency code come from intent extras.
 * Button taps pass through onClick, onButtonClick and doButton. Operands are kept as plain strings
 * on a stack and combined with BigDecimal when an operator or equals is pressed. The static result
 * field always mirrors the display. OK returns result and _curcode with RESULT_OK, and Cancel
 * returns RESULT_CANCELED.
 */
package zalneza.cash_organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import zalneza.cash_organizer.currency.Iso4217Currency;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

public class Amount_Input extends Activity implements View.OnClickListener
{

	private int								newid;
	private Button							bCurr;

	private EditText						etResult;
	/**
	 * Mirrors the display text and is what the calculations parse; setDisplay keeps the two in
	 * step.
	 */
	public static String					result;
	DBAdapter								db;
	Cursor									cur;
	public static final int[]				buttons			= { R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4,
			R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9, R.id.bAdd, R.id.bSubtract, R.id.bDivide,
			R.id.bMultiply, R.id.bPlusMinus, R.id.bDot, R.id.bResult, R.id.bClear, R.id.bDelete };
	/**
	 * Operand stack; after equals it also holds the repeated second operand.
	 */
	private final Stack<String>	stack			= new Stack<String>();
	public static final BigDecimal		HUNDRED			= new BigDecimal(100);
	private boolean							isRestart		= false;				 // true when the next digit starts a new number
	/**
	 * Set by the first equals press so that further presses repeat the last operation.
	 */
	private boolean							isInEquals	= false;
	private boolean							isNegativ	= false;

	/**
	 * Pending operator, applied when the next operator or equals arrives.
	 */
	private char								lastOp			= 0;
	/**
	 * Nonzero when an operator was pressed after the last digit, so a second operator only
	 * replaces lastOp.
	 */
	private char								prevOp			= 0;
	private String						curname		= "";
	final List<AccountCreate.curData>			_currList	= new ArrayList<AccountCreate.curData>();
	Collection<Iso4217Currency>			_curr;
	public static String				_curcode	= "";
	private String						_currency_symbl;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amount_input);
		Bundle extras = getIntent().getExtras();
		result = extras.getString(result);
		_curcode = extras.getString(_curcode);
		bCurr = (Button) findViewById(R.id.CurrButton);

		// A code containing "-" marks the currency as fixed: the dash is stripped and the currency
		// button gets no listener.
		if (_curcode.contains("-"))
		{
			_curcode = _curcode.replace("-", "");
		}
		else
		{
			bCurr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0)
				{

					selectCurrency();

				}
			});
		}
		bCurr.setText(_curcode);
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int rowHeight = ((display.getHeight() - 53) / 7) - 2;

		for (int id : buttons)
		{
			Button b = (Button) findViewById(id);

			// The result button spans two of the four columns.
			if (id == R.id.bResult)
				b.setWidth(width / 2);
			else
				b.setWidth(width / 4);

			b.setOnClickListener(this);
		}
		bCurr.setWidth(width / 4);
		etResult = (EditText) findViewById(R.id.EditText01);
		etResult.setWidth((width / 4) * 3);
		if (result.equals("-0"))
		{
			setDisplay("-0");
			lastOp = 0;
			stack.clear();
		}
		else if (result.equals("0"))
		{
			setDisplay("0");
			lastOp = 0;
			stack.clear();
		}
		else
			setDisplay(result);
		// Remembers a negative starting value so that the first digit typed keeps its minus sign
		// (see addChar).
		if (result.contains("-"))
			isNegativ = true;
		// The first digit typed replaces the shown value instead of appending to it.
		isRestart = true;

		Button b = (Button) findViewById(R.id.bOK);
		b.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				Intent data = new Intent();
				data.putExtra("result", result);
				data.putExtra("_curcode", _curcode);
				Amount_Input.this.setResult(RESULT_OK, data);
				Amount_Input.this.finish();
			}
		});

		Button b1 = (Button) findViewById(R.id.bCancel);
		b1.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				Amount_Input.this.setResult(RESULT_CANCELED);
				Amount_Input.this.finish();
			}
		});

	}

	/**
	 * Loads every currency and lists each as code plus name (columns 2 and 1), preselecting the
	 * row of the current code. The cursor stays open in the field because the Yes handler moves it
	 * to newid to read the chosen code; it is closed on the next call.
	 */
	public void selectCurrency()
	{
		db = Cash_Organizer.db;
		if (cur != null)
			cur.close();
		cur = db.getAllCurrencies();
		CharSequence[] items = new CharSequence[cur.getCount()];
		int i = 0, pos = 0;
		if (cur.moveToFirst())
		{
			do
			{
				if (_curcode.equals(cur.getString(2)))
					pos = i;
				items[i] = cur.getString(2) + " " + cur.getString(1);
				i++;
			}
			while (cur.moveToNext());
		}
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setCancelable(false);
		alt_bld.setTitle("Currencies");
		alt_bld.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				cur.moveToPosition(newid);
				_curcode = cur.getString(2);
				bCurr.setText(_curcode);
			}
		});
		alt_bld.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		// Set before showing so that Yes without touching the list keeps the current currency.
		newid = pos;
		alt_bld.setSingleChoiceItems(items, pos, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item)
			{
				setnewid(item);
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.show();

	}

	public void setnewid(int v)
	{
		newid = v;
	}

	@Override
	public void onClick(View v)
	{
		Button b = (Button) v;
		// Dispatch uses only the first character of the button label, so labels must begin with
		// the key character.
		char c = b.getText().charAt(0);
		onButtonClick(c);
	}

	private void setDisplay(String s)
	{
		result = s;
		etResult.setText(s);
	}

	private void onButtonClick(char c)
	{
		switch (c)
		{
		case 'c':
			resetAll();
			break;
		case '<':
			doBackspace();
			break;
		default:
			doButton(c);
			break;
		}
	}

	private void resetAll()
	{
		setDisplay("0");
		lastOp = 0;
		isRestart = true;
		stack.clear();

	}

	/**
	 * backspace
	 */
	private void doBackspace()
	{
		String s = etResult.getText().toString();
		// After an operator or equals, backspace clears everything instead of editing a computed
		// value.
		if (s.equals("0") || isRestart)
		{
			resetAll();
		}
		else
		{
			// remove last char
			if (s.length() > 1)
				s = s.substring(0, s.length() - 1);
			else
				s = "0";
			// Deleting the digit of "-5" leaves "-", which counts as zero.
			if ("-".equals(s))
			{
				s = "0";

			}
			if ("0".equals(s))
				resetAll();
			setDisplay(s);
		}
	}

	private void doButton(char c)
	{
		// Clearing prevOp lets the next operator push this newly typed number.
		if (Character.isDigit(c) || c == '.')
		{
			addChar(c);
			prevOp = 0;
		}
		else
		{
			isNegativ = false;
			switch (c)
			{
			case '=':
			case 13: // carriage return
				doEqualsChar();
				prevOp = 0;
				break;
			case '+':
			case '-':
			case '*':
			case '/':
				doOpChar(c);
				break;
			case 177: // plus-minus
				// For example "12.50" becomes "-12.50".
				setDisplay((new BigDecimal(result)).negate().toPlainString());
				prevOp = 0;
				break;
			case '%':
				doPercentChar();
				prevOp = 0;
				break;
			}
		}
	}

	/**
	 * On restart, it replaces the display: a dot gives "0." or "-0.", and a digit keeps a minus
	 * only when isNegativ is set. Otherwise it appends, ignores a second dot, and replaces a lone
	 * "0" or "-0", so "0" plus '7' gives "7".
	 */
	private void addChar(char c)
	{
		String s = etResult.getText().toString();

		if (isRestart)
		{
			if (c == '.')
			{
				if (s.contains("-"))
					setDisplay("-0.");
				else
					setDisplay("0.");
			}
			else if (s.contains("-"))
			{
				if (isNegativ)
					setDisplay("-" + String.valueOf(c));
				else
					setDisplay(String.valueOf(c));
			}
			else
				setDisplay(String.valueOf(c));
			isRestart = false;
		}
		else if ((c != '.') || (s.indexOf('.') == -1) || isRestart)
		{
			if (s.equals("0") && ((c != '.')))
			{
				s = String.valueOf(c);
			}
			else if (s.equals("-0") && ((c != '.')))
			{
				s = "-" + String.valueOf(c);
			}
			else
			{
				s = s + c;
				isRestart = false;
			}
			setDisplay(s);

			if (isRestart)
			{
				if (s.contains("-"))
					setDisplay("-" + String.valueOf(c));
				else
					setDisplay(String.valueOf(c));
				isRestart = false;
			}
		}
	}

	/**
	 * Trace for 2 + 3 *: '+' pushes "2" and sets lastOp; '*' pushes "3", doLastOp shows 5, and
	 * lastOp becomes '*'.
	 */
	private void doOpChar(char op)
	{
		if (isInEquals)
		{
			stack.clear();
			isInEquals = false;
		}

		if (prevOp == 0)
		{
			stack.push(result);
			doLastOp();
			prevOp = op;
		}
		lastOp = op;
	}

	/**
	 * Pops two operands, applies lastOp and pushes the result; it does nothing without an operator
	 * or with one value. Division keeps two decimals rounded half up, so 10/3 gives 3.33.
	 */
	private void doLastOp()
	{
		isRestart = true;

		if ((lastOp == 0) || (stack.size() == 1))
		{
			// nothing
		}
		else
		{
			try
			{

				String valTwo = stack.pop();
				String valOne = stack.pop();

				switch (lastOp)
				{
				case '+':
					stack.push((new BigDecimal(valOne)).add((new BigDecimal(valTwo))).toPlainString());
					break;
				case '*':
					stack.push((new BigDecimal(valOne)).multiply((new BigDecimal(valTwo))).toPlainString());
					break;
				case '/':
					stack.push(((new BigDecimal(valOne)).divide(new BigDecimal(valTwo), 2, BigDecimal.ROUND_HALF_UP))
							.toPlainString());
					break;
				case '-':
					stack.push((new BigDecimal(valOne)).subtract((new BigDecimal(valTwo))).toPlainString());
					break;
				}

				setDisplay(stack.peek());

				// Pushing the second operand back makes repeated equals repeat it: 5 + 2 = = shows
				// 7, then 9.
				if (isInEquals)
					stack.push(valTwo);

			}
			catch (Throwable e)
			{
				// Only the text field shows Error; result keeps its last value.
				etResult.setText("Error");
			}
		}
	}

	private void doPercentChar()
	{
		// For example, 15 with 200 on the stack gives 15/100*200 = 30.00.
		if (stack.size() != 0)
		{
			// the displayed value as a percentage of the value on the stack
			setDisplay((new BigDecimal(result)).divide(HUNDRED).multiply(new BigDecimal(stack.peek())).toPlainString());
		}
	}

	private void doEqualsChar()
	{
		if (lastOp != 0)
		{
			if (!isInEquals)
			{
				isInEquals = true;
				// Only the first equals press pushes the displayed value as the second operand.
				stack.push(result);
			}
			doLastOp();

		}
	}

	private void close()
	{
		// Returns only the amount, without the currency code.
		Intent data = new Intent();
		data.putExtra("result", result);
		setResult(RESULT_OK, data);
		finish();
	}

}
