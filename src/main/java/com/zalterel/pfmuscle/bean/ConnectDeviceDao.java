/*
 * Maps ConnectDevice objects to and from rows of CONNECT_DEVICE through greenDAO. The bindValues
 * pair copy an entity into an insert or update statement, readKey and the readEntity pair copy a
 * cursor row back, and updateKeyAfterInsert stores the new row id in the entity. The column list,
 * the Properties ordinals and the bind and cursor indices must stay in step, so a new field means
 * changing all of them together.
 */
package com.zalterel.pfmuscle.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for ConnectDevice. Column order is fixed: bind index = property ordinal + 1, and cursor
 * column = offset + ordinal.
 */
public class ConnectDeviceDao extends AbstractDao<ConnectDevice, Long> {

    public static final String TABLENAME = "CONNECT_DEVICE";

    /**
     * Properties of entity ConnectDevice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks _id as the primary key. The ordinals 0, 1 and 2 give each property's
         * column position.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeviceMac = new Property(1, String.class, "deviceMac", false, "DEVICE_MAC");
        public final static Property DeviceName = new Property(2, String.class, "deviceName", false, "DEVICE_NAME");
    }

    public ConnectDeviceDao(DaoConfig config) {
        super(config);
    }

    public ConnectDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONNECT_DEVICE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DEVICE_MAC\" TEXT," + // 1: deviceMac
                "\"DEVICE_NAME\" TEXT);"); // 2: deviceName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONNECT_DEVICE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ConnectDevice entity) {
        // greenDAO reuses compiled statements. Because null fields are skipped below, this clear
        // is what makes them bind NULL instead of the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 NULL, so SQLite picks a fresh row id for the INTEGER PRIMARY
            // KEY.
            stmt.bindLong(1, id);
        }

        String deviceMac = entity.getDeviceMac();
        if (deviceMac != null) {
            stmt.bindString(2, deviceMac);
        }

        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(3, deviceName);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ConnectDevice entity) {
        // Same binding as above, for the platform SQLiteStatement type.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String deviceMac = entity.getDeviceMac();
        if (deviceMac != null) {
            stmt.bindString(2, deviceMac);
        }

        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(3, deviceName);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row. With offset 3, the id is read
        // from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ConnectDevice readEntity(Cursor cursor, int offset) {
        ConnectDevice entity = new ConnectDevice( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceMac
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // deviceName
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ConnectDevice entity, int offset) {
        // Fills an existing object in place instead of creating a new one. SQL NULL becomes Java
        // null for every field.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceMac(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(ConnectDevice entity, long rowId) {
        // Writing the row id back lets a later update or delete find the row by its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ConnectDevice entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ConnectDevice entity) {
        // Expects a non-null entity. A null id means the entity has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows stored rows to be updated through this DAO.
        return true;
    }

}
