package cn.dradavo.mapzone.config;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

/**
 * Reads app_config.conf and writes its values into the switches of APPConfiguration by reflection:
 * each key but "version" names a nested class of APPConfiguration (MainPager, MoreSettings,
 * Settings ...) and holds the values of its static boolean, int and String fields by field name.
 */
public class APPConfigReflection extends APPConfigUtils {
    public static final String APP_CONFIG = "app_config.conf";
    private String errorMessage = "程序启动时配置文件功能加载失败，错误原因：\n";

    public APPConfigReflection(Context ctx) {
        this.context = ctx;
    }

    /**
     * An empty or missing config counts as success and changes nothing.
     */
    public boolean reflectionConfig() {
        String jsonStr = getAPPConfigJson(APP_CONFIG);
        if (TextUtils.isEmpty(jsonStr)) {
            return true;
        }
        if (getJsonVersion(jsonStr) == -1) {
            showDialog(errorMessage + "从assets中读取" + APP_CONFIG + "版本号失败");
            return false;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            Iterator<String> sections = json.keys();
            while (sections.hasNext()) {
                String section = sections.next();
                if (!"version".equals(section)) {
                    reflectSection(section, json.getJSONObject(section));
                }
            }
        } catch (JSONException | ReflectiveOperationException e) {
            showDialog(errorMessage + APP_CONFIG + "：" + e.getMessage());
            return false;
        }
        return true;
    }

    private void reflectSection(String section, JSONObject values) throws JSONException, ReflectiveOperationException {
        Class<?> holder = Class.forName(APPConfiguration.class.getName() + "$" + section);
        Iterator<String> names = values.keys();
        while (names.hasNext()) {
            String name = names.next();
            Field field = holder.getField(name);
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                throw new NoSuchFieldException(section + "." + name);
            }
            Class<?> type = field.getType();
            if (type == boolean.class) {
                field.setBoolean(null, values.getBoolean(name));
            } else if (type == int.class) {
                field.setInt(null, values.getInt(name));
            } else if (type == String.class) {
                field.set(null, values.getString(name));
            } else {
                throw new NoSuchFieldException(section + "." + name);
            }
        }
    }
}
