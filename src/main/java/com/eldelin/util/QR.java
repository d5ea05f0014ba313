package com.eldelin.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Camera QR scanner. The camera runs while the fragment is resumed, and the contents of every
 * scanned code go to the listener given to getInstance.
 */
public class QR extends Fragment implements ZBarScannerView.ResultHandler {

    public interface QRIdentifiedListener {
        void onQRIdentified(String url);
    }

    private QRIdentifiedListener listener;
    private ZBarScannerView scannerView;

    public static QR getInstance(QRIdentifiedListener listener) {
        QR result = new QR();
        result.listener = listener;
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scannerView = new ZBarScannerView(getActivity());
        return scannerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        listener.onQRIdentified(result.getContents());
        // The scanner stops the preview after each result; it is restarted for the next code.
        scannerView.resumeCameraPreview(this);
    }
}
