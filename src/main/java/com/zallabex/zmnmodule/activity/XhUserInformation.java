/*
 * Shows the session user's profile for editing, checks the edits, stores them on that user object
 * and sends them to the server. onInitialize binds the views, gives the five spinners their option
 * lists, takes the user from UserSession and fills the form through loadUserInfo. Submitting
 * checks the network, then runs collectInput, then sends the update. A "0" status shows a toast
 * and closes the screen through retry. Each option list starts with a prompt entry, which is saved
 * as the string "null". loadUserInfo treats that string as empty.
 */
package com.zallabex.zmnmodule.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import cn.dradavo.mapzone.project.FeedbackMailer;

import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.util.PhoneUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 用户信息维护界面
 *
 */
@SuppressLint("ResourceAsColor")
public class XhUserInformation extends BaseZHActivity {

    /**
     * 性别选择框
     */
    Spinner sexSpinner;
    /**
     * 姓名输入框
     */
    EditText nameInput;
    /**
     * 电话号码输入框
     */
    EditText phoneInput;
    /**
     * 学历选择框
     */
    Spinner educationSpinner;
    /**
     * 民族选择框
     */
    Spinner nationSpinner;
    /**
     * 婚姻状态选择框
     */
    Spinner maritalSpinner;
    /**
     * 职位选择框
     */
    Spinner positionSpinner;
    /**
     * 短信联系人号码输入框1
     */
    EditText smsPhoneOne;
    /**
     * 短信联系人号码输入框2
     */
    EditText smsPhoneTwo;
    /**
     * 短信联系人号码输入框3
     */
    EditText smsPhoneThree;
    /**
     * 紧急电话输入框
     */
    EditText emergencyCallPhone;
    /**
     * 用户对象
     */
    private XhUser user;
    /**
     * 提交按钮
     */
    Button submitButton;


    /**
     * The id check makes the listener act only for the submit button.
     */
    private SafeClickListener submitClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            if (v.getId() == R.id.xh_user_submit_btn) {
                submitUserInfo();
            }
        }
    };

    /**
     * Index 0 of each list is the prompt. collectInput turns a prompt choice into "null", and
     * loadUserInfo selects by indexOf on these same lists.
     */
    List<CharSequence> sexOptions = Arrays.asList("请选择性别", "女", "男");

    List<CharSequence> educationOptions = Arrays.asList("请选择学历", "中专", "大专", "本科",
            "硕士", "MBA", "博士", "博士后", "初中", "高中", "中技");

    List<CharSequence> maritalOptions = Arrays.asList("请选择婚姻状况", "已婚", "未婚", "其他");

    List<CharSequence> nationOptions = Arrays.asList("请选择民族", "汉族", "壮族", "满族",
            "回族", "苗族", "维吾尔族", "土家族", "彝族", "蒙古族", "藏族", "布依族",
            "侗族", "瑶族", "朝鲜族", "白族", "哈尼族", "哈萨克族", "黎族", "傣族", "畲族",
            "傈僳族", "仡佬族", "东乡族", "拉祜族", "水族", "佤族", "纳西族", "羌族", "土族",
            "仫佬族", "锡伯族", "柯尔克孜族", "达斡尔族", "景颇族", "毛南族", "撒拉族", "布朗族",
            "塔吉克族", "阿昌族", "普米族", "鄂温克族", "怒族", "京族", "基诺族", "德昂族",
            "保安族", "俄罗斯族", "裕固族", "乌孜别克族", "门巴族", "鄂伦春族", "独龙族",
            "塔塔尔族", "赫哲族", "高山族", "珞巴族");

    List<CharSequence> positionOptions = Arrays.asList("请选择职位", "高级工程师", "中级工程师",
            "初级工程师", "高级工", "中级工", "初级工", "中级政工师", "高级政工师");

    // 分割后的联系人电话
    String[] sosSmsPhones;

    // 初始化联系人电话
    private void fillSmsPhones() {
        // split drops trailing empty strings, so "A;" gives length 1 and "A;B;" gives length 2.
        // For length 1, the first box is filled and the other two are cleared.
        if (sosSmsPhones.length == 1) {
            smsPhoneOne.setText(sosSmsPhones[0]);
        }
        smsPhoneTwo.setText("");
        smsPhoneThree.setText("");

        if (sosSmsPhones.length == 2) {
            smsPhoneOne.setText(sosSmsPhones[0]);
            smsPhoneTwo.setText(sosSmsPhones[1]);
            smsPhoneThree.setText("");
        }
        if (sosSmsPhones.length == 3) {
            smsPhoneOne.setText(sosSmsPhones[0]);
            smsPhoneTwo.setText(sosSmsPhones[1]);
            smsPhoneThree.setText(sosSmsPhones[2]);
        }
    }

    /**
     * 根据提供的List文本创建AdapterView适配器
     *
     * @param options 文本列表
     * @return ArrayAdapter
     */

    private ArrayAdapter<CharSequence> createAdapter(List<CharSequence> options) {

        // Uses the simple_spinner_item layout; no separate dropdown view is set.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>
                (this, android.R.layout.simple_spinner_item, options);
        return adapter;
    }

    /**
     * 收集输入合法性检测
     *
     */
    public boolean collectInput() {
        // 姓名校验
        String inputName = removeSpecialChars(nameInput.getText().toString());
        // The name is rejected when stripping changes it. For example, "张 三" loses its space, no
        // longer matches, and returns false.
        if (!nameInput.getText().toString().equals(inputName)) {
            Toast.makeText(getApplicationContext(), "请输入正确的姓名", Toast.LENGTH_SHORT).show();
            return false;
        }

        user.setReal_name(nameInput.getText().toString());
        // The user object is changed field by field. If a later check fails, the earlier fields
        // stay set on the shared session user.
        if (sexSpinner.getSelectedItem().toString().equals("请选择性别")) {
            user.setSex("null");
        } else {
            user.setSex(sexSpinner.getSelectedItem().toString());
        }
        if (educationSpinner.getSelectedItem().toString().equals("请选择学历")) {
            user.setEducation("null");
        } else {
            user.setEducation(educationSpinner.getSelectedItem().toString());
        }
        if (nationSpinner.getSelectedItem().toString().equals("请选择民族")) {
            user.setNation("null");
        } else {
            user.setNation(nationSpinner.getSelectedItem().toString());
        }
        if (maritalSpinner.getSelectedItem().toString().equals("请选择婚姻状况")) {
            user.setMaritalStatus("null");
        } else {
            user.setMaritalStatus(maritalSpinner.getSelectedItem().toString());
        }
        if (positionSpinner.getSelectedItem().toString().equals("请选择职位")) {
            user.setPosition("null");
        } else {
            user.setPosition(positionSpinner.getSelectedItem().toString());
        }
        // 短信联系人号码校验
        if ((!(PhoneUtil.isMobileNumber(smsPhoneOne.getText().toString())) && (!(PhoneUtil.isEmpty(smsPhoneOne.getText().toString())))) ||
                (!(PhoneUtil.isMobileNumber(smsPhoneTwo.getText().toString())) && (!(PhoneUtil.isEmpty(smsPhoneTwo.getText().toString())))) ||
                (!(PhoneUtil.isMobileNumber(smsPhoneThree.getText().toString())) && (!(PhoneUtil.isEmpty(smsPhoneThree.getText().toString()))))) {
            // Each contact box must be empty or a mobile number per PhoneUtil; any other content
            // rejects the whole form.
            Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return false;

        } else {

            // Joined with ";" after the first and second when they are not empty. A, empty, C
            // gives "A;C", and A alone gives "A;".
            String contact1 = "", contact2 = "", contact3 = "";
            if (!PhoneUtil.isEmpty(smsPhoneOne.getText().toString())) {
                contact1 = smsPhoneOne.getText().toString() + ";";
            }
            if (!PhoneUtil.isEmpty(smsPhoneTwo.getText().toString())) {
                contact2 = smsPhoneTwo.getText().toString() + ";";
            }
            if (!PhoneUtil.isEmpty(smsPhoneThree.getText().toString())) {
                contact3 = smsPhoneThree.getText().toString();
            }

            user.setSos_sms_phone(contact1 + contact2 + contact3);
        }
        String inputString = emergencyCallPhone.getText().toString();
        // 紧急电话校验
        if (PhoneUtil.isEmergencyNumber(inputString) || PhoneUtil.isMobileNumber(inputString) || PhoneUtil.isEmpty(inputString)) {
            // Accepted when it is an emergency number, a mobile number or empty.
            user.setSos_call_phone(emergencyCallPhone.getText().toString());
        } else {
            Toast.makeText(getApplicationContext(), "请输入正确紧急电话", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;

    }

    /**
     * 加载用户信息
     */
    public void loadUserInfo() {
        // 名字
        if (user.getReal_name() != null && !user.getReal_name().equals("null")) {
            // The literal "null", as collectInput stores it, is shown as an empty field.
            nameInput.setText(user.getReal_name());
        } else {
            nameInput.setText("");
        }
        // 性别
        sexSpinner.setSelection(sexOptions.indexOf(user.getSex()));

        // 手机号, 不可被编辑
        phoneInput.setText(user.getUser_phone_num());
        // Read-only; submitUserInfo sends this shown value as the phone.
        phoneInput.setEnabled(false);
        // 学历
        educationSpinner.setSelection(educationOptions.indexOf(user.getEducation()));

        // 民族
        nationSpinner.setSelection(nationOptions.indexOf(user.getNation()));
        // 婚姻
        maritalSpinner.setSelection(maritalOptions.indexOf(user.getMaritalStatus()));
        // 职位
        positionSpinner.setSelection(positionOptions.indexOf(user.getPosition()));
        // 短信联系人

        sosSmsPhones = user.getSos_sms_phone() == null ? null : user.getSos_sms_phone().split(";");
        // An empty stored value splits to [""], length 1, so fillSmsPhones puts "" in the first
        // box.
        if (sosSmsPhones != null && !sosSmsPhones[0].equals("null")) {
            fillSmsPhones();
        } else {
            smsPhoneOne.setText("");
            smsPhoneTwo.setText("");
            smsPhoneThree.setText("");
        }

        // 急救电话

        if (user.getSos_call_phone() != null && !user.getSos_call_phone().endsWith("null")) {
            // Any stored value that ends in "null" is shown as empty.
            emergencyCallPhone.setText(user.getSos_call_phone());
        } else {
            emergencyCallPhone.setText("");
        }
    }

    public boolean showNoNetworkIfOffline() {
        // When the network type is 0, shows a dialog and returns true so the caller stops.
        if (FeedbackMailer.getNetworkType(this) == 0) {
            DialogHelper.showDefaultTitleMessage(this, "无网络资源");
            return true;
        }
        return false;
    }

    /**
     * 提交用户信息
     */
    public void submitUserInfo() {
        // The network is checked before collectInput, so when offline the user object is left
        // untouched.
        if (showNoNetworkIfOffline()) {
            return;
        }
        if (!collectInput()) {
            return;
        }
        // The spinners are sent as collectInput stored them in user, so an unselected one sends
        // "null". The three contact boxes are read again and joined with no separator.
        ServiceLocator.getInstance().getRequestor()
                .updateLoginUserInfo(UserSession.getInstance().getToken(),
                        nameInput.getText().toString(),
                        user.getSex(),
                        phoneInput.getText().toString(),
                        user.getEducation(),
                        user.getNation(),
                        user.getMaritalStatus(),
                        user.getPosition(),
                        smsPhoneOne.getText().toString() +
                                smsPhoneTwo.getText().toString() +
                                smsPhoneThree.getText().toString(),
                        emergencyCallPhone.getText().toString(),
                        new HttpCallback() {
                            @Override
                            public void onResponse(String statusCode, String response) {
                                // Only "0" and "1" are handled. Other codes, and the onFailure
                                // path below, show nothing and leave the screen open.
                                switch (statusCode) {
                                    case "0":
                                        Toast.makeText(getApplicationContext(),
                                                "上传成功", Toast.LENGTH_SHORT).show();
                                        // Here retry is overridden to close the screen.
                                        retry();
                                        break;
                                    case "1":
                                        Toast.makeText(getApplicationContext(),
                                                "上传失败", Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }

                            @Override
                            public void onActionResponse(String responseString) throws IOException {

                            }

                            @Override
                            public void onFailure(String message) {

                            }
                        });
    }

    @Override
    protected void retry() {
        closeActivity();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.xh_activity_user_information);
        setTitle("用户信息维护");
        nameInput = findViewById(R.id.xh_user_name);

        sexSpinner = findViewById(R.id.xh_user_sex);
        phoneInput = findViewById(R.id.xh_user_phone);
        educationSpinner = findViewById(R.id.xh_user_degree);

        nationSpinner = findViewById(R.id.xh_user_nation);
        maritalSpinner = findViewById(R.id.xh_user_marital_status);
        positionSpinner = findViewById(R.id.xh_user_position);

        smsPhoneOne = findViewById(R.id.xh_user_sms_one);
        smsPhoneTwo = findViewById(R.id.xh_user_sms_two);
        smsPhoneThree = findViewById(R.id.xh_user_sms_three);

        emergencyCallPhone = findViewById(R.id.xh_user_emergencyContactPhone);
        submitButton = findViewById(R.id.xh_user_submit_btn);
        // Adapters must be set before loadUserInfo calls setSelection on them.
        sexSpinner.setAdapter(createAdapter(sexOptions));
        educationSpinner.setAdapter(createAdapter(educationOptions));
        maritalSpinner.setAdapter(createAdapter(maritalOptions));
        nationSpinner.setAdapter(createAdapter(nationOptions));
        positionSpinner.setAdapter(createAdapter(positionOptions));
        // loadUserInfo and collectInput both dereference this user without a check.
        user = UserSession.getInstance().getUser();
        submitButton.setOnClickListener(submitClickListener);
        loadUserInfo();
    }

    // 使用Pattern类删除用户输入的名字中的特殊字符
    public String removeSpecialChars(String str) throws PatternSyntaxException {
        // The class holds whitespace, ASCII punctuation and full-width Chinese punctuation.
        // replaceAll removes every match.
        String regex = "[\\s`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.replaceAll("");
    }
}
