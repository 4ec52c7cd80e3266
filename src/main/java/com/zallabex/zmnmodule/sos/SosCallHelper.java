/*
 * Starts an emergency action for the logged-in user. After permission checks, it requires both an
 * SOS call number and an SOS SMS number from the session user, then shows a dialog with one
 * checkbox for calling and one for texting. Confirming runs each checked action in turn, the call
 * first and then the SMS, and reports failures through DialogHelper messages. The context must be
 * an Activity, since it is cast for the permission checks.
 */
package com.zallabex.zmnmodule.sos;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorvetec.common.view.contacts.PermissionHelper;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.util.PhoneUtil;
import com.zallabex.zmnmodule.login2.UserSession;

public class SosCallHelper {
    private static String[] requiredPermissions = {Manifest.permission.SEND_SMS,
            Manifest.permission.CALL_PHONE};

    public static void startSos(Context context) {
        for (String permission : requiredPermissions) {
            // The same request code 1000 is used for every check. The method returns at the first
            // failed check, and SEND_SMS is checked before CALL_PHONE.
            if (!PermissionHelper.checkPermission((Activity) context, permission, 1000)) {
                return;
            }
        }

        XhUser currentUser = UserSession.getInstance().getUser();
        if (currentUser == null || TextUtils.isEmpty(currentUser.getSos_call_phone())) {
            DialogHelper.showDefaultTitleMessage(context, "呼叫失败，未配置求救电话，请联系管理员");
            return;
        }
        final String callPhone = currentUser.getSos_call_phone();
        final String smsPhone = currentUser.getSos_sms_phone();
        // A missing SMS number stops the whole SOS flow, even when a call number is configured.
        if (currentUser == null || TextUtils.isEmpty(smsPhone)) {
            DialogHelper.showDefaultTitleMessage(context, "发送短信失败，未配置求救电话，请联系管理员");
            return;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.xh_main_page_sos_type_select, null);
        TextView tvNumberPhone = (TextView) view.findViewById(R.id.xh_main_page_sos_type_phone_number);
        TextView tvNumberMessage = (TextView) view.findViewById(R.id.xh_main_page_sos_type_message_number);

        final CheckBox cbxPhone = (CheckBox) view.findViewById(R.id.xh_main_page_sos_type_phone);
        final CheckBox cbxMessage = (CheckBox) view.findViewById(R.id.xh_main_page_sos_type_message);

        if (!PhoneUtil.isEmpty(callPhone)) {
            tvNumberPhone.setText("(将拨打电话:" + callPhone + ")");
            cbxPhone.setEnabled(true);
        } else {
            tvNumberPhone.setText("没有获取求救电话！");
            cbxPhone.setChecked(false);
            cbxPhone.setEnabled(false);
        }

        // The SIM state takes precedence for the SMS option: without a SIM the checkbox is
        // disabled whatever number is configured.
        if (!PhoneUtil.isSimAvailable(context)) {
            tvNumberMessage.setText("无SIM卡，不可用");
            cbxMessage.setEnabled(false);
            cbxMessage.setChecked(false);
        } else if (!PhoneUtil.isEmpty(smsPhone)) {
            tvNumberMessage.setText("(将发送短信到:" + smsPhone + ")");
            cbxMessage.setEnabled(true);
        } else {
            tvNumberMessage.setText("没有获取发送短信电话！");
            cbxMessage.setChecked(false);
            cbxMessage.setEnabled(false);
        }

        DialogHelper.showViewDialogWithTitle(context, view, "求救选择", new DialogHelper.SafeClickListener() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) throws Exception {
                // The dialog closes before either action runs, for the cancel button as well as
                // for any other button.
                dialog.dismiss();
                if (v.getId() == R.id.dialog_cancel) {
                    return;
                }
                if (cbxPhone.isChecked()) {
                    // Without a SIM, a number that PhoneUtil recognises as a mobile or ordinary
                    // phone number is not dialled, and a message is shown instead. Any other
                    // number is passed to callEmergency.
                    if (!PhoneUtil.isSimAvailable(context)) {
                        if (PhoneUtil.isMobileNumber(callPhone) || PhoneUtil.isPhoneNumber(callPhone)) {
                            DialogHelper.showMessage(context, "呼叫失败，检查手机SIM卡后重试");
                        } else {
                            PhoneUtil.callEmergency(context, callPhone);
                        }
                    } else {
                        // The || tries callEmergency only when callNumber returns false, and the
                        // error message appears only when both return false.
                        boolean success = PhoneUtil.callNumber(context, callPhone) || PhoneUtil.callEmergency(context, callPhone);
                        if (!success) {
                            DialogHelper.showMessage(context, "呼叫失败，未配置求救电话，请联系管理员");
                        }
                    }
                }
                // Runs independently of the call branch, so with both boxes checked a single click
                // starts the call and sends the SMS.
                if (cbxMessage.isChecked()) {
                    boolean sendSuccess = PhoneUtil.sendRescueSms(smsPhone);
                    if (!sendSuccess) {
                        DialogHelper.showMessage(context, "呼叫失败，未配置求救电话，请联系管理员");
                    } else {
                        DialogHelper.showLongToast(context, "发送成功");
                    }
                }
            }
        });
    }
}
