// Stand-in for devliving.online.mvbarcodereader.BarcodeCaptureFragment (MVBarcodeReader, a JitPack
// AAR not served here). No camera or Play-services detector runs on this host: the fragment shows an
// empty frame, and the scanned text is handed to it through onBarcodeDetected (or onTextScanned),
// which it passes on to its listener as the real fragment does in SINGLE_AUTO mode.
package devliving.online.mvbarcodereader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.Collections;
import java.util.List;

public class BarcodeCaptureFragment extends Fragment {

    private static final String SCANNING_MODE = "scanning_mode";
    private static final String BARCODE_FORMATS = "barcode_formats";

    private BarcodeScanningListener mListener;

    public interface BarcodeScanningListener {
        void onBarcodeScanned(Barcode barcode);

        void onBarcodesScanned(List<Barcode> barcodes);

        void onBarcodeScanningFailed(String reason);
    }

    public static BarcodeCaptureFragment instantiate(MVBarcodeScanner.ScanningMode mode, int... formats) {
        BarcodeCaptureFragment fragment = new BarcodeCaptureFragment();
        Bundle args = new Bundle();
        if (mode != null) args.putSerializable(SCANNING_MODE, mode);
        int barcodeFormats = 0;
        if (formats != null) {
            for (int format : formats) barcodeFormats |= format;
        }
        args.putInt(BARCODE_FORMATS, barcodeFormats);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(BarcodeScanningListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    private MVBarcodeScanner.ScanningMode mode() {
        Bundle args = getArguments();
        Object mode = args == null ? null : args.getSerializable(SCANNING_MODE);
        return mode == null ? MVBarcodeScanner.ScanningMode.SINGLE_AUTO : (MVBarcodeScanner.ScanningMode) mode;
    }

    /** What the detector hands over: reported on the main thread, one barcode or a list by mode. */
    public void onBarcodeDetected(final Barcode barcode) {
        if (mListener == null || barcode == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mode() == MVBarcodeScanner.ScanningMode.MULTIPLE) {
                    mListener.onBarcodesScanned(Collections.singletonList(barcode));
                } else {
                    mListener.onBarcodeScanned(barcode);
                }
            }
        });
    }

    /** Hands over a scanned text as a QR code. */
    public void onTextScanned(String text) {
        Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.rawValue = text;
        barcode.displayValue = text;
        onBarcodeDetected(barcode);
    }
}
