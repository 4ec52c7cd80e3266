/*
 * Sends a division name and a token to the data server and turns the reply into a Geometry2 in the
 * reply's coordinate system, or into a failure code and message. Both outcomes reach GraphCallback
 * through mainHandler, so a caller may touch views in either callback.
 */
package cn.dradavo.mapzone.request;

import android.os.Handler;
import android.os.Looper;

import app.geometry.crs.CoordinateSystem;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.project.ServerConfig;

import com.calvira.dradavo.common.AppSettings;
import com.lorvetec.api.geometry.mzConverter;

import geo.mobile.map.sdk.core.data.geometry.Geometry2;

import net.ActionListener;
import net.ActionRequest;
import net.NetworkClient;

import org.json.JSONObject;

/**
 * Fetches the outline of an administrative division from the data server (queryZqGraph.do): the
 * reply holds the outline as WKT with its srid. The callback runs on the main thread.
 */
public class DivisionRequest {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface GraphCallback {
        void onSuccess(Geometry2 graph);

        void onFailure(int errorCode, String errorMsg);
    }

    public static void requestGraph(String divisionName, String token, GraphCallback callback) {
        ActionRequest.ActionRequestBuilder builder = new ActionRequest.ActionRequestBuilder();
        builder.setUrl(ServerConfig.getBaseUrl() + "queryZqGraph.do");
        builder.setVersion(1001);
        builder.setProjectVersion(1001);
        builder.setProjectId(AppSettings.getInstance().getContext().getString(R.string.mapzone_id));
        builder.putActionParam("zqName", divisionName);
        builder.putActionParam("token", token);
        builder.setListener(new ActionListener() {
            @Override
            public void onActionResponse(String response) {
                try {
                    // The JSON follows the first '~'. With no '~', indexOf gives -1 and the whole
                    // reply is parsed.
                    JSONObject data = new JSONObject(response.substring(response.indexOf('~') + 1));
                    // Any status other than "1" is a refusal. Its msg goes to this listener's
                    // onFailure below, which reports error code -1.
                    if (!"1".equals(data.optString("status"))) {
                        onFailure(data.optString("msg"));
                        return;
                    }
                    Geometry2 graph = new Geometry2(CoordinateSystem.fromSrid(data.getInt("srid")),
                            mzConverter.fromWkt(data.getString("wkt")));
                    mainHandler.post(() -> callback.onSuccess(graph));
                } catch (Exception e) {
                    onFailure(e.toString());
                }
            }

            @Override
            public void onFailure(String exception) {
                // Every failure, whether from the network or from the reply handling above,
                // reaches the caller with code -1 and this prefixed message.
                mainHandler.post(() -> callback.onFailure(-1, "获取政区图形失败：" + exception));
            }
        });
        ActionRequest request = builder.build();
        request.setVersion("1001");
        new NetworkClient().postAction(request);
    }
}
