/*
 * Holds a flat table of named int constants that other code reads by name, through the nested Id
 * class, to pick out a view or option. No method, mutable state or call order is involved; loading
 * the class only assigns literals. Every field is static, final and set from an int literal, so
 * each is a constant variable in the Java sense. Its value is copied into any class that reads it
 * when that class is compiled, so changing a number here reaches callers only once they are
 * recompiled too.
 */
package com.ralvarel.plcbabymoov;

/**
 * Declared final so it cannot be extended. It has no fields or methods of its own and serves only
 * as the outer namespace, so a reference reads as ViewIds.Id followed by the field name.
 */
public final class ViewIds {


    /**
     * Static nested, so its constants are reached without any ViewIds instance, and final, so no
     * subclass can add or hide names. Callers compare a received int against these fields, so the
     * field name is the stable handle and the number is what is actually matched.
     */
    public static final class Id {
        /**
         * Declaration order carries no meaning because every value is written out explicitly;
         * inserting or reordering lines changes no number. For example action0 holds 2131755212
         * while action_bar, just below it, holds the lower 2131755123.
         */
        public static final int action0 = 2131755212;
        public static final int action_bar = 2131755123;
        /**
         * These values are ten-digit numbers just under Integer.MAX_VALUE, which is 2147483647.
         * This one, 2131755008, leaves 15728639 of headroom, so adding an offset that large or
         * larger to such an id overflows int and wraps to a negative number; treat them as keys,
         * not as quantities to compute with.
         */
        public static final int action_bar_activity_content = 2131755008;
        public static final int action_bar_container = 2131755122;
        public static final int action_bar_root = 2131755118;
        public static final int action_bar_spinner = 2131755009;
        public static final int action_bar_subtitle = 2131755089;
        public static final int action_bar_title = 2131755088;
        public static final int action_container = 2131755209;
        public static final int action_context_bar = 2131755124;
        public static final int action_divider = 2131755216;
        public static final int action_image = 2131755210;
        public static final int action_menu_divider = 2131755010;
        public static final int action_menu_presenter = 2131755011;
        public static final int action_mode_bar = 2131755120;
        public static final int action_mode_bar_stub = 2131755119;
        public static final int action_mode_close_button = 2131755090;
        public static final int action_text = 2131755211;
        public static final int actions = 2131755225;
        public static final int activity_chooser_view_content = 2131755091;
        /**
         * Names are used exactly as spelled, including mixed case and underscores, because callers
         * refer to the field name. Renaming a field breaks every reference to it at compile time,
         * while changing only its number compiles cleanly everywhere and silently alters what
         * those references match.
         */
        public static final int activity_video_VideoView = 2131755144;
        public static final int add = 2131755048;
        public static final int adjust_height = 2131755067;
        public static final int adjust_width = 2131755068;
        public static final int alertTitle = 2131755111;
        public static final int all = 2131755063;
        public static final int always = 2131755071;
        public static final int auto = 2131755055;
        public static final int beginning = 2131755065;
        public static final int bottom = 2131755024;
        public static final int buttonAdd = 2131755197;
        public static final int buttonMenu = 2131755201;
        public static final int buttonPanel = 2131755098;
        public static final int buttonPicker = 2131755245;
        public static final int buttonUpdate = 2131755193;
        public static final int calligraphy_tag_id = 2131755012;
        public static final int cameraLayout = 2131755173;
        public static final int camera_detail_help_footer = 2131755150;
        public static final int cancel_action = 2131755213;
        public static final int center = 2131755025;
        public static final int center_horizontal = 2131755026;
        public static final int center_vertical = 2131755027;
        public static final int checkbox = 2131755114;
        public static final int chronometer = 2131755221;
        public static final int circleDrawingView = 2131755238;
        public static final int circular = 2131755069;
        public static final int clamp = 2131755076;
        public static final int clip_horizontal = 2131755059;
        public static final int clip_vertical = 2131755060;
        public static final int collapseActionView = 2131755072;
        public static final int container = 2131755149;
        public static final int container_framelayout = 2131755140;
        public static final int contentPanel = 2131755101;
        public static final int custom = 2131755108;
        public static final int customPanel = 2131755107;
        public static final int dark = 2131755082;
        public static final int decor_content_parent = 2131755121;
        public static final int default_activity_button = 2131755094;
        public static final int design_bottom_sheet = 2131755159;
        public static final int design_menu_item_action_area = 2131755166;
        public static final int design_menu_item_action_area_stub = 2131755165;
        public static final int design_menu_item_text = 2131755164;
        public static final int design_navigation_view = 2131755163;
        public static final int dialog_fragment_help_cameras_webview = 2131755171;
        public static final int disableHome = 2131755036;
        public static final int drawerLayout = 2131755138;
        public static final int editText = 2131755169;
        public static final int edit_query = 2131755125;
        public static final int end = 2131755028;
        public static final int end_padder = 2131755231;
        public static final int enterAlways = 2131755043;
        public static final int enterAlwaysCollapsed = 2131755044;
        public static final int exitUntilCollapsed = 2131755045;
        public static final int expand_activities_button = 2131755092;
        public static final int expanded_menu = 2131755113;
        public static final int fill = 2131755061;
        public static final int fill_horizontal = 2131755062;
        public static final int fill_vertical = 2131755056;
        public static final int fixed = 2131755084;
        public static final int flash_torch = 2131755148;
        public static final int graphicOverlay = 2131755147;
        public static final int headerTitle = 2131755204;
        public static final int home = 2131755013;
        public static final int homeAsUp = 2131755037;
        public static final int horizontal = 2131755070;
        public static final int icon = 2131755096;
        public static final int icon_frame = 2131755236;
        public static final int icon_group = 2131755226;
        public static final int icon_only = 2131755079;
        public static final int ifRoom = 2131755073;
        public static final int image = 2131755093;
        public static final int imageView = 2131755200;
        public static final int imageViewBackground = 2131755258;
        public static final int imageViewClose = 2131755259;
        public static final int imageViewStatus = 2131755202;
        public static final int info = 2131755222;
        public static final int item_menu_TextView = 2131755205;
        public static final int item_touch_helper_previous_elevation = 2131755014;
        public static final int largeLabel = 2131755157;
        public static final int layoutPicker = 2131755237;
        public static final int left = 2131755029;
        public static final int light = 2131755083;
        public static final int line1 = 2131755227;
        public static final int line3 = 2131755229;
        public static final int linearLayout = 2131755168;
        public static final int linearLayoutButton = 2131755253;
        public static final int list = 2131755250;
        public static final int listMode = 2131755033;
        public static final int list_item = 2131755095;
        public static final int mArcLayout = 2131755264;
        public static final int mButton = 2131755196;
        public static final int mCameraControlView = 2131755181;
        public static final int mCameraMessageTextView = 2131755152;
        public static final int mCameraProgressBar = 2131755153;
        public static final int mCameraView = 2131755151;
        public static final int mCompoundBarcodeView = 2131755195;
        public static final int mFrameLayoutContainer = 2131755139;
        public static final int mImageButtonHelp = 2131755271;
        public static final int mImageButtonMosaic = 2131755178;
        public static final int mImageButtonPhoto = 2131755268;
        public static final int mImageButtonPlay = 2131755234;
        public static final int mImageViewPinch = 2131755174;
        public static final int mImageViewUpload = 2131755235;
        public static final int mRelativeLayout = 2131755172;
        public static final int mSeekBarTime = 2131755232;
        /**
         * mTextViewNbConnected (2131755183) and textViewNBConnected further down (2131755175) are
         * separate fields with different values despite near-identical names. Java names are
         * case-sensitive, so choosing the wrong one still compiles but compares against a
         * different number.
         */
        public static final int mTextViewNbConnected = 2131755183;
        public static final int mTextViewRecordTimer = 2131755176;
        public static final int mTextViewTemperature = 2131755177;
        public static final int mTimeTextView = 2131755233;
        /**
         * The mToggleImageButton values do not form an unbroken run. Speaker 2131755265, Song
         * 2131755266 and Light 2131755267 are followed by Record at 2131755269 and Talk at
         * 2131755270, with mImageButtonPhoto at 2131755268 in between. A loop over a numeric range
         * therefore cannot cover just the toggles.
         */
        public static final int mToggleImageButtonLight = 2131755267;
        public static final int mToggleImageButtonRecord = 2131755269;
        public static final int mToggleImageButtonSong = 2131755266;
        public static final int mToggleImageButtonSpeaker = 2131755265;
        public static final int mToggleImageButtonTalk = 2131755270;
        public static final int mViewClick = 2131755182;
        public static final int mViewHelp = 2131755180;
        public static final int mViewSwipe = 2131755184;
        public static final int mViewTransparent = 2131755179;
        public static final int masked = 2131755273;
        public static final int media_actions = 2131755215;
        /**
         * Being constant expressions, these fields may serve as case labels in a switch statement.
         * Any two fields used in the same switch must hold different numbers, or that switch fails
         * to compile with a duplicate label. Check for clashes before editing a value that such a
         * switch may use.
         */
        public static final int menu_about = 2131755283;
        public static final int menu_add_song = 2131755291;
        public static final int menu_alert = 2131755279;
        public static final int menu_camera_list_add = 2131755276;
        public static final int menu_camera_list_help = 2131755275;
        public static final int menu_cameras = 2131755284;
        public static final int menu_help = 2131755287;
        public static final int menu_light = 2131755280;
        public static final int menu_photos = 2131755285;
        public static final int menu_picture_share = 2131755289;
        public static final int menu_remove_camera = 2131755278;
        public static final int menu_rename_camera = 2131755277;
        public static final int menu_settings = 2131755274;
        public static final int menu_share = 2131755282;
        public static final int menu_song = 2131755281;
        public static final int menu_song_help = 2131755290;
        public static final int menu_tutoriel = 2131755288;
        public static final int menu_videos = 2131755286;
        public static final int message = 2131755257;
        public static final int middle = 2131755066;
        public static final int mini = 2131755064;
        public static final int mirror = 2131755077;
        public static final int multiply = 2131755049;
        public static final int navigationView = 2131755143;
        public static final int navigationViewSettings = 2131755141;
        public static final int navigation_header_container = 2131755162;
        public static final int never = 2131755074;
        public static final int none = 2131755038;
        public static final int normal = 2131755034;
        public static final int notification_background = 2131755223;
        public static final int notification_main_column = 2131755218;
        public static final int notification_main_column_container = 2131755217;
        public static final int parallax = 2131755057;
        public static final int parentPanel = 2131755100;
        public static final int pin = 2131755058;
        public static final int preference_color_picker_Layout_preusedcolor = 2131755239;
        public static final int preview = 2131755146;
        public static final int progressBar = 2131755170;
        public static final int progressBarIndeterminate = 2131755191;
        public static final int progress_circular = 2131755015;
        public static final int progress_horizontal = 2131755016;
        public static final int radio = 2131755116;
        /**
         * Alphabetical order here does not follow numeric order: rangeMin is 2131755247, rangeBar
         * 2131755248 and rangeMax 2131755249. Sorting these fields by name therefore does not sort
         * their values, and neither order implies the other.
         */
        public static final int rangeBar = 2131755248;
        public static final int rangeMax = 2131755249;
        public static final int rangeMin = 2131755247;
        public static final int ratingView = 2131755187;
        public static final int recyclerView = 2131755186;
        public static final int repeat = 2131755078;
        public static final int right = 2131755030;
        public static final int right_icon = 2131755224;
        public static final int right_side = 2131755219;
        /**
         * The five savedColor fields hold consecutive values, 2131755240 through 2131755244. Code
         * that stepped from savedColor1 by adding 1 to 4 would reach the other four, but nothing
         * here enforces that run, so editing one literal would break such stepping without any
         * compile error.
         */
        public static final int savedColor1 = 2131755240;
        public static final int savedColor2 = 2131755241;
        public static final int savedColor3 = 2131755242;
        public static final int savedColor4 = 2131755243;
        public static final int savedColor5 = 2131755244;
        public static final int screen = 2131755050;
        public static final int scroll = 2131755046;
        public static final int scrollIndicatorDown = 2131755106;
        public static final int scrollIndicatorUp = 2131755102;
        public static final int scrollView = 2131755103;
        public static final int scrollable = 2131755085;
        public static final int search_badge = 2131755127;
        public static final int search_bar = 2131755126;
        public static final int search_button = 2131755128;
        public static final int search_close_btn = 2131755133;
        public static final int search_edit_frame = 2131755129;
        public static final int search_go_btn = 2131755135;
        public static final int search_mag_icon = 2131755130;
        public static final int search_plate = 2131755131;
        public static final int search_src_text = 2131755132;
        public static final int search_voice_btn = 2131755136;
        public static final int seekbar = 2131755154;
        public static final int seekbar_value = 2131755155;
        public static final int select_dialog_listview = 2131755137;
        public static final int shortcut = 2131755115;
        public static final int showCustom = 2131755039;
        public static final int showHome = 2131755040;
        public static final int showTitle = 2131755041;
        public static final int smallLabel = 2131755156;
        public static final int snackbar_action = 2131755161;
        public static final int snackbar_text = 2131755160;
        public static final int snap = 2131755047;
        public static final int songTitle = 2131755208;
        public static final int spacer = 2131755099;
        public static final int spinner = 2131755246;
        public static final int split_action_bar = 2131755017;
        public static final int src_atop = 2131755051;
        public static final int src_in = 2131755052;
        public static final int src_over = 2131755053;
        public static final int standard = 2131755080;
        public static final int start = 2131755031;
        public static final int status_bar_latest_event_content = 2131755214;
        public static final int submenuarrow = 2131755117;
        public static final int submit_area = 2131755134;
        public static final int swipeRefreshLayout = 2131755185;
        public static final int switchView = 2131755207;
        public static final int switchWidget = 2131755252;
        public static final int tabMode = 2131755035;
        public static final int text = 2131755230;
        public static final int text2 = 2131755228;
        public static final int textSpacerNoButtons = 2131755105;
        public static final int textSpacerNoTitle = 2131755104;
        public static final int textView = 2131755203;
        public static final int textViewCurrentVersion = 2131755190;
        public static final int textViewDescription = 2131755206;
        public static final int textViewEmpty = 2131755194;
        public static final int textViewLastUpdate = 2131755189;
        public static final int textViewMessage = 2131755192;
        /**
         * Not the same field as mTextViewNbConnected above; this one holds 2131755175, eight below
         * that field's 2131755183, so the two cannot be swapped for one another.
         */
        public static final int textViewNBConnected = 2131755175;
        public static final int textViewNewUpdate = 2131755188;
        public static final int textViewSubTitle = 2131755261;
        public static final int textViewTitle = 2131755260;
        public static final int textViewValue = 2131755251;
        public static final int text_input_password_toggle = 2131755167;
        public static final int textinput_counter = 2131755018;
        public static final int textinput_error = 2131755019;
        public static final int time = 2131755220;
        public static final int title = 2131755097;
        public static final int titleDividerNoCustom = 2131755112;
        public static final int title_template = 2131755110;
        public static final int toolbar = 2131755142;
        public static final int top = 2131755032;
        public static final int topLayout = 2131755145;
        public static final int topPanel = 2131755109;
        public static final int touch_outside = 2131755158;
        public static final int transition_current_scene = 2131755020;
        public static final int transition_scene_layoutid_cache = 2131755021;
        public static final int triangle = 2131755086;
        public static final int underline = 2131755087;
        public static final int up = 2131755022;
        public static final int useLogo = 2131755042;
        public static final int view_offset_helper = 2131755023;
        public static final int viewPager = 2131755198;
        public static final int viewPagerIndicator = 2131755199;
        public static final int visible = 2131755272;
        public static final int wide = 2131755081;
        public static final int withText = 2131755075;
        public static final int wrap_content = 2131755054;
        /**
         * These last five fields sit outside the alphabetical run above, and placement has no
         * effect on them. Their values, 2131755263, 2131755262, 2131755254, 2131755255 and
         * 2131755256, fall between linearLayoutButton at 2131755253 and mArcLayout at 2131755264,
         * so a number between two listed ones may already be taken by an entry placed elsewhere in
         * the list.
         */
        public static final int Tutorial_Page_TextView_SubTitle = 2131755263;
        public static final int button = 2131755262;
        /**
         * button1, button2 and button3 take three consecutive values, 2131755254 to 2131755256,
         * directly after linearLayoutButton at 2131755253. As with the savedColor fields, that
         * adjacency is only a property of the literals as written.
         */
        public static final int button1 = 2131755254;
        public static final int button2 = 2131755255;
        public static final int button3 = 2131755256;
    }
}
