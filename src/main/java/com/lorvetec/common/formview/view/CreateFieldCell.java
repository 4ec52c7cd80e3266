/*
 * Provides an editor row for adding a new field to a form. The user types a name and picks a type
 * from a spinner. The name is written into the model's title, and the chosen type is kept in the
 * model's state value. Saving checks that the name is non-empty and not already used as another
 * cell's data key, and that a type is chosen. It then passes the field to the DynamicCellListener,
 * and on a non-negative result it removes this row's widget from the host form and closes the
 * host. setDependencies and setCell must both run before the user interacts, because every handler
 * reads formEditor and cell.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetec.common.R;
import com.lorvetec.common.f.callback.FormHost;
import com.lorvetec.common.form.cell.FormCell;
import com.calvira.dradavo.task2.TaskCallback;

import java.util.List;

/**
 * Cell for entering the name and type of a new field.
 */

public class CreateFieldCell extends BaseFormCell {

    /**
     * These views are found in bindViews after the base constructor has inflated this class's
     * layout.
     */
    private EditText nameEdit;
    private Spinner typeSpinner;
    /**
     * Host whose form is searched for duplicate names and edited on delete; it is null until
     * setDependencies.
     */
    private FormHost formEditor;
    /**
     * Receives the submit request; when null, saving does nothing and the callback never runs.
     */
    private DynamicCellListener formatListener;
    /**
     * One listener shared by the save and delete icons; it dispatches on the clicked view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int viewId = v.getId();
            if (viewId == R.id.im_delete_field_cell_view) {

                deleteField();

            } else if (viewId == R.id.im_save_field_icon_cell_view) {

                saveField();

            }
        }
    };

    public CreateFieldCell(Context context) {
        super(context, 1);
        // Must run after super() because the layout is only inflated inside the base constructor.
        bindViews();
    }
    /**
     * Whether another cell of the form, other than type 100, already uses this name as data key.
     */
    private boolean isNameDuplicated(String name) {
        // Every widget of the host form is compared except type-100 cells. The match ignores case:
        // an existing key "Amount" makes "amount" a duplicate.
        List<FormCell> widgets = formEditor.getForm().getWidgets();
        for (FormCell item : widgets) {
            if (100 == item.getType())
                continue;

            String key = item.getDataKey();
            if (key.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    private void deleteField() {

        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, because closing the host afterwards would otherwise leave
        // it open.
        manager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

        // The widget is removed by this cell's data key. This runs both from the delete icon and
        // after a successful save.
        String id = cell.getDataKey();
        formEditor.getForm().removeWidget(id);
        formEditor.close();
    }
    private void bindViews() {

        nameEdit = (EditText) findViewById(R.id.et_field_name_cell_view);
        typeSpinner = (Spinner) findViewById(R.id.sp_field_type_cell_view);

        ImageView save = (ImageView) findViewById(R.id.im_save_field_icon_cell_view);
        ImageView delete = (ImageView) findViewById(R.id.im_delete_field_cell_view);

        save.setOnClickListener(clickListener);
        delete.setOnClickListener(clickListener);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString();
                // Every edit is copied into the model's title, so saveField reads the current text
                // from cell rather than from the EditText.
                cell.setTitle(name);
            }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // spinner position to field type, -1 when nothing is chosen
                int type = -1;
                // Position 0 and any position past 3 leave -1, which saveField rejects as no type
                // chosen. Position 1 maps to 0, 2 to TYPE_DOUBLE and 3 to TYPE_DATE.
                if (0 == position) {
                    type = -1;

                } else if (1 == position) {

                    type = 0;

                } else if (2 == position) {

                    type = FormCell.TYPE_DOUBLE;

                } else if (3 == position) {

                    type = FormCell.TYPE_DATE;
                }

                // The chosen type is stored in the model's state value, which saveField and
                // setCell read back as the field type.
                cell.setState(type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard's Next action saves the field as the save icon does, and it
                // consumes the event.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    saveField();
                    return true;
                }
                return false;
            }
        });
    }

    private void saveField() {

        // The checks run in order and stop at the first failure with a toast: empty name,
        // duplicate name, then a negative type value.
        String name = cell.getTitle();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getContext(), "\u8bf7\u586b\u5199\u5b57\u6bb5\u540d\u79f0", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isNameDuplicated(name)) {

            Toast.makeText(getContext(), "\u5b57\u6bb5\u540d\u79f0\u4e0d\u5141\u8bb8\u91cd\u590d\u3002", Toast.LENGTH_SHORT).show();
            return;
        }

        int type = cell.getState();
        if (type < 0) {
            Toast.makeText(getContext(), "\u8bf7\u9009\u62e9\u5b57\u6bb5\u7c7b\u578b", Toast.LENGTH_SHORT).show();
            return;
        }

        submitField(name, type, new TaskCallback() {
            @Override
            protected void process(int result, String message, Object tag) throws Exception {

                // Only a non-negative result removes the row and closes the host. A negative
                // result leaves the row so the user can retry.
                if (result >= 0) {

                    deleteField();
                }
            }
        });
    }

    private void submitField(String name, int type, TaskCallback callback) {
        if (formatListener != null) {
            formatListener.submitField(getContext(), name, type, callback);
        }
    }

    /**
     * Field type to spinner position.
     */
    private int typeToIndex(int type) {

        // Reverse of the spinner mapping for the stored values 0, 3 and 8, giving positions 1, 2
        // and 3. Any other type selects position 0, the empty choice.
        int index = 0;
        if (0 == type) {

            index = 1;
        } else if (3 == type) {

            index = 2;
        } else if (8 == type) {

            index = 3;
        }

        return index;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_create_field_cell_view_layout;
    }

    @Override
    public void initViews(Context context) {
        // views are bound in bindViews()
    }

    @Override
    public void setCell(FormCell cell) {
        // The base setCell stores the model and refreshes the enabled state before the widgets are
        // filled.
        super.setCell(cell);

        // Setting the text fires the TextWatcher, which writes the same title back into the model.
        nameEdit.setText(cell.getTitle());
        // The selection animates; the listener maps the position back to the stored type value.
        typeSpinner.setSelection(typeToIndex(cell.getState()), true);
    }

    public void setDependencies(FormHost host, DynamicCellListener listener) {
        this.formEditor = host;
        formatListener = listener;
    }
}
