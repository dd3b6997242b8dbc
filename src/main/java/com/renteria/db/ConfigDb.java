/*
 * Stores per-account configuration strings in a Config table keyed by (Account, Name), in a file
 * named Config.dat under a "Data" directory resolved through SDCardUtils. getWritableDatabase
 * opens that file, builds or rebuilds the table by comparing the stored and current versions, and
 * caches the handle. getValue and saveValue both go through it and do nothing for an empty
 * account. saveValue replaces a value by deleting and reinserting it under the static mLock.
 */
package com.renteria.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.expand.util.SDCardUtils;
import com.renteria.MainApplication;
import com.renteria.unit.L;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 配置数据库
 */
public class ConfigDb extends SQLiteOpenHelper {

	/**
	 * 数据库名称
	 */
	public static final String DB_NAME = "Config.dat";
	/**
	 * 数据库版本号
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * 日期格式
	 */
	private static SimpleDateFormat mDateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	/**
	 * 数据库升级SQL
	 */
	private static final SparseArray<String> mUpSql = new SparseArray<String>();
	/**
	 * 数据库锁
	 */
	private static final Object mLock = new Object();

	// ----------------------------------------------------------------------
	// 数据库连接
	// ----------------------------------------------------------------------

	/**
	 * 数据库
	 */
	private SQLiteDatabase _database = null;
	/**
	 * 数据库地址
	 */
	private String _dbDir;

	// ----------------------------------------------------------------------
	// 构造方法
	// ----------------------------------------------------------------------

	/**
	 * 构造方法
	 */
	public ConfigDb() {
		// Uses the application context, so callers need no Context of their own. A directory
		// failure is logged and leaves _dbDir null, which makes getDbFile return null.
		super(MainApplication.getContext(), DB_NAME, null, DATABASE_VERSION);
		try {
			_dbDir = SDCardUtils.formatDirPath(MainApplication.getContext(), "Data");
		} catch (Exception e) {
			L.e("ConfigDb", e);
			_dbDir = null;
		}
	}

	// ----------------------------------------------------------------------
	// 数据库版本升级SQL
	// ----------------------------------------------------------------------

	/**
	 * 添加V7升级SQL
	 */
	private static void addVersion7SQL() {
		// Joins two ALTER TABLE statements for a History table into one string stored under key 7
		// of mUpSql.
		StringBuilder sql = new StringBuilder();
		// 发送人类型
		sql.append("ALTER TABLE History ADD [FromType] INTEGER DEFAULT 0;");
		// 接收人类型
		sql.append("ALTER TABLE History ADD [ToType] INTEGER DEFAULT 0;");
		mUpSql.put(7, sql.toString());
	}

	// ----------------------------------------------------------------------
	// 继承基类方法
	// ----------------------------------------------------------------------

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Value is declared BLOB but is written and read as text by saveValue and getValue. The
		// composite primary key allows one row per account and name.
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE [Config](");
		// 账号
		sql.append("    [Account] VARCHAR(50),");
		// 名称
		sql.append("    [Name] VARCHAR(50),");
		// 值
		sql.append("    [Value] BLOB,");
		// 主键
		sql.append("PRIMARY KEY([Account],[Name]))");
		db.execSQL(sql.toString());
		db.setVersion(DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any older stored version drops Config and recreates it, so an upgrade discards every
		// saved value.
		db.execSQL("DROP TABLE IF EXISTS Config");
		onCreate(db);
	}

	// ----------------------------------------------------------------------
	// 数据库操作方法
	// ----------------------------------------------------------------------

	/**
	 * 创建/打开数据库文件
	 * 
	 * @return 数据库文件
	 */
	private File getDbFile() {
		// With a null _dbDir, File(String, String) yields just the bare name, whose parent is
		// null, so null is returned. A createNewFile result of false also yields null, and mkdirs
		// creates any missing parent levels.
		File dbf = new File(_dbDir, ConfigDb.DB_NAME);
		if (null == dbf.getParentFile()) {
			return null;
		}
		if (!dbf.getParentFile().exists()) {
			dbf.getParentFile().mkdirs();
		}
		if (!dbf.exists()) {
			try {
				if (!dbf.createNewFile()) {
					dbf = null;
				}
			} catch (Exception e) {
				return null;
			}
		}
		return dbf;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// Same caching rule as the chat database: an open, writable handle is reused, a closed one
		// is dropped, and otherwise the file is reopened.
		if (null != _database) {
			if (!_database.isOpen()) {
				_database = null;
			} else if (!_database.isReadOnly()) {
				return _database;
			}
		}
		// mLock is static and shared by all ConfigDb instances. saveValue calls this method before
		// taking it.
		synchronized (mLock) {
			boolean success = false;
			SQLiteDatabase result = null;
			// 加载数据库文件
			File dbf = getDbFile();
			if (null == dbf) {
				return result;
			}
			try {
				// Version 0 means a new file and gets onCreate. Version 1 gets onUpgrade, and
				// anything higher is left as it is.
				result = SQLiteDatabase.openOrCreateDatabase(dbf, null);
				int version = result.getVersion();
				if (version != DATABASE_VERSION) {
					result.beginTransaction();
					try {
						if (version == 0) {
							onCreate(result);
						} else if (version < DATABASE_VERSION) {
							onUpgrade(result, version, DATABASE_VERSION);
						}
						result.setTransactionSuccessful();
					} finally {
						result.endTransaction();
					}
				}
				onOpen(result);
				success = true;
			} finally {
				// On success the previous handle is closed and replaced. On failure the new one is
				// closed and the exception propagates.
				if (success) {
					if (_database != null) {
						_database.close();
					}
					_database = result;
				} else if (result != null) {
					result.close();
				}
			}
			return result;
		}
	}

	/**
	 * 关闭数据库连接
	 */
	@Override
	public void close() {
		if (_database != null) {
			_database.close();
		}
	}

	// ----------------------------------------------------------------------
	// 存取方法
	// ----------------------------------------------------------------------

	/**
	 * 获取配置值
	 * 
	 * @param account
	 *            账号
	 * @param key
	 *            约定的键
	 * @return 配置值,获取失败返回null
	 */
	public String getValue(String account, String key) {
		String result = null;
		SQLiteDatabase database = getWritableDatabase();
		// A null or empty account returns null without querying, and a missing row also gives
		// null.
		if (null != database && !TextUtils.isEmpty(account)) {
			Cursor cursor = null;
			try {
				cursor = database.rawQuery("SELECT [Value] FROM [Config] WHERE [Account] = ? AND [Name] = ?", new String[] { account, key });
				if (cursor.moveToNext()) {
					try {
						result = cursor.getString(0);
					} catch (Exception exce) {
						L.e("getValue", exce);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * 保存配置值
	 * 
	 * @param account
	 *            账号
	 * @param key
	 *            约定的键
	 * @param value
	 *            值
	 * @return true=成功
	 */
	public boolean saveValue(String account, String key, String value) {
		SQLiteDatabase database = getWritableDatabase();
		// Deleting first keeps the (Account, Name) primary key unique, e.g. saving the same key
		// twice for one account leaves a single row holding the second value. Both statements run
		// under mLock, so concurrent saves cannot interleave, but they are not wrapped in a
		// transaction. Returns false for an empty account or when no database is available.
		synchronized (mLock) {
			boolean flag = false;
			if (null != database && !TextUtils.isEmpty(account)) {
				String sql;
				database.execSQL("DELETE FROM [Config] WHERE [Account] = ? AND [Name] = ?", new String[] { account, key });
				sql = "INSERT INTO [Config]([Account],[Name],[Value]) VALUES(?,?,?)";
				database.execSQL(sql, new Object[] { account, key, value });
				flag = true;
			}
			return flag;
		}
	}

}
