/*
 * Maps PrescriptionBean objects to rows of the PRESCRIPTION_BEAN SQLite table through greenDAO's
 * AbstractDao, keyed by a Long id. createTable and dropTable manage the schema. The two bindValues
 * overloads write an entity into statement parameters 1 to 9, and the readEntity methods read it
 * back from cursor columns offset+0 to offset+8. So the Properties ordinals, the column order in
 * createTable, the bind positions and the cursor offsets must all stay in one order. Device types
 * pass through one converter instance in both directions, and a row id assigned on insert is
 * written back into the entity.
 */
package com.zalterel.pfmuscle.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class PrescriptionBeanDao extends AbstractDao<PrescriptionBean, Long> {

    public static final String TABLENAME = "PRESCRIPTION_BEAN";

    /**
     * Properties of entity PrescriptionBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored in the column _id. Each ordinal equals the cursor
         * offset readEntity uses and is one less than the bind position, so a new property must
         * take the next free ordinal.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, int.class, "type", false, "TYPE");
        public final static Property Frequency = new Property(2, int.class, "frequency", false, "FREQUENCY");
        public final static Property Width = new Property(3, int.class, "width", false, "WIDTH");
        public final static Property Duration = new Property(4, int.class, "duration", false, "DURATION");
        public final static Property Stop = new Property(5, int.class, "stop", false, "STOP");
        public final static Property Time = new Property(6, int.class, "time", false, "TIME");
        /**
         * Only the two String-backed properties, the name and the device type, map to nullable
         * columns; every int property maps to a NOT NULL column.
         */
        public final static Property PrescriptionName = new Property(7, String.class, "prescriptionName", false, "PRESCRIPTION_NAME");
        public final static Property DeviceType = new Property(8, String.class, "deviceType", false, "DEVICE_TYPE");
    }

    /**
     * One instance is shared by both bindValues overloads and both readEntity methods. It only
     * ever sees non-null values, because nulls are stored and read back as SQL NULL without
     * calling it.
     */
    private final DeviceTypeConverter deviceTypeConverter = new DeviceTypeConverter();

    public PrescriptionBeanDao(DaoConfig config) {
        super(config);
    }

    public PrescriptionBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists, so it
        // can run on every start without failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"PRESCRIPTION_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TYPE\" INTEGER NOT NULL ," + // 1: type
                "\"FREQUENCY\" INTEGER NOT NULL ," + // 2: frequency
                "\"WIDTH\" INTEGER NOT NULL ," + // 3: width
                "\"DURATION\" INTEGER NOT NULL ," + // 4: duration
                "\"STOP\" INTEGER NOT NULL ," + // 5: stop
                "\"TIME\" INTEGER NOT NULL ," + // 6: time
                "\"PRESCRIPTION_NAME\" TEXT," + // 7: prescriptionName
                "\"DEVICE_TYPE\" TEXT);"); // 8: deviceType
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there does not raise an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PRESCRIPTION_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PrescriptionBean entity) {
        // Statements are reused across entities, and the null fields below are skipped rather than
        // bound. Without clearing, a skipped parameter would keep the previous entity's value
        // instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite picks a new rowid for the INTEGER
        // PRIMARY KEY column; updateKeyAfterInsert then copies it into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // SQLite parameters are 1-based, so each bind index is the property ordinal plus one; for
        // example Type, ordinal 1, goes to parameter 2.
        stmt.bindLong(2, entity.getType());
        stmt.bindLong(3, entity.getFrequency());
        stmt.bindLong(4, entity.getWidth());
        stmt.bindLong(5, entity.getDuration());
        stmt.bindLong(6, entity.getStop());
        stmt.bindLong(7, entity.getTime());
 
        String prescriptionName = entity.getPrescriptionName();
        if (prescriptionName != null) {
            stmt.bindString(8, prescriptionName);
        }
 
        DeviceType deviceType = entity.getDeviceType();
        if (deviceType != null) {
            // The converter turns the DeviceType into the String stored in the TEXT column;
            // readEntity reverses it with convertToEntityProperty.
            stmt.bindString(9, deviceTypeConverter.convertToDatabaseValue(deviceType));
        }
    }

    /**
     * Same steps and positions as the DatabaseStatement overload; the two must change together or
     * the two statement paths would write different rows.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, PrescriptionBean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getType());
        stmt.bindLong(3, entity.getFrequency());
        stmt.bindLong(4, entity.getWidth());
        stmt.bindLong(5, entity.getDuration());
        stmt.bindLong(6, entity.getStop());
        stmt.bindLong(7, entity.getTime());
 
        String prescriptionName = entity.getPrescriptionName();
        if (prescriptionName != null) {
            stmt.bindString(8, prescriptionName);
        }
 
        DeviceType deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(9, deviceTypeConverter.convertToDatabaseValue(deviceType));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the entity's columns start anywhere in a wider cursor row; with offset 3
        // the id is read from column 3 and the device type from column 11.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PrescriptionBean readEntity(Cursor cursor, int offset) {
        // Argument order must match the PrescriptionBean constructor. A NULL in an int column is
        // not expected, since createTable declares those columns NOT NULL.
        PrescriptionBean entity = new PrescriptionBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // type
            cursor.getInt(offset + 2), // frequency
            cursor.getInt(offset + 3), // width
            cursor.getInt(offset + 4), // duration
            cursor.getInt(offset + 5), // stop
            cursor.getInt(offset + 6), // time
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // prescriptionName
            cursor.isNull(offset + 8) ? null : deviceTypeConverter.convertToEntityProperty(cursor.getString(offset + 8)) // deviceType
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PrescriptionBean entity, int offset) {
        // Fills an existing entity in place with the same offsets as the constructor path above,
        // for reuse instead of allocating a new object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.getInt(offset + 1));
        entity.setFrequency(cursor.getInt(offset + 2));
        entity.setWidth(cursor.getInt(offset + 3));
        entity.setDuration(cursor.getInt(offset + 4));
        entity.setStop(cursor.getInt(offset + 5));
        entity.setTime(cursor.getInt(offset + 6));
        entity.setPrescriptionName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // The null check comes before the converter, so a NULL column gives a null device type and
        // the converter is never asked to handle null.
        entity.setDeviceType(cursor.isNull(offset + 8) ? null : deviceTypeConverter.convertToEntityProperty(cursor.getString(offset + 8)));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(PrescriptionBean entity, long rowId) {
        // The row id returned by the insert becomes the entity's id, so later update or delete
        // calls can find the row by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PrescriptionBean entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(PrescriptionBean entity) {
        // A null id counts as no key, which is the state before the first insert unless an id was
        // set by hand.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the AbstractDao update methods write changed entities back to their
        // rows.
        return true;
    }
    
}
