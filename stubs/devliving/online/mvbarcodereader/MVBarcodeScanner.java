// Stand-in for devliving.online.mvbarcodereader.MVBarcodeScanner (MVBarcodeReader, a JitPack AAR not
// served here): only the scanning modes that BarcodeCaptureFragment takes.
package devliving.online.mvbarcodereader;

public class MVBarcodeScanner {
    public enum ScanningMode {
        SINGLE_AUTO,
        SINGLE_MANUAL,
        MULTIPLE
    }
}
