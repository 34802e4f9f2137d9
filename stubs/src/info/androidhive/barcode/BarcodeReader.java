/*
 * Stand-in for the camera barcode scanner fragment info.androidhive.barcode.BarcodeReader, because
 * it is not served and it needs a device camera. A plain support Fragment with a placeholder view:
 * it asks for the CAMERA permission as a scanner would (telling its listener when it is denied),
 * beeps through ToneGenerator, and a run delivers a scan by calling its listener
 * (getListener().onScanned(barcode)) as the camera would. Written from SubPlantScanQRFragment,
 * which holds it as <fragment android:id="@+id/bc_fragment"> and implements the listener.
 */
package info.androidhive.barcode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.List;

/**
 * The scanner. Its listener is the parent fragment when that implements BarcodeReaderListener,
 * else the host activity when that does; setListener replaces it.
 */
public class BarcodeReader extends Fragment {

    private static final String TAG = "BarcodeReader";
    private static final int RC_CAMERA_PERMISSION = 1;

    private BarcodeReaderListener mListener;
    private TextView mStatusText;
    private ToneGenerator mToneGenerator;
    private boolean mPermissionAsked = false;

    /**
     * What the scanner tells its host.
     */
    public interface BarcodeReaderListener {

        void onScanned(Barcode barcode);

        void onScannedMultiple(List<Barcode> barcodes);

        void onBitmapScanned(SparseArray<Barcode> sparseArray);

        void onScanError(String errorMessage);

        void onCameraPermissionDenied();
    }

    public BarcodeReader() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof BarcodeReaderListener) {
            mListener = (BarcodeReaderListener) getParentFragment();
        } else if (context instanceof BarcodeReaderListener) {
            mListener = (BarcodeReaderListener) context;
        }
    }

    public void setListener(BarcodeReaderListener listener) {
        mListener = listener;
    }

    /**
     * The listener the camera reports to: a run delivers a scan by calling it.
     */
    public BarcodeReaderListener getListener() {
        return mListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        mStatusText = new TextView(inflater.getContext());
        mStatusText.setGravity(Gravity.CENTER);
        frame.addView(mStatusText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    /**
     * Opens the "camera" when the permission is held, else asks for it once per view.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (hasCameraPermission()) {
            showStatus(true);
        } else {
            showStatus(false);
            if (!mPermissionAsked) {
                mPermissionAsked = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_CAMERA_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_CAMERA_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        showStatus(granted);
        if (!granted && mListener != null) {
            mListener.onCameraPermissionDenied();
        }
    }

    @Override
    public void onDestroyView() {
        mStatusText = null;
        mPermissionAsked = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
        super.onDestroy();
    }

    /**
     * A short beep on the notification stream.
     */
    public void playBeep() {
        try {
            if (mToneGenerator == null) {
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
            mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        } catch (RuntimeException e) {
            Log.e(TAG, "playBeep: no tone generator", e);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void showStatus(boolean cameraOpen) {
        if (mStatusText != null) {
            mStatusText.setText(cameraOpen ? "Camera preview: point the camera at a code" : "Camera permission needed to scan");
        }
    }
}
