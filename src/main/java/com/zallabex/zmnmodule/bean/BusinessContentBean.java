/*
 * Represents one stored business record: its uid, key, raw JSON text, upload status, the doubles
 * gpsX and gpsY, and two date strings, plus views built lazily from them. getBusinessStatus wraps
 * uploadLoadStatus in a SplitConfig, getbRowAndData parses bnusinessJson into a JSONObject, and
 * getPictures reads the "adjunct" entry of that object into XhEventPicture items. Once one of
 * these views has been built it is kept, so setters called afterwards do not change what these
 * getters return. Parcelling carries only the stored fields, and the receiving side rebuilds the
 * views when they are first asked for.
 */
package com.zallabex.zmnmodule.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zallabex.zmnmodule.business.SplitConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务数据的表中的内容，主要是内容使用
 */
public class BusinessContentBean implements Parcelable {

    /**
     * Each of these names equals the field name below it; there is one per stored field except id.
     */
    public final static String bnusinessUid_ = "bnusinessUid";
    public final static String bnusinessJson_ = "bnusinessJson";
    public final static String bnusinessKey_ = "bnusinessKey";
    public final static String uploadLoadStatus_ = "uploadLoadStatus";
    public final static String gpsX_ = "gpsX";
    public final static String gpsY_ = "gpsY";
    public final static String uploadDate_ = "uploadDate";
    public final static String insertDate_ = "insertDate";
    private Integer id;
    private String bnusinessUid;
    /**
     * Starts as an empty string rather than null, so getbRowAndData has text to hand to the parser
     * when the setter was never called.
     */
    private String bnusinessJson = "";
    private String bnusinessKey;
    private String uploadLoadStatus;
    private double gpsX;
    private double gpsY;
    private String uploadDate;
    private String insertDate;
    /**
     * Cache for getBusinessStatus; it is not parcelled.
     */
    private SplitConfig businessStatus;


    /**
     * json 数据
     */
    private JSONObject bRowAndData;


    /**
     * Cache for getPictures; null means not yet built, and an empty list is kept as a built
     * result.
     */
    private List<XhEventPicture> pictures;


    /**
     * @return The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return The bnusinessUid
     */
    public String getBnusinessUid() {
        return bnusinessUid;
    }

    /**
     * @param bnusinessUid The bnusinessUid
     */
    public void setBnusinessUid(String bnusinessUid) {
        this.bnusinessUid = bnusinessUid;
    }

    /**
     * @return The bnusinessJson
     */
    public String getBnusinessJson() {
        return bnusinessJson;
    }

    /**
     * @param bnusinessJson The bnusinessJson
     */
    public void setBnusinessJson(String bnusinessJson) {
        this.bnusinessJson = bnusinessJson;
    }

    /**
     * @return The bnusinessKey
     */
    public String getBnusinessKey() {
        return bnusinessKey;
    }

    /**
     * @param bnusinessKey The bnusinessKey
     */
    public void setBnusinessKey(String bnusinessKey) {
        this.bnusinessKey = bnusinessKey;
    }

    /**
     * @return The uploadLoadStatus
     */
    public String getUploadLoadStatus() {
        return uploadLoadStatus;
    }

    /**
     * @param uploadLoadStatus The uploadLoadStatus
     */
    public void setUploadLoadStatus(String uploadLoadStatus) {
        this.uploadLoadStatus = uploadLoadStatus;
    }

    /**
     * @return The gpsX
     */
    public double getGpsX() {
        return gpsX;
    }

    /**
     * @param gpsX The gpsX
     */
    public void setGpsX(double gpsX) {
        this.gpsX = gpsX;
    }

    /**
     * @return The gpsY
     */
    public double getGpsY() {
        return gpsY;
    }

    /**
     * @param gpsY The gpsY
     */
    public void setGpsY(double gpsY) {
        this.gpsY = gpsY;
    }

    /**
     * @return The uploadDate
     */
    public String getUploadDate() {
        return uploadDate;
    }

    /**
     * @param uploadDate The uploadDate
     */
    public void setUploadDate(String uploadDate) {
        this.uploadDate = uploadDate;
    }

    /**
     * @return The insertDate
     */
    public String getInsertDate() {
        return insertDate;
    }

    /**
     * @param insertDate The insertDate
     */
    public void setInsertDate(String insertDate) {
        this.insertDate = insertDate;
    }

    public BusinessContentBean() {
    }

    public SplitConfig getBusinessStatus() {
        // Built on the first call from the uploadLoadStatus current at that moment; a later
        // setUploadLoadStatus leaves the cached SplitConfig unchanged.
        if (businessStatus == null) {
            businessStatus = new SplitConfig(uploadLoadStatus);
        }
        return businessStatus;
    }

    /**
     * 返回数据解析
     *
     * @return
     */
    public JSONObject getbRowAndData() {
        // A parse failure is only printed and leaves the cache null, so the method returns null
        // and tries parsing again on the next call.
        if (bRowAndData == null) {
            try {
                bRowAndData = new JSONObject(bnusinessJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bRowAndData;
    }



    public List<XhEventPicture> getPictures() {
        // The list is created and cached before any early return, so a record with no JSON or no
        // "adjunct" entry keeps an empty list for good.
        if(pictures==null){
            pictures=new ArrayList<XhEventPicture>();
            JSONObject jsonObject = getbRowAndData();
            if(jsonObject==null){
                return pictures;
            }
            String adjunct=  jsonObject.optString("adjunct");
            if(TextUtils.isEmpty(adjunct)){
                return pictures;
            }
            try {
                // adjunct holds a JSON array as text. For example, three entries where the second
                // has no sourcePath yield two pictures, each tagged with this record's
                // bnusinessUid and with its own fileType, which is 0 when absent.
                JSONArray jsonArray=new JSONArray(adjunct);
                for (int i = 0; i <jsonArray.length() ; i++) {
                    JSONObject jsonObjectAdju =  jsonArray.getJSONObject(i);
                    int fileType= jsonObjectAdju.optInt("fileType");
                    String fileName=jsonObjectAdju.optString("sourcePath");
                    if(!TextUtils.isEmpty(fileName)){
                        XhEventPicture xhEventPicture=new XhEventPicture();
                        xhEventPicture.setXh_event_num(bnusinessUid);
                        xhEventPicture.setXh_event_picture_type(fileType);
                        xhEventPicture.setXh_event_picture_name(fileName);
                        pictures.add(xhEventPicture);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pictures;
    }

    public void setPictures(List<XhEventPicture> pictures) {
        this.pictures = pictures;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A presence byte precedes id because Parcel has no null Integer; the constructor below
        // reads the same byte first.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.id);
        }
        // Writes only the stored fields and leaves out businessStatus, bRowAndData and pictures,
        // which their getters rebuild after unparcelling, so a list passed to setPictures does not
        // survive the trip.
        dest.writeString(this.bnusinessUid);
        dest.writeString(this.bnusinessJson);
        dest.writeString(this.bnusinessKey);
        dest.writeString(this.uploadLoadStatus);
        dest.writeDouble(this.gpsX);
        dest.writeDouble(this.gpsY);
        dest.writeString(this.uploadDate);
        dest.writeString(this.insertDate);
    }


    public static final Parcelable.Creator<BusinessContentBean> CREATOR = new Parcelable.Creator<BusinessContentBean>() {
        @Override
        public BusinessContentBean createFromParcel(Parcel source) {
            return new BusinessContentBean(source);
        }

        @Override
        public BusinessContentBean[] newArray(int size) {
            return new BusinessContentBean[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must be added at
     * the same position in both.
     */
    protected BusinessContentBean(Parcel in) {
        if (in.readByte() == 0) {
            this.id = null;
        } else {
            this.id = in.readInt();
        }
        this.bnusinessUid = in.readString();
        this.bnusinessJson = in.readString();
        this.bnusinessKey = in.readString();
        this.uploadLoadStatus = in.readString();
        this.gpsX = in.readDouble();
        this.gpsY = in.readDouble();
        this.uploadDate = in.readString();
        this.insertDate = in.readString();
    }
}
