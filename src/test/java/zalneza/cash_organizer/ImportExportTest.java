/*
 * Each test writes its input file into the root of external storage, starts the import from
 * Settings, the main menu or ImportQIF_Activity, and then waits. Work done off the main thread is
 * awaited by polling with waitFor, which idles the main looper between checks. Results are
 * compared as text: rows() renders any query as '|'-joined lines, and tree(), records() and the
 * SQL constants build on it. The setup leaves USD as the default currency, and account() adds
 * accounts the way the app does.
 */
package zalneza.cash_organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/**
 * Settings with its lists and its imports of report.txt, report.qif and an *.icb backup;
 * the main menu's Import QIF, Backup and Restore. Files are made in Robolectric's external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

	/**
	 * The database is read from the static Cash_Organizer.db after the second start.
	 */
	DBAdapter db;
	/**
	 * The second main activity built, used for menu calls and for the activities it starts.
	 */
	Cash_Organizer main;
	/**
	 * Id of the US Dollar row, used as every helper-made account's currency.
	 */
	long usd;

	/** Starts the app, makes USD its default currency and starts it again, as "set as default" does. */
	@Before
	public void start() {
		// The mounted state and an existing directory let the app find external storage and let
		// write() create files in it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		Robolectric.buildActivity(Cash_Organizer.class).setup();
		usd = Cash_Organizer.db.insertCurrency("US Dollar", "USD", "$", 2);
		Cash_Organizer.app_preferences.edit().putLong("Default_currency", usd).commit();
		main = Robolectric.buildActivity(Cash_Organizer.class).setup().get();
		db = Cash_Organizer.db;
		// Draining the started activities means later getNextStartedActivity calls see only what a
		// test triggers.
		while (shadowOf(main).getNextStartedActivity() != null)
			; // the AccountCreate of a first start
	}

	/** An account the way AccountCreate makes one, with its opening-balance record. */
	long account(String name, long opening) {
		long id = db.insertAccount(name, "", usd, opening, 0, 0, false, 0);
		// A zero opening adds no record, so an account opened with 0 has a Balance of only its
		// imported records.
		if (opening != 0)
			db.insertTrans_raw(0, db.insertPayee("Open Balance", "", 0), opening, id, 0, 0, "", "", "", 2, opening, 0, 0);
		return id;
	}

	static void write(String name, byte[] data) throws IOException {
		// Overwrites any file of the same name, which lets one test write the same name several
		// times.
		FileOutputStream f = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), name));
		f.write(data);
		f.close();
	}

	/** Rows of a query, one line each, columns joined with '|'. */
	String rows(String sql, String... args) {
		StringBuilder s = new StringBuilder();
		// args bind the ? placeholders in sql.
		Cursor c = db.db().rawQuery(sql, args);
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++)
				s.append(i > 0 ? "|" : "").append(c.getString(i));
			s.append('\n');
		}
		c.close();
		return s.toString();
	}

	/** Name, parent's name and level of each category (roots left out) or project. */
	String tree(String table) {
		// The LEFT JOIN gives '' for a parentless project row. Excluding Expence and Income by
		// name means categories directly under them show the root as parent.
		return rows("SELECT c.Desc, IFNULL(p.Desc, ''), c.Level FROM " + table + " c LEFT JOIN " + table
				+ " p ON p._id=c.Parent WHERE c.Desc NOT IN (?, ?) ORDER BY c._id", "Expence", "Income");
	}

	/** Imported records (opening balances left out): account, amount, payee, category, project, contact, number, note, date. */
	String records() {
		// The LEFT JOINs keep records with no payee, category or project, which show as "null".
		// Rows whose Desc is "2" are left out.
		return rows("SELECT a.Desc, t.Amount, p.Desc, c.Desc, pr.Desc, t.Contact, t.Number, t.Note, t.Datetime"
				+ " FROM Transactions t JOIN Account a ON a._id=t.Account_id LEFT JOIN Payee p ON p._id=t.Payee_id"
				+ " LEFT JOIN Category c ON c._id=t.Category_id LEFT JOIN Project pr ON pr._id=t.Project_id"
				+ " WHERE t.Desc<>? ORDER BY t._id", "2");
	}

	/**
	 * One line per Transfers row: the account of its from-record, then the account of its
	 * to-record.
	 */
	static final String TRANSFERS = "SELECT a.Desc, b.Desc FROM Transfers f JOIN Transactions x ON x._id=f.From_Transaction_id"
			+ " JOIN Account a ON a._id=x.Account_id JOIN Transactions y ON y._id=f.To_Transaction_id JOIN Account b ON b._id=y.Account_id";
	/** Transfer rows (category -1) and the account each names in AltAmount (null for none). */
	static final String ALT = "SELECT a.Desc, b.Desc FROM Transactions t JOIN Account a ON a._id=t.Account_id"
			+ " LEFT JOIN Account b ON b._id=t.AltAmount WHERE t.Category_id=?";
	/**
	 * Split lines in insertion order; a split with no category shows "null".
	 */
	static final String SPLITS = "SELECT s.Amount, c.Desc, s.Note FROM SplitTransactions s LEFT JOIN Category c ON c._id=s.Category_id ORDER BY s._id";

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times at 10 ms each, about ten seconds, idling the main looper so
		// posted results and dialog changes can run. The final assertTrue fails the test on
		// timeout.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static long day(String pattern, String date) throws Exception {
		// The text is parsed in the default time zone, so the value is that day's local midnight.
		return new SimpleDateFormat(pattern).parse(date).getTime();
	}

	/** A dd.MM.yy day as ImportQIF_Activity stores it: shifted by the zone offset. */
	static long qifDay(String date) throws Exception {
		// For example, with a zone offset of +3 hours the value is 10,800,000 ms after local
		// midnight of that day.
		return day("dd.MM.yy", date) + Calendar.getInstance().get(Calendar.ZONE_OFFSET);
	}

	/** Settings as AccountList's menu starts it (no extras). */
	Settings settings() {
		// With no extras, Settings opens in the form the Accounts menu gives it.
		return Robolectric.buildActivity(Settings.class, new Intent(main, Settings.class)).setup().get();
	}

	@Test
	public void accountsMenuOpensSettingsWhoseRowsOpenTheLists() {
		AccountList list = Tabs.open(0);
		// Options item 4 of AccountList starts Settings, which is built from the intent actually
		// sent.
		list.onOptionsItemSelected(new RoboMenuItem(4));
		Settings s = Robolectric.buildActivity(Settings.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// Null entries skip rows 3 and 4, which start imports, as the tests below use them.
		Class<?>[] screens = { PayeeList.class, CategoryList.class, ProjectList.class, null, null, CurrenciesList.class };
		for (int row = 0; row < screens.length; row++) {
			if (screens[row] == null)
				continue;
			// A null view is enough here, with the row number passed as both position and id.
			s.getListView().performItemClick(null, row, row);
			Intent i = shadowOf(s).getNextStartedActivity();
			assertEquals(screens[row].getName(), i.getComponent().getClassName());
			// Each list must also build from the intent Settings sent, which checks that its
			// extras are usable.
			Robolectric.buildActivity(screens[row].asSubclass(Activity.class), i).setup();
		}
	}

	@Test
	public void importsReportTxtIntoTheFirstAccountAndANewOne() throws Exception {
		account("Cash", 10000);
		// CP1251 bytes with Cyrillic text, comma decimals and a Category path "Food:Dairy"
		// separated by ':'.
		write("report.txt", ("Date\tAccount\tNumber\tPayee\tNote\tCategory\tProject\tContact\tX\tAmount\n"
				+ "05.01.2011\tCash\t7\tМагазин\tmilk\tFood:Dairy\tHome:Kitchen\tIvan\t\t-12,50\n"
				+ "06.01.2011\tBank\t\tEmployer\t\tSalary\t\t\t\t1000\n"
				+ "2011-01-07\tBank\t\t\t\t\t\t\t\t-1\n" // a date that does not parse: the line is left out
				+ "07.01.2011\tBank\t\t\t\tFood\t\t\t\t-2,35\n").getBytes("CP1251"));
		// Row 3 imports report.txt, and its results are checked right after the click, with no
		// waiting.
		settings().getListView().performItemClick(null, 3, 3);

		// Amounts are stored in hundredths: "-12,50" becomes -1250 and "1000" becomes 100000.
		// "Food:Dairy" splits into Dairy under Food, and "Home:Kitchen" into Kitchen under Home.
		assertEquals("Cash|-1250|Магазин|Dairy|Kitchen|Ivan|7|milk|" + day("dd.MM.yyyy", "05.01.2011") + "\n"
				+ "Bank|100000|Employer|Salary|null||||" + day("dd.MM.yyyy", "06.01.2011") + "\n"
				+ "Bank|-235|null|Food|null||||" + day("dd.MM.yyyy", "07.01.2011") + "\n", records());
		// Cash: 10000 - 1250 = 8750. Bank is created by the import with 100000 - 235 = 99765,
		// because the line with the unparsed date adds nothing.
		assertEquals("Cash|" + usd + "|0|8750\nBank|" + usd + "|0|99765\n", rows("SELECT Desc, CurrencyID, Closed, Balance FROM Account ORDER BY _id"));
		assertTrue(Cash_Organizer.accountMap.containsValue("Bank") && Cash_Organizer.payeeMap.containsValue("Employer")
				&& Cash_Organizer.categoryMap.containsValue("Food:Dairy"));
		assertEquals("Food|Expence|1\nDairy|Food|2\nSalary|Income|1\n", tree("Category"));
		assertEquals("Home||0\nKitchen|Home|1\n", tree("Project"));
	}

	@Test
	public void importsReportQifWithSplitsAndTransfers() throws Exception {
		account("Cash", 0);
		// An AutoSwitch account list naming Card, then Bank's records with comma decimals.
		// "L[Savings]" is a transfer, and the last record has splits.
		write("report.qif", ("!Option:AutoSwitch\n!Account\nNCard\nTBank\n^\n!Clear:AutoSwitch\n"
				+ "!Account\nNBank\nTBank\n^\n!Type:Bank\nD01'05'11\nU-3,00\nPKiosk\n^\n"
				+ "D01'05'11\nU-15,00\nPShop\nMLunch\nN12\nAIvan\nLFood/Trip\n^\n"
				+ "D01'06'11\nU-100,00\nPSelf\nL[Savings]\n^\nD01'06'11\nU-5,00\nPKiosk\n^\n"
				+ "D01'07'11\nU-30,00\nPMarket\nLFood\nSFruit\n$-20,00\nSHome\nEBulbs\n$-10,00\n^\nD01'08'11\nU-2,35\n^\n").getBytes("CP1251"));
		Settings s = settings();
		s.getListView().performItemClick(null, 4, 4);
		// Row 4 first asks for confirmation. The import then runs behind a progress dialog, which
		// is taken after idle() and awaited until hidden.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());

		// "Food/Trip" gives category Food and project Trip. The split record keeps no category of
		// its own. The transfer appears once in Bank and once in the created Savings.
		assertEquals("Bank|-300|Kiosk|null|null||||" + day("MM.dd.yy", "01.05.11") + "\n"
				+ "Bank|-1500|Shop|Food|Trip|Ivan|12|Lunch|" + day("MM.dd.yy", "01.05.11") + "\n"
				+ "Bank|-10000|Self|null|null||||" + day("MM.dd.yy", "01.06.11") + "\n"
				+ "Savings|10000|Self|null|null||||" + day("MM.dd.yy", "01.06.11") + "\n"
				+ "Bank|-500|Kiosk|null|null||||" + day("MM.dd.yy", "01.06.11") + "\n"
				+ "Bank|-3000|Market|null|null||||" + day("MM.dd.yy", "01.07.11") + "\n"
				+ "Bank|-235|null|null|null||||" + day("MM.dd.yy", "01.08.11") + "\n", records());
		assertEquals("Bank|Savings\nSavings|Bank\n", rows(TRANSFERS));
		assertEquals("Bank|Savings\nSavings|Bank\n", rows(ALT, "-1"));
		// The split amounts -20,00 and -10,00 are stored as -2000 and -1000, and "E" becomes the
		// second split's note.
		assertEquals("-2000|Fruit|\n-1000|Home|Bulbs\n", rows(SPLITS));
		assertEquals("Food|Expence|1\nFruit|Expence|1\nHome|Expence|1\n", tree("Category"));
		// Bank: -300 - 1500 - 10000 - 500 - 3000 - 235 = -15535. Card comes from the account list
		// with no records.
		assertEquals("Cash|0|0\nCard|0|0\nBank|0|-15535\nSavings|0|10000\n", rows("SELECT Desc, Closed, Balance FROM Account ORDER BY _id"));
		assertTrue(Cash_Organizer.accountMap.containsValue("Savings") && Cash_Organizer.payeeMap.containsValue("Market")
				&& Cash_Organizer.categoryMap.containsValue("Fruit"));
	}

	@Test
	public void reportQifStartingWithItsAccountKeepsEveryRecord() throws Exception {
		// The file begins straight with its account block. It has an empty project after "Food/"
		// and a blank line between records.
		write("report.qif", ("!Account\nNBank\nTBank\n^\n!Type:Bank\nD01'05'11\nU-3,00\nPKiosk\nLFood/\n^\n\n"
				+ "D01'06'11\nU-2,35\n^\n").getBytes("CP1251"));
		settings().getListView().performItemClick(null, 4, 4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());

		assertEquals("Bank|-300|Kiosk|Food|null||||" + day("MM.dd.yy", "01.05.11") + "\n"
				+ "Bank|-235|null|null|null||||" + day("MM.dd.yy", "01.06.11") + "\n", records());
	}

	/** An ICB file: a 13-byte header, then opcodes 4 (table), 13 (record), 17 (text), 19 (number), 18 (date), 21 (info). */
	static class Icb extends ByteArrayOutputStream {
		Icb() {
			// Thirteen zero bytes; only the first two are then set.
			write(new byte[13], 0, 13);
			buf[0] = 'I';
			buf[1] = 2;
		}

		/**
		 * Writes v lowest byte first, since write(int) keeps only the low 8 bits. For example,
		 * le(0x0102, 2) writes 02 then 01.
		 */
		Icb le(long v, int bytes) {
			for (int i = 0; i < bytes; i++)
				write((int) (v >> (8 * i)));
			return this;
		}

		/**
		 * A length prefix of lengthBytes bytes, then each char as 2 little-endian bytes.
		 */
		Icb text(String s, int lengthBytes) {
			le(s.length(), lengthBytes);
			for (char c : s.toCharArray())
				le(c, 2);
			return this;
		}

		Icb table(String name) { write(4); return text(name, 1); }
		Icb record() { write(13); return this; }
		/**
		 * Field elements are an opcode byte, a 2-byte field id, then the value; an info element is
		 * three 2-byte-prefixed texts.
		 */
		Icb str(int id, String s) { write(17); return le(id, 2).text(s, 2); }
		Icb num(int id, long v) { write(19); return le(id, 2).le(v, 4); }
		/**
		 * The millisecond time is multiplied by 10000, shifted by a fixed offset and written as 8
		 * bytes.
		 */
		Icb date(int id, long ms) { write(18); return le(id, 2).le(ms * 10000 + 116444736000000000L, 8); }
		Icb info(String section, String name, String value) { write(21); return text(section, 2).text(name, 2).text(value, 2); }
	}

	@Test
	public void importIcbReplacesTheDataAndRestarts() throws Exception {
		// The Old account and its record must not survive the import.
		account("Old", 500);
		long when = day("dd.MM.yyyy", "05.01.2011");
		// Numbers written under one field id in the Category and Memorized records are the values
		// the transaction record later names. The expected rows show them resolved to Lunch and
		// Shop.
		write("old.icb", new Icb().table("Cash Organizer Account").record().str(110, "Wallet").num(104, 7).str(301, "EUR")
				.table("Cash Organizer Category").record().num(401, 1).num(203, 0).str(110, "All").num(430, 0)
				.record().num(401, 2).num(203, 1).str(110, "Food").record().num(401, 3).num(203, 2).str(110, "Lunch")
				.table("Cash Organizer Memorized").record().num(1001, 5).str(110, "Shop")
				.table("Cash Organizer Transaction").record().str(101, "K1").num(104, 7).date(108, when).num(112, -1250)
				.num(401, 3).num(115, 5).num(125, 0).num(132, 1).str(114, "soup")
				.info("Options", "Default Currency", "EUR").toByteArray());
		// Row 6 imports the *.icb file, after a confirmation and behind a progress dialog.
		settings().getListView().performItemClick(null, 6, 6);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());

		// The date written as when comes back as the same millisecond value.
		assertEquals("Wallet|-1250|Shop|Lunch|null|||soup|" + when + "\n", records());
		assertEquals("Food|Expence|1\nLunch|Food|2\n", tree("Category"));
		assertEquals("Wallet|EUR\n", rows("SELECT a.Desc, c.Iso_code FROM Account a JOIN Currency c ON c._id=a.CurrencyID"));
		Cursor eur = db.getCurrencyByISOcode("EUR");
		assertTrue(eur.moveToFirst());
		// The file's default-currency info replaces the preference with EUR's id.
		assertEquals(eur.getLong(0), Cash_Organizer.app_preferences.getLong("Default_currency", 0));
		// After replacing the data, the app restarts Cash_Organizer.
		assertEquals(Cash_Organizer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void importIcbWritesEachRecordOnceWithItsRates() throws Exception {
		long when = day("dd.MM.yyyy", "05.01.2011");
		// A rate record named EURUSD20110105 with rate 0.8, placed between the account and the
		// transaction.
		write("rates.icb", new Icb().table("Cash Organizer Account").record().str(110, "Wallet").num(104, 7).str(301, "EUR")
				.info("Options", "Default Currency", "EUR")
				.table("Cash Organizer Currency History").record().str(601, "EURUSD20110105").str(1000, "0.8")
				.table("Cash Organizer Transaction").record().str(101, "K1").num(104, 7).date(108, when).num(112, -1250).num(132, 1).toByteArray());
		settings().getListView().performItemClick(null, 6, 6);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());

		assertEquals("Wallet|-1250|null|null|null||||" + when + "\n", records());
		// A single Wallet row shows the account record was written only once.
		assertEquals("Wallet\n", rows("SELECT Desc FROM Account"));
		// Both directions are stored, 0.8 and 1 / 0.8 = 1.25, with USD created with the symbol $.
		assertEquals("EUR|USD|$|0.8\nUSD|EUR|€|1.25\n", rows("SELECT f.Iso_code, t.Iso_code, t.Symbol, x.rate FROM Currency_exchange x"
				+ " JOIN Currency f ON f._id=x.from_currency_id JOIN Currency t ON t._id=x.to_currency_id ORDER BY x._id"));
	}

	/**
	 * Picks date-format item dateformat and confirms it, then confirms the file dialog. idle()
	 * lets the chosen file load before bOK is pressed.
	 */
	ImportQIF_Activity importQif(Intent start, int dateformat) {
		ImportQIF_Activity q = Robolectric.buildActivity(ImportQIF_Activity.class, start).setup().get();
		q.findViewById(R.id.DateLinearLayout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(dateformat);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		q.findViewById(R.id.FileLinearLayout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return q;
	}

	@Test
	public void mainMenuImportsQifAndRecalculatesBalances() throws Exception {
		account("Cash", 5000);
		write("bank.qif", ("!Account\nNCash\nTBank\n^\n!Type:Bank\nD05/01/11\nT-3.00\nPKiosk\n^\n"
				+ "D05/01/11\nT-15.00\nPМагазин\nMLunch\nN12\nC*\nAIvan\nLFood:Lunch/Trip\n^\n"
				+ "D06/01/11\nT-100.00\nL[Savings]\n^\nD06/01/11\nT-5.00\nPKiosk\n^\n"
				+ "D07/01/11\nT-30.00\nPMarket\nSFood:Lunch\n$-20.00\nSHome\nEBulbs\n$-10.00\n^\nD08/01/11\nT2.10\nPRefund\n^\n"
				+ "!Account\nNSavings\nTBank\n^\n!Type:Bank\nD06/01/11\nT100.00\nL[Cash]\n^\n").getBytes("UTF-8"));
		// Main options item 4 starts ImportQIF_Activity for a result, and that intent is reused to
		// hand the result back.
		main.onOptionsItemSelected(new RoboMenuItem(4));
		Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
		ImportQIF_Activity q = importQif(start, 0);
		q.findViewById(R.id.EncodingLinearLayout).performClick();
		// Item 2 of the encoding list is UTF-8, as checked next. The preview then shows the
		// Cyrillic payee decoded.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("UTF-8", ((TextView) q.findViewById(R.id.EncodingTextView)).getText().toString());
		assertTrue(((TextView) q.findViewById(R.id.example_textView)).getText().toString().contains("PМагазин\n"));
		q.findViewById(R.id.bOK).performClick();
		waitFor(q::isFinishing);
		// Passing the finished import's result to main lets it refresh, after which balances are
		// checked.
		shadowOf(main).receiveResult(start, shadowOf(q).getResultCode(), shadowOf(q).getResultIntent());

		// Under date format 0, "D05/01/11" is read as 05.01.11 day first. "Food:Lunch/Trip" gives
		// Lunch under Food with project Trip.
		assertEquals("Cash|-300|Kiosk|null|null||||" + qifDay("05.01.11") + "\n"
				+ "Cash|-1500|Магазин|Lunch|Trip|Ivan|12|Lunch|" + qifDay("05.01.11") + "\n"
				+ "Cash|-10000|null|null|null||||" + qifDay("06.01.11") + "\n"
				+ "Cash|-500|Kiosk|null|null||||" + qifDay("06.01.11") + "\n"
				+ "Cash|-3000|Market|null|null||||" + qifDay("07.01.11") + "\n"
				+ "Cash|210|Refund|null|null||||" + qifDay("08.01.11") + "\n"
				+ "Savings|10000|null|null|null||||" + qifDay("06.01.11") + "\n", records());
		// The Cash record "L[Savings]" and the Savings record "L[Cash]" become one pair, not two.
		assertEquals("Cash|Savings\nSavings|Cash\n", rows(ALT, "-1"));
		assertEquals("-2000|Lunch|\n-1000|Home|Bulbs\n", rows(SPLITS));
		assertEquals("Food|Expence|1\nLunch|Food|2\nHome|Expence|1\n", tree("Category"));
		// Cash: 5000 - 300 - 1500 - 10000 - 500 - 3000 + 210 = -10090.
		assertEquals("Cash|-10090\nSavings|10000\n", rows("SELECT Desc, Balance FROM Account ORDER BY _id"));
		assertTrue(Cash_Organizer.accountMap.containsValue("Savings") && Cash_Organizer.payeeMap.containsValue("Market"));
	}

	@Test
	public void qifDatesFollowEachDateFormat() throws Exception {
		// One date string per format index 0 to 2, and each must be read as 5 January 2011 by its
		// format.
		String[] dates = { "05/01/2011", "11/01/05", "1/ 5'11" };
		for (int format = 0; format < dates.length; format++) {
			// The same file name is rewritten on each pass, so each import reads only its own
			// date.
			write("d.qif", ("!Account\nNCash\nTBank\n^\n!Type:Bank\nD" + dates[format] + "\nT-1.00\n^\n").getBytes("CP1251"));
			ImportQIF_Activity q = importQif(new Intent(main, ImportQIF_Activity.class), format);
			assertEquals(main.getResources().getStringArray(R.array.dateformats)[format],
					((TextView) q.findViewById(R.id.DateTextView)).getText().toString());
			q.findViewById(R.id.bOK).performClick();
			waitFor(q::isFinishing);
		}
		String day = qifDay("05.01.11") + "\n";
		// Three equal Datetime rows show that every format gave the same day.
		assertEquals(day + day + day, rows("SELECT Datetime FROM Transactions"));
	}

	@Test
	public void mainMenuQifWithBlankLinesImportsEveryRecord() throws Exception {
		// Blank lines between records, and splits whose category ends in "/" with no project.
		write("blank.qif", ("!Account\nNCash\nTBank\n^\n\n!Type:Bank\nD05/01/11\nT-3.00\nPKiosk\nLFood/\n^\n\n"
				+ "D06/01/11\nT-5.00\nSFood/\n$-5.00\n\n^\n").getBytes("CP1251"));
		ImportQIF_Activity q = importQif(new Intent(main, ImportQIF_Activity.class), 0);
		q.findViewById(R.id.bOK).performClick();
		waitFor(q::isFinishing);

		assertEquals("Cash|-300|Kiosk|Food|null||||" + qifDay("05.01.11") + "\n"
				+ "Cash|-500|null|null|null||||" + qifDay("06.01.11") + "\n", records());
		// The split keeps the Food category even though its record shows none.
		assertEquals("-500|Food|\n", rows(SPLITS));
	}

	/** Every table Backup writes that the test fills. */
	String dump() {
		String s = "";
		for (String table : new String[] { "Account", "Currency", "Transactions", "SplitTransactions", "Transfers", "Category", "Payee", "Project" })
			s += table + "\n" + rows("SELECT * FROM " + table + " ORDER BY _id");
		return s;
	}

	@Test
	public void backupIsRestoredOverAChangedDatabase() throws Exception {
		// AsyncTasks then run on the calling thread, so backup and restore finish within the menu
		// call plus idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		long cash = account("Cash", 5000);
		long food = db.insertCategory("Food", 1, 0, 0, 1);
		// The note holds a line break and a colon, so the round trip covers such text.
		long t = db.insertTrans_raw(day("dd.MM.yyyy", "05.01.2011"), db.insertPayee("Shop", "", 0), -1250, cash, -2, 0, "", "7", "two\nlines: a", 0, 0, 0, 0);
		db.insertTransSlit(t, -1250, food, db.insertProject("Trip", "", 0, 0, 0, 0), "");
		// The balance is recomputed before the dump, so the saved text includes it.
		db.recalcAccountBalance(cash);
		String saved = dump();

		main.onOptionsItemSelected(new RoboMenuItem(2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.Successfully_stored_backup_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The data is changed after the backup, so the restore has something to undo.
		account("Bank", 100);
		db.deleteTrans(t);

		main.onOptionsItemSelected(new RoboMenuItem(3));
		// Item 0 of the file list picks the backup just written.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.Successfully_restored_backup_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(saved, dump());

		// A cut-off backup is refused and leaves the data as it was.
		File ica = Environment.getExternalStorageDirectory().listFiles((dir, n) -> n.endsWith(".ica"))[0];
		byte[] whole = Files.readAllBytes(ica.toPath());
		// Only the first half of the bytes is kept, which the restore must reject.
		write(ica.getName(), Arrays.copyOf(whole, whole.length / 2));
		main.onOptionsItemSelected(new RoboMenuItem(3));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.Illegal_ica_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(saved, dump());
	}

	@Test
	public void qifWithoutAccountGoesToThePickedAccount() throws Exception {
		account("Cash", 0);
		account("Bank", 0);
		// The file has no !Account block, so the import must ask which account to use.
		write("one.qif", "!Type:Bank\nD05/01/11\nT-15.00\nPShop\n^\n".getBytes("CP1251"));
		ImportQIF_Activity q = importQif(new Intent(main, ImportQIF_Activity.class), 0);
		q.findViewById(R.id.bOK).performClick();
		// The import runs on its own until it shows the Select_Account dialog.
		waitFor(() -> q.getString(R.string.Select_Account).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(q).getNextStartedActivityForResult().intent;
		AccountSelectList picker = Robolectric.buildActivity(AccountSelectList.class, pick).setup().get();
		// Position 1 is Bank, the second account created.
		picker.getListView().performItemClick(null, 1, 1);
		// Handing the picker's result back lets the import go on and finish.
		shadowOf(q).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitFor(q::isFinishing);
		assertEquals("Bank|-1500|Shop|null|null||||" + qifDay("05.01.11") + "\n", records());
	}
}
