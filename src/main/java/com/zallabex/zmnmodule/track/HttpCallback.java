/*
 * Callback that receives an HTTP status code and response body as strings.
 */
package com.zallabex.zmnmodule.track;

import net.ActionListener;

public interface HttpCallback extends ActionListener {

    public void onResponse(String code, String content) ;

}
