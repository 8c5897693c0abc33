package com.dravania.sharelens;

/** Application resource IDs. */
public final class R {
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = { 0x7F010000,
                0x7F010001 };

        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;

        public static final int ButtonBarContainerTheme_buttonBarStyle = 0;

        public static final int[] TypefacedTextView = { 0x7F010002 };

        public static final int TypefacedTextView_typeface = 0;
    }
    
    public static final class xml {
        public static final int pref_general = 0x7f050000;
        
        public static final int pref_headers = 0x7f050001;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0d0000;

        public static final int AppTheme = 0x7f0d0001;

        public static final int ButtonBar = 0x7f0d0002;

        public static final int ButtonBarButton = 0x7f0d0003;

        public static final int FullscreenActionBarStyle = 0x7f0d0007;

        public static final int FullscreenTheme = 0x7f0d0004;

        public static final int PopupWindowAnimation = 0x7f0d0005;

        public static final int btnStyleAcapulco = 0x7f0d0006;
    }

    public static final class string {
        public static final int action_settings = 0x7f0c0000;

        public static final int app_name = 0x7f0c0001;

        public static final int com_crashlytics_android_build_id = 0x7f0c0002;

        public static final int dummy_button = 0x7f0c0003;

        public static final int dummy_content = 0x7f0c0004;

        public static final int forusingsharelens = 0x7f0c0005;

        public static final int ga_trackingId = 0x7f0c0006;

        public static final int hello_world = 0x7f0c0007;

        public static final int notshared = 0x7f0c0008;
        
        public static final int pref_default_display_name = 0x7f0c0009;
        
        public static final int pref_description_social_recommendations = 0x7f0c000a;
        
        public static final int pref_header_general = 0x7f0c000b;
        
        public static final int pref_share_on_startup = 0x7f0c000c;
        
        public static final int pref_share_on_startup_summary = 0x7f0c000d;
        
        public static final int pref_title_connection_type = 0x7f0c000e;
        
        public static final int pref_title_display_name = 0x7f0c000f;

        public static final int shared = 0x7f0c0010;

        public static final int sharelens = 0x7f0c0011;

        public static final int tap_to_share = 0x7f0c0012;

        public static final int thankyou = 0x7f0c0013;
        
        public static final int title_activity_settings = 0x7f0c0014;

        public static final int title_activity_welcome = 0x7f0c0015;

        public static final int zero_nearby = 0x7f0c0016;

        public static final int zero_share = 0x7f0c0017;

        public static final int zero_users = 0x7f0c0018;
    }

    public static final class raw {
        public static final int beep = 0x7f060000;

        public static final int bettershutter = 0x7f060001;

        public static final int clickshort = 0x7f060002;

        public static final int fastshutter = 0x7f060003;

        public static final int shutter_slow2 = 0x7f060004;
    }

    public static final class plurals {
        public static final int nearbydevices = 0x7f0b0000;
        
        public static final int nearbyshared = 0x7f0b0001;
        
        public static final int nearbyusers = 0x7f0b0002;
    }

    public static final class menu {
        public static final int welcome = 0x7f0e0000;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;

        public static final int activity_welcome = 0x7f030001;

        public static final int delaylayout = 0x7f030002;

        public static final int headerrow = 0x7f030003;

        public static final int italicsheaderrow = 0x7f030004;

        public static final int layout_with_drawer = 0x7f030005;

        public static final int main = 0x7f030006;

        public static final int modebuttonlayout = 0x7f030007;

        public static final int ownpreviewrow = 0x7f030008;

        public static final int popup_simple = 0x7f030009;

        public static final int popup_thumb = 0x7f03000a;

        public static final int preferencesrow = 0x7f03000b;

        public static final int progressimage = 0x7f03000c;

        public static final int remotepreviewrow = 0x7f03000d;

        public static final int savedimage = 0x7f03000e;

        public static final int setupserver = 0x7f03000f;

        public static final int sharerow = 0x7f030010;

        public static final int shotbutton = 0x7f030011;

        public static final int shotmodelayout = 0x7f030012;

        public static final int smallheaderrow = 0x7f030013;

        public static final int welldone = 0x7f030014;

        public static final int whyupgrade = 0x7f030015;
    }

    public static final class id {
        public static final int action_settings = 0x7f0f003c;

        public static final int animimage = 0x7f0f0012;

        public static final int badconnection = 0x7f0f000d;

        public static final int button1 = 0x7f0f003b;

        public static final int cancelButton = 0x7f0f0016;

        public static final int content_frame = 0x7f0f001b;

        public static final int delayswitch = 0x7f0f0030;

        public static final int dismissButton = 0x7f0f000a;

        public static final int dontshowcheckbox = 0x7f0f0014;

        public static final int drawerHandle = 0x7f0f000c;

        public static final int drawer_layout = 0x7f0f001a;

        public static final int eye = 0x7f0f0007;

        public static final int flashButton = 0x7f0f0018;

        public static final int flashswitch = 0x7f0f002f;

        public static final int frame = 0x7f0f0002;

        public static final int frame_layout = 0x7f0f0001;

        public static final int icon = 0x7f0f003a;

        public static final int imageDownloadProgress = 0x7f0f0028;

        public static final int imageTextBtn = 0x7f0f0017;

        public static final int imageView = 0x7f0f0003;

        public static final int imageView1 = 0x7f0f000f;

        public static final int imeageTextBtn = 0x7f0f002d;

        public static final int include1 = 0x7f0f0004;

        public static final int infoTextView = 0x7f0f0021;

        public static final int infoTextViewSmall = 0x7f0f0022;

        public static final int italicsTextView = 0x7f0f0019;

        public static final int itemicon = 0x7f0f0024;

        public static final int left_drawer = 0x7f0f001c;

        public static final int modebutton = 0x7f0f001e;

        public static final int modebuttonlayout = 0x7f0f001d;

        public static final int nametext = 0x7f0f002c;

        public static final int nodetext = 0x7f0f0008;

        public static final int numbertext = 0x7f0f0029;

        public static final int numberview = 0x7f0f0015;

        public static final int okbutton = 0x7f0f0013;

        public static final int popupLayout = 0x7f0f000b;

        public static final int popupLayoutOuter = 0x7f0f0009;

        public static final int popupThumb = 0x7f0f0023;

        public static final int preferencesButton = 0x7f0f0025;

        public static final int progressThumb = 0x7f0f0027;

        public static final int progressimage = 0x7f0f0026;

        public static final int radioButton1 = 0x7f0f0036;

        public static final int radioButton2 = 0x7f0f0037;

        public static final int radioButton3 = 0x7f0f0038;

        public static final int radioButton4 = 0x7f0f0035;

        public static final int remoteImageView = 0x7f0f002a;

        public static final int remoteScreenName = 0x7f0f002b;

        public static final int root_layout = 0x7f0f0000;

        public static final int selfImageView = 0x7f0f001f;

        public static final int shareButton = 0x7f0f0020;

        public static final int shotmode = 0x7f0f0034;

        public static final int soundswitch = 0x7f0f0032;

        public static final int takePictureButton = 0x7f0f002e;

        public static final int textView1 = 0x7f0f0010;

        public static final int textView2 = 0x7f0f0011;

        public static final int textView3 = 0x7f0f0031;

        public static final int textView4 = 0x7f0f0033;

        public static final int topbar = 0x7f0f0005;

        public static final int upgradenow = 0x7f0f0039;

        public static final int upgradenowmain = 0x7f0f000e;

        public static final int wifi = 0x7f0f0006;
    }

    public static final class drawable {
        public static final int anim1 = 0x7f020000;

        public static final int anim2 = 0x7f020001;

        public static final int anim2x1 = 0x7f020002;

        public static final int anim2x2 = 0x7f020003;

        public static final int anim2x3 = 0x7f020004;

        public static final int anim2x4 = 0x7f020005;

        public static final int anim2x5 = 0x7f020006;

        public static final int anim2x6 = 0x7f020007;

        public static final int anim3 = 0x7f020008;

        public static final int anim3x1 = 0x7f020009;

        public static final int anim3x2 = 0x7f02000a;

        public static final int anim3x3 = 0x7f02000b;

        public static final int anim3x4 = 0x7f02000c;

        public static final int anim3x5 = 0x7f02000d;

        public static final int anim3x6 = 0x7f02000e;

        public static final int anim4 = 0x7f02000f;

        public static final int anim4x1 = 0x7f020010;

        public static final int anim4x2 = 0x7f020011;

        public static final int anim4x3 = 0x7f020012;

        public static final int anim4x4 = 0x7f020013;

        public static final int anim4x5 = 0x7f020014;

        public static final int anim4x6 = 0x7f020015;

        public static final int anim5 = 0x7f020016;

        public static final int anim5x1 = 0x7f020017;

        public static final int anim5x2 = 0x7f020018;

        public static final int anim5x3 = 0x7f020019;

        public static final int anim5x4 = 0x7f02001a;

        public static final int anim5x5 = 0x7f02001b;

        public static final int anim5x6 = 0x7f02001c;

        public static final int anim6 = 0x7f02001d;

        public static final int blacksquare = 0x7f02001e;

        public static final int btn_cancel = 0x7f02001f;

        public static final int circle = 0x7f020020;

        public static final int custom_btn_acapulco = 0x7f020021;

        public static final int custom_btn_shotmode = 0x7f020022;

        public static final int explain = 0x7f020023;

        public static final int flatarrow = 0x7f020024;

        public static final int focus_focusing = 0x7f020025;

        public static final int ic_action_bulb = 0x7f020026;

        public static final int ic_action_camera = 0x7f020027;

        public static final int ic_action_cameras = 0x7f020028;

        public static final int ic_action_cancel = 0x7f020029;

        public static final int ic_action_clock = 0x7f02002a;

        public static final int ic_action_flash = 0x7f02002b;

        public static final int ic_action_gear = 0x7f02002c;

        public static final int ic_action_groupplay = 0x7f02002d;

        public static final int ic_action_picture = 0x7f02002e;

        public static final int ic_action_run = 0x7f02002f;

        public static final int ic_action_share = 0x7f020030;

        public static final int ic_action_share_cancel = 0x7f020031;

        public static final int ic_action_show = 0x7f020032;

        public static final int ic_action_tiles_small = 0x7f020033;

        public static final int ic_launcher = 0x7f020034;

        public static final int ic_rabbit = 0x7f020035;

        public static final int icon = 0x7f020036;

        public static final int rednumber = 0x7f020037;

        public static final int roundedbox = 0x7f020038;

        public static final int sharelens_logo_white = 0x7f020039;

        public static final int shotdark = 0x7f02003a;

        public static final int shotlight = 0x7f02003b;

        public static final int shotlightpressed = 0x7f02003c;

        public static final int shutterbutton = 0x7f02003d;

        public static final int textframe = 0x7f02003e;

        public static final int thumb_frame = 0x7f02003f;

        public static final int topbox = 0x7f020040;

        public static final int upgradenow = 0x7f020041;

        public static final int whyupgrade = 0x7f020042;

        public static final int wififail = 0x7f020043;

        public static final int wifiok = 0x7f020044;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f0a0000;

        public static final int activity_vertical_margin = 0x7f0a0001;
    }

    public static final class color {
        public static final int black = 0x7f090000;

        public static final int black_overlay = 0x7f090001;

        public static final int feature = 0x7f090002;

        public static final int feature_button_focusstart = 0x7f090003;

        public static final int feature_button_pressedend = 0x7f090004;

        public static final int feature_button_pressedstart = 0x7f090005;

        public static final int feature_button_stroke = 0x7f090006;

        public static final int feature_buttonend = 0x7f090007;

        public static final int feature_buttonstart = 0x7f090008;

        public static final int feature_popup = 0x7f090009;

        public static final int feature_separatorbar = 0x7f09000a;

        public static final int feature_transparent = 0x7f09000b;

        public static final int red = 0x7f09000c;

        public static final int textframebackground = 0x7f09000d;

        public static final int white = 0x7f09000e;
    }

    public static final class bool {
        public static final int ga_autoActivityTracking = 0x7f080000;

        public static final int ga_reportUncaughtExceptions = 0x7f080001;
    }

    public static final class attr {
        public static final int buttonBarButtonStyle = 0x7f010001;

        public static final int buttonBarStyle = 0x7f010000;

        public static final int typeface = 0x7f010002;
    }

    public static final class array {
        public static final int pref_connection_type_titles = 0x7f070000;
        
        public static final int pref_connection_type_values = 0x7f070001;
    }

    public static final class anim {
        public static final int popupenter = 0x7f040000;

        public static final int popupexit = 0x7f040001;
    }
}
