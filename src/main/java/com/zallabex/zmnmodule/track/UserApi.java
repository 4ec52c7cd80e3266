/*
 * Sends the app's user-related requests to the server, such as login, password change, profile,
 * teammates, contacts and organization levels. Most methods fill an HttpRequest builder with a
 * base URL, a module path, an endpoint name, form parameters and the caller's callback, then post
 * it asynchronously through the shared HttpClient and return the int that call gives back. Results
 * always reach the caller through the callback and never through a return value. Login uses
 * ServerUrls.baseUrl, while the other builder calls use defaultBaseUrl. getMateDetails sends with
 * GET instead of a form post. getTodayUsed and getUserTitleList skip the builder: each starts its
 * own thread, and the second opens an HttpURLConnection directly.
 */
package com.zallabex.zmnmodule.track;

import android.text.TextUtils;
import android.util.Log;

import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.sos.DesEncryptor;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.util.EncodeUtil;
import com.zallabex.zmnmodule.util.PhoneUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class UserApi {

    // 修改密码接口
    public int updatePassword(String token,String oldPassword, String newPassword,HttpCallback callback){
        // Only the MD5 hex digests of the old and new passwords are sent.
        String encodedOldPassword=EncodeUtil.md5Hex(oldPassword);
        String encodedNewPassword=EncodeUtil.md5Hex(newPassword);

        HttpRequest.HttpRequestBuilder builder=new HttpRequest.HttpRequestBuilder();
        builder.setService(ServerUrls.defaultBaseUrl);
        builder.setModule(ServerUrls.webServicePath);
        builder.setPath("updatePassword.do");
        builder.addParam("token",token);
        builder.addParam("oldPassword",encodedOldPassword);
        builder.addParam("newPassword",encodedNewPassword);
        builder.setCallback(callback);
        HttpRequest request=builder.build();
        // The returned int is whatever postFormAsync returns; the server's reply arrives later
        // through the callback.
        return HttpClient.getInstance().postFormAsync(request);
    }
    //获取登录用户信息
    public int getLoginUserInfo(String token,String orgBh, HttpCallback callback){
        HttpRequest.HttpRequestBuilder builder=new HttpRequest.HttpRequestBuilder();
        builder.setService(ServerUrls.defaultBaseUrl);
        builder.setModule(ServerUrls.webServicePath);
        builder.setPath("getLoginUserInfo.do");
        builder.addParam("token",token);
        builder.setCallback(callback);
        HttpRequest request=builder.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "获取用户信息") ;
        return HttpClient.getInstance().postFormAsync(request);
    }

    // 用户登录
    public int userLogin(String userName,String password, HttpCallback callback){
        // 用户名超过11位时，加密后再提交
        if (userName.length() > 11){
            // Names longer than 11 characters are DES-encrypted. An 11-character name, for example
            // a phone number, is sent as typed. If encryption throws or yields an empty result,
            // the plain name is sent instead.
            String encryptName = null;
            try {
                encryptName = DesEncryptor.encrypt(userName, "DES_KEY_PLACEHOLDER");
                Log.i(PhoneUtil.label,userName + "  加密后: " + encryptName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            userName = TextUtils.isEmpty(encryptName) ? userName:encryptName;
        }
        HttpRequest.HttpRequestBuilder builder=new HttpRequest.HttpRequestBuilder();
        // Login targets baseUrl rather than the defaultBaseUrl used by every other builder call
        // here.
        builder.setService(ServerUrls.baseUrl);
        builder.setModule(ServerUrls.webServicePath);
        builder.setPath("userLogin.do");
        builder.addParam("userName",userName);
        // The password is sent as its MD5 hex digest.
        builder.addParam("password",EncodeUtil.md5Hex(password));
        builder.setCallback(callback);
        HttpRequest request=builder.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "用户开始登录") ;
        return HttpClient.getInstance().postFormAsync(request);
    }

    // 附近队友
    public int queryNearbyMembers(String token,String hlyId, String x, String y, String radius, HttpCallback callback){
        // 如果没有传递radius进来，用默认值
        if (TextUtils.isEmpty(radius)){
            // A null or empty radius becomes "10000". All coordinates and the radius are passed on
            // as strings without checks.
            radius="10000";
        }
        HttpRequest.HttpRequestBuilder builder=new HttpRequest.HttpRequestBuilder();
        builder.setService(ServerUrls.defaultBaseUrl);
        builder.setModule(ServerUrls.webServicePath);
        builder.setPath("queryHlyOnlineInfoByCircle.do");
        builder.addParam("token",token);
        builder.addParam("hlyId",hlyId);
        builder.addParam("x",x);
        builder.addParam("y",y);
        builder.addParam("radius",radius);
        builder.setCallback(callback);
        HttpRequest request=builder.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始我的附近队友接口") ;
        return HttpClient.getInstance().postFormAsync(request);
    }

    // 修改用户信息
    public int updateLoginUserInfo(String token, String name, String sex,
                                   String tel, String education, String nation,
                                   String maritalStatus, String position, String SMS,
                                   String emergencyContactPhone, HttpCallback callback){
        // Each profile field goes out under its own parameter name exactly as the caller supplied
        // it.
        HttpRequest.HttpRequestBuilder builder=new HttpRequest.HttpRequestBuilder();
        builder.setService(ServerUrls.defaultBaseUrl);
        builder.setModule(ServerUrls.webServicePath);
        builder.setPath("updateLoginUserInfo.do");
        builder.addParam("token",token);
        builder.addParam("name",name);
        builder.addParam("sex",sex);
        builder.addParam("tel",tel);
        builder.addParam("education",education);
        builder.addParam("nation",nation);
        builder.addParam("maritalStatus",maritalStatus);
        builder.addParam("position",position);
        builder.addParam("SMS",SMS);
        builder.addParam("emergencyContactPhone",emergencyContactPhone);
        builder.setCallback(callback);
        HttpRequest request=builder.build();
        return HttpClient.getInstance().postFormAsync(request);
    }

    // 获取队友坐标（聚合数据）
    public int getHlyPosition(String token,String org_bh ,String extent,String zoom, HttpCallback callback){
        // The extent and zoom strings are forwarded unchanged along with the organization code.
        HttpRequest.HttpRequestBuilder builder=new HttpRequest.HttpRequestBuilder();
        builder.setService(ServerUrls.defaultBaseUrl);
        builder.setModule(ServerUrls.webServicePath);
        builder.setPath("getHlyPosition.do");
        builder.addParam("token",token);
        builder.addParam("org_bh",org_bh);
        builder.addParam("extent",extent);
        builder.addParam("zoom",zoom);
        builder.setCallback(callback);
        HttpRequest request=builder.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始我的队员（聚合数据）接口") ;
        return HttpClient.getInstance().postFormAsync(request);
    }

    // 获取队友详情
    public int getMateDetails(String token,String relationFlag,boolean useTel,HttpCallback callback){
        // With useTel false, the call goes to getMateDetailsById.do and sends relationFlag under
        // "i_userid"; with useTel true, it goes to getMateDetails.do under "tel".
        String relationName="i_userid";
        String mateApiName="getMateDetailsById.do";
        if (useTel){
            relationName="tel";
            mateApiName="getMateDetails.do";
        }
        HttpRequest.HttpRequestBuilder builder=new HttpRequest.HttpRequestBuilder();
        builder.setService(ServerUrls.defaultBaseUrl);
        builder.setModule(ServerUrls.webServicePath);
        builder.setPath(mateApiName);
        builder.addParam("token",token);
        builder.addParam(relationName,relationFlag);
        builder.setCallback(callback);
        HttpRequest request=builder.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始我的队友详情接口") ;
        // This is the only builder call here sent with GET instead of a form post.
        return HttpClient.getInstance().getAsync(request);
    }

    // 获取通讯录
    public int getAddressList(String token, String orgBh, String pagenum,
                              String rowsnum, HttpCallback callback){
        HttpRequest.HttpRequestBuilder builder=new HttpRequest.HttpRequestBuilder();
        builder.setService(ServerUrls.defaultBaseUrl);
        builder.setModule(ServerUrls.webServicePath);
        builder.setPath("getAddressList.do");
        builder.addParam("token",token);
        // The organization code is sent as "c_orgbh", and the paging values pagenum and rowsnum
        // are passed as strings.
        builder.addParam("c_orgbh",orgBh);
        builder.addParam("pagenum",pagenum);
        builder.addParam("rowsnum",rowsnum);
        builder.setCallback(callback);
        HttpRequest request=builder.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始请求通讯录") ;
        return HttpClient.getInstance().postFormAsync(request);
    }

    // 根据查询条件，获取通讯录
    public int getAddressListByTitle(String token, String orgBh, String pagenum,
                              String rowsnum, String user_title, HttpCallback callback){
        HttpRequest.HttpRequestBuilder builder=new HttpRequest.HttpRequestBuilder();
        builder.setService(ServerUrls.defaultBaseUrl);
        // Same endpoint name as getAddressList, but under the V1 module path, with the extra
        // "user_title" filter.
        builder.setModule(ServerUrls.webServiceV1Path);
        builder.setPath("getAddressList.do");
        builder.addParam("token",token);
        builder.addParam("c_orgbh",orgBh);
        builder.addParam("pagenum",pagenum);
        builder.addParam("rowsnum",rowsnum);
        builder.addParam("user_title",user_title);
        builder.setCallback(callback);
        HttpRequest request=builder.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始请求通讯录") ;
        return HttpClient.getInstance().postFormAsync(request);
    }
    // 获取组织机构级别
    public int getOrgLevelList(String token, String orgBh, HttpCallback callback){
        HttpRequest.HttpRequestBuilder builder=new HttpRequest.HttpRequestBuilder();
        builder.setService(ServerUrls.defaultBaseUrl);
        builder.setModule(ServerUrls.webServicePath);
        builder.setPath("getOrgLevelList.do");
        builder.addParam("token",token);
        builder.addParam("c_orgbh",orgBh);
        builder.setCallback(callback);
        HttpRequest request=builder.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始请求组织机构级别") ;
        return HttpClient.getInstance().postFormAsync(request);
    }


    /**
     * Each call starts a new thread and returns at once; postToken sends the token to the fixed
     * todayUsed URL and reports through the callback.
     */
    public void getTodayUsed(final String token, final HttpCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String serverUrl= ServerUrls.defaultBaseUrl + "/" + ServerUrls.mobilePath + "/trtccalling/todayUsed";
                HttpClient.getInstance().postToken(serverUrl,token, callback);
            }
        }).start();
    }

    // 获取所有职务
    public void getUserTitleList(HttpCallback callback){
        // A new thread runs a plain GET, so both callback methods are called on that background
        // thread and never on the caller's thread.
        new Thread(){
            @Override
            public void run() {
                // This URL is built from a literal path under defaultBaseUrl, not from the
                // ServerUrls module constants.
                String serverUrl= ServerUrls.defaultBaseUrl + "/patrol/mobile/webService/dictionary/usertitle";
                try {
                    URL url = new URL(serverUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // The connection attempt gives up after 5000 ms.
                    connection.setConnectTimeout(5000);
                    connection.setRequestMethod("GET");
                    int responseCode = connection.getResponseCode();
                    // The body is read only for HTTP 200. Any other status is passed to onFailure
                    // as its numeric text, for example "404".
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        StringBuffer sb = new StringBuffer();
                        byte[] bs= new byte[4096];
                        int count = -1;
                        // Reads 4096-byte chunks and appends them until the stream ends.
                        while ((count = inputStream.read(bs)) != -1) {
                            sb.append(new String(bs,0,count));
                        }
                        // The whole body is base64-decoded before it is delivered, and onResponse
                        // receives "200" together with the decoded text.
                        String response = EncodeUtil.base64Decode(sb.toString());
                        callback.onResponse(""+responseCode,response);
                    } else {
                        callback.onFailure(""+responseCode);
                    }
                } catch (MalformedURLException e) {
                    // Each caught exception is reported to onFailure through its toString text.
                    e.printStackTrace();
                    callback.onFailure(e.toString());
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    callback.onFailure(e.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailure(e.toString());
                }
            }
        }.start();
    }

}
