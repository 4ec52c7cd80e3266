/*
 * Holds a four-part config string joined by underscores and keeps the joined value in step with
 * its parts. The constructor splits the input, and setters for the first, third and fourth parts
 * rebuild value, as toConfigString does before returning it.
 */
package com.zallabex.zmnmodule.business;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 以下划线分隔的四段式配置
 */
public class SplitConfig implements Serializable {
    /**
     * Default used whenever the input is empty, null or has fewer than four parts.
     */
    String value="-1_-2_-2_1";

    String first;
    String second;
    String third;
    String fourth;

    /**
     * Example: "a_b" makes arr[2] throw, and the catch resets every part to the default. Input
     * with more than four parts, such as "1_2_3_4_5", keeps only the first four parts, while value
     * stays "1_2_3_4_5" until a setter or toConfigString rebuilds it to "1_2_3_4".
     */
    public SplitConfig(String string) {
        try {
            value=string;
            if(!TextUtils.isEmpty(string)){
                String[] arr = string.split("_");
                first=arr[0];
                second=arr[1];
                third=arr[2];
                fourth=arr[3];
            }else{
                value= "-1_-2_-2_1";
                String[] arr = value.split("_");
                first=arr[0];
                second=arr[1];
                third=arr[2];
                fourth=arr[3];
            }

        } catch (Exception e) {
            e.printStackTrace();
            value= "-1_-2_-2_1";
            String[] arr = value.split("_");
            first=arr[0];
            second=arr[1];
            third=arr[2];
            fourth=arr[3];
        }

    }

    private void rebuild(String first, String second, String third, String fourth) {
        // Uses the current parts passed in, so a setter must assign its field before calling this.
        value=first+"_"+second+"_"+third+"_"+fourth;
    }


    public void setFourth(String fourth) {
        this.fourth = fourth;
        rebuild(first,second,third,fourth);
    }

    public String toConfigString() {
        value=first+"_"+second+"_"+third+"_"+fourth;
        return value;
    }

    public String getThird() {
        return third;
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
        rebuild(first,second,third,fourth);
    }

    public String getFourth() {
        return fourth;
    }

    public void setThird(String third) {
        this.third = third;
        rebuild(first,second,third,fourth);
    }
}
