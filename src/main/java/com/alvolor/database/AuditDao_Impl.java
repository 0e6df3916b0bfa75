/*
 * Stores audit entries in the audit_log table, reads back the most recent ones and trims the table
 * to a fixed number of rows. Each method wraps its SQL in a Callable and hands it to
 * CoroutinesRoom.execute, so callers suspend while the database work runs. Insert and prune share
 * the single RoomDatabase held in __db, open their own transaction and use statement objects built
 * once in the constructor. getRecent instead acquires a fresh query for each call, and a
 * cancellation signal can stop it.
 */
package com.alvolor.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alvolor.model.AuditEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class AuditDao_Impl implements AuditDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<AuditEntry> __insertionAdapterOfAuditEntry;
    private final SharedSQLiteStatement __preparedStmtOfPrune;

    public AuditDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // The adapter compiles the INSERT once and binds each AuditEntry into it. Column order in
        // the SQL must match the bind indexes 1 to 5 below.
        this.__insertionAdapterOfAuditEntry = new EntityInsertionAdapter<AuditEntry>(__db) {
            @Override
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new row id. An entry
                // with id 0 gets the next free id, while id 7 is stored as 7. OR ABORT makes a
                // clash with an existing id throw instead of overwriting the row.
                return "INSERT OR ABORT INTO `audit_log` (`id`,`action`,`entityType`,`entityName`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, AuditEntry entity) {
                statement.bindLong(1, entity.getId());
                // Each nullable string is bound as SQL NULL rather than passed through as a null
                // string, and the same pattern repeats for the next three columns.
                if (entity.getAction() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getAction());
                }
                if (entity.getEntityType() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getEntityType());
                }
                if (entity.getEntityName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getEntityName());
                }
                if (entity.getTimestamp() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getTimestamp());
                }
            }
        };
        // Keeps the rows with the `keep` highest ids and deletes the rest. With ids 1 to 150 and
        // keep = 100, rows 1 to 50 go. With keep = 0 the subquery is empty and every row is
        // deleted.
        this.__preparedStmtOfPrune = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM audit_log WHERE id NOT IN (SELECT id FROM audit_log ORDER BY id DESC LIMIT ?)";
            }
        };
    }

    /**
     * Returns an empty list because no column here needs a type converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insert(final AuditEntry entry, Continuation<? super Unit> continuation) {
        // The true flag runs the work as a write transaction through Room's transaction path. The
        // explicit begin/end still wraps the insert so that a failure rolls it back.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfAuditEntry.insert(entry);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object prune(final int keep, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The shared statement is acquired and bound before the transaction starts. The
                // outer finally returns it to the pool even when the delete or the commit throws.
                SupportSQLiteStatement _stmt = __preparedStmtOfPrune.acquire();
                _stmt.bindLong(1, keep);
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfPrune.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object getRecent(final int limit, Continuation<? super List<AuditEntry>> continuation) {
        // The query and its bound limit are prepared on the caller's side before execute runs.
        // Rows come newest first by id, so a limit of 20 yields the 20 highest ids.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM audit_log ORDER BY id DESC LIMIT ?", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, limit);
        CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // The false flag means no transaction is opened for this read. The cancellation signal
        // lets a cancelled coroutine interrupt the running query.
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<List<AuditEntry>>() {
            public List<AuditEntry> call() throws Exception {
                Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column indexes are looked up once by name before the loop. A missing column
                    // throws here rather than yielding wrong data.
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
                    int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
                    int _cursorIndexOfEntityName = CursorUtil.getColumnIndexOrThrow(_cursor, "entityName");
                    int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    List<AuditEntry> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        long _tmpId = _cursor.getLong(_cursorIndexOfId);
                        // Null columns map to null fields instead of whatever getString would
                        // return for a NULL cell.
                        String _tmpAction = _cursor.isNull(_cursorIndexOfAction) ? null : _cursor.getString(_cursorIndexOfAction);
                        String _tmpEntityType = _cursor.isNull(_cursorIndexOfEntityType) ? null : _cursor.getString(_cursorIndexOfEntityType);
                        String _tmpEntityName = _cursor.isNull(_cursorIndexOfEntityName) ? null : _cursor.getString(_cursorIndexOfEntityName);
                        String _tmpTimestamp = _cursor.isNull(_cursorIndexOfTimestamp) ? null : _cursor.getString(_cursorIndexOfTimestamp);
                        AuditEntry _item = new AuditEntry(_tmpId, _tmpAction, _tmpEntityType, _tmpEntityName, _tmpTimestamp);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing the cursor and releasing the pooled query both happen even if
                    // mapping a row throws.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }
}
