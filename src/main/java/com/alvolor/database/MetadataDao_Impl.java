/*
 * Reads and writes the metadata table, which holds schema version and last-modified details keyed
 * by an integer id. Insert replaces any row with the same id, and update changes only a row whose
 * id matches. getMetadata returns the first row found, or null when the table is empty. Each write
 * runs inside its own transaction through CoroutinesRoom.execute on the shared __db, while the
 * read acquires a pooled query that it releases afterward and can be cancelled.
 */
package com.alvolor.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alvolor.model.Metadata;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class MetadataDao_Impl implements MetadataDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<Metadata> __insertionAdapterOfMetadata;
    private final EntityDeletionOrUpdateAdapter<Metadata> __updateAdapterOfMetadata;

    public MetadataDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMetadata = new EntityInsertionAdapter<Metadata>(__db) {
            @Override
            protected String createQuery() {
                // OR REPLACE means inserting a Metadata whose id already exists overwrites that
                // row instead of failing. The id is bound as given, with no nullif, so an id of 0
                // is stored as 0.
                return "INSERT OR REPLACE INTO `metadata` (`id`,`schemaVersion`,`lastModifiedAt`,`lastModifiedBy`) VALUES (?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Metadata entity) {
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getSchemaVersion());
                // A null lastModifiedAt or lastModifiedBy is bound as SQL NULL.
                if (entity.getLastModifiedAt() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getLastModifiedAt());
                }
                if (entity.getLastModifiedBy() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getLastModifiedBy());
                }
            }
        };
        this.__updateAdapterOfMetadata = new EntityDeletionOrUpdateAdapter<Metadata>(__db) {
            @Override
            protected String createQuery() {
                // The id is both set and matched, so it stays unchanged. When no row has that id,
                // the UPDATE touches nothing and does not throw.
                return "UPDATE OR ABORT `metadata` SET `id` = ?,`schemaVersion` = ?,`lastModifiedAt` = ?,`lastModifiedBy` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Metadata entity) {
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getSchemaVersion());
                if (entity.getLastModifiedAt() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getLastModifiedAt());
                }
                if (entity.getLastModifiedBy() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getLastModifiedBy());
                }
                // Parameter 5 feeds the WHERE clause and must carry the same id as parameter 1 for
                // the update to hit the intended row.
                statement.bindLong(5, entity.getId());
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
    public Object insertMetadata(final Metadata metadata, Continuation<? super Unit> continuation) {
        // Insert and update share the same shape. A transaction is begun, the adapter runs, and
        // the transaction is marked successful only if no exception was thrown, so endTransaction
        // commits or rolls back.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfMetadata.insert(metadata);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object updateMetadata(final Metadata metadata, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    // handle returns the number of affected rows, but the count is dropped here,
                    // so callers cannot tell whether any row matched.
                    __updateAdapterOfMetadata.handle(metadata);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object getMetadata(Continuation<? super Metadata> continuation) {
        // LIMIT 1 without ORDER BY takes whichever row SQLite returns first. This is only the
        // expected row while the table holds one row.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM metadata LIMIT 1", 0);
        CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<Metadata>() {
            @Override
            public Metadata call() throws Exception {
                Metadata _result;
                Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "schemaVersion");
                    int _cursorIndexOfLastModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifiedAt");
                    int _cursorIndexOfLastModifiedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifiedBy");
                    // With no rows, moveToFirst returns false and the method yields null rather
                    // than throwing.
                    if (_cursor.moveToFirst()) {
                        int _tmpId = _cursor.getInt(_cursorIndexOfId);
                        int _tmpSchemaVersion = _cursor.getInt(_cursorIndexOfSchemaVersion);
                        String _tmpLastModifiedAt = _cursor.isNull(_cursorIndexOfLastModifiedAt) ? null : _cursor.getString(_cursorIndexOfLastModifiedAt);
                        String _tmpLastModifiedBy = _cursor.isNull(_cursorIndexOfLastModifiedBy) ? null : _cursor.getString(_cursorIndexOfLastModifiedBy);
                        _result = new Metadata(_tmpId, _tmpSchemaVersion, _tmpLastModifiedAt, _tmpLastModifiedBy);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor and the pooled query are released in finally, so an exception
                    // during mapping does not leak either.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }
}
