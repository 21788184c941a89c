/*
 * Object tree for the bundled location file, nested four levels deep: country, state, city and
 * region. fastjson fills it through the no-argument constructors and setters. Readers walk from
 * getLocation().getCountryRegion() down through getState(), getCity() and getRegion(), and any
 * level can be null, so each step needs its own check before it is iterated.
 */
package com.zalterel.pfmuscle.bean;

import java.util.List;

/**
 * res/raw/loclist, read by fastjson:
 * {"location": {"countryRegion": [{"name", "state": [{"name", "city": [{"name", "region": [{"name"}]}]}]}]}}.
 * Lists left out of the file stay null; a state's name may be null (a country without a state
 * level).
 */
public class LocalBean {

    /**
     * Null if the file has no location object.
     */
    private LocationBean location;

    public LocationBean getLocation() {
        return location;
    }

    public void setLocation(LocationBean location) {
        this.location = location;
    }

    /**
     * The nested classes are static, so the parser can create them without an enclosing object.
     */
    public static class LocationBean {

        /**
         * One entry per country, in file order.
         */
        private List<CountryRegionBean> countryRegion;

        public List<CountryRegionBean> getCountryRegion() {
            return countryRegion;
        }

        public void setCountryRegion(List<CountryRegionBean> countryRegion) {
            this.countryRegion = countryRegion;
        }

        public static class CountryRegionBean {

            private String name;
            private List<StateBean> state;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            /**
             * Returns the parsed list itself, so changes made through it change the tree.
             */
            public List<StateBean> getState() {
                return state;
            }

            public void setState(List<StateBean> state) {
                this.state = state;
            }

            public static class StateBean {

                private String name;
                /**
                 * Cities of this state, in file order. Null when the key is absent.
                 */
                private List<CityBean> city;

                public String getName() {
                    return name;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public List<CityBean> getCity() {
                    return city;
                }

                public void setCity(List<CityBean> city) {
                    this.city = city;
                }

                public static class CityBean {

                    private String name;
                    /**
                     * Null when the key is absent, and empty when the file gives an empty array.
                     */
                    private List<RegionBean> region;

                    public String getName() {
                        return name;
                    }

                    public void setName(String name) {
                        this.name = name;
                    }

                    public List<RegionBean> getRegion() {
                        return region;
                    }

                    public void setRegion(List<RegionBean> region) {
                        this.region = region;
                    }

                    /**
                     * The leaf level: a region has only a name and nothing below it.
                     */
                    public static class RegionBean {

                        private String name;

                        public String getName() {
                            return name;
                        }

                        public void setName(String name) {
                            this.name = name;
                        }
                    }
                }
            }
        }
    }
}
