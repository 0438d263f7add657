package com.htc.wdm;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int default_background = 0x7f050000;
    }
    public static final class drawable {
        public static final int detail_btn = 0x7f020000;
        public static final int icon_menu_sort_alphabet = 0x7f020001;
        public static final int icon_menu_sort_release_date = 0x7f020002;
        public static final int icon_navbar_info_press = 0x7f020003;
        public static final int icon_navbar_info_rest = 0x7f020004;
        public static final int stat_notify_wildget_list = 0x7f020005;
    }
    public static final class id {
        public static final int btn_set_1 = 0x7f080012;
        public static final int btn_set_2 = 0x7f080013;
        public static final int btn_set_3 = 0x7f080014;
        public static final int btn_set_3_detail = 0x7f080018;
        public static final int btn_set_3_uninstall = 0x7f080017;
        public static final int btn_set_3_update = 0x7f080016;
        public static final int btn_set_4 = 0x7f080019;
        public static final int cmd_bar_3 = 0x7f080015;
        public static final int empty_list = 0x7f080008;
        public static final int widget_detail_title_release_date = 0x7f080004;
        public static final int widget_detail_title_size = 0x7f080006;
        public static final int widget_detail_title_version = 0x7f080002;
        public static final int widget_detail_value_description = 0x7f080001;
        public static final int widget_detail_value_release_date = 0x7f080005;
        public static final int widget_detail_value_size = 0x7f080007;
        public static final int widget_detail_value_version = 0x7f080003;
        public static final int widget_list_item_view_icon = 0x7f080009;
        public static final int widget_list_item_view_name = 0x7f08000a;
        public static final int widget_list_item_view_status = 0x7f08000b;
        public static final int widget_preview_image = 0x7f080000;
        public static final int widget_preview_image_gallery = 0x7f08001b;
        public static final int widget_preview_image_index_text = 0x7f080010;
        public static final int widget_preview_image_message_set = 0x7f08001c;
        public static final int widget_preview_image_message_set_text = 0x7f08001d;
        public static final int widget_preview_image_set = 0x7f08001a;
        public static final int widget_preview_layout_btn_sets = 0x7f080011;
        public static final int widget_preview_layout_preview_image_number = 0x7f08000f;
        public static final int widget_preview_layout_widget_name = 0x7f08000d;
        public static final int widget_preview_name = 0x7f08000e;
        public static final int widget_preview_parent = 0x7f08000c;
    }
    public static final class layout {
        public static final int preview_image_item = 0x7f030000;
        public static final int widget_detail = 0x7f030001;
        public static final int widget_list = 0x7f030002;
        public static final int widget_list_item = 0x7f030003;
        public static final int widget_preview = 0x7f030004;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int dialog_btn_cancel = 0x7f06002c;
        public static final int dialog_btn_no = 0x7f06002a;
        public static final int dialog_btn_ok = 0x7f06002d;
        public static final int dialog_btn_setup = 0x7f06002b;
        public static final int dialog_btn_yes = 0x7f060029;
        public static final int dialog_fee_text = 0x7f060035;
        public static final int dialog_fee_title = 0x7f060034;
        public static final int dialog_no_active_network_text = 0x7f060031;
        public static final int dialog_no_active_network_title = 0x7f060030;
        public static final int dialog_rosie_restart_text = 0x7f060033;
        public static final int dialog_rosie_restart_title = 0x7f060032;
        public static final int dialog_setting_auto_sync_text = 0x7f06002f;
        public static final int dialog_setting_auto_sync_title = 0x7f06002e;
        public static final int empty_widget_list = 0x7f060006;
        public static final int htc_company_short_name = 0x7f060001;
        public static final int menu_settings = 0x7f060008;
        public static final int menu_sort_by_alphabel = 0x7f060009;
        public static final int menu_sort_by_release_date = 0x7f06000a;
        public static final int menu_text = 0x7f060036;
        public static final int menu_update_widget_list = 0x7f060007;
        public static final int notify_content_text = 0x7f060005;
        public static final int notify_content_title = 0x7f060004;
        public static final int notify_ticker_text = 0x7f060003;
        public static final int progress_dialog_message_load_widget_data = 0x7f06000d;
        public static final int progress_dialog_message_load_widget_list = 0x7f06000b;
        public static final int progress_dialog_message_uninstall_widget = 0x7f06000e;
        public static final int progress_dialog_message_update_widget_list = 0x7f06000c;
        public static final int setting_category1_auto_sync = 0x7f060026;
        public static final int setting_category1_auto_sync_summary_disable = 0x7f060028;
        public static final int setting_category1_auto_sync_summary_enable = 0x7f060027;
        public static final int setting_category1_title = 0x7f060025;
        public static final int title_widget_list = 0x7f060002;
        public static final int toast_widget_installed = 0x7f060018;
        public static final int toast_widget_list_already_has_latest_version = 0x7f060016;
        public static final int toast_widget_list_update_failed = 0x7f060017;
        public static final int toast_widget_list_updated = 0x7f060015;
        public static final int toast_widget_start_downloading = 0x7f06001a;
        public static final int toast_widget_uninstalled = 0x7f060019;
        public static final int widget_detail_title_release_date = 0x7f060023;
        public static final int widget_detail_title_size = 0x7f060024;
        public static final int widget_detail_title_version = 0x7f060022;
        public static final int widget_preview_btn_canceldownload = 0x7f06001f;
        public static final int widget_preview_btn_details = 0x7f06001b;
        public static final int widget_preview_btn_download = 0x7f06001c;
        public static final int widget_preview_btn_uninstall = 0x7f06001d;
        public static final int widget_preview_btn_update = 0x7f06001e;
        public static final int widget_preview_image_message_set_text_failed = 0x7f060021;
        public static final int widget_preview_image_message_set_text_loading = 0x7f060020;
        public static final int widget_status_downloading = 0x7f060013;
        public static final int widget_status_installed = 0x7f06000f;
        public static final int widget_status_installing = 0x7f060014;
        public static final int widget_status_new_item_in_this_version = 0x7f060012;
        public static final int widget_status_not_installed = 0x7f060011;
        public static final int widget_status_update_available = 0x7f060010;
    }
    public static final class style {
        public static final int Theme = 0x7f070000;
    }
    public static final class xml {
        public static final int wdm_setting = 0x7f040000;
    }
}
