/*
 * Exposes each listed mbccommon resource ID through R2, in nested classes that mirror R's resource
 * types, so R2.layout.item_mosaic can be written where R.layout.item_mosaic would be. The outer
 * class and every nested class have private constructors and only static members, so they serve
 * purely as namespaces. Adding a resource here means adding a field initialised from the matching
 * R entry. A name with no R entry fails to compile rather than yielding a wrong value.
 */
package com.belmerex.mbccommon;

/**
 * Hand-written aliases of the aapt-generated {@link R} values under the nested class names the
 * mbccommon callers use (StringRes = R.string, the others as in R).
 * Every field is the R constant itself, so the two always agree.
 */
public final class R2 {
    /**
     * No instances; the class only groups the nested holders.
     */
    private R2() {}

    /**
     * Layout IDs, for LayoutInflater.inflate or setContentView in the same way as the R.layout
     * values they are taken from.
     */
    public static final class layout {
        private layout() {}
        public static final int camera_layout = R.layout.camera_layout;
        public static final int item_header_song_list = R.layout.item_header_song_list;
        public static final int item_mosaic = R.layout.item_mosaic;
        public static final int item_share_list = R.layout.item_share_list;
        public static final int item_song_list = R.layout.item_song_list;
        public static final int preference_color_picker = R.layout.preference_color_picker;
        public static final int preference_rangebar = R.layout.preference_rangebar;
        public static final int preference_summary_value = R.layout.preference_summary_value;
        public static final int view_camera_control = R.layout.view_camera_control;
    }

    /**
     * View IDs for findViewById. Each equals the R.id entry of the same name, so a lookup through
     * either holder finds the same view.
     */
    public static final class id {
        private id() {}
        public static final int buttonPicker = R.id.buttonPicker;
        public static final int cameraLayout = R.id.cameraLayout;
        public static final int circleDrawingView = R.id.circleDrawingView;
        public static final int headerTitle = R.id.headerTitle;
        public static final int mCameraMessageTextView = R.id.mCameraMessageTextView;
        public static final int mCameraProgressBar = R.id.mCameraProgressBar;
        public static final int mCameraView = R.id.mCameraView;
        public static final int rangeBar = R.id.rangeBar;
        public static final int rangeMax = R.id.rangeMax;
        public static final int rangeMin = R.id.rangeMin;
        public static final int savedColor1 = R.id.savedColor1;
        public static final int savedColor2 = R.id.savedColor2;
        public static final int savedColor3 = R.id.savedColor3;
        public static final int savedColor4 = R.id.savedColor4;
        public static final int savedColor5 = R.id.savedColor5;
        public static final int songTitle = R.id.songTitle;
        public static final int switchView = R.id.switchView;
        public static final int textViewDescription = R.id.textViewDescription;
        public static final int textViewValue = R.id.textViewValue;
    }

    /**
     * String IDs. The nested name differs from R's string class, so R2.string does not exist and
     * does not compile.
     */
    public static final class StringRes {
        private StringRes() {}
        public static final int camera_error_text = R.string.camera_error_text;
        public static final int cant_get_server_response = R.string.cant_get_server_response;
        public static final int key_temp_detection_thresholdhigh = R.string.key_temp_detection_thresholdhigh;
        public static final int key_temp_detection_thresholdlow = R.string.key_temp_detection_thresholdlow;
        public static final int loading_in_progress = R.string.loading_in_progress;
        public static final int musique_babymoov_selection_text = R.string.musique_babymoov_selection_text;
        public static final int musique_user_selection_text = R.string.musique_user_selection_text;
        public static final int partage_error_message = R.string.partage_error_message;
        public static final int partage_mail_content_format = R.string.partage_mail_content_format;
        public static final int partage_mail_subject = R.string.partage_mail_subject;
        public static final int update_already_up_to_date = R.string.update_already_up_to_date;
        public static final int update_available = R.string.update_available;
        public static final int update_dialog_message = R.string.update_dialog_message;
    }

    /**
     * Drawable, dimension and raw IDs keep the same one-to-one rule; for example,
     * R2.dimen.height_button holds the value of R.dimen.height_button.
     */
    public static final class drawable {
        private drawable() {}
        public static final int button_rec = R.drawable.button_rec;
        public static final int button_rec_blinker = R.drawable.button_rec_blinker;
        public static final int circle = R.drawable.circle;
    }

    public static final class dimen {
        private dimen() {}
        public static final int height_button = R.dimen.height_button;
    }

    public static final class raw {
        private raw() {}
        public static final int snapshot = R.raw.snapshot;
    }

    /**
     * CameraLayout is the same int array object as R.styleable.CameraLayout, not a copy, so
     * writing to its elements would change R's array too. It is the attribute set passed to
     * obtainStyledAttributes.
     */
    public static final class styleable {
        private styleable() {}
        public static final int[] CameraLayout = R.styleable.CameraLayout;
        /**
         * Index into the CameraLayout array for the cl_textColor attribute, used to read that
         * value from the TypedArray that obtainStyledAttributes returns.
         */
        public static final int CameraLayout_cl_textColor = R.styleable.CameraLayout_cl_textColor;
    }
}
