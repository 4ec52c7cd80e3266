/*
 * Holds the parsed notice-poll reply: a status string and a data object with the list of notices,
 * each of which has content, time, sender and urgency as strings.
 */
package com.zallabex.zmnmodule.bean;

import java.util.List;

/**
 * Reply of the notice poll: status "0" carries data.massage, the list of notices.
 */
public class LoopEntity {
    private String status;
    private Data data;

    public String getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * The field is named massage to match the data.massage key of the reply, as the class
         * comment gives it.
         */
        private List<Massage> massage;

        public List<Massage> getMassage() {
            return massage;
        }
    }

    public static class Massage {
        private String content;
        private String time;
        private String sender;
        private String urgency;

        public String getContent() {
            return content;
        }

        public String getTime() {
            return time;
        }

        public String getSender() {
            return sender;
        }

        public String getUrgency() {
            return urgency;
        }
    }
}
