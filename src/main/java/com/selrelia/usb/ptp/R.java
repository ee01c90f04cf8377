package com.selrelia.usb.ptp;

public final class R {
    private R() {}

    public static final class array {
        public static final int captured_picture_duration_entries=0x7f030000;
        public static final int captured_picture_duration_labels=0x7f030001;
        public static final int memory_picture_size_entries=0x7f030002;
        public static final int memory_picture_size_labels=0x7f030003;
        public static final int picturestream_num_pictures_entries=0x7f030004;
        public static final int picturestream_num_pictures_labels=0x7f030005;

        private array() {}
    }

    public static final class bool {
        public static final int is_pro=0x7f050003;

        private bool() {}
    }

    public static final class color {
        public static final int actionBarBackground=0x7f06001a;
        public static final int colorAccent=0x7f06002b;
        public static final int colorPrimary=0x7f06002c;
        public static final int colorPrimaryDark=0x7f06002d;
        public static final int propertyListBackground=0x7f060075;
        public static final int selectedValueBackground=0x7f06007c;
        public static final int white=0x7f060085;
        public static final int windowBackground=0x7f060086;

        private color() {}
    }

    public static final class dimen {
        public static final int gallery_column_width=0x7f070086;
        public static final int gallery_spacing=0x7f070087;
        public static final int gridPropertyHeight=0x7f070088;
        public static final int gridPropertyWidth=0x7f070089;
        public static final int pictureStreamWidth=0x7f0700d3;
        public static final int webviewDialogHeight=0x7f0700dc;

        private dimen() {}
    }

    public static final class drawable {
        public static final int arrow1=0x7f08005a;
        public static final int arrow2=0x7f08005b;
        public static final int arrow3=0x7f08005c;
        public static final int batterylevel=0x7f08005f;
        public static final int batterylevel_0=0x7f080060;
        public static final int batterylevel_10=0x7f080061;
        public static final int batterylevel_100=0x7f080062;
        public static final int batterylevel_20=0x7f080063;
        public static final int batterylevel_30=0x7f080064;
        public static final int batterylevel_40=0x7f080065;
        public static final int batterylevel_50=0x7f080066;
        public static final int batterylevel_60=0x7f080067;
        public static final int batterylevel_70=0x7f080068;
        public static final int batterylevel_80=0x7f080069;
        public static final int batterylevel_90=0x7f08006a;
        public static final int bottom_navigation_colors=0x7f08006b;
        public static final int divider_arrow_right=0x7f080072;
        public static final int divider_background=0x7f080073;
        public static final int ic_apps_black_24dp=0x7f080074;
        public static final int ic_monochrome_photos_black_24dp=0x7f080076;
        public static final int ic_refresh_black_24dp=0x7f08007a;
        public static final int icon=0x7f08007b;
        public static final int icon_pro_white=0x7f08007c;
        public static final int metering_af_3d_tracking=0x7f08007d;
        public static final int metering_af_auto_area=0x7f08007e;
        public static final int metering_af_dynamic_area=0x7f08007f;
        public static final int metering_af_single_point=0x7f080080;
        public static final int metering_exposure_center_weighted_average_canon=0x7f080081;
        public static final int metering_exposure_center_weighted_nikon=0x7f080082;
        public static final int metering_exposure_evaluative_canon=0x7f080083;
        public static final int metering_exposure_matrix_nikon=0x7f080084;
        public static final int metering_exposure_partial=0x7f080085;
        public static final int metering_exposure_spot=0x7f080086;
        public static final int shootingmode_adep=0x7f080096;
        public static final int shootingmode_auto=0x7f080097;
        public static final int shootingmode_av=0x7f080098;
        public static final int shootingmode_bulb=0x7f080099;
        public static final int shootingmode_ca=0x7f08009a;
        public static final int shootingmode_close_up=0x7f08009b;
        public static final int shootingmode_creativeauto=0x7f08009c;
        public static final int shootingmode_dep=0x7f08009d;
        public static final int shootingmode_flash_off=0x7f08009e;
        public static final int shootingmode_landscape=0x7f08009f;
        public static final int shootingmode_lock=0x7f0800a0;
        public static final int shootingmode_m=0x7f0800a1;
        public static final int shootingmode_night_scene_portrait=0x7f0800a2;
        public static final int shootingmode_portrait=0x7f0800a3;
        public static final int shootingmode_program=0x7f0800a4;
        public static final int shootingmode_sports=0x7f0800a5;
        public static final int shootingmode_tv=0x7f0800a6;
        public static final int shootingmode_unknown=0x7f0800a7;
        public static final int whitebalance_auto=0x7f0800aa;
        public static final int whitebalance_cloudy=0x7f0800ab;
        public static final int whitebalance_color_temperature=0x7f0800ac;
        public static final int whitebalance_custom1=0x7f0800ad;
        public static final int whitebalance_custom2=0x7f0800ae;
        public static final int whitebalance_custom3=0x7f0800af;
        public static final int whitebalance_custom4=0x7f0800b0;
        public static final int whitebalance_custom5=0x7f0800b1;
        public static final int whitebalance_daylight=0x7f0800b2;
        public static final int whitebalance_flash=0x7f0800b3;
        public static final int whitebalance_fluorescent=0x7f0800b4;
        public static final int whitebalance_manual1=0x7f0800b5;
        public static final int whitebalance_manual2=0x7f0800b6;
        public static final int whitebalance_manual3=0x7f0800b7;
        public static final int whitebalance_manual4=0x7f0800b8;
        public static final int whitebalance_manual5=0x7f0800b9;
        public static final int whitebalance_shade=0x7f0800ba;
        public static final int whitebalance_tungsten=0x7f0800bb;
        public static final int whitebalance_unknown=0x7f0800bc;
        public static final int window_background=0x7f0800bd;

        private drawable() {}
    }

    public static final class id {
        public static final int about_dialog_copyright=0x7f090007;
        public static final int about_dialog_icon=0x7f090008;
        public static final int about_dialog_message=0x7f090009;
        public static final int about_dialog_title=0x7f09000a;
        public static final int about_dialog_version=0x7f09000b;
        public static final int action_reload=0x7f09001c;
        public static final int apertureValueToggle=0x7f090025;
        public static final int autoHideCB=0x7f090028;
        public static final int availableShotsText=0x7f090029;
        public static final int batteryLevelIcon=0x7f09002a;
        public static final int btn_liveview=0x7f09002e;
        public static final int colorTemperatureToggle=0x7f09003d;
        public static final int date_field=0x7f090044;
        public static final int dimension_field=0x7f09004c;
        public static final int driveFocusFar1=0x7f09004e;
        public static final int driveFocusFar2=0x7f09004f;
        public static final int driveFocusFar3=0x7f090050;
        public static final int driveFocusNear1=0x7f090051;
        public static final int driveFocusNear2=0x7f090052;
        public static final int driveFocusNear3=0x7f090053;
        public static final int driveLensPane=0x7f090054;
        public static final int driveLensToggle=0x7f090055;
        public static final int exposureCompensationToggle=0x7f09005f;
        public static final int exposureIndicatorText=0x7f090060;
        public static final int filename_field=0x7f090061;
        public static final int filenames=0x7f090062;
        public static final int focusBtn=0x7f090068;
        public static final int focusMeteringModeToggle=0x7f090069;
        public static final int focusModeText=0x7f09006a;
        public static final int focusPointsToggle=0x7f09006b;
        public static final int fragment_container=0x7f09006d;
        public static final int histogramToggle=0x7f090070;
        public static final int image1=0x7f090077;
        public static final int isoSpeedToggle=0x7f09007a;
        public static final int leftPropertiesLayout=0x7f090080;
        public static final int liveView=0x7f090085;
        public static final int liveViewToggle=0x7f090086;
        public static final int load_sd_btn=0x7f090087;
        public static final int menu_about=0x7f090089;
        public static final int menu_changelog=0x7f09008a;
        public static final int menu_feedback=0x7f09008b;
        public static final int menu_settings=0x7f09008c;
        public static final int meteringModeToggle=0x7f09008e;
        public static final int pictureStyleToggle=0x7f09009f;
        public static final int picture_stream=0x7f0900a0;
        public static final int picture_stream_container=0x7f0900a1;
        public static final int picture_stream_toggle=0x7f0900a2;
        public static final int progress=0x7f0900a4;
        public static final int reverve_order_checkbox=0x7f0900a9;
        public static final int shootingModeView=0x7f0900c2;
        public static final int shutterSpeedToggle=0x7f0900c7;
        public static final int storage_spinner=0x7f0900d4;
        public static final int takePictureBtn=0x7f0900dc;
        public static final int title=0x7f0900e7;
        public static final int toolbar=0x7f0900ea;
        public static final int webview1=0x7f0900ff;
        public static final int whitebalanceToggle=0x7f090100;

        private id() {}
    }

    public static final class layout {
        public static final int about_dialog=0x7f0c001c;
        public static final int activity_filenames=0x7f0c001d;
        public static final int activity_main=0x7f0c001e;
        public static final int drive_lens_pane=0x7f0c002d;
        public static final int gallery_frag=0x7f0c002e;
        public static final int gallery_list_item=0x7f0c002f;
        public static final int liveview=0x7f0c0030;
        public static final int picture_frag=0x7f0c003a;
        public static final int properties_grid=0x7f0c003b;
        public static final int property_icon_list_item=0x7f0c003c;
        public static final int property_list_item=0x7f0c003d;
        public static final int property_listview=0x7f0c003e;
        public static final int session=0x7f0c0042;
        public static final int session_frag=0x7f0c0043;
        public static final int thumbnail_list_item=0x7f0c0045;
        public static final int webview_dialog=0x7f0c0046;

        private layout() {}
    }

    public static final class menu {
        public static final int main_menu=0x7f0d0000;
        public static final int toolbar_menu=0x7f0d0001;

        private menu() {}
    }

    public static final class string {
        public static final int about_dialog_copyright=0x7f0e002e;
        public static final int about_dialog_message=0x7f0e002f;
        public static final int about_dialog_version=0x7f0e0030;
        public static final int activity_app_settings_title=0x7f0e0031;
        public static final int af_label=0x7f0e0032;
        public static final int app_name=0x7f0e0034;
        public static final int cancel=0x7f0e0038;
        public static final int capture=0x7f0e0039;
        public static final int continue_liveview=0x7f0e003c;
        public static final int crash_dialog_comment_prompt=0x7f0e003d;
        public static final int crash_dialog_ok_toast=0x7f0e003e;
        public static final int crash_dialog_text=0x7f0e003f;
        public static final int crash_dialog_title=0x7f0e0040;
        public static final int crash_notif_text=0x7f0e0041;
        public static final int crash_notif_ticker_text=0x7f0e0042;
        public static final int crash_notif_title=0x7f0e0043;
        public static final int dialog_no_camera_message=0x7f0e0045;
        public static final int dialog_no_camera_title=0x7f0e0046;
        public static final int error_loading_image=0x7f0e0047;
        public static final int explore_sd=0x7f0e0049;
        public static final int feedback_dialog_message=0x7f0e004c;
        public static final int feedback_dialog_title=0x7f0e004d;
        public static final int focus=0x7f0e004e;
        public static final int gallery_empty=0x7f0e004f;
        public static final int gallery_loading=0x7f0e0050;
        public static final int gallery_no_camera_connected=0x7f0e0051;
        public static final int gallery_reverse_sort_order=0x7f0e0052;
        public static final int hide=0x7f0e0053;
        public static final int launcher_label=0x7f0e0056;
        public static final int menu_about=0x7f0e0057;
        public static final int menu_changelog=0x7f0e0058;
        public static final int menu_feedback=0x7f0e0059;
        public static final int menu_help=0x7f0e005a;
        public static final int menu_settings=0x7f0e005b;
        public static final int ok=0x7f0e005d;
        public static final int pref_captured_picture_duration_label=0x7f0e0063;
        public static final int pref_captured_picture_duration_summary=0x7f0e0064;
        public static final int pref_category_liveview_title=0x7f0e0065;
        public static final int pref_category_memory_title=0x7f0e0066;
        public static final int pref_category_picturestream_title=0x7f0e0067;
        public static final int pref_memory_picture_size_label=0x7f0e0068;
        public static final int pref_memory_picture_size_summary=0x7f0e0069;
        public static final int pref_picturestream_num_pictures_label=0x7f0e006a;
        public static final int pref_picturestream_num_pictures_summary=0x7f0e006b;
        public static final int pref_picturestream_show_filename_label=0x7f0e006c;
        public static final int pref_picturestream_show_filename_summary=0x7f0e006d;
        public static final int toast_connect=0x7f0e0072;
        public static final int whats_new=0x7f0e0073;
        public static final int worker_content_text=0x7f0e0074;
        public static final int worker_content_title=0x7f0e0075;
        public static final int worker_ticker=0x7f0e0076;

        private string() {}
    }

    public static final class style {
        public static final int DriveLensItem=0x7f0f00c5;
        public static final int GridPropertyToggle=0x7f0f00c6;
        public static final int LiveViewContinueButton=0x7f0f00c7;
        public static final int PropertyListItem=0x7f0f00d6;
        public static final int PropertyListTitle=0x7f0f00d7;
        public static final int PropertyToggle=0x7f0f00d8;
        public static final int PropertyToggle_Large=0x7f0f00d9;
        public static final int PropertyToggle_Medium=0x7f0f00da;
        public static final int ProperyListTitle=0x7f0f00db;
        public static final int RoProperty=0x7f0f00dc;
        public static final int StreamItemLabel=0x7f0f00ee;
        public static final int Theme_ActionBar_RYC=0x7f0f013e;
        public static final int Theme_RYC=0x7f0f016f;

        private style() {}
    }

    public static final class xml {
        public static final int app_settings_preferences=0x7f110000;
        public static final int device_filter=0x7f110001;

        private xml() {}
    }
}
