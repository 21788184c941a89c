package com.zalterel.pfmuscle;

import android.app.Application;

import com.zalterel.pfmuscle.bean.DaoMaster;
import com.zalterel.pfmuscle.bean.DaoSession;
import com.zalterel.pfmuscle.bean.DeviceInfoBean;
import com.zalterel.pfmuscle.network.response.RegisterResponse;

/**
 * Holds what the screens share: the database session, the connected device's state and the signed-in user.
 */
public class PFMuscleApplication extends Application {

    private static PFMuscleApplication instance;
    private DaoSession daoSession;
    private DeviceInfoBean deviceInfoBean = new DeviceInfoBean();
    // Empty until someone signs in, so the screens can read it after "skip sign-in".
    private RegisterResponse registerResponse = new RegisterResponse();

    public static PFMuscleApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "pfmuscle.db");
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public DeviceInfoBean getDeviceInfoBean() {
        return deviceInfoBean;
    }

    public RegisterResponse getRegisterResponse() {
        return registerResponse;
    }

    public void setRegisterResponse(RegisterResponse registerResponse) {
        this.registerResponse = registerResponse;
    }
}
