/*
 * Gson fills these private fields by name; there are no setters or constructors. Any level missing
 * from the JSON stays null, so callers must check data, pms, users and images before walking down
 * the tree.
 */
package com.lansato.bledoor.json;

import java.util.List;

/**
 * The face picture list, read with Gson: data.pms[].users[], each user with its picture names.
 */
public class FaceIdentifyListBean {
    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public static class DataEntity {
        private List<PmsEntity> pms;

        public List<PmsEntity> getPms() {
            return pms;
        }

        public static class PmsEntity {
            private List<UsersEntity> users;

            public List<UsersEntity> getUsers() {
                return users;
            }

            public static class UsersEntity {
                private List<String> images;

                public List<String> getImages() {
                    return images;
                }
            }
        }
    }
}
