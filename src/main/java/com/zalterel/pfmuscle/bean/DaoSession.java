/*
 * Built by DaoMaster.newSession from the master's database and config map. Once constructed, both
 * DAOs are fixed, and the getters return the same objects for the whole life of the session.
 */
package com.zalterel.pfmuscle.bean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one DAO per entity over a shared database, each with its own copy of the master's
 * DaoConfig and an identity scope of the session's type.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig connectDeviceDaoConfig;
    private final DaoConfig prescriptionBeanDaoConfig;

    private final ConnectDeviceDao connectDeviceDao;
    private final PrescriptionBeanDao prescriptionBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from other sessions of the same
        // master. A DAO class missing from the map makes get return null, and this line then
        // throws NullPointerException.
        connectDeviceDaoConfig = daoConfigMap.get(ConnectDeviceDao.class).clone();
        connectDeviceDaoConfig.initIdentityScope(type);

        prescriptionBeanDaoConfig = daoConfigMap.get(PrescriptionBeanDao.class).clone();
        prescriptionBeanDaoConfig.initIdentityScope(type);

        connectDeviceDao = new ConnectDeviceDao(connectDeviceDaoConfig, this);
        prescriptionBeanDao = new PrescriptionBeanDao(prescriptionBeanDaoConfig, this);

        // Registration lets the session's entity-level calls pick the right DAO from the object's
        // class.
        registerDao(ConnectDevice.class, connectDeviceDao);
        registerDao(PrescriptionBean.class, prescriptionBeanDao);
    }

    public ConnectDeviceDao getConnectDeviceDao() {
        return connectDeviceDao;
    }

    public PrescriptionBeanDao getPrescriptionBeanDao() {
        return prescriptionBeanDao;
    }

}
