/*
 * Phone helpers: validating mobile, landline and emergency numbers, dialing them with ACTION_CALL,
 * sending a rescue SMS with the cached location and logged-in user name, checking SIM readiness,
 * and formatting coordinates and the current time. sendRescueSms ties the pieces together: it
 * reads UserSession and LocationCache, builds the text with formatNow, and sends it only to
 * numbers isMobileNumber accepts. Dialing needs the CALL_PHONE permission and sending needs
 * SEND_SMS, since both act without asking the user.
 */
package com.zallabex.zmnmodule.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.dradavo.mapzoneloginmodule.LoginInfo;

import com.zallabex.zmnmodule.manager.session.LocationCache;
import com.zallabex.zmnmodule.login2.UserSession;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtil {

    public static String label = "啄木鸟";

    /**
     * 判断是不是手机号码
     */
    public static boolean isMobileNumber (String telnumber){

        // The argument must be non-null. An 11-digit string starting with 1 passes, e.g.
        // 12345678901; a 10-digit string fails here before the regex runs.
        if(telnumber.length() != 11)
        {
            return false;
        }

        Pattern r = Pattern.compile("^[1][0-9][0-9]{9}$");
        Matcher m = r.matcher(telnumber);
        return m.matches();
    }

    /**
     * 判断是不是固定电话号码
     */
    public static boolean isPhoneNumber (String telnumber){

        Pattern areaCodePattern = Pattern.compile("^[0][1-9][0-9]{1,2}-[0-9]{5,10}$");
        Pattern localNumberPattern = Pattern.compile("^[1-9]{1}[0-9]{5,8}$");

        // Length picks the pattern: above 9 characters it must be a 3- or 4-digit area code
        // starting with 0, a hyphen and 5–10 digits, e.g. 010-12345678; otherwise a local number
        // of 6–9 digits not starting with 0. A 10-digit number without a hyphen therefore fails.
        if(telnumber.length() > 9){
            return areaCodePattern.matcher(telnumber).matches();
        }
        return localNumberPattern.matcher(telnumber).matches();
    }

    /**
     * 是不是紧急电话号码
     */
    public static boolean isEmergencyNumber(String telnumber)
    {
        if(isEmpty(telnumber))
        {
            return false;
        }

        boolean is_emergency = false;
        if(telnumber.equals("110") || telnumber.equals("120") || telnumber.equals("119"))
        {
            //紧急号码
            is_emergency = true;
        }

        return is_emergency;
    }

    /**
     * 发送求救短信
     * @param telnumbers 电话号码，以;或者；分隔
     */
    public static boolean sendRescueSms(String telnumbers)
    {
        // With no logged-in user the number list itself is used as the name in the message text.
        String user_name = telnumbers;
        LoginInfo info = UserSession.getInstance().getUser();
        if(info != null)
        {
            user_name = info.getUserName();
        }
        //获取当前坐标
        double latitude = LocationCache.getInstance().getLatitude();
        double longitude = LocationCache.getInstance().getLongitude();
        // Location counts as missing only when both coordinates are zero or negative, so a cached
        // point with one positive coordinate is still reported.
        String content = "";
        //如果没有坐标，就发送是user_name正在向您发送求救短信
        if(latitude <= 0 && longitude <= 0)
        {
            content = "我是：" + user_name + ",遇到危险，申请求救，申请时间：" + formatNow(1);
        }
        else
        {
            content = "我是：" + user_name + ",遇到危险，申请求救，当前位置：(" + latitude + "," + longitude + "),申请时间：" + formatNow(1);
        }

        if(!isEmpty(telnumbers))
        {
            String temp_nums = telnumbers;
            // Full-width semicolons are normalised so either separator splits the list, e.g.
            // "a；b;c" yields three entries.
            if(temp_nums.contains("；"))
            {
                temp_nums = temp_nums.replace("；", ";");
            }
            String[] number = temp_nums.split(";");
            SmsManager smsManager = android.telephony.SmsManager.getDefault();
            // divideMessage splits long text into SMS-sized parts, and each part goes to every
            // accepted number in turn.
            List<String> divideContents = smsManager.divideMessage(content);
            if(number != null && number.length > 0)
            {
                for(int x = 0;x < number.length;x++)
                {
                    for(String text : divideContents)
                    {
                        // Entries that are not 11-digit mobile numbers, including landlines and
                        // entries with stray spaces, are skipped without notice.
                        if(isMobileNumber(number[x]))
                        {
                            smsManager.sendTextMessage(number[x], null, text, null, null);
                        }
                    }
                }
            }

            // True means only that the list was non-empty; it does not report whether any message
            // was sent.
            return true;
        }

        return false;
    }

    /**
     * 判断字符串是否为null或者空
     */
    public static boolean isEmpty(String text)
    {
        // The literal text "null" also counts as empty.
        return text == null || text.equals("") || text.equals("null");
    }

    /**
     * 手机SIM卡是否可用
     */
    public static boolean isSimAvailable(Context context)
    {
        // Any exception from the lookup is logged and reported as not available.
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            boolean result = 5 == telephonyManager.getSimState();
            return result;//TelephonyManager.SIM_STATE_READY = 5;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("判断SIM卡是否可用出错", e.getMessage());
        }
        return false;
    }

    /**
     * 拨打紧急电话（若telnumber为紧急号码，其他号码不处理）
     */
    public static boolean callEmergency(Context context,String telnumber)
    {
        if(isEmergencyNumber(telnumber))
        {
            // ACTION_CALL dials immediately instead of opening the dialer, and startActivity
            // throws SecurityException when the call permission is missing.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telnumber));
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * 拨打电话（若telnumber既不是手机，也不是固话，不处理），仅拨打，不管理结果
     */
    public static boolean callNumber(Context context,String telnumber)
    {
        if(!isEmpty(telnumber))
        {
            //判断这个telnumber是不是个电话
            if(isMobileNumber(telnumber) || isPhoneNumber(telnumber))
            {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telnumber));
                context.startActivity(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * 保留7位小数
     */
    public static String formatCoordinate(double num)
    {
        // new BigDecimal(double) takes the exact binary value, e.g. 116.4 is really
        // 116.40000000000000568…, which setScale trims to 116.4000000; HALF_DOWN rounds up only
        // when the dropped part exceeds one half.
        BigDecimal decimal = new BigDecimal(num);
        StringBuilder result = new StringBuilder("");
        return result.append(decimal.setScale(7,BigDecimal.ROUND_HALF_DOWN)).toString();
    }

    /**
     * 当前时间格式化成规定得字符串格式
     * 1：yyyy-MM-dd HH:mm:ss
     * 2：yyyy-MM-dd
     * 3：HH:mm:ss
     * 4：yyyyMMdd
     * 5：yyyyMMddHHmmss
     * 其他：yyyy-MM-dd HH:mm:ss
     */
    public static String formatNow(int type)
    {
        SimpleDateFormat simpleDateFormat = null;
        // A fresh formatter each call uses the device's default locale and time zone; any type
        // outside 1–5 gives the full date-time form.
        switch(type)//按照传递参数格式时间。
        {
            case 1:simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                break;
            case 2:simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                break;
            case 3:simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                break;
            case 4:simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                break;
            case 5:simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                break;
            default:simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }


        Date now = new Date();

        String time = simpleDateFormat.format(now);

        return time;

    }
}
