package com.zalterel.pfmuscle.bean;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * Stores a DeviceType in the DEVICE_TYPE text column as its constant name ("EA", "EB", "E0"), the
 * text the screens query for. PrescriptionBeanDao calls it only for non-null values.
 */
public class DeviceTypeConverter implements PropertyConverter<DeviceType, String> {

    @Override
    public DeviceType convertToEntityProperty(String databaseValue) {
        return DeviceType.valueOf(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(DeviceType entityProperty) {
        return entityProperty.name();
    }
}
