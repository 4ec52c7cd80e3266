/*
 * Holds one reply as plain fields read through getters: a status code and message, and a page
 * whose list carries one entry per member with user, phone, organisation, device id and record
 * time.
 */
package com.zallabex.zmnmodule.network.bean;

import java.util.List;

/**
 * One page of the team's card bindings (getMemberList); code "1000" is success.
 */
public class TeamPersonnelListBean {
    private String code;
    private String message;
    /**
     * Null until filled from outside; nothing in this class assigns it, so callers check it before
     * reading the page.
     */
    private PageDataBean pageData;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public PageDataBean getPageData() {
        return pageData;
    }

    public static class PageDataBean {
        /**
         * Unassigned here as well, so it can be null rather than an empty list.
         */
        private List<PersonneBean> data;

        public List<PersonneBean> getData() {
            return data;
        }

        public static class PersonneBean {
            private String userId;
            private String userName;
            private String userTel;
            private String orgId;
            private String orgName;
            private String deviceId;
            private String recordTime;

            public String getUserId() {
                return userId;
            }

            public String getUserName() {
                return userName;
            }

            public String getUserTel() {
                return userTel;
            }

            public String getOrgId() {
                return orgId;
            }

            public String getOrgName() {
                return orgName;
            }

            public String getDeviceId() {
                return deviceId;
            }

            public String getRecordTime() {
                return recordTime;
            }
        }
    }
}
