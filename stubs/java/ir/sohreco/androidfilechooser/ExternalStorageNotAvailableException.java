// Stand-in for ir.sohreco.androidfilechooser's exception of the same name (the library is not
// served here): thrown by FileChooser.Builder.build() when external storage is not mounted.
package ir.sohreco.androidfilechooser;

public class ExternalStorageNotAvailableException extends Exception {

    public ExternalStorageNotAvailableException() {
        super("External storage is not available");
    }
}
