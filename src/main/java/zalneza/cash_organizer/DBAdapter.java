/*
 * Wraps one SQLite database behind insert, query, update and delete methods: accounts,
 * transactions with running balances, splits, transfers, scheduled transactions and their repeats
 * and exceptions, currencies and exchange rates, categories, payees, projects, budgets and saved
 * reports. The nested DatabaseHelper builds the schema. open() must be called before the other
 * methods, which all work through the db handle it sets; close() releases it. Query methods return
 * live Cursors that the caller must close, and several methods here read cursors by column
 * position, so projection orders are part of the contract. Transaction edits keep each row's
 * per-account running Balance and the Account.Balance total in step, inside SQLite transactions.
 */
package zalneza.cash_organizer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {

	/**
	 * Column names for the tables below. Many constants in different groups hold the same string,
	 * such as "_id", "Desc" or "Note", so a method may build its SQL with one group's constant
	 * against another group's table and still name the right column.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_DESC = "Desc";
	public static final String KEY_NOTE = "Note";
	public static final String KEY_CURRENCYID = "CurrencyID";
	public static final String KEY_BALANCE = "Balance";
	public static final String KEY_BEGINBALANCE = "BeginBalance";
	public static final String KEY_MINBALANCE = "BalonBalance";
	public static final String KEY_CLOSED = "Closed";

	/**
	 * Columns of Transactions. Desc here is an integer, not text: getScheduledTrans reads back
	 * rows with Desc -2, and the balance-keeping code counts only rows with Desc >= -1.
	 */
	public static final String KEY_TRANS_DESC = "Desc";
	public static final String KEY_TRANS_ROWID = "_id";
	public static final String KEY_TRANS_DATETIME = "Datetime";
	public static final String KEY_TRANS_PAYEE_ID = "Payee_id";
	public static final String KEY_TRANS_AMOUNT = "Amount";
	public static final String KEY_TRANS_CATEGIRY_ID = "Category_id";
	public static final String KEY_TRANS_ACCOUNT_ID = "Account_id";
	public static final String KEY_TRANS_PROGECT_ID = "Project_id";
	public static final String KEY_TRANS_CONTACT = "Contact";
	public static final String KEY_TRANS_NUMBER = "Number";
	public static final String KEY_TRANS_NOTE = "Note";
	/**
	 * Running balance of the row's account after this row, in Datetime then _id order. The
	 * balance-keeping methods rewrite it whenever an earlier row of the same account changes.
	 */
	public static final String KEY_TRANS_BALANCE = "Balance";
	public static final String KEY_TRANS_ALTAMOUNT = "AltAmount";
	public static final String KEY_TRANS_ALTCURRENCYID = "AltCurrencyID";

	/**
	 * Split lines of one transaction, tied to it through Transaction_id.
	 */
	public static final String KEY_SPLIT_ROWID = "_id";
	public static final String KEY_SPLIT_TRANS_ID = "Transaction_id";
	public static final String KEY_SPLIT_AMOUNT = "Amount";
	public static final String KEY_SPLIT_CATEGIRY_ID = "Category_id";
	public static final String KEY_SPLIT_PROGECT_ID = "Project_id";
	public static final String KEY_SPLIT_NOTE = "Note";

	/**
	 * Category and Project rows form a tree through Parent. getAllCategoryByParentId and
	 * getProjectByParentId each list one level of that tree.
	 */
	public static final String KEY_CATEGORY_ROWID = "_id";
	public static final String KEY_CATEGORY_DESC = "Desc";
	public static final String KEY_CATEGORY_PARENT = "Parent";
	public static final String KEY_CATEGORY_CHILD = "Child";
	public static final String KEY_CATEGORY_TYPE = "Type";
	public static final String KEY_CATEGORY_LEVEL = "Level";

	public static final String KEY_CURRENCY_ROWID = "_id";
	public static final String KEY_CURRENCY_DESC = "Desc";
	public static final String KEY_CURRENCY_ISOCODE = "Iso_code";
	public static final String KEY_CURRENCY_SYMBOL = "Symbol";
	public static final String KEY_CURRENCY_DECIMAL = "Decimal";

	/**
	 * A rate row holds one conversion factor from one currency to another at a Datetime.
	 * insertCurrencyRate and updateCurrencyRate both store a pair of rows: the given rate and its
	 * reciprocal in the opposite direction.
	 */
	public static final String KEY_CURRENCY_EXCHANGE_ROWID = "_id";
	public static final String KEY_CURRENCY_EXCHANGE_FROM_ID = "from_currency_id";
	public static final String KEY_CURRENCY_EXCHANGE_TO_ID = "to_currency_id";
	public static final String KEY_CURRENCY_EXCHANGE_RATE = "rate";
	public static final String KEY_CURRENCY_EXCHANGE_DATE = "Datetime";

	public static final String KEY_PROJECT_ROWID = "_id";
	public static final String KEY_PROJECT_DESC = "Desc";
	public static final String KEY_PROJECT_NOTE = "Note";
	public static final String KEY_PROJECT_PARENT = "Parent";
	public static final String KEY_PROJECT_CHILD = "Child";
	public static final String KEY_PROJECT_TYPE = "Type";
	public static final String KEY_PROJECT_LEVEL = "Level";

	/**
	 * An account group has no row of its own. It is the set of AccountGroup rows that share one
	 * Desc, one row per member account. Budget groups and scheduled transaction groups are built
	 * the same way.
	 */
	public static final String KEY_ACCOUNT_GROUP_ROWID = "_id";
	public static final String KEY_ACCOUNT_GROUP_DESC = "Desc";
	public static final String KEY_ACCOUNT_GROUP_ACCOUNT_ID = "Account_id";

	public static final String KEY_BUDGET_GROUP_ROWID = "_id";
	public static final String KEY_BUDGET_GROUP_DESC = "Desc";
	public static final String KEY_BUDGET_GROUP_TYPE = "Type";
	public static final String KEY_BUDGET_GROUP_ACCOUNT_ID = "Account_id";

	public static final String KEY_BUDGET_ROWID = "_id";
	public static final String KEY_BUDGET_DESC = "Desc";
	public static final String KEY_BUDGET_CATEGIRY_ID = "Category_id";
	public static final String KEY_BUDGET_AMOUNT = "Amount";
	public static final String KEY_BUDGET_PERIOD = "Period";
	public static final String KEY_BUDGET_GROUPDESC = "GroupDesc";
	public static final String KEY_BUDGET_TO_ACCOUNT_ID = "To_Account_id";

	/**
	 * One row per budget and month, holding that month's amount and keyed by Budget_id.
	 */
	public static final String KEY_BUDGET_MONTH_AMOUNTS_ROWID = "_id";
	public static final String KEY_BUDGET_MONTH_AMOUNTS_BUDGET_ID = "Budget_id";
	public static final String KEY_BUDGET_MONTH_AMOUNTS_MONTH = "Month";
	public static final String KEY_BUDGET_MONTH_AMOUNTS_AMOUNT = "Amount";

	/**
	 * getTransExceptionByTransIdDate reads the rows with Flags >= 0. A row with Flags < 0 carries
	 * the last date written by setTransExceptionLastDate.
	 */
	public static final String KEY_TRANS_EXCEPTION_ROWID = "_id";
	public static final String KEY_TRANS_EXCEPTION_DATETIME = "Datetime";
	public static final String KEY_TRANS_EXCEPTION_TRANS_ID = "Transaction_id";
	public static final String KEY_TRANS_EXCEPTION_AMOUNT = "Amount";
	public static final String KEY_TRANS_EXCEPTION_FLAGS = "Flags";

	/**
	 * Repeat settings of one scheduled transaction, found by Transaction_id.
	 */
	public static final String KEY_SCHEDULED_TRANS_REPEAT_ROWID = "_id";
	public static final String KEY_SCHEDULED_TRANS_REPEAT_TRANS_ID = "Transaction_id";
	public static final String KEY_SCHEDULED_TRANS_REPEAT_PERIODTYPE = "PeriodType";
	public static final String KEY_SCHEDULED_TRANS_REPEAT_REPEATNUM = "RepeatNum";
	public static final String KEY_SCHEDULED_TRANS_REPEAT_FLAGS = "Flags";

	public static final String KEY_SCHEDULED_TRANS_GROUP_ROWID = "_id";
	public static final String KEY_SCHEDULED_TRANS_GROUP_DESC = "Desc";
	public static final String KEY_SCHEDULED_TRANS_GROUP_TRANS_ID = "Transaction_id";

	public static final String KEY_PAYEE_ROWID = "_id";
	public static final String KEY_PAYEE_DESC = "Desc";
	public static final String KEY_PAYEE_NOTE = "Note";
	public static final String KEY_PAYEE_TYPE = "Type";

	/**
	 * Links a payee to one transaction id. setPayeeTemplate fills it from that payee's latest
	 * dated transaction.
	 */
	public static final String KEY_PAYEE_TEMPLATE_ROWID = "_id";
	public static final String KEY_PAYEE_TEMPLATE_PAYEE_ID = "Payee_id";
	public static final String KEY_PAYEE_TEMPLATE_TRANS_ID = "Transaction_id";

	/**
	 * Sort column shared by Account and MyReports. getAllAccouts and getAllAccoutsByGroup order
	 * accounts by it.
	 */
	public static final String KEY_SORT = "Sort";

	public static final String KEY_MY_REPORTS_ROWID = "_id";
	public static final String KEY_MY_REPORTS_REPORT = "Report";
	public static final String KEY_MY_REPORTS_NAME = "Name";
	public static final String KEY_MY_REPORTS_DESC = "Desc";
	public static final String KEY_MY_REPORTS_SELECTION = "Selection";
	public static final String KEY_MY_REPORTS_SELECTIONARGS = "SelectionArgs";
	public static final String KEY_MY_REPORTS_SORT = "Sort";

	public static final String KEY_WIDGET_ACCOUNTS_BUDGETS_ROWID = "_id";
	public static final String KEY_WIDGET_ACCOUNTS_BUDGETS_ACCOUNT_ID = "Account_id";
	public static final String KEY_WIDGET_ACCOUNTS_BUDGETS_BUDGET_DESC = "BudgetDesc";

	private static final String TAG = "DBAdapter";

	private static final String DATABASE_NAME = "CachOrganizerDB";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
	 * file is opened.
	 */
	private static final int DATABASE_VERSION = 3;

	private static final String ACCOUNT_TABLE = "Account";

	public static final String TRANS_TABLE = "Transactions";

	private static final String TRANS_SPLIT_TABLE = "SplitTransactions";

	private static final String TRANSF_TABLE = "Transfers";

	private static final String SPLIT_TRANSF_TABLE = "SplitTransfers";

	private static final String CATEGORY_TABLE = "Category";

	private static final String PROJECT_TABLE = "Project";

	private static final String SCHEDULED_TRANS_REPEAT_TABLE = "ScheduledTransRepeat";

	private static final String SCHEDULED_TRANS_GROUP_TABLE = "ScheduledTransGroup";

	private static final String PAYEE_TABLE = "Payee";

	private static final String PAYEE_TEMPLATE_TABLE = "PayeeTemplate";

	private static final String CURRENCY_TABLE = "Currency";

	private static final String CURRENCY_EXCHANGE_TABLE = "Currency_exchange";

	private static final String TRANS_EXCEPTION_TABLE = "TransException";

	private static final String ACCOUNT_GROUP_TABLE = "AccountGroup";

	/**
	 * Every create statement uses "if not exists", so onCreate can be run again from onUpgrade
	 * without failing on tables that already exist. Balance holds the account's current total.
	 * BeginBalance is the starting value that the running balances are built from.
	 */
	private static final String ACCOUNT_TABLE_CREATE = "create table if not exists "
			+ ACCOUNT_TABLE
			+ " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_DESC
			+ " text not null,"
			+ KEY_NOTE
			+ " text,"
			+ KEY_CURRENCYID
			+ " integer,"
			+ KEY_BALANCE
			+ " long,"
			+ KEY_BEGINBALANCE
			+ " long,"
			+ KEY_MINBALANCE
			+ " long,"
			+ KEY_CLOSED
			+ " bool,"
			+ KEY_SORT
			+ " integer);";

	private static final String ACCOUNT_GROUP_TABLE_CREATE = "create table if not exists "
			+ ACCOUNT_GROUP_TABLE
			+ " ("
			+ KEY_ACCOUNT_GROUP_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_ACCOUNT_GROUP_DESC
			+ " text not null,"
			+ KEY_ACCOUNT_GROUP_ACCOUNT_ID + " long not null);";

	/**
	 * Amounts and balances are whole numbers. SQLite gives the declared type "long" integer
	 * affinity. Balance defaults to 0 until a balance-keeping method sets it.
	 */
	private static final String TRANS_TABLE_CREATE = "create table if not exists "
			+ TRANS_TABLE
			+ " ("
			+ KEY_TRANS_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_TRANS_DATETIME
			+ " long not null,"
			+ KEY_TRANS_PAYEE_ID
			+ " long not null,"
			+ KEY_TRANS_AMOUNT
			+ " long not null default 0,"
			+ KEY_TRANS_ACCOUNT_ID
			+ " long not null,"
			+ KEY_TRANS_CATEGIRY_ID
			+ " long not null default 0,"
			+ KEY_TRANS_PROGECT_ID
			+ " long not null default 0,"
			+ KEY_TRANS_CONTACT
			+ " text,"
			+ KEY_TRANS_NUMBER
			+ " text,"
			+ KEY_TRANS_NOTE
			+ " text,"
			+ KEY_TRANS_DESC
			+ " integer not null default 0,"
			+ KEY_TRANS_BALANCE
			+ " long not null default 0,"
			+ KEY_TRANS_ALTAMOUNT
			+ " long not null default 0,"
			+ KEY_TRANS_ALTCURRENCYID + " integer);";

	/**
	 * Index on Datetime for date-ordered scans. The next statement adds an index on _id together
	 * with Datetime, the order in which running balances are walked.
	 */
	private static final String TRANS_INDX_CREATE = "create index if not exists "
			+ "transactions_dt_idx" + " ON " + TRANS_TABLE + " ("
			+ KEY_TRANS_DATETIME + ");";

	private static final String TRANS_INDX_CREATE_1 = "create index if not exists "
			+ "transactions_dt_idx_1"
			+ " ON "
			+ TRANS_TABLE
			+ " ("
			+ KEY_TRANS_ROWID + ", " + KEY_TRANS_DATETIME + ");";

	private static final String TRANS_INDX_CREATE_2 = "create index if not exists "
			+ "transactions_dt_idx_1"
			+ " ON "
			+ TRANS_TABLE
			+ " ("
			+ KEY_TRANS_ACCOUNT_ID
			+ ", "
			+ KEY_TRANS_ROWID
			+ ", " + KEY_TRANS_DATETIME + ");";

	private static final String TRANS_SPLIT_TABLE_CREATE = "create table if not exists "
			+ TRANS_SPLIT_TABLE
			+ " ("
			+ KEY_SPLIT_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_SPLIT_TRANS_ID
			+ " long not null,"
			+ KEY_SPLIT_AMOUNT
			+ " long not null default 0,"
			+ KEY_SPLIT_CATEGIRY_ID
			+ " long not null default 0,"
			+ KEY_SPLIT_PROGECT_ID
			+ " long not null default 0," + KEY_SPLIT_NOTE + " text);";

	/**
	 * Links a From transaction id to a To transaction id. These column names appear as string
	 * literals here and in insertTransf, deleteTransf and getTransfByTrans, so renaming a column
	 * means changing all of those places.
	 */
	private static final String TRANSF_TABLE_CREATE = "create table if not exists "
			+ TRANSF_TABLE
			+ " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement,"
			+ "From_Transaction_id"
			+ " long not null,"
			+ "To_Transaction_id"
			+ " long not null);";

	/**
	 * Links a split line id to a transaction id. The literal column names are repeated in the
	 * split transfer methods, so they must change together.
	 */
	private static final String SPLIT_TRANSF_TABLE_CREATE = "create table if not exists "
			+ SPLIT_TRANSF_TABLE
			+ " ("
			+ KEY_ROWID
			+ " integer primary key autoincrement,"
			+ "From_Split_id"
			+ " long not null,"
			+ "To_Transaction_id" + " long not null);";

	private static final String SCHEDULED_TRANS_REPEAT_TABLE_CREATE = "create table if not exists "
			+ SCHEDULED_TRANS_REPEAT_TABLE
			+ " ("
			+ KEY_SCHEDULED_TRANS_REPEAT_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_SCHEDULED_TRANS_REPEAT_TRANS_ID
			+ " long not null,"
			+ KEY_SCHEDULED_TRANS_REPEAT_PERIODTYPE
			+ " long not null,"
			+ KEY_SCHEDULED_TRANS_REPEAT_REPEATNUM
			+ " long not null,"
			+ KEY_SCHEDULED_TRANS_REPEAT_FLAGS + " long not null);";

	private static final String SCHEDULED_TRANS_GROUP_TABLE_CREATE = "create table if not exists "
			+ SCHEDULED_TRANS_GROUP_TABLE
			+ " ("
			+ KEY_SCHEDULED_TRANS_GROUP_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_SCHEDULED_TRANS_GROUP_DESC
			+ " text not null,"
			+ KEY_SCHEDULED_TRANS_GROUP_TRANS_ID + " long not null);";

	private static final String TRANS_EXCEPTION_TABLE_CREATE = "create table if not exists "
			+ TRANS_EXCEPTION_TABLE
			+ " ("
			+ KEY_TRANS_EXCEPTION_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_TRANS_EXCEPTION_DATETIME
			+ " long not null,"
			+ KEY_TRANS_EXCEPTION_TRANS_ID
			+ " long not null,"
			+ KEY_TRANS_EXCEPTION_AMOUNT
			+ " long not null default 0,"
			+ KEY_TRANS_EXCEPTION_FLAGS + " long not null);";

	/**
	 * Decimal stores the number of decimal places for the currency as an integer.
	 */
	private static final String CURRENCY_TABLE_CREATE = "create table if not exists "
			+ CURRENCY_TABLE
			+ " ("
			+ KEY_CURRENCY_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_CURRENCY_DESC
			+ " text not null,"
			+ KEY_CURRENCY_ISOCODE
			+ " text not null,"
			+ KEY_CURRENCY_SYMBOL
			+ " text not null,"
			+ KEY_CURRENCY_DECIMAL + " integer not null);";

	private static final String CURRENCY_EXCHANGE_TABLE_CREATE = "create table if not exists "
			+ CURRENCY_EXCHANGE_TABLE
			+ " ("
			+ KEY_CURRENCY_EXCHANGE_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_CURRENCY_EXCHANGE_FROM_ID
			+ " integer not null,"
			+ KEY_CURRENCY_EXCHANGE_TO_ID
			+ " integer not null,"
			+ KEY_CURRENCY_EXCHANGE_RATE
			+ " double not null,"
			+ KEY_CURRENCY_EXCHANGE_DATE
			+ " long not null);";

	/**
	 * Parent, Child, Type and Level all default to 0 when an insert omits them.
	 */
	private static final String CATEGORY_TABLE_CREATE = "create table if not exists "
			+ CATEGORY_TABLE
			+ " ("
			+ KEY_CATEGORY_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_CATEGORY_DESC
			+ " text not null,"
			+ KEY_CATEGORY_PARENT
			+ " integer not null default 0,"
			+ KEY_CATEGORY_CHILD
			+ " integer not null default 0,"
			+ KEY_CATEGORY_TYPE
			+ " integer not null default 0, "
			+ KEY_CATEGORY_LEVEL + " integer not null default 0);";

	private static final String PAYEE_TABLE_CREATE = "create table if not exists "
			+ PAYEE_TABLE
			+ " ("
			+ KEY_PAYEE_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_PAYEE_DESC
			+ " text not null,"
			+ KEY_PAYEE_NOTE
			+ " text," + KEY_PAYEE_TYPE + " integer not null default 0);";

	private static final String PAYEE_TEMPLATE_TABLE_CREATE = "create table if not exists "
			+ PAYEE_TEMPLATE_TABLE
			+ " ("
			+ KEY_PAYEE_TEMPLATE_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_PAYEE_TEMPLATE_PAYEE_ID
			+ " long not null,"
			+ KEY_PAYEE_TEMPLATE_TRANS_ID + " long not null);";

	private static final String PROJECT_TABLE_CREATE = "create table if not exists "
			+ PROJECT_TABLE
			+ " ("
			+ KEY_PROJECT_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_PROJECT_DESC
			+ " text not null,"
			+ KEY_PROJECT_NOTE
			+ " text,"
			+ KEY_PROJECT_PARENT
			+ " integer not null default 0,"
			+ KEY_PROJECT_CHILD
			+ " integer not null default 0,"
			+ KEY_PROJECT_TYPE
			+ " integer not null default 0,"
			+ KEY_PROJECT_LEVEL + " integer not null default 0);";

	private static final String BUDGET_GROUP_TABLE = "BudgetGroup";

	private static final String BUDGET_GROUP_TABLE_CREATE = "create table if not exists "
			+ BUDGET_GROUP_TABLE
			+ " ("
			+ KEY_BUDGET_GROUP_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_BUDGET_GROUP_DESC
			+ " text not null,"
			+ KEY_BUDGET_GROUP_TYPE
			+ " int not null,"
			+ KEY_BUDGET_GROUP_ACCOUNT_ID + " long not null);";

	private static final String BUDGET_TABLE = "Budget";

	/**
	 * GroupDesc names the budget group the row belongs to. updateBudgetGroup rewrites it when a
	 * group is renamed, and deleteBudget deletes rows by it.
	 */
	private static final String BUDGET_TABLE_CREATE = "create table if not exists "
			+ BUDGET_TABLE
			+ " ("
			+ KEY_BUDGET_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_BUDGET_DESC
			+ " text not null,"
			+ KEY_BUDGET_CATEGIRY_ID
			+ " long not null,"
			+ KEY_BUDGET_AMOUNT
			+ " long not null default 0,"
			+ KEY_BUDGET_PERIOD
			+ " integer not null default 0,"
			+ KEY_BUDGET_GROUPDESC
			+ " text not null,"
			+ KEY_BUDGET_TO_ACCOUNT_ID + " long not null);";

	private static final String BUDGET_MONTH_AMOUNTS_TABLE = "BudgetMonthAmounts";

	private static final String BUDGET_MONTH_AMOUNTS_TABLE_CREATE = "create table if not exists "
			+ BUDGET_MONTH_AMOUNTS_TABLE
			+ " ("
			+ KEY_BUDGET_MONTH_AMOUNTS_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_BUDGET_MONTH_AMOUNTS_BUDGET_ID
			+ " long not null,"
			+ KEY_BUDGET_MONTH_AMOUNTS_MONTH
			+ " integer not null,"
			+ KEY_BUDGET_MONTH_AMOUNTS_AMOUNT + " long not null default 0);";

	private static final String UPDATE_TRANS_TABLE = "UPDATE " + TRANS_TABLE
			+ " SET " + KEY_TRANS_BALANCE + " = (SELECT SUM(b."
			+ KEY_TRANS_AMOUNT + ") FROM " + TRANS_TABLE + " AS b" + " WHERE (("
			+ "(b." + KEY_TRANS_DATETIME + " <= " + TRANS_TABLE + "."
			+ KEY_TRANS_DATETIME + ") AND (b." + KEY_TRANS_ROWID + " <= "
			+ TRANS_TABLE + "." + KEY_TRANS_ROWID + ")) AND (b."
			+ KEY_TRANS_ACCOUNT_ID + " = " + TRANS_TABLE + "."
			+ KEY_TRANS_ACCOUNT_ID + ")));";

	private static final String UPDATE_ACOUNT_BALANCE = "UPDATE " + ACCOUNT_TABLE + " SET " + KEY_BALANCE + " = (SELECT b." + KEY_TRANS_BALANCE
			+ " FROM " + TRANS_TABLE + " AS b WHERE b." + KEY_TRANS_ACCOUNT_ID + " = " + ACCOUNT_TABLE + "." + KEY_ROWID + " ORDER BY b." + KEY_TRANS_DATETIME
			+ " ASC, b." + KEY_TRANS_ROWID + " ASC LIMIT 1);";

	private static final String MY_REPORTS_TABLE = "MyReports";

	/**
	 * Saved report definitions. Selection and SelectionArgs are stored as text and returned
	 * unchanged. Every column except the id is not null, so an insert with a null value for any of
	 * them fails.
	 */
	private static final String MY_REPORTS_TABLE_CREATE = "create table if not exists "
			+ MY_REPORTS_TABLE + " (" + KEY_MY_REPORTS_ROWID + " integer primary key autoincrement," + KEY_MY_REPORTS_REPORT
			+ " text not null," + KEY_MY_REPORTS_NAME + " text not null," + KEY_MY_REPORTS_DESC + " text not null,"
			+ KEY_MY_REPORTS_SELECTION + " text not null," + KEY_MY_REPORTS_SELECTIONARGS + " text not null," + KEY_SORT
			+ " long not null default 0" + ");";

	private static final String WIDGET_ACCOUNTS_BUDGETS_TABLE = "WidgetAccountsBudgets";

	private static final String WIDGET_ACCOUNTS_BUDGETS_TABLE_CREATE = "create table if not exists "
			+ WIDGET_ACCOUNTS_BUDGETS_TABLE
			+ " ("
			+ KEY_WIDGET_ACCOUNTS_BUDGETS_ROWID
			+ " integer primary key autoincrement,"
			+ KEY_WIDGET_ACCOUNTS_BUDGETS_ACCOUNT_ID
			+ " long not null,"
			+ "Desc"
			+ " text not null" + ");";


	/**
	 * Kept for deleteDatabase, which removes the database file through it.
	 */
	private final Context context;

	/**
	 * Owns the connection. db is only the handle that open() obtained from it.
	 */
	private DatabaseHelper DBHelper;
	/**
	 * Null until open() runs. Every query and write method dereferences it, so calling one of them
	 * before open() throws a NullPointerException.
	 */
	private SQLiteDatabase db;
  int id=0;

	/**
	 * Only creates the helper. The database file is not opened or created until open() asks for a
	 * writable database.
	 */
	public DBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * Opens or creates the file named DATABASE_NAME, then calls onCreate for a new file or
	 * onUpgrade when the stored version is older than DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Creates every table and index in one pass. SQLiteOpenHelper calls it once for a new
		 * file, and onUpgrade calls it again; there the "if not exists" clauses turn existing
		 * tables into no-ops.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(ACCOUNT_TABLE_CREATE);
			db.execSQL(ACCOUNT_GROUP_TABLE_CREATE);
			db.execSQL(CURRENCY_TABLE_CREATE);
			db.execSQL(CURRENCY_EXCHANGE_TABLE_CREATE);
			// Transactions is created before the index statements that follow, because they refer
			// to it.
			db.execSQL(TRANS_TABLE_CREATE);
			db.execSQL(TRANS_INDX_CREATE);
			db.execSQL(TRANS_INDX_CREATE_1);
			db.execSQL(TRANS_INDX_CREATE_2);
			db.execSQL(TRANS_SPLIT_TABLE_CREATE);
			db.execSQL(TRANSF_TABLE_CREATE);
			db.execSQL(SPLIT_TRANSF_TABLE_CREATE);
			db.execSQL(SCHEDULED_TRANS_REPEAT_TABLE_CREATE);
			db.execSQL(SCHEDULED_TRANS_GROUP_TABLE_CREATE);
			db.execSQL(TRANS_EXCEPTION_TABLE_CREATE);
			db.execSQL(CATEGORY_TABLE_CREATE);
			db.execSQL(PAYEE_TABLE_CREATE);
			db.execSQL(PAYEE_TEMPLATE_TABLE_CREATE);
			db.execSQL(PROJECT_TABLE_CREATE);
			db.execSQL(BUDGET_GROUP_TABLE_CREATE);
			db.execSQL(BUDGET_TABLE_CREATE);
			db.execSQL(BUDGET_MONTH_AMOUNTS_TABLE_CREATE);
			db.execSQL(MY_REPORTS_TABLE_CREATE);
			db.execSQL(WIDGET_ACCOUNTS_BUDGETS_TABLE_CREATE);
		}

		/**
		 * Logs the version change, then runs onCreate again. Tables missing from the old file are
		 * added. Existing tables keep their columns and rows, since nothing is dropped or altered.
		 * As a result, a column added to an existing create statement does not reach databases
		 * that already have that table.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			onCreate(db);
		}
	}

	/**
	 * Gets the writable handle and stores it in db. Returns this so a caller can chain new
	 * DBAdapter(ctx).open(). Throws SQLException when the database cannot be opened.
	 */
	public DBAdapter open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the helper's database. db still points to the closed handle, so open() must be called
	 * again before any further use.
	 */
	public void close() {
		DBHelper.close();
	}

	/**
	 * Exposes the open handle so callers can run their own queries. Returns null before open().
	 */
	public SQLiteDatabase db() {
		return db;
	}

	// Deletes the database file
	public void deleteDatabase() {
		// Closes the helper and the handle before removing the file. After this, open() creates a
		// new empty database through onCreate.
		DBHelper.close();
		db.close();
		// The literal is the same name as DATABASE_NAME.
		context.deleteDatabase("CachOrganizerDB");
	}

	// ---insert Accounts model into a Account table---
	public long insertAccount(String desc, String note, long currencyID,
			long balance, long beginBalance, long minBalance, boolean closed,
			int sort) {
		// Returns the new row id, or -1 when an account with the same Desc already exists. The
		// name check and the insert share one SQLite transaction.
		long count;
		try {
			db.beginTransaction();
			Cursor a = getAccoutId(desc);
			int found = a.getCount();
			a.close();
			// Returning from inside try still runs endTransaction. setTransactionSuccessful was
			// not called, so the transaction is rolled back, and it holds no writes at that point.
			if (found > 0)
				return -1;

			ContentValues initialValues = new ContentValues();

			initialValues.put(KEY_DESC, desc);
			initialValues.put(KEY_NOTE, note);
			initialValues.put(KEY_CURRENCYID, currencyID);
			initialValues.put(KEY_BALANCE, balance);
			initialValues.put(KEY_BEGINBALANCE, beginBalance);
			initialValues.put(KEY_MINBALANCE, minBalance);
			// A boolean is stored as 1 or 0, which the Closed<=? filters in getAllAccouts and
			// getAllAccoutsByGroup depend on.
			initialValues.put(KEY_CLOSED, closed);
			initialValues.put(KEY_SORT, sort);
			count = db.insert(ACCOUNT_TABLE, null, initialValues);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---updates a Account ---
	public long updateAccount(long rowId, String desc, String note,
			long currencyID, long balance, long beginBalance, long minBalance,
			boolean closed, int sort) {
		// Writes every field of the account and rebuilds the running Balance of each of its rows
		// with Desc >= -1, starting from the given beginBalance. The balance argument is replaced
		// by the last running total, or by beginBalance when the account has no rows. Returns the
		// number of Account rows updated.
		long _bal;
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_DESC, desc);
		initialValues.put(KEY_NOTE, note);
		initialValues.put(KEY_CURRENCYID, currencyID);
		initialValues.put(KEY_BALANCE, balance);
		initialValues.put(KEY_BEGINBALANCE, beginBalance);
		initialValues.put(KEY_MINBALANCE, minBalance);
		initialValues.put(KEY_CLOSED, closed);
		initialValues.put(KEY_SORT, sort);
		db.beginTransaction();
		int count;
		try {
			Cursor t = getTransByAccount(rowId);
			_bal = beginBalance;
			if (t.moveToFirst()) {
				do {
					// Column 3 of getTransByAccount is Amount and column 0 is _id. Example:
					// beginBalance 100 with rows of 20 then -50 gives running balances 120 and 70,
					// and the account Balance becomes 70.
					_bal = _bal + t.getLong(3);
					db.execSQL("UPDATE " + TRANS_TABLE + " SET "
							+ KEY_TRANS_BALANCE + "=" + Long.toString(_bal)
							+ " WHERE " + TRANS_TABLE + "." + KEY_ROWID + "="
							+ Long.toString(t.getLong(0)) + ";");
				} while (t.moveToNext());
				initialValues.put(KEY_BALANCE, _bal);
			}
			t.close();
			// Also covers the case with no rows, where _bal is still beginBalance.
			initialValues.put(KEY_BALANCE, _bal);
			count = db.update(ACCOUNT_TABLE, initialValues, KEY_ROWID + "=?",
					new String[] { String.valueOf(rowId) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---updates a Account blance only---
	public long updateAccountBalance(long rowId, long balance) {
		// Sets only the Balance column and touches no transaction row. The balance-keeping
		// transaction methods call it with their final running total, inside their own
		// transaction. Returns 0 for an unknown id.
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_BALANCE, balance);
		return db.update(ACCOUNT_TABLE, initialValues, KEY_ROWID + "=?",
				new String[] { String.valueOf(rowId) });
	}

	// ---updates a Account begin balance only---
	public long updateAccountBeginBalance(long rowId, long begin_balance) {
		// Changing BeginBalance on its own leaves every stored running balance unchanged.
		// recalcAccountBalance rebuilds them from the new value.
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_BEGINBALANCE, begin_balance);
		return db.update(ACCOUNT_TABLE, initialValues, KEY_ROWID + "=?",
				new String[] { String.valueOf(rowId) });
	}


	// ---recalculates the running balances of an Account from its begin balance---
	public long recalcAccountBalance(long accountID) {
		// Rebuilds the running balances of one account from its stored BeginBalance, which is
		// column 5 of getAccout, then sets Balance to the final total. Returns -1 when the account
		// does not exist and 1 otherwise.
		long _bal;

		db.beginTransaction();
		try {
			Cursor a = getAccout(accountID);
			if (a.moveToFirst()) {
				_bal = a.getLong(5);
				a.close();
			} else {
				a.close();
				return -1;
			}

			Cursor t = getTransByAccount(accountID);
			if (t.moveToFirst()) {
				do {
					// Each row's Balance becomes the begin balance plus the Amounts of that row
					// and every earlier row of the account, in Datetime then _id order.
					_bal = _bal + t.getLong(3);
					db.execSQL("UPDATE " + TRANS_TABLE + " SET "
							+ KEY_TRANS_BALANCE + "=" + Long.toString(_bal)
							+ " WHERE " + TRANS_TABLE + "." + KEY_ROWID + "="
							+ Long.toString(t.getLong(0)) + ";");
				} while (t.moveToNext());
			}
			t.close();
			updateAccountBalance(accountID, _bal);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return 1;
	}

	// ---updates a Account sort only---
	public long updateAccountSort(long rowId, int sort) {
		// Sets only Sort, which decides the order of the account lists.
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_SORT, sort);
		return db.update(ACCOUNT_TABLE, initialValues, KEY_ROWID + "=?",
				new String[] { String.valueOf(rowId) });
	}

	// ---deletes a particular Accound---
	public long deleteAccount(long rowId) {
		// Removes an account together with its split lines, its transactions, its account group
		// memberships and its budget group rows, all in one transaction. Returns the number of
		// Account rows deleted.
		long count;
		db.beginTransaction();
		try {
			String[] sid = { String.valueOf(rowId) };
			// Split lines are deleted first. They are found through the account's transaction ids,
			// and the next delete removes those transactions.
			db.delete(
					TRANS_SPLIT_TABLE,
					KEY_SPLIT_TRANS_ID
							+ " IN (SELECT "
							+ TRANS_TABLE
							+ "."
							+ KEY_TRANS_ROWID
							+ " FROM "
							+ TRANS_TABLE
							+ " WHERE "
							+ TRANS_TABLE
							+ "." + KEY_TRANS_ACCOUNT_ID + " =?)", sid);
			db.delete(TRANS_TABLE, KEY_TRANS_ACCOUNT_ID + "=?", sid);
			// Both helpers begin their own transactions. On Android these nest inside this one, so
			// their deletes commit or roll back together with it.
			deleteAccountFromAccountGroup(rowId);
			deleteAccountFromBudgetGroup(rowId);

			count = db.delete(ACCOUNT_TABLE, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---deletes all Accounts without returning the cursor---
	public int deleteAllAccount() {
		int count;
		// Passing "1" as the where clause deletes every row and makes delete return the number of
		// rows removed. The other deleteAll methods use the same pattern.
		count = db.delete(ACCOUNT_TABLE, "1", null);
		return count;
	}

	// ---get all entries without returning the cursor---
	public int getAllEntries() {
		// Counts the accounts. Desc is not null, so COUNT(Desc) equals the row count. COUNT always
		// returns one row, so both return statements read the same value.
		String countQuery = "SELECT COUNT(" + KEY_DESC + ") FROM "
				+ ACCOUNT_TABLE;
		Cursor cursor = db.rawQuery(countQuery, null);
		try {
			if (cursor.moveToFirst())
				return cursor.getInt(0);
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	// ---retrieves all Accounds 0 - no, 1 - yes---

	public Cursor getAllAccouts(boolean _closed) {
		// With _closed true the filter is Closed<=1, which lists open and closed accounts alike.
		// With false it is Closed<=0, which lists open accounts only. Rows are ordered by Sort
		// ascending, in the same column order as getAccout.
		return db.query(
				ACCOUNT_TABLE,
				new String[] { KEY_ROWID, KEY_DESC, KEY_NOTE, KEY_CURRENCYID,
						KEY_BALANCE, KEY_BEGINBALANCE, KEY_MINBALANCE,
						KEY_CLOSED, KEY_SORT }, KEY_CLOSED + "<=?",
				new String[] { _closed ? "1" : "0" }, null, null, KEY_SORT
						+ " ASC");
	}

	// ---retrieves all Accounts from group---
	public Cursor getAllAccoutsByGroup(String _gr, boolean _closed) {
		// Returns accounts whose id appears in an AccountGroup row with the given Desc, filtered
		// on Closed as in getAllAccouts. a.* returns every Account column in table order, which
		// matches getAccout.
		String p_query = "SELECT a.* FROM " + ACCOUNT_TABLE + " AS a,"
				+ ACCOUNT_GROUP_TABLE + " AS g" + " WHERE " + "a."
				+ KEY_ROWID + "=g." + KEY_ACCOUNT_GROUP_ACCOUNT_ID
				+ " AND g." + KEY_ACCOUNT_GROUP_DESC + "=?" + " AND " + "a."
				+ KEY_CLOSED + "<=?" + " ORDER BY " + KEY_SORT;
		Cursor c = db.rawQuery(p_query, new String[] { _gr,
				_closed ? "1" : "0" });
		return c;
	}

	// ---retrieves a particular Account--- *
	public Cursor getAccout(long rowId) {
		// Other methods in this class depend on these positions: 4 is Balance and 5 is
		// BeginBalance.
		Cursor mCursor = db.query(ACCOUNT_TABLE, new String[] { KEY_ROWID,
				KEY_DESC, KEY_NOTE, KEY_CURRENCYID, KEY_BALANCE,
				KEY_BEGINBALANCE, KEY_MINBALANCE, KEY_CLOSED, KEY_SORT },
				KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }, null,
				null, null);
		return mCursor;
	}

	// ---retrieves a particular Account ID--- *
	public Cursor getAccoutId(String desc) {
		// Returns the id of every account with exactly this Desc. insertAccount treats any
		// returned row as a duplicate.
		Cursor mCursor = db.query(ACCOUNT_TABLE, new String[] { KEY_ROWID },
				KEY_DESC + "=?", new String[] { desc }, null, null, null);
		return mCursor;
	}

	// ---returns a count query cursor---
	public Cursor getCursor() {
		// Runs the same count query as getAllEntries, but the caller owns the cursor and must
		// close it.
		String countQuery = "SELECT COUNT(" + KEY_DESC + ") FROM " + ACCOUNT_TABLE;
		Cursor cursor = db.rawQuery(countQuery, null);
		return cursor;
	}

	

	// ---getting all groups ---

	public Cursor getAllAccoutsGroup() {
		// A group exists only as the Desc shared by its member rows, so DISTINCT returns one row
		// per group name.
		String selectQuery = "SELECT DISTINCT " + KEY_ACCOUNT_GROUP_DESC
				+ " FROM " + ACCOUNT_GROUP_TABLE;
		Cursor c = db.rawQuery(selectQuery, null);
		return c;
	}

	// ---getting group by the desc
	public Cursor getAccoutsGroup(String desc) {

		// Returns one row per member account of the group. Column 2 is the account id.
		Cursor c = db.query(ACCOUNT_GROUP_TABLE, new String[] {KEY_ACCOUNT_GROUP_ROWID, KEY_ACCOUNT_GROUP_DESC, KEY_ACCOUNT_GROUP_ACCOUNT_ID}, KEY_ACCOUNT_GROUP_DESC + "=?", new String[] { desc }, null, null, null
		);
		return c;
	}

	// ---insert Accounts model into a Account group table---
	public long insertAccountGroup(String desc, long accountID) {

		// Adds one account to the named group; the first row with a given name creates the group.
		// There is no duplicate check, so the same name and account pair can be stored twice.
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_ACCOUNT_GROUP_DESC, desc);
		initialValues.put(KEY_ACCOUNT_GROUP_ACCOUNT_ID, accountID);
		return db.insert(ACCOUNT_GROUP_TABLE, null, initialValues);
	}

	// ---deletes a particular Account group---
	public long deleteAccountGroup(String desc) {
		// Deletes the whole group, meaning every membership row with this Desc. The accounts
		// themselves are not touched.
		long count;
		try {
			db.beginTransaction();
			count = db.delete(ACCOUNT_GROUP_TABLE, KEY_ACCOUNT_GROUP_DESC + "=?",
					new String[] { desc });

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return count;
	}

	// ---deletes a particular Account from all Account groups---
	public long deleteAccountFromAccountGroup(long accid) {
		// Removes the account from every group it belongs to. deleteAccount calls it inside its
		// own transaction.
		long count;
		try {
			db.beginTransaction();
			count = db.delete(ACCOUNT_GROUP_TABLE, KEY_ACCOUNT_GROUP_ACCOUNT_ID + "=?",
					new String[] { String.valueOf(accid) });

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}
	// ---deletes all Account groups without returning the cursor---
	public int deleteAllAccountGroup() {
		int count = db.delete(ACCOUNT_GROUP_TABLE, "1", null);
		return count;
	}
	//************************************************************************************************
	
	// ---getting all budget groups ---

	public Cursor getAllBudgetGroups() {

		// Returns one row per distinct name and type pair, so a name stored with two different
		// types appears twice.
		String selectQuery = "SELECT DISTINCT " + KEY_BUDGET_GROUP_DESC
				+ "," + KEY_BUDGET_GROUP_TYPE + " FROM "	+ BUDGET_GROUP_TABLE;
		Cursor c = db.rawQuery(selectQuery, null);
		return c;
	}

	// ---getting group by the desc
	public Cursor getBudgetGroup(String desc) {
		// Returns the rows of one budget group, one per account, with the columns id, name, type
		// and account id.
		Cursor c = db.query(BUDGET_GROUP_TABLE, new String[] {
				KEY_BUDGET_GROUP_ROWID, KEY_BUDGET_GROUP_DESC,
				KEY_BUDGET_GROUP_TYPE, KEY_BUDGET_GROUP_ACCOUNT_ID },
				KEY_BUDGET_GROUP_DESC + "=?", new String[] { desc }, null,
				null, null);
		return c;
	}
	// ---getting group by id
	public Cursor getBudgetGroupByID(long _id) {
		Cursor c = db.query(BUDGET_GROUP_TABLE, new String[] {
				KEY_BUDGET_GROUP_ROWID, KEY_BUDGET_GROUP_DESC,
				KEY_BUDGET_GROUP_TYPE, KEY_BUDGET_GROUP_ACCOUNT_ID },
				KEY_BUDGET_GROUP_ROWID + "=?", new String[] { String.valueOf(_id) }, null,
				null, null);
		return c;
	}
	
	// ---insert Budget model into a Budget group table---
	public long insertBudgetGroup(String desc, int type, long accountID) {

		// Adds one account row to a budget group. As with account groups, a budget group is the
		// set of rows that share one Desc.
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_BUDGET_GROUP_DESC, desc);
		initialValues.put(KEY_BUDGET_GROUP_TYPE, type);
		initialValues.put(KEY_BUDGET_GROUP_ACCOUNT_ID, accountID);
		return db.insert(BUDGET_GROUP_TABLE, null, initialValues);
	}

	// ---deletes a particular Budget group---
	public long deleteBudgetGroup(String groupdesc) {
		// Removes every row of the named group. Budget rows with this GroupDesc are not touched
		// here; deleteBudget removes those.
		long count;
		try {
			db.beginTransaction();
			count = db.delete(BUDGET_GROUP_TABLE, KEY_BUDGET_GROUP_DESC + "=?",
					new String[] { groupdesc });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---deletes the Budget group entries of a particular Account---
	public long deleteAccountFromBudgetGroup(long accid) {
		// deleteAccount uses this to drop the account's rows from every budget group.
		long count;
		try {
			db.beginTransaction();
			count = db.delete(BUDGET_GROUP_TABLE, KEY_BUDGET_GROUP_ACCOUNT_ID + "=?",
					new String[] { String.valueOf(accid) });

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---deletes a all Budget group without returning the cursor---
	public int deleteAllBudgetGroup() {
		int count = db.delete(BUDGET_GROUP_TABLE, "1", null);
		return count;
	}

	// *****update Budget group




	public long updateBudgetGroup(String desc, String newdesc)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_BUDGET_GROUP_DESC, newdesc);
		// The name changes in BudgetGroup.Desc and in Budget.Desc and Budget.GroupDesc, so budgets stay
		// attached to the renamed group. Only the BudgetGroup row count is returned.
		long count = db.update(BUDGET_GROUP_TABLE, initialValues, KEY_BUDGET_GROUP_DESC + "=?", new String[] {desc});
		ContentValues initialValues_t = new ContentValues();
		initialValues_t.put(KEY_BUDGET_GROUPDESC, newdesc);
		initialValues_t.put(KEY_BUDGET_DESC, newdesc);
		long budgetRowsUpdated=db.update(BUDGET_TABLE, initialValues_t, KEY_BUDGET_GROUPDESC + "=?", new String[] {desc});
		return count;
	}


	//************************************************************************************************

	// ---getting List of amounts for budget by budget Id
	public Cursor getBudgetMonthAmounts(long _id) {
		// Returns every month row of one budget, in no set order. Month is column 2 and Amount is
		// column 3.
		Cursor c = db.query(BUDGET_MONTH_AMOUNTS_TABLE, new String[] {
				KEY_BUDGET_MONTH_AMOUNTS_ROWID, 
				KEY_BUDGET_MONTH_AMOUNTS_BUDGET_ID,
				KEY_BUDGET_MONTH_AMOUNTS_MONTH,
				KEY_BUDGET_MONTH_AMOUNTS_AMOUNT }, KEY_BUDGET_MONTH_AMOUNTS_BUDGET_ID + "=?",
				new String[] { String.valueOf(_id) }, null,
				null, null);
		return c;
	}

	// ---insert Budget month amount into a Budget month amounts table---
	public long insertBudgetMonthAmounts(long budgetID, int month, long amount) {

		// There is no check for an existing row with the same budget and month. To replace a
		// month's amount, first remove the old rows with deleteBudgetMonthAmounts, or both rows
		// will be returned.
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_BUDGET_MONTH_AMOUNTS_BUDGET_ID, budgetID);
		initialValues.put(KEY_BUDGET_MONTH_AMOUNTS_MONTH, month);
		initialValues.put(KEY_BUDGET_MONTH_AMOUNTS_AMOUNT, amount);
		return db.insert(BUDGET_MONTH_AMOUNTS_TABLE, null, initialValues);
	}

	// ---deletes a particular budget monthamount  by budget id ---
	public long deleteBudgetMonthAmounts(long budgetID) {
		// Removes every month row of the budget.
		long count;
		try {
			db.beginTransaction();
			count = db.delete(BUDGET_MONTH_AMOUNTS_TABLE, KEY_BUDGET_MONTH_AMOUNTS_BUDGET_ID + "=?",
					new String[] { String.valueOf(budgetID) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---deletes all budget month amounts without returning the cursor---
	public int deleteAllBudgetMonthAmounts() {
		int count = db.delete(BUDGET_MONTH_AMOUNTS_TABLE, "1", null);
		return count;
	}


	//************************************************************************************************
	// ---getting budget ---

	public Cursor getAllBudget() {
		// Ordered by Desc. The column order is id, Desc, Category_id, Amount, Period, GroupDesc,
		// To_Account_id, and the other budget queries use the same order.
		Cursor c = db.query(BUDGET_TABLE, new String[] {KEY_BUDGET_ROWID,
				KEY_BUDGET_DESC, KEY_BUDGET_CATEGIRY_ID, KEY_BUDGET_AMOUNT,
				KEY_BUDGET_PERIOD, KEY_BUDGET_GROUPDESC, KEY_BUDGET_TO_ACCOUNT_ID },
				null, null, null, null, KEY_BUDGET_DESC);
		return c;
	}

	// ---getting budget by the desc
	public Cursor getBudget(String desc) {
		// Matches on the budget's own Desc, not on GroupDesc.
		Cursor c = db.query(BUDGET_TABLE, new String[] {KEY_BUDGET_ROWID,
				KEY_BUDGET_DESC, KEY_BUDGET_CATEGIRY_ID, KEY_BUDGET_AMOUNT,
				KEY_BUDGET_PERIOD, KEY_BUDGET_GROUPDESC, KEY_BUDGET_TO_ACCOUNT_ID },
				KEY_BUDGET_DESC + "=?", new String[] { desc }, null, null, null);
		return c;
	}

	// ---getting list of budget by the group desc ---
	public Cursor getAllBudgetByGroup(String groupdesc) {
		// Returns every budget of one group, in no set order.
		Cursor c = db.query(BUDGET_TABLE, new String[] {KEY_BUDGET_ROWID,
				KEY_BUDGET_DESC, KEY_BUDGET_CATEGIRY_ID, KEY_BUDGET_AMOUNT,
				KEY_BUDGET_PERIOD, KEY_BUDGET_GROUPDESC, KEY_BUDGET_TO_ACCOUNT_ID }, KEY_BUDGET_GROUPDESC + "=?",
				new String[] { groupdesc }, null, null, null);
		return c;
	}

	/**
	 * Returns a single budget by row id, in the shared budget column order.
	 */
	public Cursor getBudgetLimit(long _id) {
		Cursor mCursor = db.query(BUDGET_TABLE, new String[] { KEY_BUDGET_ROWID,
				KEY_BUDGET_DESC, KEY_BUDGET_CATEGIRY_ID, KEY_BUDGET_AMOUNT,
				KEY_BUDGET_PERIOD, KEY_BUDGET_GROUPDESC, KEY_BUDGET_TO_ACCOUNT_ID }, KEY_BUDGET_ROWID + "=?",
				new String[] { String.valueOf(_id) }, null, null, null);
		return mCursor;
	}



	// ---insert Budget model into a Budget  table---
	public long insertBudget(String desc, long catID, long amount, int period, String groupdesc, long toaccID) {

		// GroupDesc stores the group's name as the link to BudgetGroup. Nothing checks that such a
		// group exists.
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_BUDGET_DESC, desc);
		initialValues.put(KEY_BUDGET_CATEGIRY_ID, catID);
		initialValues.put(KEY_BUDGET_AMOUNT, amount);
		initialValues.put(KEY_BUDGET_PERIOD, period);
		initialValues.put(KEY_BUDGET_GROUPDESC, groupdesc);
		initialValues.put(KEY_BUDGET_TO_ACCOUNT_ID, toaccID);

		return db.insert(BUDGET_TABLE, null, initialValues);
	}

	// ---deletes a particular budget by group desc ---
	public long deleteBudget(String groupdesc) {
		// Deletes every budget of the named group, matched by GroupDesc, and returns how many rows
		// were removed.
		long count;
		try {
			db.beginTransaction();
			count = db.delete(BUDGET_TABLE, KEY_BUDGET_GROUPDESC + "=?",
					new String[] { groupdesc });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---deletes all budgets without returning the cursor---
	public int deleteAllBudget() {
		int count = db.delete(BUDGET_TABLE, "1", null);
		return count;
	}



	// ---deletes a Budget entry by its id ---

	public long deleteBudgetCategory(long rowId) {
		// Deletes a single budget by its row id. Its month amount rows remain until
		// deleteBudgetMonthAmounts is called.
		long count;
		try {
			db.beginTransaction();
			count = db.delete(BUDGET_TABLE, KEY_BUDGET_ROWID + "=?",
					new String[] { String.valueOf(rowId) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}


	// ---updates a Budget ---
	public long updateBudget(long rowId, String desc, long catID, long amount, int period, String groupdesc, long toaccID) {

		// Rewrites every column of one budget. KEY_ROWID holds the same "_id" name as
		// KEY_BUDGET_ROWID.
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_BUDGET_DESC, desc);
		initialValues.put(KEY_BUDGET_CATEGIRY_ID, catID);
		initialValues.put(KEY_BUDGET_AMOUNT, amount);
		initialValues.put(KEY_BUDGET_PERIOD, period);
		initialValues.put(KEY_BUDGET_GROUPDESC, groupdesc);
		initialValues.put(KEY_BUDGET_TO_ACCOUNT_ID, toaccID);

		return db.update(BUDGET_TABLE, initialValues, KEY_ROWID + "=?",
				new String[] { String.valueOf(rowId) });
	}
	//************************************************************************************************

	// ---getting all currencies ---

	public Cursor getAllCurrencies() {
		// Leaves out rows whose Iso_code is empty. The columns are id, Desc, Iso_code, Symbol,
		// Decimal.
		return db.query(CURRENCY_TABLE, new String[] { KEY_ROWID, KEY_DESC,
				KEY_CURRENCY_ISOCODE, KEY_CURRENCY_SYMBOL, KEY_CURRENCY_DECIMAL }, KEY_CURRENCY_ISOCODE+"<>''", null,
				null, null, null);
	}

	// ---insert Currency model into a Currency table---
	public long insertCurrency(String desc, String isocode, String symbol,
			int decimal) {
		// Refuses a second currency with the same ISO code and returns -1 in that case. The check
		// and the insert run in one transaction.
		long count;
		try {
			db.beginTransaction();
			Cursor a = db.query(CURRENCY_TABLE, new String[] { KEY_ROWID },
					KEY_CURRENCY_ISOCODE + "=?", new String[] { isocode }, null,
					null, null);
			boolean found = a.moveToFirst();
			a.close();
			if (found)
				return -1;

			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_CURRENCY_DESC, desc);
			initialValues.put(KEY_CURRENCY_ISOCODE, isocode);
			initialValues.put(KEY_CURRENCY_SYMBOL, symbol);
			initialValues.put(KEY_CURRENCY_DECIMAL, decimal);
			count = db.insert(CURRENCY_TABLE, null, initialValues);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---deletes a particular Currency---
	public long deleteCurrency(long rowId) {
		// Returns -1 and deletes nothing while any account, open or closed, still uses this
		// currency id. Otherwise returns the number of rows deleted.
		long count;
		try {
			db.beginTransaction();
			Cursor a = db.query(ACCOUNT_TABLE, new String[] { KEY_ROWID },
					KEY_CURRENCYID + "=?", new String[] { String.valueOf(rowId) },
					null, null, null);
			boolean found = a.moveToFirst();
			a.close();
			if (found)
				return -1;

			count = db.delete(CURRENCY_TABLE, KEY_ROWID + "=?",
					new String[] { String.valueOf(rowId) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	/**
	 * Deletes by ISO code, without the account check that deleteCurrency makes.
	 */
	public long deleteCurrencyByISOcode(String _isocode) {
		long count;
		try {
			db.beginTransaction();
			count = db.delete(CURRENCY_TABLE, KEY_CURRENCY_ISOCODE + "=?",
					new String[] { _isocode });

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}
	// ---deletes all Currencies without returning the cursor---
	public int deleteAlCurrency() {
		int count;

		count = db.delete(CURRENCY_TABLE, "1", null);

		return count;
	}

	// ---retrieves a particular Currency--- *
	public Cursor getCurrency(long rowId) {
		// Column 4 is the number of decimal places.
		Cursor mCursor = db.query(CURRENCY_TABLE, new String[] { KEY_ROWID,
				KEY_DESC, KEY_CURRENCY_ISOCODE, KEY_CURRENCY_SYMBOL,
				KEY_CURRENCY_DECIMAL }, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }, null,
				null, null);
		return mCursor;
	}

	// ---retrieves a particular Currency by ISO code--- *
	public Cursor getCurrencyByISOcode(String _isocode) {
		Cursor mCursor = db.query(CURRENCY_TABLE, new String[] { KEY_ROWID,
				KEY_DESC, KEY_CURRENCY_ISOCODE, KEY_CURRENCY_SYMBOL,
				KEY_CURRENCY_DECIMAL }, KEY_CURRENCY_ISOCODE + "=?",
				new String[] { _isocode }, null, null, null);
		return mCursor;
	}

	// ---updates a Currency ---
	public long updateCurrency(long rowId, String desc, String isocode,
			String symbol, int decimal) {

		// Unlike insertCurrency, there is no duplicate ISO code check here.
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_CURRENCY_DESC, desc);
		initialValues.put(KEY_CURRENCY_ISOCODE, isocode);
		initialValues.put(KEY_CURRENCY_SYMBOL, symbol);
		initialValues.put(KEY_CURRENCY_DECIMAL, decimal);
		return db.update(CURRENCY_TABLE, initialValues, KEY_ROWID + "=?",
				new String[] { String.valueOf(rowId) });
	}

	//************************************************************************************************

	// ///////////////////////Currency exchange///////////////////////////

	// ---retrieves all Currency rates---
	public Cursor getAllCurrencyRate() {
		// Returns every rate row in both directions, in no set order.
		return db.query(CURRENCY_EXCHANGE_TABLE, new String[] { KEY_ROWID, KEY_CURRENCY_EXCHANGE_FROM_ID,
				KEY_CURRENCY_EXCHANGE_TO_ID, KEY_CURRENCY_EXCHANGE_RATE, KEY_CURRENCY_EXCHANGE_DATE }, null, null,
				null, null, null);
	}

	// ---inseret Currency rate entry and its reverse rate---
	public long insertCurrencyRate(long fromID, long toID, double rate,
			long datatime) {

		// Stores the rate from fromID to toID at datatime, plus its reciprocal from toID to fromID
		// at the same time. Rows for that pair and time in either direction are deleted first, so
		// repeating the call replaces the rates instead of adding more. Returns the id of the
		// forward row. Example: fromID 1, toID 2 and rate 4.0 store 1 to 2 at 4.0 and 2 to 1 at
		// 0.25.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CURRENCY_EXCHANGE_FROM_ID, fromID);
		initialValues.put(KEY_CURRENCY_EXCHANGE_TO_ID, toID);
		initialValues.put(KEY_CURRENCY_EXCHANGE_RATE, rate);
		initialValues.put(KEY_CURRENCY_EXCHANGE_DATE, datatime);

		long count;
		try {
			db.beginTransaction();
			db.delete(CURRENCY_EXCHANGE_TABLE,
					KEY_CURRENCY_EXCHANGE_FROM_ID + "=? AND "
							+ KEY_CURRENCY_EXCHANGE_TO_ID + "=? AND "
							+ KEY_CURRENCY_EXCHANGE_DATE + "=?",
					new String[] { String.valueOf(fromID),
							String.valueOf(toID), String.valueOf(datatime) });
			// With To bound to fromID and From bound to toID, this delete removes the reverse row.
			db.delete(CURRENCY_EXCHANGE_TABLE,
					KEY_CURRENCY_EXCHANGE_TO_ID + "=? AND "
							+ KEY_CURRENCY_EXCHANGE_FROM_ID + "=? AND "
							+ KEY_CURRENCY_EXCHANGE_DATE + "=?",
					new String[] { String.valueOf(fromID),
							String.valueOf(toID), String.valueOf(datatime) });
			count = db.insert(CURRENCY_EXCHANGE_TABLE, null, initialValues);

			// The same ContentValues is reused with the two ids swapped and the rate inverted. The
			// date stays the same.
			initialValues.put(KEY_CURRENCY_EXCHANGE_TO_ID, fromID);
			initialValues.put(KEY_CURRENCY_EXCHANGE_FROM_ID, toID);
			initialValues.put(KEY_CURRENCY_EXCHANGE_RATE, 1. / rate);
			db.insert(CURRENCY_EXCHANGE_TABLE, null, initialValues);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---deletes a particular Currency rate and its reverse rate---
	public long deleteCurrencyRate(long rowId) {
		// Deletes the row and its reverse, which is the row whose To and From equal this row's
		// From and To at the same date. Returns the sum of both delete counts, which is 2 when
		// both rows exist.
		long count;
		try {
			db.beginTransaction();
			long fromID = 0, toID = 0, datatime = 0;
			Cursor c = getCurrencyRate(rowId);
			// Columns 1, 2 and 4 of getCurrencyRate(long) are From, To and Datetime.
			if (c.moveToFirst()) {
				fromID = c.getLong(1);
				toID = c.getLong(2);
				datatime = c.getLong(4);
			}
			c.close();
			count = db.delete(CURRENCY_EXCHANGE_TABLE, KEY_ROWID + "=?",
					new String[] { String.valueOf(rowId) });
			count += db.delete(CURRENCY_EXCHANGE_TABLE,
					KEY_CURRENCY_EXCHANGE_TO_ID + "=? AND "
							+ KEY_CURRENCY_EXCHANGE_FROM_ID + "=? AND "
							+ KEY_CURRENCY_EXCHANGE_DATE + "=?",
					new String[] { String.valueOf(fromID),
							String.valueOf(toID), String.valueOf(datatime) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---deletes all Currency rates without returning the cursor---
	public int deleteAllCurrencyRate() {
		int count;

		count = db.delete(CURRENCY_EXCHANGE_TABLE, "1", null);
		return count;
	}

	// ---retrieves a particular Currency rate--- *
	public Cursor getCurrencyRate(long rowId) {
		Cursor mCursor = db.query(CURRENCY_EXCHANGE_TABLE, new String[] { KEY_ROWID,
				KEY_CURRENCY_EXCHANGE_FROM_ID, KEY_CURRENCY_EXCHANGE_TO_ID, KEY_CURRENCY_EXCHANGE_RATE, KEY_CURRENCY_EXCHANGE_DATE }, KEY_ROWID
				+ "=?", new String[] { String.valueOf(rowId) }, null, null, null);
		return mCursor;
	}

	// ---retrieves a particular Currency rate by From ID and ToID--- *
	public Cursor getCurrencyRateByFromIdToId(long FromId, long ToId) {
		// Returns every rate for one direction, oldest first.
		Cursor mCursor = db.query(CURRENCY_EXCHANGE_TABLE, new String[] { KEY_ROWID,
				KEY_CURRENCY_EXCHANGE_FROM_ID, KEY_CURRENCY_EXCHANGE_TO_ID, KEY_CURRENCY_EXCHANGE_RATE, KEY_CURRENCY_EXCHANGE_DATE }, KEY_CURRENCY_EXCHANGE_FROM_ID
				+ "=? AND " + KEY_CURRENCY_EXCHANGE_TO_ID + "=?", new String[] { String.valueOf(FromId),
						String.valueOf(ToId) }, null, null, KEY_CURRENCY_EXCHANGE_DATE
				+ " ASC");
		return mCursor;
	}

	// ---retrieves a particular Currency rate by From ID, ToID and date--- *
	public Cursor getCurrencyRateByFromIdToIdByDate(long FromId, long ToId,
			long date) {
		// The columns differ from the other rate queries: 0 is _id, 1 is the rate and 2 is the
		// date. Only rates dated at or before date are returned, oldest first, so the last row
		// holds the rate in force at that date.
		Cursor mCursor = db.query(CURRENCY_EXCHANGE_TABLE, new String[] { KEY_ROWID,
				KEY_CURRENCY_EXCHANGE_RATE, KEY_CURRENCY_EXCHANGE_DATE }, KEY_CURRENCY_EXCHANGE_FROM_ID
				+ "=? AND " + KEY_CURRENCY_EXCHANGE_TO_ID + "=? AND "
				+ KEY_CURRENCY_EXCHANGE_DATE + "<=?", new String[] {
						String.valueOf(FromId), String.valueOf(ToId),
						String.valueOf(date) }, null, null,
				KEY_CURRENCY_EXCHANGE_DATE + " ASC");
		return mCursor;
	}

	// ---retrieves the latest Currency rate by From ID and ToID, 1 if none--- *
	public double getCurrencyRate(long FromId, long ToId) {
		// Rows are ordered by date ascending, so moveToLast lands on the newest rate. When the
		// pair has no row, the result is 1, which leaves a converted amount unchanged.
		double rate = 1;
		Cursor c = db.query(CURRENCY_EXCHANGE_TABLE, new String[] { 
				KEY_CURRENCY_EXCHANGE_RATE }, KEY_CURRENCY_EXCHANGE_FROM_ID
				+ "=? AND " + KEY_CURRENCY_EXCHANGE_TO_ID + "=?", new String[] { String.valueOf(FromId),
						String.valueOf(ToId) }, null, null, KEY_CURRENCY_EXCHANGE_DATE
				+ " ASC");
		if (c.moveToLast())
			rate = c.getDouble(0);
		c.close();
		return rate;
	}

	// ---retrieves the latest Currency rate up to a date by From ID and ToID, 1 if none--- *
	public double getCurrencyRateByDate(long FromId, long ToId, long date) {
		// Example: with rates dated 100 at 2.0 and 200 at 3.0, this returns 2.0 for date 150, 3.0
		// for date 250, and 1 for date 50, where no rate applies yet.
		double rate = 1;
		Cursor c = db.query(CURRENCY_EXCHANGE_TABLE, new String[] { 
				KEY_CURRENCY_EXCHANGE_RATE }, KEY_CURRENCY_EXCHANGE_FROM_ID
				+ "=? AND " + KEY_CURRENCY_EXCHANGE_TO_ID + "=? AND "
				+ KEY_CURRENCY_EXCHANGE_DATE + "<=?", new String[] {
						String.valueOf(FromId), String.valueOf(ToId),
						String.valueOf(date) }, null, null,
				KEY_CURRENCY_EXCHANGE_DATE + " ASC");
		if (c.moveToLast())
			rate = c.getDouble(0);
		c.close();
		return rate;
	}

	// ---updates a Currency rate (replaces it and its reverse rate) ---
	public long updateCurrencyRate(long rowId, long fromID, long toID,
			double rate, long datatime) {

		// Rows are matched by currency pair and date, as in insertCurrencyRate: the forward and
		// reverse rows for that date are replaced. Returns the id of the new forward row.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CURRENCY_EXCHANGE_FROM_ID, fromID);
		initialValues.put(KEY_CURRENCY_EXCHANGE_TO_ID, toID);
		initialValues.put(KEY_CURRENCY_EXCHANGE_RATE, rate);
		initialValues.put(KEY_CURRENCY_EXCHANGE_DATE, datatime);

		long new_id;
		try {
			db.beginTransaction();
			db.delete(CURRENCY_EXCHANGE_TABLE,
					KEY_CURRENCY_EXCHANGE_FROM_ID + "=? AND "
							+ KEY_CURRENCY_EXCHANGE_TO_ID + "=? AND "
							+ KEY_CURRENCY_EXCHANGE_DATE + "=?",
					new String[] { String.valueOf(fromID),
							String.valueOf(toID), String.valueOf(datatime) });
			db.delete(CURRENCY_EXCHANGE_TABLE,
					KEY_CURRENCY_EXCHANGE_TO_ID + "=? AND "
							+ KEY_CURRENCY_EXCHANGE_FROM_ID + "=? AND "
							+ KEY_CURRENCY_EXCHANGE_DATE + "=?",
					new String[] { String.valueOf(fromID),
							String.valueOf(toID), String.valueOf(datatime) });
			new_id = db.insert(CURRENCY_EXCHANGE_TABLE, null, initialValues);
			initialValues.put(KEY_CURRENCY_EXCHANGE_TO_ID, fromID);
			initialValues.put(KEY_CURRENCY_EXCHANGE_FROM_ID, toID);
			initialValues.put(KEY_CURRENCY_EXCHANGE_RATE, 1. / rate);
			db.insert(CURRENCY_EXCHANGE_TABLE, null, initialValues);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return new_id;
	}
	//************************************************************************************************
	// ---retrieves all transactions---
	public Cursor getAllTrans() {
		// Returns every Transactions row, scheduled ones included, oldest first. getTransRaw,
		// getTransByAccount and getScheduledTrans use the same 14-column order: 1 Datetime, 3
		// Amount, 4 Account_id, 10 Desc, 11 Balance.
		return db.query(TRANS_TABLE, new String[] { KEY_ROWID,
				KEY_TRANS_DATETIME, KEY_TRANS_PAYEE_ID, KEY_TRANS_AMOUNT,
				KEY_TRANS_ACCOUNT_ID, KEY_TRANS_CATEGIRY_ID,
				KEY_TRANS_PROGECT_ID, KEY_TRANS_CONTACT, KEY_TRANS_NUMBER,
				KEY_TRANS_NOTE, KEY_TRANS_DESC, KEY_TRANS_BALANCE,
				KEY_TRANS_ALTAMOUNT, KEY_TRANS_ALTCURRENCYID }, null, null,
				null, null, KEY_TRANS_DATETIME + " ASC");
	}

	// ---insert model into a Transaction table (regular transaction)---
	public long insertTrans(long datatime, long payeeID,
			long amount, long accountID, long categoryID,
			long progectID, String contact, String number, String note,
			int desc, long balance, long altamount, int altcurencyid) {
		// Inserts a row and keeps balances in step. The balance argument is ignored and the new
		// row's Balance is computed instead. Every later row of the account shifts by amount, and
		// the account Balance becomes the last running total. Returns the new id, or -1 when the
		// account does not exist.
		long res;

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TRANS_DATETIME, datatime);
		initialValues.put(KEY_TRANS_PAYEE_ID, payeeID);
		initialValues.put(KEY_TRANS_AMOUNT, amount);
		initialValues.put(KEY_TRANS_ACCOUNT_ID, accountID);
		initialValues.put(KEY_TRANS_CATEGIRY_ID, categoryID);
		initialValues.put(KEY_TRANS_PROGECT_ID, progectID);
		initialValues.put(KEY_TRANS_CONTACT, contact);
		initialValues.put(KEY_TRANS_NUMBER, number);
		initialValues.put(KEY_TRANS_NOTE, note);
		initialValues.put(KEY_TRANS_DESC, desc);
		initialValues.put(KEY_TRANS_ALTAMOUNT, altamount);
		initialValues.put(KEY_TRANS_ALTCURRENCYID, altcurencyid);

		db.beginTransaction();
		try {
			long _bal;
			// Selects the account's rows with a strictly later Datetime; Desc >= -1 keeps
			// scheduled rows out. Rows at the same Datetime are not included: AUTOINCREMENT gives
			// the new row a larger _id than any existing row, so it sorts after them and their
			// balances do not move.
			Cursor t = db.query(TRANS_TABLE, new String[] { KEY_ROWID,
					KEY_TRANS_AMOUNT, KEY_TRANS_BALANCE }, KEY_TRANS_ACCOUNT_ID
					+ "=? AND " + KEY_TRANS_DATETIME + ">? AND "
					+ KEY_TRANS_DESC + ">=-1", new String[] {
					String.valueOf(accountID), String.valueOf(datatime) },
					null, null, KEY_TRANS_DATETIME + " ASC," + KEY_ROWID
							+ " ASC");
			if (t.moveToFirst()) {
				// The balance just before the first later row is that row's Balance minus its
				// Amount. Example: an earlier row at time 5 has Balance 100, and a later row at
				// time 20 has Amount -30 and Balance 70. Inserting 50 at time 10 gives 70 + 30 =
				// 100 here, 150 for the new row, and 120 for the row at time 20.
				_bal = t.getLong(2) - t.getLong(1);
			} else {
				Cursor a = getAccout(accountID);
				if (a.moveToFirst()) {
					// With no later row, the new row goes last and continues from the account's
					// current Balance, which is column 4 of getAccout.
					_bal = a.getLong(4);
					a.close();
				} else {
					a.close();
					t.close();
					// Returning inside try skips setTransactionSuccessful, so endTransaction rolls
					// back.
					return -1;
				}
			}

			_bal = _bal + amount;
			initialValues.put(KEY_TRANS_BALANCE, _bal);
			res = db.insert(TRANS_TABLE, null, initialValues);

			if (res == 0) {
				t.close();
				return -1;
			}

			if (t.moveToFirst()) {
				do {
					// Each later row gets the running total plus its own Amount. The final total
					// also becomes the account Balance below.
					_bal = _bal + t.getLong(1);
					db.execSQL("UPDATE " + TRANS_TABLE + " SET "
							+ KEY_TRANS_BALANCE + "=" + Long.toString(_bal)
							+ " WHERE " + TRANS_TABLE + "." + KEY_ROWID + "="
							+ Long.toString(t.getLong(0)) + ";");
				} while (t.moveToNext());
			}
			t.close();

			updateAccountBalance(accountID, _bal);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return res;
	}

	// insert model into a Transaction table without recalculation---
	public long insertTrans_raw(long datatime, long payeeID,
			long amount, long accountID, long categoryID,
			long progectID, String contact, String number, String note,
			int desc, long balance, long altamount, int altcurencyid) {
		// Stores the row exactly as given, balance included, with no running-balance work and no
		// account update. The stored balances stay as they are until updateAccount,
		// recalcAccountBalance or updateTrans rebuilds them for the account.
		long res;

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TRANS_DATETIME, datatime);
		initialValues.put(KEY_TRANS_PAYEE_ID, payeeID);
		initialValues.put(KEY_TRANS_AMOUNT, amount);
		initialValues.put(KEY_TRANS_ACCOUNT_ID, accountID);
		initialValues.put(KEY_TRANS_CATEGIRY_ID, categoryID);
		initialValues.put(KEY_TRANS_PROGECT_ID, progectID);
		initialValues.put(KEY_TRANS_CONTACT, contact);
		initialValues.put(KEY_TRANS_NUMBER, number);
		initialValues.put(KEY_TRANS_NOTE, note);
		initialValues.put(KEY_TRANS_DESC, desc);
		initialValues.put(KEY_TRANS_BALANCE, balance);
		initialValues.put(KEY_TRANS_ALTAMOUNT, altamount);
		initialValues.put(KEY_TRANS_ALTCURRENCYID, altcurencyid);

		db.beginTransaction();
		try {
			res = db.insert(TRANS_TABLE, null, initialValues);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return res;
	}

	// ---deletes a all transactions without returning the cursor---
	public int delallTrans() {
		int count;
		// Clears Transactions only. Split, transfer, exception and template rows keep their
		// contents.
		count = db.delete(TRANS_TABLE, "1", null);
		return count;
	}

	// ---deletes a particular income/expense transaction without returning the
	// cursor---
	public long deleteTrans(long rowId) {
		// Removes one row and takes its Amount out of the running Balance of every following row
		// of the account and out of the account Balance. Returns 0 when the id does not exist, -1
		// when its account does not exist, and otherwise the number of rows deleted. Only the
		// Transactions row is removed.
		long res;
		db.beginTransaction();
		try {
			Cursor t;
			long _bal;
			long datatime, accountID;

			// The cursor stays open until the amount in column 3 is read, after the following rows
			// have been found.
			Cursor tt = getTransRaw(rowId);
			if (tt.moveToFirst()) {
				accountID = tt.getLong(4);
				datatime = tt.getLong(1);
			} else {
				tt.close();
				return 0;
			}

			// Rows of the account that follow the deleted row, by a later date or by the same date
			// and a larger id, with Desc >= -1, oldest first.
			t = db.query(TRANS_TABLE, new String[] { KEY_ROWID,
					KEY_TRANS_AMOUNT, KEY_TRANS_BALANCE }, KEY_TRANS_ACCOUNT_ID
					+ "=? AND (" + KEY_TRANS_DATETIME + ">? OR ("
					+ KEY_TRANS_DATETIME + "=? AND " + KEY_ROWID + ">?)) AND "
					+ KEY_TRANS_DESC + ">=-1", new String[] {
					String.valueOf(accountID), String.valueOf(datatime),
					String.valueOf(datatime), String.valueOf(rowId) },
					null, null, KEY_TRANS_DATETIME + " ASC," + KEY_ROWID
							+ " ASC");
			if (t.moveToFirst()) {
				// The balance before the first following row still includes the deleted amount,
				// which is subtracted below. Example: rows at times 5, 10 and 20 have Amounts 100,
				// 50 and -30 and Balances 100, 150 and 120. Deleting the row at time 10 gives 120
				// + 30 = 150 here, 100 after the subtraction, and 70 for the row at time 20.
				_bal = t.getLong(2) - t.getLong(1);
			} else {
				Cursor a = getAccout(accountID);
				if (a.moveToFirst()) {
					// With no following row, the deleted row was the last one, so the subtraction
					// starts from the account's current Balance.
					_bal = a.getLong(4);
					a.close();
				} else {
					a.close();
					t.close();
					tt.close();
					return -1;
				}
			}

			// Column 3 of getTransRaw is the Amount being removed.
			_bal = _bal - tt.getLong(3);
			tt.close();
			res = db.delete(TRANS_TABLE, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) });
			if (res == 0) {
				t.close();
				return -1;
			}

			if (t.moveToFirst()) {
				do {
					_bal = _bal + t.getLong(1);
					db.execSQL("UPDATE " + TRANS_TABLE + " SET "
							+ KEY_TRANS_BALANCE + "=" + Long.toString(_bal)
							+ " WHERE " + TRANS_TABLE + "." + KEY_ROWID + "="
							+ Long.toString(t.getLong(0)) + ";");
				} while (t.moveToNext());
			}
			t.close();
			updateAccountBalance(accountID, _bal);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return res;
	}

	// ---retrieves a particular transaction--- *
	public Cursor getTransRaw(long rowId) {
		// Returns one row by id in the shared 14-column order, whatever its Desc.
		Cursor mCursor = db.query(TRANS_TABLE, new String[] { KEY_ROWID,
				KEY_TRANS_DATETIME, KEY_TRANS_PAYEE_ID, KEY_TRANS_AMOUNT,
				KEY_TRANS_ACCOUNT_ID, KEY_TRANS_CATEGIRY_ID,
				KEY_TRANS_PROGECT_ID, KEY_TRANS_CONTACT, KEY_TRANS_NUMBER,
				KEY_TRANS_NOTE, KEY_TRANS_DESC, KEY_TRANS_BALANCE,
				KEY_TRANS_ALTAMOUNT, KEY_TRANS_ALTCURRENCYID }, KEY_ROWID + "=?",
				new String[] { String.valueOf(rowId) }, null, null, null);
		return mCursor;

	}

	// ---retrieves a all transactions of Account and desc >=-1
	public Cursor getTransByAccount(long _accId) {
		// Returns the rows of one account that take part in running balances (Desc >= -1), in the
		// Datetime then _id order used to build the balances. Scheduled rows with Desc -2 are left
		// out.
		Cursor t = db.query(TRANS_TABLE, new String[] { KEY_ROWID,
				KEY_TRANS_DATETIME, KEY_TRANS_PAYEE_ID, KEY_TRANS_AMOUNT,
				KEY_TRANS_ACCOUNT_ID, KEY_TRANS_CATEGIRY_ID,
				KEY_TRANS_PROGECT_ID, KEY_TRANS_CONTACT, KEY_TRANS_NUMBER,
				KEY_TRANS_NOTE, KEY_TRANS_DESC, KEY_TRANS_BALANCE,
				KEY_TRANS_ALTAMOUNT, KEY_TRANS_ALTCURRENCYID }, KEY_TRANS_ACCOUNT_ID
				+ "=? AND " + KEY_TRANS_DESC + ">=?", new String[] {
				String.valueOf(_accId), "-1" }, null, null, KEY_TRANS_DATETIME
				+ " ASC," + KEY_ROWID + " ASC");
		return t;
	}

	// ---updates a transaction ---
	public long updateTrans(long rowId, long datatime,
			long payeeID, long amount, long accountID, long categoryID,
			long progectID, String contact, String number, String note,
			int desc, long balance, long altamount, int altcurencyid) {
		// Rewrites every field of the row, then rebuilds running balances from BeginBalance for
		// the account it now belongs to, and again for the account it had before. This keeps both
		// accounts consistent when a row moves between accounts or in time. The balance argument
		// is ignored. Returns 0 for an unknown id, -1 when either account is missing, and
		// otherwise the number of rows updated.
		long _bal;
		long res;

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TRANS_DATETIME, datatime);
		initialValues.put(KEY_TRANS_PAYEE_ID, payeeID);
		initialValues.put(KEY_TRANS_AMOUNT, amount);
		initialValues.put(KEY_TRANS_ACCOUNT_ID, accountID);
		initialValues.put(KEY_TRANS_CATEGIRY_ID, categoryID);
		initialValues.put(KEY_TRANS_PROGECT_ID, progectID);
		initialValues.put(KEY_TRANS_CONTACT, contact);
		initialValues.put(KEY_TRANS_NUMBER, number);
		initialValues.put(KEY_TRANS_NOTE, note);
		initialValues.put(KEY_TRANS_DESC, desc);
		initialValues.put(KEY_TRANS_ALTAMOUNT, altamount);
		initialValues.put(KEY_TRANS_ALTCURRENCYID, altcurencyid);

		long old_accountID;
		try {
			db.beginTransaction();
			Cursor tt = getTransRaw(rowId);
			if (tt.moveToFirst()) {
				// The previous account must be read before the update overwrites Account_id.
				old_accountID = tt.getLong(4);
				tt.close();
			} else {
				tt.close();
				return 0;
			}

			// Balance is set to 0 here. When the row's Desc is -1 or more, the rebuild below gives
			// it its running value.
			initialValues.put(KEY_TRANS_BALANCE, 0);
			res = db.update(TRANS_TABLE, initialValues, KEY_ROWID + "=?",
					new String[] { String.valueOf(rowId) });
			if (res == 0)
				return -1;

			Cursor t = db.query(TRANS_TABLE, new String[] { KEY_ROWID,
					KEY_TRANS_AMOUNT, KEY_TRANS_BALANCE }, KEY_TRANS_ACCOUNT_ID
					+ "=? AND " + KEY_TRANS_DESC + ">=-1", new String[] { String
					.valueOf(accountID) }, null, null, KEY_TRANS_DATETIME
					+ " ASC," + KEY_ROWID + " ASC");
			Cursor a = getAccout(accountID);
			if (a.moveToFirst()) {
				// Column 5 is BeginBalance. The whole account is rebuilt, not only the rows after
				// this one, because the row may have moved to an earlier date.
				_bal = a.getLong(5);
				a.close();
			} else {
				a.close();
				t.close();
				return -1;
			}

			if (t.moveToFirst()) {
				do {
					_bal = _bal + t.getLong(1);
					db.execSQL("UPDATE " + TRANS_TABLE + " SET "
							+ KEY_TRANS_BALANCE + "=" + Long.toString(_bal)
							+ " WHERE " + TRANS_TABLE + "." + KEY_ROWID + "="
							+ Long.toString(t.getLong(0)) + ";");
				} while (t.moveToNext());
			}
			t.close();
			updateAccountBalance(accountID, _bal);

			// Runs the same rebuild for the previous account. When the account did not change,
			// this repeats the work with the same result.
			t = db.query(TRANS_TABLE, new String[] { KEY_ROWID,
					KEY_TRANS_AMOUNT, KEY_TRANS_BALANCE }, KEY_TRANS_ACCOUNT_ID
					+ "=? AND " + KEY_TRANS_DESC + ">=-1", new String[] { String
					.valueOf(old_accountID) }, null, null, KEY_TRANS_DATETIME
					+ " ASC," + KEY_ROWID + " ASC");
			a = getAccout(old_accountID);
			if (a.moveToFirst()) {
				_bal = a.getLong(5);
				a.close();
			} else {
				a.close();
				t.close();
				return -1;
			}

			if (t.moveToFirst()) {
				do {
					_bal = _bal + t.getLong(1);
					db.execSQL("UPDATE " + TRANS_TABLE + " SET "
							+ KEY_TRANS_BALANCE + "=" + Long.toString(_bal)
							+ " WHERE " + TRANS_TABLE + "." + KEY_ROWID + "="
							+ Long.toString(t.getLong(0)) + ";");
				} while (t.moveToNext());
			}
			t.close();
			updateAccountBalance(old_accountID, _bal);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return res;
	}

	// ---updates a transaction amount ---
	public long updateTransAmount(long rowId, long amount) {
		// Changes only the Amount of one row and shifts its own Balance, and those of the rows
		// after it, by the difference. Example: a row with Amount 50 and Balance 150 set to 80
		// gets Balance 180, and each following row gains 30. Returns 0 for an unknown id.
		long _bal;
		long res;

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TRANS_AMOUNT, amount);
		long accountID, datatime;
		long old_amount;
		db.beginTransaction();
		try {

			Cursor tt = getTransRaw(rowId);
			if (tt.moveToFirst()) {
				accountID = tt.getLong(4);
				datatime = tt.getLong(1);
				old_amount = tt.getLong(3);
				// Column 11 is the stored Balance and column 3 is the old Amount.
				_bal = tt.getLong(11) - old_amount + amount;
				initialValues.put(KEY_TRANS_BALANCE, _bal);
				tt.close();
			} else {
				tt.close();
				return 0;
			}

			res = db.update(TRANS_TABLE, initialValues, KEY_ROWID + "=?",
					new String[] { String.valueOf(rowId) });
			if (res == 0)
				return -1;
			// Only rows of the same account that follow this row, by a later date or by the same
			// date and a larger id, are carried forward. Each gets the running total plus its own
			// amount. With no such row, the account Balance becomes this row's new Balance.
			Cursor t = db
					.query(
							TRANS_TABLE,
							new String[] { KEY_ROWID, KEY_TRANS_AMOUNT,
									KEY_TRANS_BALANCE },
							KEY_TRANS_ACCOUNT_ID + "=? AND ("
									+ KEY_TRANS_DATETIME + ">? OR (" + KEY_TRANS_DATETIME
									+ "=? AND " + KEY_ROWID
									+ ">?)) AND " + KEY_TRANS_DESC + ">=-1",
							new String[] { String.valueOf(accountID),
									String.valueOf(datatime),
									String.valueOf(datatime),
									String.valueOf(rowId) }, null, null,
							KEY_TRANS_DATETIME + " ASC," + KEY_ROWID + " ASC");

			if (t.moveToFirst()) {
				do {
					_bal = _bal + t.getLong(1);
					db.execSQL("UPDATE " + TRANS_TABLE + " SET "
							+ KEY_TRANS_BALANCE + "=" + Long.toString(_bal)
							+ " WHERE " + TRANS_TABLE + "." + KEY_ROWID + "="
							+ Long.toString(t.getLong(0)) + ";");
				} while (t.moveToNext());
			}
			t.close();
			updateAccountBalance(accountID, _bal);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return res;
	}

	// ---updates a transaction Payee ID only ---
	public long updateTransPayee(long rowId, long payeeID) {
		// Payee, category and project take no part in balances. So this setter and the two after
		// it each update one column, with no recalculation.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TRANS_PAYEE_ID, payeeID);
		db.beginTransaction();
		try {
			long count = db.update(TRANS_TABLE, initialValues, KEY_ROWID + "=?",
					new String[] { String.valueOf(rowId) });
			db.setTransactionSuccessful();
			return count;
		} finally {
			db.endTransaction();
		}

	}

	// ---updates a transaction Category ID only ---
	public long updateTransCategory(long rowId, long catID) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TRANS_CATEGIRY_ID, catID);
		db.beginTransaction();
		try {
			long count = db.update(TRANS_TABLE, initialValues, KEY_ROWID + "=?",
					new String[] { String.valueOf(rowId) });
			db.setTransactionSuccessful();
			return count;
		} finally {
			db.endTransaction();
		}
	}

	// ---updates a transaction Project ID only ---
	public long updateTransProject(long rowId, long projID) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TRANS_PROGECT_ID, projID);
		db.beginTransaction();
		try {
			long count = db.update(TRANS_TABLE, initialValues, KEY_ROWID + "=?",
					new String[] { String.valueOf(rowId) });
			db.setTransactionSuccessful();
			return count;
		} finally {
			db.endTransaction();
		}
	}
	// *********************Split transactions**************************************

	// ---insert split model into a Split Transactions table---
	public long insertTransSlit(long transaction_id, long amount,
			long categoryID, long progectID, String note) {

		// Adds a split line under transaction_id. Unlike updateTransSplit, it does not change the
		// parent's Amount.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SPLIT_TRANS_ID, transaction_id);
		initialValues.put(KEY_SPLIT_AMOUNT, amount);
		initialValues.put(KEY_SPLIT_CATEGIRY_ID, categoryID);
		initialValues.put(KEY_SPLIT_PROGECT_ID, progectID);
		initialValues.put(KEY_SPLIT_NOTE, note);

		long res = db.insert(TRANS_SPLIT_TABLE, null, initialValues);
		return res;

	}

	// ---deletes a particular  split transaction without returning the cursor---
	public long deleteTransSplit(long rowId) {
		// Removes one split line by its own id. The parent's Amount is left as it is.
		long res = db.delete(TRANS_SPLIT_TABLE, KEY_SPLIT_ROWID + "=?",
				new String[] { String.valueOf(rowId) });
		return res;
	}

	// ---deletes all split transactions by Transaction Id without returning the cursor---
	public long deleteTransSplitByTransId(long transId) {
		// Removes every split line of one transaction.
		long res = db.delete(TRANS_SPLIT_TABLE, KEY_SPLIT_TRANS_ID + "=?",
				new String[] { String.valueOf(transId) });
		return res;
	}

	// ---deletes all split transactions without returning the cursor---
	public int deleteAllTransSplit() {
		int count = db.delete(TRANS_SPLIT_TABLE, "1", null);
		return count;
	}

	// ---retrieves a particular  split transaction--- *
	public Cursor getTransSplit(long rowId) {
		// The column order is id, Transaction_id, Amount, Category_id, Project_id, Note.
		// updateTransSplit reads Amount from column 2.
		Cursor mCursor = db.query(TRANS_SPLIT_TABLE, new String[] {
				KEY_SPLIT_ROWID, KEY_SPLIT_TRANS_ID, KEY_SPLIT_AMOUNT,
				KEY_SPLIT_CATEGIRY_ID, KEY_SPLIT_PROGECT_ID, KEY_SPLIT_NOTE }, KEY_SPLIT_ROWID + "=?",
				new String[] { String.valueOf(rowId) }, null, null, null);
		return mCursor;
	}

	// ---retrieves a particular  split transaction by Transaction ID--- *
	public Cursor getTransSplitByTrans(long _transId) {
		Cursor mCursor = db.query(TRANS_SPLIT_TABLE, new String[] {
				KEY_SPLIT_ROWID, KEY_SPLIT_TRANS_ID, KEY_SPLIT_AMOUNT,
				KEY_SPLIT_CATEGIRY_ID, KEY_SPLIT_PROGECT_ID, KEY_SPLIT_NOTE }, KEY_SPLIT_TRANS_ID + "=?",
				new String[] { String.valueOf(_transId) }, null, null, null);
		return mCursor;
	}

	// ---updates a split transaction and adjusts the parent transaction amount ---
	public long updateTransSplit(long rowId, long transaction_id, long amount,
			long categoryID, long progectID, String note) {
		// Rewrites a split line and, when its Amount changes, adds the difference to the parent
		// transaction's Amount. Example: a split changed from 40 to 25 adds -15 to the parent. The
		// parent's Balance and the account Balance are not recomputed here. Returns 0 when the
		// split id does not exist.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SPLIT_TRANS_ID, transaction_id);
		initialValues.put(KEY_SPLIT_AMOUNT, amount);
		initialValues.put(KEY_SPLIT_CATEGIRY_ID, categoryID);
		initialValues.put(KEY_SPLIT_PROGECT_ID, progectID);
		initialValues.put(KEY_SPLIT_NOTE, note);

		long count = 0;
		db.beginTransaction();
		try {
			Cursor ts = getTransSplit(rowId);
			if (ts.moveToFirst()) {
				long oldAmount = ts.getLong(2);
				count = db.update(TRANS_SPLIT_TABLE, initialValues,
						KEY_SPLIT_ROWID + "=?",
						new String[] { String.valueOf(rowId) });
				if (oldAmount != amount) {
					// The difference is applied to the row named by the transaction_id argument,
					// not to the Transaction_id the split held before the update.
					db
							.execSQL("UPDATE "
									+ TRANS_TABLE
									+ " SET "
									+ KEY_TRANS_AMOUNT
									+ "=" + KEY_TRANS_AMOUNT + "+"
									+ Long.toString(amount - oldAmount)
									+ " WHERE " + TRANS_TABLE + "."
									+ KEY_TRANS_ROWID + "="
									+ Long.toString(transaction_id) + ";");
				}
			}
			ts.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// *********************Transfers***************************************

	// ---insert Transf model into a Transfers table---
	public long insertTransf(long From_Transaction_id, long To_Transaction_id) {

		// Records that two Transactions rows form one transfer. Neither row is changed.
		ContentValues initialValues = new ContentValues();
		initialValues.put("From_Transaction_id", From_Transaction_id);
		initialValues.put("To_Transaction_id", To_Transaction_id);

		return db.insert(TRANSF_TABLE, null, initialValues);
	}

	// ---deletes a particular transfer transaction without returning the cursor---
	public long deleteTransf(long From_Transaction_id, long To_Transaction_id) {
		// Deletes only the link row that matches both ids.
		return db.delete(TRANSF_TABLE, "From_Transaction_id=?"
				+ " AND To_Transaction_id=?",
				new String[] { String.valueOf(From_Transaction_id),
						String.valueOf(To_Transaction_id) });
	}

	// ---deletes all transfers without returning the cursor---
	public int deleteAllTransf() {
		int count = db.delete(TRANSF_TABLE, "1", null);
		return count;
	}

	/**
	 * Finds links where the given id is on the From side only; an id that appears only as To
	 * matches nothing here.
	 */
	public Cursor getTransfByTrans(long _transId) {
		Cursor t = db.query(TRANSF_TABLE, new String[] { "From_Transaction_id",
				"To_Transaction_id" }, "From_Transaction_id" + "=?",
				new String[] { String.valueOf(_transId) }, null, null, null);
		return t;
	}

	// ---split transfers----------------------------------------------------------------------

	// ---insert split transfer into a SplitTransfers table---
	public long insertSplitTransf(long From_Split_id, long To_Transaction_id) {

		// Links a split line to the transaction it transfers to.
		ContentValues initialValues = new ContentValues();
		initialValues.put("From_Split_id", From_Split_id);
		initialValues.put("To_Transaction_id", To_Transaction_id);

		return db.insert(SPLIT_TRANSF_TABLE, null, initialValues);
	}

	// ---deletes a particular split transfer without returning the cursor---
	public long deleteSplitTransf(long From_Split_id, long To_Transaction_id) {
		return db.delete(SPLIT_TRANSF_TABLE, "From_Split_id" + "=?" + " AND "
				+ "To_Transaction_id" + "=?", new String[] {
				String.valueOf(From_Split_id), String.valueOf(To_Transaction_id) });
	}

	// ---deletes all split transfers without returning the cursor---
	public int deleteAllSplitTransf() {
		int count = db.delete(SPLIT_TRANSF_TABLE, "1", null);
		return count;
	}

	/**
	 * Looks up by the To transaction id. getSplitTransfBySplit looks up by the split id instead.
	 */
	public Cursor getSplitTransfByTrans(long _transId) {
		Cursor t = db.query(SPLIT_TRANSF_TABLE, new String[] { "From_Split_id",
				"To_Transaction_id" }, "To_Transaction_id" + "=?",
				new String[] { String.valueOf(_transId) }, null, null, null);
		return t;
	}

	public Cursor getSplitTransfBySplit(long From_Split_id) {
		Cursor t = db.query(SPLIT_TRANSF_TABLE, new String[] { "From_Split_id",
				"To_Transaction_id" }, "From_Split_id" + "=?",
				new String[] { String.valueOf(From_Split_id) }, null, null, null);
		return t;
	}

	// **************************Scheduled Transactions*************************************************************************

	public Cursor getScheduledTrans() {
		// Scheduled rows are Transactions rows with Desc -2, which the balance code skips.
		// Returned oldest first, in the shared 14-column order.
		return db.query(TRANS_TABLE, new String[] { KEY_ROWID,
				KEY_TRANS_DATETIME, KEY_TRANS_PAYEE_ID, KEY_TRANS_AMOUNT,
				KEY_TRANS_ACCOUNT_ID, KEY_TRANS_CATEGIRY_ID,
				KEY_TRANS_PROGECT_ID, KEY_TRANS_CONTACT, KEY_TRANS_NUMBER,
				KEY_TRANS_NOTE, KEY_TRANS_DESC, KEY_TRANS_BALANCE,
				KEY_TRANS_ALTAMOUNT, KEY_TRANS_ALTCURRENCYID }, KEY_TRANS_DESC + "=?",
				new String[] { "-2" }, null, null, KEY_TRANS_DATETIME
						+ " ASC," + KEY_ROWID + " ASC");
	}

	public Cursor getAllScheduledTransByGroup(String _gr) {
        // Returns the full Transactions rows of every member of the named scheduled group, joined
        // on the group's Transaction_id, with no ordering.
        String p_query = "SELECT t.* FROM " + TRANS_TABLE + " AS t,"
                + SCHEDULED_TRANS_GROUP_TABLE + " AS g" + " WHERE " + "t."
                + KEY_ROWID + "=g." + KEY_SCHEDULED_TRANS_GROUP_TRANS_ID + " AND g."
                + KEY_SCHEDULED_TRANS_GROUP_DESC + "=?";

		Cursor c = db.rawQuery(p_query, new String[] { _gr });
		return c;
	}

	// insert model into a Transaction table ---
	public long insertScheduledTrans(long datatime,
			long payeeID, long amount, long accountID, long categoryID,
			long progectID, String contact, String number, String note,
			int desc, long balance, long altamount, int altcurencyid) {

		// Stores the row as given, with no balance work. getScheduledTrans reads it back only when
		// desc is -2.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TRANS_DATETIME, datatime);
		initialValues.put(KEY_TRANS_PAYEE_ID, payeeID);
		initialValues.put(KEY_TRANS_AMOUNT, amount);
		initialValues.put(KEY_TRANS_ACCOUNT_ID, accountID);
		initialValues.put(KEY_TRANS_CATEGIRY_ID, categoryID);
		initialValues.put(KEY_TRANS_PROGECT_ID, progectID);
		initialValues.put(KEY_TRANS_CONTACT, contact);
		initialValues.put(KEY_TRANS_NUMBER, number);
		initialValues.put(KEY_TRANS_NOTE, note);
		initialValues.put(KEY_TRANS_DESC, desc);
		initialValues.put(KEY_TRANS_BALANCE, balance);
		initialValues.put(KEY_TRANS_ALTAMOUNT, altamount);
		initialValues.put(KEY_TRANS_ALTCURRENCYID, altcurencyid);

		long res;
		db.beginTransaction();
		try {
			res = db.insert(TRANS_TABLE, null, initialValues);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return res;
	}

	// ---updates a Scheduled transaction ---
	public long updateScheduledTrans(long rowId, long datatime,
			long payeeID, long amount, long accountID, long categoryID,
			long progectID, String contact, String number, String note,
			int desc, long balance, long altamount, int altcurencyid) {
		// Rewrites all fields, including the balance as given, without touching other rows or the
		// account Balance.
		long res;

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TRANS_DATETIME, datatime);
		initialValues.put(KEY_TRANS_PAYEE_ID, payeeID);
		initialValues.put(KEY_TRANS_AMOUNT, amount);
		initialValues.put(KEY_TRANS_ACCOUNT_ID, accountID);
		initialValues.put(KEY_TRANS_CATEGIRY_ID, categoryID);
		initialValues.put(KEY_TRANS_PROGECT_ID, progectID);
		initialValues.put(KEY_TRANS_CONTACT, contact);
		initialValues.put(KEY_TRANS_NUMBER, number);
		initialValues.put(KEY_TRANS_NOTE, note);
		initialValues.put(KEY_TRANS_DESC, desc);
		initialValues.put(KEY_TRANS_BALANCE, balance);
		initialValues.put(KEY_TRANS_ALTAMOUNT, altamount);
		initialValues.put(KEY_TRANS_ALTCURRENCYID, altcurencyid);

		db.beginTransaction();
		try {
			res = db.update(TRANS_TABLE, initialValues, KEY_ROWID + "=?",
					new String[] { String.valueOf(rowId) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return res;
	}

	// ---deletes a particular transaction without updating the records---
	public long deleteScheduledTrans(long rowId) {
		// Deletes any Transactions row by id with no change to running balances. deleteTrans is
		// the method that keeps balances in step.
		long count;
		db.beginTransaction();
		try {
			count = db.delete(TRANS_TABLE, KEY_ROWID + "=?",
					new String[] { String.valueOf(rowId) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	//*******************************************************************************************************

	// ---insert model into a Scheduled Transaction Repeat  table---
	public long insertScheduledTransRepeat(long _Transaction_id,
			long _PeriodType, long _RepeatNum, long _Flags) {

		// Adds repeat settings for a transaction. Nothing prevents a second row for the same
		// transaction, and getScheduledTransRepeat would then return both.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SCHEDULED_TRANS_REPEAT_TRANS_ID, _Transaction_id);
		initialValues.put(KEY_SCHEDULED_TRANS_REPEAT_PERIODTYPE, _PeriodType);
		initialValues.put(KEY_SCHEDULED_TRANS_REPEAT_REPEATNUM, _RepeatNum);
		initialValues.put(KEY_SCHEDULED_TRANS_REPEAT_FLAGS, _Flags);

		long res = db.insert(SCHEDULED_TRANS_REPEAT_TABLE, null, initialValues);
		return res;
	}

	// ---retrieves all Scheduled transaction Repeat---
	public Cursor getAllScheduledTransRepeat() {
		return db.query(SCHEDULED_TRANS_REPEAT_TABLE, new String[] {
				KEY_SCHEDULED_TRANS_REPEAT_ROWID, KEY_SCHEDULED_TRANS_REPEAT_TRANS_ID,
				KEY_SCHEDULED_TRANS_REPEAT_PERIODTYPE, KEY_SCHEDULED_TRANS_REPEAT_REPEATNUM,
				KEY_SCHEDULED_TRANS_REPEAT_FLAGS }, null, null, null, null,
				null);
	}

	// ---retrieves a particular Repeated transactions by transaction id--- *
	public Cursor getScheduledTransRepeat(long _Transaction_id) {
		Cursor mCursor = db.query(SCHEDULED_TRANS_REPEAT_TABLE, new String[] {
				KEY_SCHEDULED_TRANS_REPEAT_ROWID, KEY_SCHEDULED_TRANS_REPEAT_TRANS_ID,
				KEY_SCHEDULED_TRANS_REPEAT_PERIODTYPE, KEY_SCHEDULED_TRANS_REPEAT_REPEATNUM,
				KEY_SCHEDULED_TRANS_REPEAT_FLAGS }, KEY_SCHEDULED_TRANS_REPEAT_TRANS_ID + "=?",
				new String[] { String.valueOf(_Transaction_id) }, null, null,
				null);
		return mCursor;
	}

	// ---updates a Repeated transaction ---
	public long updateScheduledTransRepeat(long rowId, long _Transaction_id,
			long _PeriodType, long _RepeatNum, long _Flags) {

		// Matches on the repeat row's own id, whereas deleteScheduledTransRepeat matches on the
		// transaction id.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SCHEDULED_TRANS_REPEAT_TRANS_ID, _Transaction_id);
		initialValues.put(KEY_SCHEDULED_TRANS_REPEAT_PERIODTYPE, _PeriodType);
		initialValues.put(KEY_SCHEDULED_TRANS_REPEAT_REPEATNUM, _RepeatNum);
		initialValues.put(KEY_SCHEDULED_TRANS_REPEAT_FLAGS, _Flags);

		return db.update(SCHEDULED_TRANS_REPEAT_TABLE, initialValues, KEY_ROWID
				+ "=?", new String[] { String.valueOf(rowId) });
	}

	// ---deletes a particular  Repeated transactions---
	public long deleteScheduledTransRepeat(long _Transaction_id) {
		// Removes every repeat row of the transaction.
		return db.delete(SCHEDULED_TRANS_REPEAT_TABLE,
				KEY_SCHEDULED_TRANS_REPEAT_TRANS_ID + "=?",
				new String[] { String.valueOf(_Transaction_id) });
	}

	// ---deletes all Repeated transactions without returning the cursor---
	public int deleteAllScheduledTransRepeat() {
		int count = db.delete(SCHEDULED_TRANS_REPEAT_TABLE, "1", null);
		return count;
	}

	//*******************************************************************************************************

	// ---getting all groups of Scheduled transactions ---

	public Cursor getAllScheduledTransGroups() {

		// Returns one row per group name, as with account groups.
		String selectQuery = "SELECT DISTINCT " + KEY_SCHEDULED_TRANS_GROUP_DESC
				+ " FROM " + SCHEDULED_TRANS_GROUP_TABLE;
		Cursor c = db.rawQuery(selectQuery, null);
		return c;
	}

	// ---getting list of scheduled transactions by the groups desc
	public Cursor getScheduledTransGroup(String desc) {
		// Returns the member rows of one scheduled group. Column 2 is the transaction id.
		Cursor c = db.query(SCHEDULED_TRANS_GROUP_TABLE, new String[] {
				KEY_SCHEDULED_TRANS_GROUP_ROWID, KEY_SCHEDULED_TRANS_GROUP_DESC,
				KEY_SCHEDULED_TRANS_GROUP_TRANS_ID }, KEY_SCHEDULED_TRANS_GROUP_DESC + "=?",
				new String[] { desc }, null, null, null
		);
		return c;
	}

	// ---getting list of scheduled transaction by the groups ID
	public Cursor getScheduledTransGroupByID(long _id) {
		Cursor c = db.query(SCHEDULED_TRANS_GROUP_TABLE, new String[] {
				KEY_SCHEDULED_TRANS_GROUP_ROWID, KEY_SCHEDULED_TRANS_GROUP_DESC,
				KEY_SCHEDULED_TRANS_GROUP_TRANS_ID }, KEY_SCHEDULED_TRANS_GROUP_ROWID + "=?",
				new String[] { String.valueOf(_id) }, null, null, null
		);
		return c;
	}


	// ---insert Scheduled transaction model into a Scheduled Transaction group table---
	public long insertScheduledTransGroup(String desc, long transID) {
		// Adds one transaction to the named group.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SCHEDULED_TRANS_GROUP_DESC, desc);
		initialValues.put(KEY_SCHEDULED_TRANS_GROUP_TRANS_ID, transID);
		return db.insert(SCHEDULED_TRANS_GROUP_TABLE, null, initialValues);
	}

	// ---deletes a particular Shceduled transaction from its groups---
	public long deleteScheduledTransFromScheduledTransGroup(long transID) {
		// Takes the transaction out of every group it belongs to.
		long count;
		try {
			db.beginTransaction();
			count = db.delete(SCHEDULED_TRANS_GROUP_TABLE, KEY_SCHEDULED_TRANS_GROUP_TRANS_ID + "=?",
					new String[] { String.valueOf(transID) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---deletes a particular Scheduled transaction group ---
	public long deleteScheduledTransGroup(String groupdesc) {
		long count;
		try {
			db.beginTransaction();
			count = db.delete(SCHEDULED_TRANS_GROUP_TABLE, KEY_SCHEDULED_TRANS_GROUP_DESC + "=?",
					new String[] { groupdesc });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---deletes all Scheduled transaction groups without returning the cursor---
	public int deleteAllScheduledTransGroup() {
		int count = db.delete(SCHEDULED_TRANS_GROUP_TABLE, "1", null);
		return count;
	}


	// ---update scheduled transaction group ---

	public long updateScheduledTransGroup(String desc, String newdesc)
	{
		// Renames a group by rewriting Desc on every member row. Returns the number of member rows
		// changed.
		long count; 
		try {
			db.beginTransaction();
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_SCHEDULED_TRANS_GROUP_DESC, newdesc);
			count = db.update(SCHEDULED_TRANS_GROUP_TABLE, initialValues, KEY_SCHEDULED_TRANS_GROUP_DESC + "=?", new String[] {desc});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}



	//*******************************************************************************************************

	// insert model into a Transaction Exception table---
	public long insertTransException(long datatime, long transid, long _amount,
			long _Flags) {

		// Flags decide the row's role: getTransExceptionByTransIdDate reads rows with Flags >= 0,
		// while setTransExceptionLastDate writes a row with Flags -1.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TRANS_EXCEPTION_DATETIME, datatime);
		initialValues.put(KEY_TRANS_EXCEPTION_TRANS_ID, transid);
		initialValues.put(KEY_TRANS_EXCEPTION_AMOUNT, _amount);
		initialValues.put(KEY_TRANS_EXCEPTION_FLAGS, _Flags);
		return db.insert(TRANS_EXCEPTION_TABLE, null, initialValues);
	}

	// ---retrieves all transactions exceptions---
	public Cursor getAllTransException() {
		return db.query(TRANS_EXCEPTION_TABLE, new String[] {
				KEY_TRANS_EXCEPTION_ROWID, KEY_TRANS_EXCEPTION_DATETIME,
				KEY_TRANS_EXCEPTION_TRANS_ID, KEY_TRANS_EXCEPTION_AMOUNT,
				KEY_TRANS_EXCEPTION_FLAGS }, null, null, null, null, null);
	}

	// ---retrieves a particular transactions exception by ID--- *
	public Cursor getTransException(long _id) {
		Cursor mCursor = db.query(TRANS_EXCEPTION_TABLE, new String[] {
				KEY_TRANS_EXCEPTION_ROWID, KEY_TRANS_EXCEPTION_DATETIME,
				KEY_TRANS_EXCEPTION_TRANS_ID, KEY_TRANS_EXCEPTION_AMOUNT,
				KEY_TRANS_EXCEPTION_FLAGS }, KEY_TRANS_EXCEPTION_ROWID + "=?",
				new String[] { String.valueOf(_id) }, null, null, null);

		return mCursor;
	}

	// ---retrieves transaction exceptions by transaction id--- *
	public Cursor getTransExceptionByTransId(long transid) {
		Cursor mCursor = db.query(TRANS_EXCEPTION_TABLE, new String[] {
				KEY_TRANS_EXCEPTION_ROWID, KEY_TRANS_EXCEPTION_DATETIME,
				KEY_TRANS_EXCEPTION_TRANS_ID, KEY_TRANS_EXCEPTION_AMOUNT,
				KEY_TRANS_EXCEPTION_FLAGS }, KEY_TRANS_EXCEPTION_TRANS_ID + "=?",
				new String[] { String.valueOf(transid) }, null, null, null);
		return mCursor;
	}

	// ---retrieves transaction exceptions by transaction id and date with flags>=0--- *
	public Cursor getTransExceptionByTransIdDate(long transid, long _dt) {
		// Matches only rows with Flags >= 0 and exactly this Datetime, so the Flags -1 row written
		// by setTransExceptionLastDate never matches.
		Cursor mCursor = db.query(TRANS_EXCEPTION_TABLE, new String[] {
				KEY_TRANS_EXCEPTION_ROWID, KEY_TRANS_EXCEPTION_DATETIME,
				KEY_TRANS_EXCEPTION_TRANS_ID, KEY_TRANS_EXCEPTION_AMOUNT,
				KEY_TRANS_EXCEPTION_FLAGS }, KEY_TRANS_EXCEPTION_TRANS_ID + "=? AND "
				+ KEY_TRANS_EXCEPTION_DATETIME + "=? AND "
				+ KEY_TRANS_EXCEPTION_FLAGS + ">=0",
				new String[] { String.valueOf(transid), String.valueOf(_dt) },
				null, null, null);

		return mCursor;
	}

	// ---retrieves latest repeated transaction date by transaction id and flags<0, -1 if none---
	public long getTransExceptionLastDate(long transid) {

		// Reads the Datetime of a Flags < 0 row for the transaction, or returns -1 when there is
		// none. After setTransExceptionLastDate only one such row exists, so the first row read is
		// that one.
		Cursor c = db.query(TRANS_EXCEPTION_TABLE,
				new String[] { KEY_TRANS_EXCEPTION_DATETIME },
				KEY_TRANS_EXCEPTION_TRANS_ID + "=? AND "
						+ KEY_TRANS_EXCEPTION_FLAGS + "<0",
				new String[] { String.valueOf(transid) }, null, null, null);

		long last = -1;
		if (c.moveToFirst())
			last = c.getLong(0);
		c.close();
		return last;
	}

	// ---set latest repeated transaction date by transaction id---
	public long setTransExceptionLastDate(long transid, long _dt) {
		// Deletes every Flags < 0 row of the transaction, then inserts one row at _dt with amount
		// 0 and Flags -1. Returns the id of the new row.
		db.delete(TRANS_EXCEPTION_TABLE, KEY_TRANS_EXCEPTION_TRANS_ID + "=? AND "
				+ KEY_TRANS_EXCEPTION_FLAGS + "<0",
				new String[] { String.valueOf(transid) });
		return insertTransException(_dt, transid, 0, -1);
	}

	// ---updates a transaction exception---
	public long updateTransException(long rowId, long datatime, long transid,
			long _amount, long _Flags) {

		ContentValues initialValues = new ContentValues();
		// _id is also put in the values. It equals the id matched in the where clause, so the key
		// does not change.
		initialValues.put(KEY_TRANS_EXCEPTION_ROWID, rowId);
		initialValues.put(KEY_TRANS_EXCEPTION_DATETIME, datatime);
		initialValues.put(KEY_TRANS_EXCEPTION_TRANS_ID, transid);
		initialValues.put(KEY_TRANS_EXCEPTION_AMOUNT, _amount);
		initialValues.put(KEY_TRANS_EXCEPTION_FLAGS, _Flags);

		return db.update(TRANS_EXCEPTION_TABLE, initialValues, KEY_TRANS_EXCEPTION_ROWID
				+ "=?", new String[] { String.valueOf(rowId) });
	}

	// ---deletes a particular transaction exception by ID---
	public long deleteTransException(long rowId) {
		return db.delete(TRANS_EXCEPTION_TABLE, KEY_TRANS_EXCEPTION_ROWID + "=?",
				new String[] { String.valueOf(rowId) });
	}

	// ---deletes transaction exceptions by transaction ID---
	public long deleteTransExceptionByTransId(long _id) {
		// Removes every exception row of the transaction, including the last-date row.
		return db.delete(TRANS_EXCEPTION_TABLE, KEY_TRANS_EXCEPTION_TRANS_ID + "=?",
				new String[] { String.valueOf(_id) });
	}

	// ---deletes all transaction exceptions without returning the cursor---
	public int deleteAllTransException() {
		int count = db.delete(TRANS_EXCEPTION_TABLE, "1", null);
		return count;
	}

	//**************************Category************************************************************************************

	// ---retrieves all category---
	public Cursor getAllCategory() {
		// The column order is id, Desc, Parent, Child, Type, Level, and the other category queries
		// use the same order. No ordering here.
		return db.query(CATEGORY_TABLE, new String[] { KEY_ROWID, KEY_CATEGORY_DESC,
				KEY_CATEGORY_PARENT, KEY_CATEGORY_CHILD, KEY_CATEGORY_TYPE, KEY_CATEGORY_LEVEL }, null, null,
				null, null, null);
	}

	// ---getting all Income Categories ---
	public Cursor getAllIncomeCategory() {
		// Returns the rows with Type 1, sorted by name.
		return db.query(CATEGORY_TABLE, new String[] { KEY_ROWID, KEY_CATEGORY_DESC,
				KEY_CATEGORY_PARENT, KEY_CATEGORY_CHILD, KEY_CATEGORY_TYPE, KEY_CATEGORY_LEVEL }, KEY_CATEGORY_TYPE
				+ "=?", new String[] { "1" }, null, null, KEY_CATEGORY_DESC
				+ " ASC");
	}

	// ---getting all Expence Categories ---
	public Cursor getAllExpenceCategory() {
		// Returns the rows with Type 0, sorted by name.
		return db.query(CATEGORY_TABLE, new String[] { KEY_ROWID, KEY_CATEGORY_DESC,
				KEY_CATEGORY_PARENT, KEY_CATEGORY_CHILD, KEY_CATEGORY_TYPE, KEY_CATEGORY_LEVEL }, KEY_CATEGORY_TYPE
				+ "=?", new String[] { "0" }, null, null, KEY_CATEGORY_DESC
				+ " ASC");
	}

	// ---getting all Category by parent ---
	public Cursor getAllCategoryByParentId(long pId) {
		// Returns only the direct children of pId, sorted by name. Deeper levels take one call per
		// level.
		return db.query(CATEGORY_TABLE, new String[] { KEY_ROWID, KEY_CATEGORY_DESC,
				KEY_CATEGORY_PARENT, KEY_CATEGORY_CHILD, KEY_CATEGORY_TYPE, KEY_CATEGORY_LEVEL }, KEY_CATEGORY_PARENT
				+ "=?", new String[] { String.valueOf(pId) }, null, null,
				KEY_CATEGORY_DESC + " ASC");
	}

	// ---insert Category model into a Category table---
	public long insertCategory(String desc, long parent, long child, long type,
			int level) {

		// Unlike insertPayee and insertAccount, there is no duplicate name check.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CATEGORY_DESC, desc);
		initialValues.put(KEY_CATEGORY_PARENT, parent);
		initialValues.put(KEY_CATEGORY_CHILD, child);
		initialValues.put(KEY_CATEGORY_TYPE, type);
		initialValues.put(KEY_CATEGORY_LEVEL, level);
		return db.insert(CATEGORY_TABLE, null, initialValues);
	}

	// ---deletes a particular Category ---
	public long deleteCategory(long rowId) {
		// Deletes one row. Rows with this id as Parent, and transactions with this Category_id,
		// are left unchanged.
		return db.delete(CATEGORY_TABLE, KEY_ROWID + "=?",
				new String[] { String.valueOf(rowId) });
	}

	// ---deletes all Categories without returning the cursor---
	public int deleteAllCategory() {
		int count = db.delete(CATEGORY_TABLE, "1", null);
		return count;
	}

	// ---retrieves a particular Category--- *
	public Cursor getCategory(long rowId) {
		Cursor mCursor = db.query(CATEGORY_TABLE, new String[] { KEY_ROWID,
				KEY_CATEGORY_DESC, KEY_CATEGORY_PARENT, KEY_CATEGORY_CHILD, KEY_CATEGORY_TYPE,
				KEY_CATEGORY_LEVEL }, KEY_ROWID + "=?",  new String[] { String.valueOf(rowId) }, null,
				null, null);
		return mCursor;
	}

	// ---retrieves a particular  Category id--- *
	public Cursor getCategoryId(String desc) {
		// Returns the id and Level of every category with exactly this name. Names are not unique,
		// so more than one row can come back.
		Cursor mCursor = db.query(CATEGORY_TABLE, new String[] { KEY_ROWID,
				KEY_CATEGORY_LEVEL }, KEY_CATEGORY_DESC + "=?", new String[] { desc }, null,
				null, null);
		return mCursor;
	}

	// ---updates a Category ---
	public long updateCategory(long rowId, String desc, long parent,
			long child, int type, int level) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CATEGORY_DESC, desc);
		initialValues.put(KEY_CATEGORY_PARENT, parent);
		initialValues.put(KEY_CATEGORY_CHILD, child);
		initialValues.put(KEY_CATEGORY_TYPE, type);
		initialValues.put(KEY_CATEGORY_LEVEL, level);
		return db.update(CATEGORY_TABLE, initialValues, KEY_ROWID + "=?",
				new String[] { String.valueOf(rowId) });
	}
	//**************************Payee************************************************************************************

	// ---retrieves all payees---
	public Cursor getAllPayee() {
		// Returns an unordered list with the columns id, Desc, Note, Type.
		return db.query(PAYEE_TABLE, new String[] { KEY_PAYEE_ROWID,
				KEY_PAYEE_DESC, KEY_PAYEE_NOTE, KEY_PAYEE_TYPE }, null, null, null, null,
				null);
	}

	// ---insert Payee model into a Payee table---
	public long insertPayee(String desc, String note, long type) {
		// Returns -1 when a payee with the same Desc exists, and otherwise the new id. The check
		// and the insert share one transaction.
		long count;
		try {
			db.beginTransaction();
			Cursor a = db.query(PAYEE_TABLE, new String[] { KEY_ROWID },
					KEY_PAYEE_DESC + "=?", new String[] { desc }, null, null,
					null);
			boolean found = a.moveToFirst();
			a.close();
			if (found)
				return -1;

			ContentValues initialValues = new ContentValues();

			initialValues.put(KEY_PAYEE_DESC, desc);
			initialValues.put(KEY_PAYEE_NOTE, note);
			initialValues.put(KEY_PAYEE_TYPE, type);
			count = db.insert(PAYEE_TABLE, null, initialValues);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---deletes a particular Payee ---
	public long deletePayee(long rowId) {
		// Removes the payee row only. Template rows and transactions with this Payee_id remain.
		return db.delete(PAYEE_TABLE, KEY_PAYEE_ROWID + "=?",
				new String[] { String.valueOf(rowId) });
	}

	// ---deletes all Payees without returning the cursor---
	public int deleteAllPayee() {
		int count = db.delete(PAYEE_TABLE, "1", null);
		return count;
	}

	// ---retrieves a particular Payee--- *
	public Cursor getPayee(long rowId) {
		Cursor mCursor = db.query(PAYEE_TABLE, new String[] { KEY_PAYEE_ROWID,
				KEY_PAYEE_DESC, KEY_PAYEE_NOTE, KEY_PAYEE_TYPE }, KEY_PAYEE_ROWID + "=?",
				new String[] { String.valueOf(rowId) }, null, null, null);

		return mCursor;
	}

	// ---retrieves a particular  Payee id--- *
	public Cursor getPayeeId(String desc) {
		// Returns the ids of payees with exactly this name. insertPayee keeps names unique for the
		// rows it adds.
		Cursor mCursor = db.query(PAYEE_TABLE, new String[] { KEY_PAYEE_ROWID },
				KEY_PAYEE_DESC + "=?", new String[] { desc }, null, null, null);

		return mCursor;
	}

	// ---updates a Payee ---
	public long updatePayee(long rowId, String desc, String note, int type) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PAYEE_DESC, desc);
		initialValues.put(KEY_PAYEE_NOTE, note);
		initialValues.put(KEY_PAYEE_TYPE, type);
		return db.update(PAYEE_TABLE, initialValues, KEY_PAYEE_ROWID + "=?",
				new String[] { String.valueOf(rowId) });
	}

	// *********************Payee template**************************************

	// ---retrieves all payee template---
	public Cursor getAllPayeeTemplate() {
		return db.query(PAYEE_TEMPLATE_TABLE, new String[] { KEY_PAYEE_TEMPLATE_ROWID,
				KEY_PAYEE_TEMPLATE_PAYEE_ID, KEY_PAYEE_TEMPLATE_TRANS_ID }, null, null, null, null,
				null);
	}

	// ---insert Payee Templat into a Payee template table---
	public long insertPayeeTemplate(long _payeeid, long _transid) {
		// Adds a link without checking for an existing template of the payee.
		long count;
		try {
			db.beginTransaction();
			ContentValues initialValues = new ContentValues();

			initialValues.put(KEY_PAYEE_TEMPLATE_PAYEE_ID, _payeeid);
			initialValues.put(KEY_PAYEE_TEMPLATE_TRANS_ID, _transid);
			count = db.insert(PAYEE_TEMPLATE_TABLE, null, initialValues);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---deletes Payee Templates by Payee ID ---
	public long deletePayeeTemplate(long _payeeid) {
		// Deletes by payee id, which removes every template of the payee.
		return db.delete(PAYEE_TEMPLATE_TABLE, KEY_PAYEE_TEMPLATE_PAYEE_ID + "=?",
				new String[] { String.valueOf(_payeeid) });
	}

	// ---deletes a particular Payee Template by ID---
	public long deletePayeeTemplateByPayee(long rowId) {
		// Deletes one template by its own row id.
		return db.delete(PAYEE_TEMPLATE_TABLE, KEY_PAYEE_TEMPLATE_ROWID + "=?",
				new String[] { String.valueOf(rowId) });
	}

	// ---deletes a particular Payee Template by transaction ID---
	public long deletePayeeTemplateByTransID(long transId) {
		return db.delete(PAYEE_TEMPLATE_TABLE, KEY_PAYEE_TEMPLATE_TRANS_ID + "=?",
				new String[] { String.valueOf(transId) });
	}

	// ---deletes all Payee Templates without returning the cursor---
	public int deleteAllPayeeTemplate() {
		int count = db.delete(PAYEE_TEMPLATE_TABLE, "1", null);
		return count;
	}

	// ---retrieves a particular Payee Template by ID--- *
	public Cursor getPayeeTemplate(long rowId) {
		Cursor mCursor = db.query(PAYEE_TEMPLATE_TABLE, new String[] {
				KEY_PAYEE_TEMPLATE_ROWID, KEY_PAYEE_TEMPLATE_PAYEE_ID,
				KEY_PAYEE_TEMPLATE_TRANS_ID }, KEY_PAYEE_TEMPLATE_ROWID + "=?",
				new String[] { String.valueOf(rowId) }, null, null, null);

		return mCursor;
	}

	// ---retrieves a particular Payee Template by Payee ID--- *
	public Cursor getPayeeTemplateByPayee(long _payeeid) {
		// Returns every template of the payee. Inserts do not replace existing rows, so there can
		// be several.
		Cursor mCursor = db.query(PAYEE_TEMPLATE_TABLE, new String[] {
				KEY_PAYEE_TEMPLATE_ROWID, KEY_PAYEE_TEMPLATE_PAYEE_ID,
				KEY_PAYEE_TEMPLATE_TRANS_ID }, KEY_PAYEE_TEMPLATE_PAYEE_ID + "=?",
				new String[] { String.valueOf(_payeeid) }, null, null, null);

		return mCursor;
	}

	// ---updates a Payee Template---
	public long updatePayeeTemplate(long rowId, long _payeeid, long _transid) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PAYEE_TEMPLATE_PAYEE_ID, _payeeid);
		initialValues.put(KEY_PAYEE_TEMPLATE_TRANS_ID, _transid);
		return db.update(PAYEE_TEMPLATE_TABLE, initialValues, KEY_PAYEE_TEMPLATE_ROWID
				+ "=?", new String[] { String.valueOf(rowId) });
	}

	// ---set Payee Template from the latest transaction of the Payee---
	public long setPayeeTemplate(long _payeeid) {
		// Finds the payee's most recent transaction with Desc >= 0, which skips scheduled rows and
		// rows with Desc -1, and adds a template row pointing to it. Existing templates of the
		// payee are kept. Returns the new row id, or -1 when the payee has no such transaction.
		try {
			db.beginTransaction();
			Cursor transCursor = db.rawQuery("SELECT t." + KEY_ROWID + " FROM "
					+ TRANS_TABLE + " AS t" + " WHERE t." + KEY_TRANS_DESC
					+ ">=0 AND " + "t." + KEY_TRANS_PAYEE_ID + "="
					+ String.valueOf(_payeeid) + " ORDER BY "
					+ KEY_TRANS_DATETIME + " DESC", null);

			if (transCursor.moveToFirst()) {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_PAYEE_TEMPLATE_PAYEE_ID, _payeeid);
				initialValues.put(KEY_PAYEE_TEMPLATE_TRANS_ID,
						transCursor.getLong(0));
				transCursor.close();
				long count = db.insert(PAYEE_TEMPLATE_TABLE, null,
						initialValues);
				db.setTransactionSuccessful();
				return count;
			} else {
				transCursor.close();
				// Marked successful even though nothing was written, so the empty transaction
				// commits instead of rolling back.
				db.setTransactionSuccessful();
				return -1;
			}
		} finally {
			db.endTransaction();
		}
	}

	//**************************Project************************************************************************************

	public void delAllProjects() {
		// Has the same effect as deleteAllProject but returns no count.
		db.execSQL("DELETE FROM " + PROJECT_TABLE);
	}

	// ---retrieves all projects---
	public Cursor getAllProjects() {
		// The column order is id, Desc, Note, Parent, Child, Type, Level, and the other project
		// queries use the same order.
		return db.query(PROJECT_TABLE, new String[] { KEY_PROJECT_ROWID,
				KEY_PROJECT_DESC, KEY_PROJECT_NOTE, KEY_PROJECT_PARENT, KEY_PROJECT_CHILD,
				KEY_PROJECT_TYPE, KEY_PROJECT_LEVEL }, null, null, null, null, null);
	}

	// ---insert Project model into a Project table---
	public long insertProject(String desc, String note, long parent,
			long child, long type, int level) {
		// There is no duplicate name check. The insert runs in its own transaction.
		long count;
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_PROJECT_DESC, desc);
		initialValues.put(KEY_PROJECT_NOTE, note);
		initialValues.put(KEY_PROJECT_PARENT, parent);
		initialValues.put(KEY_PROJECT_CHILD, child);
		initialValues.put(KEY_PROJECT_TYPE, type);
		initialValues.put(KEY_PROJECT_LEVEL, level);
		try {
			db.beginTransaction();
			count = db.insert(PROJECT_TABLE, null, initialValues);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---deletes a particular Project ---
	public long deleteProject(long rowId) {
		// Removes one project. Its children and any transactions with this Project_id keep their
		// references.
		return db.delete(PROJECT_TABLE, KEY_PROJECT_ROWID + "=?", new String[] { String.valueOf(rowId) });
	}

	// ---deletes all Projects without returning the cursor---
	public int deleteAllProject() {
		int count = db.delete(PROJECT_TABLE, "1", null);
		return count;
	}

	// ---retrieves a particular Project--- *
	public Cursor getProject(long rowId) {
		Cursor mCursor = db.query(PROJECT_TABLE, new String[] { KEY_PROJECT_ROWID,
				KEY_PROJECT_DESC, KEY_PROJECT_NOTE, KEY_PROJECT_PARENT,
				KEY_PROJECT_CHILD, KEY_PROJECT_TYPE, KEY_PROJECT_LEVEL }, KEY_PROJECT_ROWID + "=?",
				new String[] { String.valueOf(rowId) }, null, null, null);

		return mCursor;
	}

	// ---retrieves Projects by parent--- *
	public Cursor getProjectByParentId(long pId) {
		// Returns the direct children of pId, in no set order.
		Cursor mCursor = db.query(PROJECT_TABLE, new String[] { KEY_PROJECT_ROWID,
				KEY_PROJECT_DESC, KEY_PROJECT_NOTE, KEY_PROJECT_PARENT,
				KEY_PROJECT_CHILD, KEY_PROJECT_TYPE, KEY_PROJECT_LEVEL }, KEY_PROJECT_PARENT + "=?",
				new String[] { String.valueOf(pId) }, null, null, null);

		return mCursor;
	}

	// ---retrieves a particular Project id--- *
	public Cursor getProjectId(String desc) {
		// Returns the id and Level of every project with exactly this name.
		Cursor mCursor = db.query(PROJECT_TABLE, new String[] { KEY_PROJECT_ROWID,
				KEY_PROJECT_LEVEL }, KEY_PROJECT_DESC + "=?",  new String[] { desc }, null, null, null);

		return mCursor;
	}

	// ---updates a Project ---
	public long updateProject(long rowId, String desc, String note,
			long parent, long child, int type, int level) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_PROJECT_DESC, desc);
		initialValues.put(KEY_PROJECT_NOTE, note);
		initialValues.put(KEY_PROJECT_PARENT, parent);
		initialValues.put(KEY_PROJECT_CHILD, child);
		initialValues.put(KEY_PROJECT_TYPE, type);
		initialValues.put(KEY_PROJECT_LEVEL, level);
		return db.update(PROJECT_TABLE, initialValues, KEY_PROJECT_ROWID + "=?",
				new String[] { String.valueOf(rowId) });
	}

	//**************************My Reports************************************************************************************

	// ---retrieves all myreports---
	public Cursor getAllMyReports() {
		// Returns saved reports in no set order. The Sort column is included in the result but not
		// used for ordering here.
		return db.query(MY_REPORTS_TABLE, new String[] { KEY_MY_REPORTS_ROWID,
				KEY_MY_REPORTS_REPORT, KEY_MY_REPORTS_NAME, KEY_MY_REPORTS_DESC,
				KEY_MY_REPORTS_SELECTION, KEY_MY_REPORTS_SELECTIONARGS, KEY_MY_REPORTS_SORT }, null,
				null, null, null, null);
	}


	// ---retrieves one myreports ---
	public Cursor getMyReports(long rowId) {
		Cursor mCursor = db.query(MY_REPORTS_TABLE, new String[] { KEY_MY_REPORTS_ROWID,
				KEY_MY_REPORTS_REPORT, KEY_MY_REPORTS_NAME, KEY_MY_REPORTS_DESC,
				KEY_MY_REPORTS_SELECTION, KEY_MY_REPORTS_SELECTIONARGS, KEY_MY_REPORTS_SORT }, KEY_MY_REPORTS_ROWID + "=?",
				new String[] { String.valueOf(rowId) }, null, null, null);

		return mCursor;
	}


	// ---insert my report into a My Reports table---
	public long insertMyReport(String Report, String Name, String Desc,
			String Selection, String SelectionArgs, long Order) {
		// The Order argument is stored in the Sort column. Selection and SelectionArgs are kept as
		// text exactly as given.
		long count;
		try {
			db.beginTransaction();
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_MY_REPORTS_REPORT, Report);
			initialValues.put(KEY_MY_REPORTS_NAME, Name);
			initialValues.put(KEY_MY_REPORTS_DESC, Desc);
			initialValues.put(KEY_MY_REPORTS_SELECTION, Selection);
			initialValues.put(KEY_MY_REPORTS_SELECTIONARGS, SelectionArgs);
			initialValues.put(KEY_SORT, Order);
			count = db.insert(MY_REPORTS_TABLE, null, initialValues);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	// ---deletes a particular My Report ---
	public long deleteMyReport(long _id) {
		// Deletes one saved report by id and returns how many rows were removed.
		return db.delete(MY_REPORTS_TABLE, KEY_MY_REPORTS_ROWID + "=?", new String[] { String.valueOf(_id) });
	}

	// ---deletes all My Reports without returning the cursor---
	public int deleteAllMyReports() {
		int count = db.delete(MY_REPORTS_TABLE, "1", null);
		return count;
	}

}
