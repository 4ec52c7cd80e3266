/*
 * Builds and shows the app's dialogs and toasts, mostly through static helpers that go through the
 * project's DialogBuilder. Each dialog helper creates the builder with a title and a numeric
 * dialog type, then sets a message or view and button texts. It then calls create() and, in most
 * helpers, attaches a DialogButtonListener that holds the created dialog. Every dialog-showing
 * path stores its dialog in the shared static field current just before show(), so dismissCurrent
 * closes only the most recent one. Helpers without a title argument use the current project name
 * from AppSettings, and SafeClickListener sends exceptions thrown by button callbacks to
 * ErrorHandlingBase's handlers.
 */
package com.calvira.dradavo.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.calvira.R;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.error.ErrorHandlingBase;
import com.calvira.dradavo.task2.ClickListener;

public class DialogHelper {

	/**
	 * Created eagerly and reachable only through getInstance, because the constructor is private;
	 * it is needed only for the three instance methods showConfirmDialog,
	 * showViewWithTitleCallback and showOptionalMessage.
	 */
	private static DialogHelper instance = new DialogHelper();
	// the dialog shown last, which dismissCurrent closes
	private static AlertDialog current;

	private DialogHelper() {
	}

	/**
	 * 获取DialogHelper实例
	 * 
	 * @return DialogHelper类实例
	 */

	@Deprecated
	public static DialogHelper getInstance() {
		// Returns the same object on every call; the instance holds no state of its own, since
		// current is static.
		return instance;
	}

	/**
	 * 显示长的弹窗
	 * 
	 * @param context
	 * @param message
	 */
	public static void showLongToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * 显示短的弹窗
	 * 
	 * @param context
	 * @param message
	 */
	public static void showShortToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public void showConfirmDialog(Context context, String title, String msg, String positiveBtnText,
			ClickListener positiveListener, String negativeBtnText, ClickListener negativeListener,
			boolean canCancelByTouchOut) {
		// Unlike the static helpers, this passes the two ClickListeners straight to the builder's
		// button setters instead of wrapping them in a DialogButtonListener.
		final DialogBuilder dialogBuilder = new DialogBuilder(context, title, 0);
		dialogBuilder.setMessage(msg);
		dialogBuilder.setPositiveButton(positiveBtnText, positiveListener);
		dialogBuilder.setNegativeButton(negativeBtnText, negativeListener);
		dialogBuilder.setCancelable(canCancelByTouchOut);
		final AlertDialog dialog = dialogBuilder.create();
		// The same flag goes to the builder's setCancelable and to setCanceledOnTouchOutside, so a
		// single boolean governs both ways of closing without a button.
		dialog.setCanceledOnTouchOutside(canCancelByTouchOut);
		current = dialog;
		dialog.show();
	}

	public static AlertDialog showViewDialogWithTitle(Context context, View view, String title,
			SafeClickListener clickListener) {
		// Null button texts are passed on unchanged, so DialogBuilder decides what the buttons
		// show.
		return showViewDialogWithButtons(context, view, title, null, null, clickListener);
	}

	public static AlertDialog showMessageDialogWithTitle(Context context, String title, String message,
			SafeClickListener clickListener) {
		// Passes empty strings rather than the nulls used by showViewDialogWithTitle.
		return showMessageWithButtons(context, title, message, "", "", clickListener);
	}

	/**
	 * 显示带有传统标题的消息对话框
	 * 
	 * @param message
	 */
	public static AlertDialog showMessage(Context context, String message) {
		// Goes through showTitledMessage to showMessageWithListener, ending in a type-1 dialog
		// that cannot be cancelled and has no callback.
		return showTitledMessage(context, getDefaultTitle(), message);
	}

	/**
	 * 显示带有指定标题的消息对话框
	 * 
	 * @param message
	 */
	public static AlertDialog showTitledMessage(Context context, String title, String message) {
		return showMessageWithListener(context, title, message, null);
	}

	public static AlertDialog showViewDialogWithButtons(Context context, View view, String title,
			String positiveBtnText, String negativeBtnText, SafeClickListener clickListener) {

		final DialogBuilder dialogBuilder = new DialogBuilder(context, title, 0);
		dialogBuilder.setView(view);
		dialogBuilder.setPositiveButtonText(positiveBtnText);
		dialogBuilder.setNegativeButtonText(negativeBtnText);
		dialogBuilder.setCancelable(false);
		final AlertDialog dialog = dialogBuilder.create();
		// The listener is attached only after create(), because its constructor needs the
		// AlertDialog instance that create() returns.
		dialogBuilder.setButtonListener(new DialogButtonListener(clickListener, dialog));
		Window dialogWindow = dialog.getWindow();
		// Gravity is set on the window before show(), so the dialog is centered from its first
		// layout.
		dialogWindow.setGravity(Gravity.CENTER);
		current = dialog;
		dialog.show();
		return dialog;

	}

	/**
	 * 显示带有传统标题的视图对话框
	 * 
	 * @param view
	 * @param canCancelByTouchOut
	 */
	public static AlertDialog showViewDialog(Context context, View view, boolean canCancelByTouchOut) {
		final DialogBuilder dialogBuilder = new DialogBuilder(context, DialogHelper.getDefaultTitle(), 1);
		dialogBuilder.setView(view);
		dialogBuilder.setCancelable(canCancelByTouchOut);
		final AlertDialog dialog = dialogBuilder.create();
		// Built with the dialog alone and no callback, so a button press has no caller code to
		// run.
		dialogBuilder.setButtonListener(new DialogButtonListener(dialog));
		dialog.setCanceledOnTouchOutside(canCancelByTouchOut);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		current = dialog;
		dialog.show();
		return dialog;
	}

	/**
	 * 显示带有指定标题的消息对话框，允许选择是否仅一个确认按钮
	 * 
	 * @param title
	 * @param message
	 * @param isCancel
	 */
	public static AlertDialog showCancelableMessage(Context context, String title, String message, boolean isCancel,
			SafeClickListener clickListener) {
		// For example, isCancel true gives type 1 and false gives type 0; the flag picks the
		// builder type and is not passed to setCancelable.
		int dialogType = isCancel ? 1 : 0;
		final DialogBuilder dialogBuilder = new DialogBuilder(context, title, dialogType);
		dialogBuilder.setMessage(message);
		// Unlike showMessageWithButtons, this never calls setCancelable, so the builder's default
		// cancel setting applies.
		final AlertDialog dialog = dialogBuilder.create();
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogBuilder.setButtonListener(new DialogButtonListener(clickListener, dialog, true));
		current = dialog;
		dialog.show();
		return dialog;
	}

	public static AlertDialog showMessageWithButtons(Context context, String title, String message,
			String positiveBtnText, String negativeBtnText, SafeClickListener clickListener) {
		final DialogBuilder dialogBuilder = new DialogBuilder(context, title, 0);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButtonText(positiveBtnText);
		dialogBuilder.setNegativeButtonText(negativeBtnText);
		dialogBuilder.setCancelable(false);
		final AlertDialog dialog = dialogBuilder.create();
		dialogBuilder.setButtonListener(new DialogButtonListener(clickListener, dialog, true));
		current = dialog;
		dialog.show();
		return dialog;

	}

	/**
	 * 显示带有指定标题的消息对话框，点击按钮后会有操作
	 * 
	 * @param context
	 * @param message
	 * @param listener
	 */
	public static AlertDialog showMessageWithListener(Context context, String title, String message,
			ClickListener listener) {
		// Type 1 with the two-argument DialogButtonListener. A null listener, as passed from
		// showTitledMessage, reaches that constructor unchanged.
		final DialogBuilder dialogBuilder = new DialogBuilder(context, title, 1);
		dialogBuilder.setMessage(message);
		dialogBuilder.setCancelable(false);
		final AlertDialog dialog = dialogBuilder.create();
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);

		dialogBuilder.setButtonListener(new DialogButtonListener(listener, dialog));
		current = dialog;
		dialog.show();
		return dialog;
	}

	/**
	 * 显示带有指定标题的消息信息,显示视图的对话框
	 * 
	 * @param context
	 * @param title
	 * @param contentView
	 */
	public static AlertDialog showViewMessage(Context context, String title, View contentView) {
		// Delegates with isCloseable true and a null callback, so the result is a type-1 view
		// dialog without caller handling.
		return showViewWithCallback(context, title, true, null, contentView);
	}

	public static AlertDialog showViewWithCancel(Context context, String title, View contentView,
			boolean isPassView) {
		// Same defaults as showViewMessage, but the view goes through setContentView together with
		// isPassView instead of setView.
		return showViewWithOptions(context, title, true, null, contentView, isPassView);
	}

	public static AlertDialog showViewWithOptions(Context context, String title, boolean isCloseable,
			SafeClickListener clickListener, View contentView, boolean isPassView) {
		int dialogType = isCloseable ? 1 : 0;
		final DialogBuilder dialogBuilder = new DialogBuilder(context, title, dialogType);
		// isPassView is handed to the builder alongside the view. Otherwise this follows the same
		// create, listen, record and show order as showViewWithCallback.
		dialogBuilder.setContentView(contentView, isPassView);
		final AlertDialog dialog = dialogBuilder.create();
		dialogBuilder.setButtonListener(new DialogButtonListener(clickListener, dialog, true));
		current = dialog;
		dialog.show();
		return dialog;
	}

	/**
	 * 显示带有指定标题的消息信息,显示视图的对话框
	 * 
	 * @param context
	 * @param title
	 * @param contentView
	 * @param callback
	 * @return
	 */
	public static AlertDialog showViewWithCallback(Context context, String title, boolean isCloseable,
			SafeClickListener callback, View contentView) {
		int dialogType = isCloseable ? 1 : 0;
		final DialogBuilder dialogBuilder = new DialogBuilder(context, title, dialogType);
		dialogBuilder.setView(contentView);
		final AlertDialog dialog = dialogBuilder.create();
		dialogBuilder.setButtonListener(new DialogButtonListener(callback, dialog, true));
		current = dialog;
		dialog.show();
		return dialog;
	}

	/**
	 * 显示带有指定标题的消息信息,显示视图的对话框并提供回调
	 * 
	 * @param context
	 * @param contentView
	 * @param title
	 * @param clickListener
	 * @return
	 */
	public AlertDialog showViewWithTitleCallback(Context context, View contentView, String title,
			SafeClickListener clickListener) {
		// Instance-method twin of showViewDialogWithTitle, with the same null button texts and the
		// same non-cancelable setup.
		return showViewDialogWithButtons(context, contentView, title, null, null, clickListener);
	}

	/**
	 * 显示一个可选的对话框，对话框会有一个全局的回调函数由调用者决定如何处理点击事件
	 * 
	 * @param title
	 * @param message
	 * @param isCancel
	 */
	public AlertDialog showOptionalMessage(Context context, String title, String message, String okBtnText,
			boolean isCancel, SafeClickListener callback) {

		// Type 1 is fixed here, and the isCancel flag reaches only setCancelable.
		DialogBuilder db = new DialogBuilder(context, title, 1);

		db.setMessage(message);
		// The single custom button text is placed in the builder's negative-button slot.
		db.setNegativeButtonText(okBtnText);
		db.setCancelable(isCancel);
		AlertDialog adg = db.create();
		db.setButtonListener(new DialogButtonListener(callback, adg, true));
		current = adg;
		adg.show();

		return adg;
	}

	/**
	 * 显示文字为资源ID的简单对话框
	 * 
	 * @param msgId
	 */
	public static void showMessageRes(Context context, int msgId) {
		// getString throws Resources.NotFoundException for an id that is not a string resource.
		// The dialog returned by showSimpleMessage is discarded, so callers cannot keep a handle
		// except through current.
		String msg = context.getResources().getString(msgId);
		showSimpleMessage(context, getDefaultTitle(), msg);
	}

	/**
	 * 显示带有传统标题的文本对话框
	 * 
	 * @param message
	 */
	public static void showDefaultTitleMessage(Context context, String message) {
		showSimpleMessage(context, getDefaultTitle(), message);
	}

	public static AlertDialog showSimpleMessage(Context context, String titleString, String msgString) {
		final DialogBuilder dialogBuilder = new DialogBuilder(context, titleString, 1);
		dialogBuilder.setMessage(msgString);
		dialogBuilder.setCancelable(false);
		final AlertDialog dialog = dialogBuilder.create();
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);

		dialogBuilder.setButtonListener(new DialogButtonListener(dialog));
		current = dialog;
		dialog.show();
		return dialog;
	}

	/**
	 * 显示带有传统标题和按钮回调的消息对话框
	 * 
	 * @param message
	 * @param callback
	 */
	public static AlertDialog showMessageWithCallback(Context context, String message, SafeClickListener callback) {
		// Uses type 0 and the three-argument DialogButtonListener, while
		// showMessageWithTitleCallback uses type 1 and the two-argument form.
		DialogBuilder db = new DialogBuilder(context, getDefaultTitle(), 0);
		db.setMessage(message);
		db.setCancelable(false);
		AlertDialog adg = db.create();
		db.setButtonListener(new DialogButtonListener(callback, adg, true));
		current = adg;
		adg.show();
		return adg;
	}

	/**
	 * 显示带有指定标题和按钮回调的消息对话框
	 * 
	 * @param title
	 * @param message
	 * @param callback
	 */
	public static AlertDialog showMessageWithTitleCallback(Context context, String title, String message,
			SafeClickListener callback) {
		DialogBuilder db = new DialogBuilder(context, title, 1);
		db.setMessage(message);
		db.setCancelable(false);
		AlertDialog adg = db.create();
		db.setButtonListener(new DialogButtonListener(callback, adg));
		current = adg;
		adg.show();
		return adg;
	}

	/**
	 * Closes the dialog shown last, if it is still showing.
	 */
	public static void dismissCurrent() {
		// The isShowing check skips dismiss() for a dialog that the user or other code has already
		// closed.
		if (current != null && current.isShowing()) {
			current.dismiss();
		}
		// Cleared in every case, so a repeated call does nothing and the closed dialog is no
		// longer referenced here.
		current = null;
	}

	// 当前工程名作为默认标题
	private static String getDefaultTitle() {
		// Read on each call, so changing the current project in AppSettings changes the title of
		// every later default-titled dialog.
		return AppSettings.getInstance().getCurrentProject();
	}

	// 请使用足够安全的检查机制
	public static abstract class SafeClickListener extends ErrorHandlingBase {

		/**
		 * These are the ids of the builder's confirm and cancel views, so subclasses can compare
		 * the clicked view's id with them.
		 */
		public static int BUTTON_POSITIVE = R.id.dialog_sure;
		public static int BUTTON_NEGATIVE = R.id.dialog_cancel;

		@Deprecated
		public final void onClickListener(View v, Dialog dialog) throws Exception {
			try {
				// Any Exception from the subclass body is caught here, printed, then offered to
				// onError. defErrorHandle runs only when onError returns false, meaning the error
				// was not handled.
				onClickListener_try(v, dialog);
			} catch (Exception e) {
				e.printStackTrace();
				// The handlers take their Context from the clicked view, so v must not be null
				// when an exception occurs.
				if (!onError(e, v.getContext(), v)) {
					defErrorHandle(e, v.getContext(), v);
				}
			}
		}

		public abstract void onClickListener_try(View v, Dialog dialog) throws Exception;
	}

	public static void showListDialog(Context context, String title, CharSequence[] items, ClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// setItems takes a DialogInterface.OnClickListener, so ClickListener is passed as one and
		// receives the tapped item's index; Android dismisses the list after an item tap.
		builder.setTitle(title).setCancelable(true).setItems(items, listener); // 绑定回调函数

		AlertDialog dialog = builder.create();
		// Together with setCancelable(true), this lets the back key or a touch outside close the
		// list without choosing an item.
		dialog.setCanceledOnTouchOutside(true); // 设置相应的选项
		current = dialog;
		dialog.show();

	}
}
