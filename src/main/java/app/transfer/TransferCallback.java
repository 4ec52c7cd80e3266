package app.transfer;

/**
 * Events of one transfer. The upload dialog treats status -1 as message-only.
 */
public interface TransferCallback {

	/**
	 * 成功回调
	 *@param message (成功信息)
	 *@param extra (附加信息)
	 */
	void onSuccess(String message,Object extra);
	
	/**
	 * 进度回调
	 *@param status (进度)
	 *@param statusMsg (进度信息)
	 *@param extra (附加信息)
	 */
	void onProgress(int status,String statusMsg,Object extra);
	
	/**
	 * 失败回调
	 * @param message (错误信息)
	 * @param extra (附加信息)
	 */
	void onError(String message,Object extra);
}
