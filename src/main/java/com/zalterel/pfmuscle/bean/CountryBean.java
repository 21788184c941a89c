package com.zalterel.pfmuscle.bean;

import com.contrarywind.interfaces.IPickerViewData;

/**
 * One entry of assets/CountryNum.json (Chinese names), read by Gson: {"countryName": ..., "countryNum": ...}.
 * countryNum is the dialling code without "+"; the picker shows countryName.
 */
public class CountryBean implements IPickerViewData {

    private String countryName;
    private String countryNum;

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryNum() {
        return countryNum;
    }

    public void setCountryNum(String countryNum) {
        this.countryNum = countryNum;
    }

    @Override
    public String getPickerViewText() {
        return countryName;
    }
}
