package com.fennelio.arsaniann;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int gi_black = 0x7F010000;
        public static int gi_button_text = 0x7F010001;
        public static int gi_info_text = 0x7F010002;
        public static int gi_tittle_text = 0x7F010003;
    }

    public static final class drawable {
        private drawable() {}

        public static int gi_alpha_box = 0x7F030000;
        public static int gi_background = 0x7F030001;
        public static int gi_logo_tittle = 0x7F030002;
        public static int gi_top_bar = 0x7F030003;
    }

    public static final class id {
        private id() {}

        public static int FrameLayout00 = 0x7F040000;
        public static int FrameLayout01 = 0x7F040001;
        public static int FrameLayoutDialog = 0x7F040002;
        public static int FrameLayoutHeader = 0x7F040003;
        public static int ImageView01 = 0x7F040004;
        public static int LinearLayout01 = 0x7F040005;
        public static int LinearLayout02 = 0x7F040006;
        public static int LinearLayout03 = 0x7F040007;
        public static int ProgressBar01 = 0x7F040008;
        public static int WaitingBar01 = 0x7F040009;
        public static int bt_ly_confirm_update_no = 0x7F04000A;
        public static int bt_ly_confirm_update_yes = 0x7F04000B;
        public static int bt_ly_download_files_cancel = 0x7F04000C;
        public static int bt_ly_download_files_error_no = 0x7F04000D;
        public static int bt_ly_download_files_error_yes = 0x7F04000E;
        public static int bt_ly_download_files_question_no = 0x7F04000F;
        public static int bt_ly_download_files_question_yes = 0x7F040010;
        public static int bt_ly_retry_update_no = 0x7F040011;
        public static int bt_ly_retry_update_yes = 0x7F040012;
        public static int bt_ly_sd_space_ok = 0x7F040013;
        public static int bt_ly_success_downloaded_ok = 0x7F040014;
        public static int donloadProgressBar = 0x7F040015;
        public static int txDownloading = 0x7F040016;
        public static int txMessageInfo = 0x7F040017;
        public static int txSdSpaceText = 0x7F040018;
        public static int txtDownloadQ = 0x7F040019;
        public static int txtMessageInfo = 0x7F04001A;
        public static int txtTittleMessage = 0x7F04001B;
        public static int wvAd = 0x7F04001C;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7F060000;
    }

    public static final class layout {
        private layout() {}

        public static int gi_layout_checking_required_files = 0x7F050000;
        public static int gi_layout_confirm_update = 0x7F050001;
        public static int gi_layout_download_files_ads = 0x7F050002;
        public static int gi_layout_download_files_error = 0x7F050003;
        public static int gi_layout_download_files_question = 0x7F050004;
        public static int gi_layout_retry_update_version = 0x7F050005;
        public static int gi_layout_sd_space_info = 0x7F050006;
        public static int gi_layout_searching_for_new_version = 0x7F050007;
        public static int gi_layout_success_downloaded = 0x7F050008;
    }

    public static final class string {
        private string() {}

        public static int CANCEL = 0x7F070000;
        public static int CHECKING_REQUIRED_FILES = 0x7F070001;
        public static int DONT_TURN_OFF_YOUR_PHONE = 0x7F070002;
        public static int DOWNLOADING = 0x7F070003;
        public static int DOWNLOAD_FAIL = 0x7F070004;
        public static int DOWNLOAD_FILES_QUESTION = 0x7F070005;
        public static int DOWNLOAD_SUCCESSFULLY = 0x7F070006;
        public static int INSTALLING = 0x7F070007;
        public static int NO = 0x7F070008;
        public static int NOTIF_CHANNEL_NAME = 0x7F070009;
        public static int NOTIF_UPDATE_READY = 0x7F07000A;
        public static int NO_ENOUGH_SPACE_AVAILABLE = 0x7F07000B;
        public static int OK = 0x7F07000C;
        public static int STATE_CONFIRM_UPDATE = 0x7F07000D;
        public static int STATE_CONFIRM_UPDATE_SIZE = 0x7F07000E;
        public static int STATE_CONNECT_FAIL = 0x7F07000F;
        public static int STATE_LISTE_MAJ = 0x7F070010;
        public static int STATE_SEND_REQUEST = 0x7F070011;
        public static int YES = 0x7F070012;
        public static int app_name = 0x7F070013;
    }

    public static final class style {
        private style() {}

        public static int Theme_GameInstaller = 0x7F080000;
        public static int Theme_GameInstallerNoBG = 0x7F080001;
        public static int gi_Widget_Button = 0x7F080002;
        public static int gi_Widget_TextView = 0x7F080003;
        public static int gi_Widget_TextViewTittle = 0x7F080004;
    }

    public static final class dimen {
        private dimen() {}

        public static int gi_button_width = 0x7F020000;
        public static int gi_downloading_pading_h = 0x7F020001;
        public static int gi_downloading_pading_lr = 0x7F020002;
        public static int gi_downloading_pading_tb = 0x7F020003;
        public static int gi_logo_tittle_gap = 0x7F020004;
        public static int gi_main_layout_padding = 0x7F020005;
        public static int gi_menu_bottom = 0x7F020006;
        public static int gi_menu_bottom_lr_margin = 0x7F020007;
        public static int gi_menu_center_buttons_height = 0x7F020008;
        public static int gi_menu_center_message_height = 0x7F020009;
        public static int gi_menu_softkey = 0x7F02000A;
        public static int gi_menu_top = 0x7F02000B;
        public static int gi_menu_top_padding = 0x7F02000C;
        public static int gi_small_text_gap = 0x7F02000D;
        public static int gi_small_text_size = 0x7F02000E;
        public static int gi_text_size = 0x7F02000F;
        public static int gi_text_tittle_size = 0x7F020010;
        public static int gi_textview_pading_botton = 0x7F020011;
        public static int gi_textview_pading_lr = 0x7F020012;
        public static int gi_textview_pading_top = 0x7F020013;
        public static int gi_tittle_bar_size_h = 0x7F020014;
        public static int gi_webview_padding_b = 0x7F020015;
        public static int gi_webview_padding_t = 0x7F020016;
        public static int progress_bar_indet_gap = 0x7F020017;
    }
}
