/*
 * Turns a cell's integer view type into a new cell view. One switch picks a BaseFormCell subclass
 * and builds it with the context and, for most types, the id of the form being updated. In two
 * cases it also passes the type code on to the view. Callers get null for any type the switch does
 * not list.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;

import com.lorvetec.common.form.cell.FormCell;

public class CellViewFactory {

    //按单元格类型创建对应视图，未知类型返回 null
    public static BaseFormCell createView(Context context, int viewType, int updatedAtFormId) {
        BaseFormCell formCell = null;
        // Case labels must be distinct compile-time constants, so no FormCell type constant used
        // here may equal 0, 18, 100, 101 or 102, or the class would not compile.
        switch (viewType) {
            case FormCell.TYPE_LONG_TEXT: {
                formCell = new MultiLineEditCellView(context, updatedAtFormId);
                break;
            }
            case FormCell.TYPE_INT: {
                formCell = new NumberCellView(context, updatedAtFormId);
                break;
            }
            case FormCell.TYPE_DOUBLE:{
                formCell = new NumberCellView(context, updatedAtFormId);
                ((NumberCellView)formCell).setNumberType(viewType);
                break;
            }
            case FormCell.TYPE_SWITCH: {
                formCell = new SwitchCellView(context, updatedAtFormId);
                break;
            }
            case FormCell.TYPE_SINGLE_SELECTION: {
                formCell = new SingleSelectCellView(context, updatedAtFormId);
                break;
            }
            case FormCell.TYPE_MULTI_CHOICE: {
                formCell = new DictionaryCellView2(context, updatedAtFormId);
                break;
            }
            case FormCell.TYPE_GPS: {
                formCell = new GpsCellView(context, updatedAtFormId);
                break;
            }
            // Date and date-time both build a plain DateCell; only the range case below calls
            // setDateType with its type code.
            case FormCell.TYPE_DATE: {
                formCell = new DateCell(context, updatedAtFormId);
                break;
            }
            case FormCell.TYPE_DATE_TIME: {
                formCell = new DateCell(context, updatedAtFormId);
                break;
            }
            case FormCell.TYPE_DATE_RANGE: {
                formCell = new DateCell(context, updatedAtFormId);
                ((DateCell)formCell).setDateType(viewType);
                break;
            }
            case FormCell.TYPE_LINE: {
                // The split line, hidden value, photo, 100 and 102 views are built from the
                // context alone, without the form id.
                formCell = new SplitLineCellView(context);
                break;
            }
            case FormCell.TYPE_LABEL: {
                formCell = new HiddenValueCellView(context);
                break;
            }
            case FormCell.TYPE_GROUP: {
                formCell = new DictionaryCellView(context, updatedAtFormId);
                break;
            }
            case FormCell.TYPE_PHOTO: {
                formCell = new PhotoCellView(context);
                break;
            }
            case 100: {
                formCell = new CreateFieldCell(context);
                break;
            }
            case 101: {
                formCell = new SelectCellView(context, updatedAtFormId);
                break;
            }
            case 102: {
                formCell = new DynamicSplitBarCellView(context);
                break;
            }
            case 0: {
                formCell = new HistoryEditCellView(context, updatedAtFormId);
                break;
            }
            case 18: {
                formCell = new AdjunctView(context, updatedAtFormId);
                break;
            }
        }
        return formCell;
    }

}
