/*
 * Checks that CreateTemplateActivity refuses to save without a template name and otherwise saves
 * through the default form provider. A memory provider is registered before the screen starts. The
 * save menu item is pressed twice, once empty and once with a name and the public type chosen. The
 * stored record is then read back through the provider's callback.
 */
package com.lorvetec.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.calvira.dradavo.Screens;
import com.lorvetec.common.R;
import com.lorvetec.common.f.provider.FormProviderRegistry;
import com.lorvetec.common.f.provider.MemoryFormProvider;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.model.FieldSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateTemplateActivityTest {

    @Test
    public void templateIsSavedThroughTheDefaultProviderOnlyWithAName() throws Exception {
        Screens.freshSettings();
        MemoryFormProvider provider = new MemoryFormProvider();
        // Registered before the activity is built, so the screen saves into this provider.
        FormProviderRegistry.getInstance().setDefaultFormProvider(provider);
        CreateTemplateActivity activity = Robolectric.buildActivity(CreateTemplateActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findMenuView("保存").performClick();
        assertEquals("请填写模板名称。", ShadowToast.getTextOfLatestToast());
        // A refused save keeps the screen open.
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.et_template_name_create_template_fragment)).setText("样地模板");
        // Picks the public template type, which is stored as "1", as the last assertion shows.
        activity.findViewById(R.id.rb_public_template_create_template_fragment).performClick();
        activity.findMenuView("保存").performClick();
        assertEquals("模板创建成功。", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        final List<FieldSource> saved = new ArrayList<>();
        // The count check below relies on this callback running before loadRecords returns.
        provider.loadRecords("", "", new ResultCallback<List<FieldSource>>() {
            @Override
            public void onSuccess(List<FieldSource> records) {
                saved.addAll(records);
            }

            @Override
            public void onError(String message) {
            }
        });
        assertEquals(1, saved.size());
        // the memory provider keeps the name as the record's form id and the type as its template name
        assertEquals("样地模板", saved.get(0).getFormId());
        assertEquals("1", saved.get(0).getTemplateName());
    }
}
