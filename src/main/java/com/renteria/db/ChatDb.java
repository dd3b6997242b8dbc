/*
 * Keeps a local SQLite store of sent notification messages in a single Sending table, in a "Data"
 * directory resolved through SDCardUtils rather than the helper's default location.
 * getWritableDatabase opens or creates that file, creates or rebuilds the schema by comparing the
 * stored version with DATABASE_VERSION, and caches the handle per instance. insertSending,
 * deleteSending and querySending each get their handle from it first; inserts and deletes then run
 * under the static mLock, which also guards the shared static date formatter. Each row is keyed by
 * an auto-increment LocalId that insertSending copies back into the NotifyView.
 */
package com.renteria.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.expand.util.SDCardUtils;
import com.renteria.communication.message.Notify;
import com.renteria.communication.message.NotifyAccount;
import com.renteria.communication.message.NotifyByGeneral;
import com.renteria.communication.message.NotifyByPopup;
import com.renteria.communication.message.NotifyByUnknown;
import com.renteria.unit.FormatBuilder;
import com.renteria.view.notify.NotifyView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatDb extends SQLiteOpenHelper {

	/**
	 * 数据库名称
	 */
	public static final String DB_NAME = "Chat.db";
	/**
	 * 数据库版本号
	 */
	private static final int DATABASE_VERSION = 10;
	/**
	 * 日期格式
	 */
	private static SimpleDateFormat mDateFmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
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

	private File dbf = null;
	/**
	 * 数据库目录
	 */
	private String dbPath;
	/**
	 * 数据库
	 */
	private SQLiteDatabase mDatabase = null;

	// ----------------------------------------------------------------------
	// 构造方法
	// ----------------------------------------------------------------------

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文
	 */
	public ChatDb(Context context) {
		// super receives DB_NAME and DATABASE_VERSION, but the file that is opened is built by
		// createDbFile from dbPath. If resolving the directory throws, dbPath stays null, so
		// createDbFile returns null and every accessor returns null or false.
		super(context, DB_NAME, null, DATABASE_VERSION);
		try {
			this.dbPath = SDCardUtils.formatDirPath(context, "Data");
		} catch (Exception e) {
			this.dbPath = null;
		}

		// 添加版本升级SQL
		addVersion10SQL();
	}

	// ----------------------------------------------------------------------
	// 数据库版本升级SQL
	// ----------------------------------------------------------------------

	/**
	 * 添加V10升级SQL
	 */
	private static void addVersion10SQL() {
		// Registers the Sending schema in the static mUpSql map under key 10; the statement text
		// matches what onCreate executes, and each construction puts the same string again under
		// the same key.
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE [Sending](");
		sql.append("    [LocalId] INTEGER PRIMARY KEY AUTOINCREMENT,");
		sql.append("    [Account] VARCHAR(50),");
		// 0=未知,1=普通,2=弹框
		sql.append("    [Type] INTEGER,");
		// 发给谁的类型
		sql.append("    [ToType] INTEGER DEFAULT 0,");
		sql.append("    [ToId] VARCHAR(50),");
		sql.append("    [ToName] VARCHAR(50),");
		sql.append("    [Content] VARCHAR(500),");
		sql.append("    [CreateTime] VARCHAR(19))");
		mUpSql.put(10, sql.toString());
	}

	// ----------------------------------------------------------------------
	// 继承基类方法
	// ----------------------------------------------------------------------

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Type holds the notify type code that querySending maps back (1 general, 2 popup,
		// anything else unknown). CreateTime is VARCHAR(19), the exact length of a string in
		// mDateFmt's yyyy/MM/dd HH:mm:ss pattern. setVersion records DATABASE_VERSION so the next
		// open skips schema work.
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE [Sending](");
		sql.append("    [LocalId] INTEGER PRIMARY KEY AUTOINCREMENT,");
		sql.append("    [Account] VARCHAR(50),");
		// 0=未知,1=普通,2=弹框
		sql.append("    [Type] INTEGER,");
		// 发给谁的类型
		sql.append("    [ToType] INTEGER DEFAULT 0,");
		sql.append("    [ToId] VARCHAR(50),");
		sql.append("    [ToName] VARCHAR(50),");
		sql.append("    [Content] VARCHAR(500),");
		sql.append("    [CreateTime] VARCHAR(19))");
		db.execSQL(sql.toString());
		db.setVersion(DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Reached from getWritableDatabase, inside its transaction, when the stored version is
		// from 1 to 9; it drops the History table and then runs onCreate.
		db.execSQL("DROP TABLE IF EXISTS History");
		onCreate(db);
	}

	/**
	 * 创建/打开数据库文件
	 * 
	 * @return 数据库文件
	 */
	private File createDbFile() {
		// No separator is inserted between dbPath and DB_NAME, so the file lands inside the
		// directory only when dbPath ends with one, e.g. ".../Data/" gives ".../Data/Chat.db".
		// mkdir creates only the last directory level. Returns null when the directory is unknown
		// or the file cannot be created.
		if (null == dbPath) {
			return null;
		}
		File dbp = new File(dbPath);
		dbf = new File(String.format("%s%s", dbPath, ChatDb.DB_NAME));
		if (!dbp.exists()) {
			dbp.mkdir();
		}
		if (!dbf.exists()) {
			try {
				dbf.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return dbf;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// An open, writable cached handle is reused. A closed one is discarded, and an open
		// read-only one falls through and is replaced by a fresh open below.
		if (null != mDatabase) {
			if (!mDatabase.isOpen()) {
				mDatabase = null;
			} else if (!mDatabase.isReadOnly()) {
				return mDatabase;
			}
		}

		// mLock is static, so every instance of this class shares one lock. Other writers in this
		// class take it only after this method returns, so the order is always the method monitor,
		// then mLock.
		synchronized (mLock) {
			boolean success = false;
			SQLiteDatabase result = null;
			// 加载数据库文件
			File dbf = createDbFile();
			if (null == dbf) {
				return result;
			}
			try {
				// A brand-new file reports version 0 and gets onCreate, and versions 1 to 9 get
				// onUpgrade. A version above DATABASE_VERSION is left untouched. Schema work runs
				// in a transaction, so a failure rolls it back.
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
				// Only a fully opened handle replaces the cached one, and the previous handle is
				// closed first. If any step threw, the new handle is closed and the exception
				// propagates to the caller.
				if (success) {
					if (mDatabase != null) {
						mDatabase.close();
					}
					mDatabase = result;
				} else if (result != null) {
					result.close();
				}
			}
			return result;
		}
	}

	@Override
	public void close() {
		// Closes the cached handle but keeps the reference; the next getWritableDatabase sees
		// isOpen false and reopens.
		if (mDatabase != null) {
			mDatabase.close();
		}
	}

	// ----------------------------------------------------------------------
	// 提醒详情
	// ----------------------------------------------------------------------

	/**
	 * 添加已发送的消息
	 * 
	 * @param account
	 *            发送人
	 * @param notifyView
	 *            消息信息
	 * @return true=成功
	 */
	public boolean insertSending(String account, NotifyView notifyView) {
		// The handle is fetched before mLock is taken, keeping the lock order described in
		// getWritableDatabase.
		SQLiteDatabase db = getWritableDatabase();
		synchronized (mLock) {
			if (null == db) {
				return false;
			}
			Notify notify = notifyView.getNotify();
			NotifyAccount to = notifyView.getTo();
			// The creation time is formatted while mLock is held because the static
			// SimpleDateFormat is shared and is not thread-safe.
			Object[] values = new Object[] { //
					account, notify.getType(), to.getType(), to.getId(), to.getName(), notify.getContent(), mDateFmt.format(notify.getCreateTime()), };
			db.execSQL("INSERT INTO Sending(Account,Type,ToType,ToId,ToName,Content,CreateTime) VALUES(?,?,?,?,?,?,?)", values);

			Cursor cursor = null;
			try {
				// last_insert_rowid is per connection, and the insert and this query both run
				// under mLock on the same handle, so it yields the LocalId of the row just
				// inserted.
				cursor = db.rawQuery("SELECT last_insert_rowid()", null);
				if (cursor.moveToNext()) {
					notifyView.setLocalId(cursor.getLong(0));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return true;
		}
	}

	/**
	 * 删除已发送的消息
	 * 
	 * @param localId
	 *            消息主键
	 * @return true=成功
	 */
	public boolean deleteSending(long localId) {
		// Returns true once the statement runs, whether or not a row with that LocalId existed.
		SQLiteDatabase db = getWritableDatabase();
		synchronized (mLock) {
			if (null == db) {
				return false;
			}
			Object[] values = new Object[] { localId };
			db.execSQL("DELETE FROM Sending WHERE LocalId = ?", values);
			return true;
		}
	}

	/**
	 * 查询已发送的消息
	 * 
	 * @param account
	 *            发送人
	 * @param toId
	 *            接收人
	 * @param from
	 *            发送人
	 * @return 消息数组
	 */
	public NotifyView[] querySending(String account, String toId, NotifyAccount from) {
		// The query runs outside mLock; only date parsing below takes it.
		SQLiteDatabase db = getWritableDatabase();
		if (null == db) {
			return null;
		}
		// AUTOINCREMENT makes LocalId grow with each insert, so descending order returns the
		// newest messages first.
		FormatBuilder sql = new FormatBuilder("SELECT LocalId,Type,ToType,ToId,ToName,Content,CreateTime");
		sql.append(" FROM Sending");
		sql.append(" WHERE Account = ? AND ToId = ?");
		sql.append(" ORDER BY LocalId DESC");

		List<NotifyView> list = new ArrayList<NotifyView>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), new String[] { account, toId });
			while (cursor.moveToNext()) {
				long localId = cursor.getLong(0);
				int type = cursor.getInt(1);
				int toType = cursor.getInt(2);
				// The toId parameter is overwritten with the stored value, which equals the filter
				// argument.
				toId = cursor.getString(3);
				String toName = cursor.getString(4);
				String content = cursor.getString(5);
				Date sendTime = null;
				try {
					// Parsing shares the static formatter, so it is serialized on mLock. An
					// unparseable value leaves sendTime null, and the row is still returned.
					synchronized (mLock) {
						sendTime = mDateFmt.parse(cursor.getString(6));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Notify
				Notify notify = null;
				// Maps the stored Type back to a Notify subclass, e.g. 2 gives NotifyByPopup, and
				// 0 or any unrecognized code gives NotifyByUnknown.
				switch (type) {
				case 1:
					notify = new NotifyByGeneral();
					break;
				case 2:
					notify = new NotifyByPopup();
					break;
				default:
					notify = new NotifyByUnknown();
					break;
				}
				notify.setContent(content);
				notify.setCreateTime(sendTime);

				// To
				NotifyAccount to = new NotifyAccount();
				to.setType(toType);
				to.setId(toId);
				to.setName(toName);

				// Every row gets the caller's from argument, because the table stores no sender
				// details beyond Account, and every row is marked not succeeded.
				NotifyView notifyView = new NotifyView(notify, from, to);
				notifyView.setSucceed(false);
				notifyView.setLocalId(localId);
				list.add(notifyView);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Returns an empty array when nothing matches; null is returned only when no database
		// could be opened.
		NotifyView[] result = new NotifyView[list.size()];
		list.toArray(result);
		return result;
	}

}
