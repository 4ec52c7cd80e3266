// Stand-in for yangxixi.zxinglib.CaptureActivity (a zxing scanner library, not served here):
// shows the camera preview, decodes each preview frame with zxing core and returns the text in
// the "codedContent" extra. Started with the zxing SCAN action (the patrol card screens), it
// answers 200 for a scan and offers manual entry (201) and a Bluetooth search (202); otherwise
// it answers RESULT_OK.
package yangxixi.zxinglib;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private final MultiFormatReader mReader = new MultiFormatReader();
    private Camera mCamera;
    private boolean mCardScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCardScan = SCAN_ACTION.equals(getIntent().getAction());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        String formats = getIntent().getStringExtra("SCAN_FORMATS");
        List<BarcodeFormat> wanted = new ArrayList<>();
        if (formats != null) {
            for (String name : formats.split(",")) {
                wanted.add(BarcodeFormat.valueOf(name.trim()));
            }
        } else {
            wanted.add(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        mReader.setHints(hints);

        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview);
        if (mCardScan) {
            LinearLayout bar = new LinearLayout(this);
            bar.addView(button("手动输入", 201));
            bar.addView(button("蓝牙搜索", 202));
            root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        setContentView(root);
    }

    private Button button(String text, int resultCode) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> {
            setResult(resultCode, new Intent());
            finish();
        });
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            releaseCamera();
            Intent intent = new Intent();
            intent.putExtra("codedContent", result.getText());
            setResult(mCardScan ? 200 : RESULT_OK, intent);
            finish();
        } catch (NotFoundException e) {
            // No code in this frame: wait for the next one.
        } finally {
            mReader.reset();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
