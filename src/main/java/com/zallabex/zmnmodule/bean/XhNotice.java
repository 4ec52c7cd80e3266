/*
 * Carries one notice's content, priority, time, sender and Integer id, and can be flattened into
 * an Android Parcel and rebuilt from one. writeToParcel and the Parcel constructor must handle the
 * same five values in the same order: content string, priority int, time string, sender string, id
 * int. xh_is_commited sits outside that sequence, and the public constants are string keys
 * matching field names.
 */
package com.zallabex.zmnmodule.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class XhNotice implements Parcelable {
    private String msg_content;
    private int msg_priority;
    private String msg_time;
    private String sender;
    private Integer id;
    /**
     * xh_is_commited is the only protected field and is not written to the Parcel, so a copy
     * rebuilt from a Parcel always has 0 here.
     */
    protected int xh_is_commited;
    /**
     * Each constant equals a field name, with XH_NOTICE_SOURCE naming sender; renaming a field
     * does not update its constant.
     */
    public static final String XH_NOTICE_CONTENT = "msg_content";
    public static final String XH_NOTICE_PRIORITY = "msg_priority";
    public static final String XH_NOTICE_TIME = "msg_time";
    public static final String XH_NOTICE_SOURCE = "sender";
    public static final String ENTITY_COMMITED_FIELD = "xh_is_commited";

    public Integer getId() {
        return id;
    }

    public String getMsg_content() {
        return msg_content;
    }

    public int getMsg_priority() {
        return msg_priority;
    }

    public String getMsg_time() {
        return msg_time;
    }

    public String getSender() {
        return sender;
    }

    public int getXh_is_commited() {
        return xh_is_commited;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setMsg_content(String msg_content) {
        this.msg_content = msg_content;
    }

    public void setMsg_priority(int msg_priority) {
        this.msg_priority = msg_priority;
    }

    public void setMsg_time(String msg_time) {
        this.msg_time = msg_time;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setXh_is_commited(int xh_is_commited) {
        this.xh_is_commited = xh_is_commited;
    }

    @Override
    public int describeContents() {
        // Zero means the flattened content holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(msg_content);
        parcel.writeInt(msg_priority);
        parcel.writeString(msg_time);
        parcel.writeString(sender);
        // writeInt unboxes the Integer id, so id must be non-null before parceling, or a
        // NullPointerException is thrown here.
        parcel.writeInt(id);
    }

    public static final Creator<XhNotice> CREATOR = new Creator<XhNotice>() {
        @Override
        public XhNotice createFromParcel(Parcel parcel) {
            // Delegates to the Parcel constructor, which reads the values back in the order they
            // were written.
            return new XhNotice(parcel);
        }

        @Override
        public XhNotice[] newArray(int i) {
            // Returns an array of size i filled with nulls, as the Creator contract requires.
            return new XhNotice[i];
        }
    };

    /**
     * Leaves every reference field null and both ints at 0.
     */
    public XhNotice() {

    }

    public XhNotice(Parcel parcel) {
        msg_content = parcel.readString();
        msg_priority = parcel.readInt();
        msg_time = parcel.readString();
        sender = parcel.readString();
        // After unparceling the id is always non-null, boxed from the int that was written.
        setId(parcel.readInt());

    }
}
