/*
 * Fetches a teammate's details by phone number or user id and shows them in a popup hosted by the
 * main activity. queryTeammate checks the code, returns early while requesting is true, and hands
 * a callback to the requestor. On success, showTeammateInfo parses the JSON reply, fills the name,
 * sex and phone fields, and asks XHMainActivity to open the popup. The context must be an
 * XHMainActivity, because both showing and closing the popup cast it.
 */
package com.zallabex.zmnmodule.sos;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.util.PhoneUtil;

import java.io.IOException;

public class TeammatePopup {

    private Context context;
    /**
     * queryTeammate only reads this flag before sending, and the callbacks reset it to false.
     * Setting it to true is left to callers through setRequesting.
     */
    public boolean requesting = false;

    public TeammatePopup(Context context){
        this.context = context;
    }

    private void showTeammateInfo(String content){
        // 去掉开头的 "0" 前缀
        if(content.startsWith("0")){
            content = content.substring(1);
        }
        JSONArray array = JSON.parseArray(content);
        // An empty array shows nothing; when there are several entries, only the first is used.
        if(array.size()<=0){
            return;
        }
        JSONObject jsonObject = (JSONObject)array.get(0);
        String name = jsonObject.getString("name");
        String sex = jsonObject.getString("sex");
        String nation = jsonObject.getString("nation");
        String tel = jsonObject.getString("tel");
        jsonObject.getString("emergencyContactPhone");
        jsonObject.getString("education");
        jsonObject.getString("SMS");
        jsonObject.getString("maritalStatus");

        // Missing or empty fields become "", so the TextViews never receive null.
        name = TextUtils.isEmpty(name) ? "" : name;
        sex = TextUtils.isEmpty(sex) ? "" : sex;
        nation = TextUtils.isEmpty(nation) ? "" : nation;
        tel = TextUtils.isEmpty(tel) ? "" : tel;

        View layout_popup = LayoutInflater.from(context).inflate(R.layout.xh_map_popup_teammate, null);
        TextView xh_map_popup_teammate_close = layout_popup.findViewById(R.id.team_info_title_close);
        TextView tv_team_name = layout_popup.findViewById(R.id.teammate_name);
        // This view is the sex field of the layout and gets the text from sexFormatter.
        TextView tv_team_userId = layout_popup.findViewById(R.id.teammate_sex);
        TextView tv_team_tel_sim = layout_popup.findViewById(R.id.teammate_phone);
        tv_team_name.setText(name);
        tv_team_userId.setText(sexFormatter(sex));
        tv_team_tel_sim.setText(tel);
        xh_map_popup_teammate_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an XHMainActivity; any other type throws ClassCastException
                // here.
                XHMainActivity activity = (XHMainActivity)context;
                if(activity!=null){
                    activity.hideTeamInfoLayout();//隐藏队友弹窗
                }
            }
        });
        XHMainActivity activity = (XHMainActivity)context;
        if(activity!=null){
            activity.openTeamInfoLayout(layout_popup);
        }
    }

    private String sexFormatter(String sex){
        // Maps "1" to female, "2" to male, and anything else, including null, to unknown.
        if("1".equalsIgnoreCase(sex)){
            sex="女" ;
        }else if("2".equalsIgnoreCase(sex)){
            sex="男" ;
        }else{
            sex="未知" ;
        }
        return sex;
    }

    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    public void queryTeammate(String code, boolean isTel){
        // An empty code shows an error naming the missing phone number or user id, and nothing is
        // sent.
        if(TextUtils.isEmpty(code)){
            String msg = "";
            if(isTel){msg="手机号不能为空";}
            else{msg="用户ID不能为空";}
            DialogHelper.showMessage(context, "查看失败"+msg);
            return ;
        }
        if(requesting==true){
            return;
        }
        String token = UserSession.getInstance().getToken();
        // The inner code parameter of onResponse hides the outer query code inside the callback.
        ServiceLocator.getInstance().getRequestor().getMateDetails(token, code, isTel, new HttpCallback() {
            @Override
            public void onResponse(String code, String content) {
                Log.d(PhoneUtil.label, "我的队友详情获取成功：" + content);
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "我的队友详情获取成功：" + content);
                showTeammateInfo(content);
                requesting = false;
            }

            @Override
            public void onActionResponse(String response) throws IOException {
                // This callback only clears the guard; no popup is shown.
                requesting = false;
            }

            @Override
            public void onFailure(String error) {
                requesting = false;
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "我的队友详情获取失败，服务器返回错误：" + error);
                // Every failure shows the same busy-server message, and the error text goes only
                // to the run log.
                DialogHelper.showMessage(context, "查看失败，服务器繁忙，请稍后再试");
            }
        });
    }


}
