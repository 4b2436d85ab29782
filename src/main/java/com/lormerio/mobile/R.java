package com.lormerio.mobile;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int launcher_background = 0x7f04001e;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_lormerio_foreground = 0x7f060070;
        public static int ic_lormerio_monochrome = 0x7f060071;
        public static int lormerio_icon_foreground = 0x7f060080;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class string {
        private string() { }
        public static int account = 0x7f0e0000;
        public static int account_coming_when_configured = 0x7f0e0001;
        public static int action_back = 0x7f0e0002;
        public static int action_cancel = 0x7f0e0003;
        public static int action_close = 0x7f0e0004;
        public static int action_delete = 0x7f0e0005;
        public static int action_play = 0x7f0e0006;
        public static int action_play_arrow = 0x7f0e0007;
        public static int action_remove = 0x7f0e0008;
        public static int action_retry = 0x7f0e0009;
        public static int action_understood = 0x7f0e000a;
        public static int action_update = 0x7f0e000b;
        public static int add_and_load = 0x7f0e000c;
        public static int add_another_playlist = 0x7f0e000d;
        public static int add_first_playlist = 0x7f0e000e;
        public static int add_list = 0x7f0e000f;
        public static int add_playlist = 0x7f0e0010;
        public static int all_content = 0x7f0e0011;
        public static int allow_insecure_http = 0x7f0e0012;
        public static int app_name = 0x7f0e0016;
        public static int artwork_of = 0x7f0e0017;
        public static int audio_tracks = 0x7f0e0018;
        public static int authorized_source_notice = 0x7f0e0019;
        public static int cancel = 0x7f0e0021;
        public static int choose_audio_track = 0x7f0e0022;
        public static int choose_playlist = 0x7f0e0023;
        public static int choose_subtitle_track = 0x7f0e0024;
        public static int confirm = 0x7f0e0039;
        public static int connection_interrupted_retrying = 0x7f0e003a;
        public static int continue_watching = 0x7f0e003b;
        public static int continue_without_account = 0x7f0e003c;
        public static int current_playlist = 0x7f0e003e;
        public static int data_encrypted_on_device = 0x7f0e003f;
        public static int delete_all_body = 0x7f0e0042;
        public static int delete_all_local_data = 0x7f0e0043;
        public static int delete_all_title = 0x7f0e0044;
        public static int delete_list = 0x7f0e0045;
        public static int delete_list_confirm = 0x7f0e0046;
        public static int delete_source_body = 0x7f0e0047;
        public static int delete_source_title = 0x7f0e0048;
        public static int details = 0x7f0e0049;
        public static int empty_section = 0x7f0e004c;
        public static int end = 0x7f0e004d;
        public static int episode = 0x7f0e004e;
        public static int episode_number = 0x7f0e004f;
        public static int error_access_rejected = 0x7f0e0050;
        public static int error_complete_fields = 0x7f0e0051;
        public static int error_delete_all_failed = 0x7f0e0052;
        public static int error_delete_source_failed = 0x7f0e0053;
        public static int error_episode_unplayable = 0x7f0e0054;
        public static int error_insecure_transport = 0x7f0e0055;
        public static int error_invalid_address = 0x7f0e0056;
        public static int error_invalid_video_address = 0x7f0e0057;
        public static int error_item_unplayable = 0x7f0e0058;
        public static int error_malformed_response = 0x7f0e0059;
        public static int error_network_unavailable = 0x7f0e005a;
        public static int error_response_too_large = 0x7f0e005b;
        public static int error_stale_episode = 0x7f0e005c;
        public static int error_unknown = 0x7f0e005d;
        public static int error_unsupported_media = 0x7f0e005e;
        public static int favorite = 0x7f0e0096;
        public static int field_name = 0x7f0e0097;
        public static int field_password = 0x7f0e0098;
        public static int field_server = 0x7f0e0099;
        public static int field_username = 0x7f0e009a;
        public static int guest_mode = 0x7f0e009b;
        public static int home = 0x7f0e009c;
        public static int image_of = 0x7f0e009d;
        public static int information = 0x7f0e00a0;
        public static int insecure_http_warning = 0x7f0e00a1;
        public static int item_count = 0x7f0e00a2;
        public static int item_not_reproducible = 0x7f0e00a3;
        public static int kind_movie = 0x7f0e00a4;
        public static int kind_movie_uppercase = 0x7f0e00a5;
        public static int kind_series = 0x7f0e00a6;
        public static int kind_series_uppercase = 0x7f0e00a7;
        public static int language = 0x7f0e00a8;
        public static int language_save_failed = 0x7f0e00a9;
        public static int legacy_xtream_compatibility = 0x7f0e00aa;
        public static int legacy_xtream_explanation = 0x7f0e00ab;
        public static int list_name = 0x7f0e00ac;
        public static int list_type = 0x7f0e00ad;
        public static int lists = 0x7f0e00ae;
        public static int lists_and_data = 0x7f0e00af;
        public static int live_tv = 0x7f0e00b0;
        public static int load_failed = 0x7f0e00b1;
        public static int loading = 0x7f0e00b2;
        public static int loading_artwork_series = 0x7f0e00b3;
        public static int loading_information = 0x7f0e00b4;
        public static int loading_playlist = 0x7f0e00b5;
        public static int loading_seasons_episodes = 0x7f0e00b6;
        public static int m3u_address = 0x7f0e00f9;
        public static int manage_lists_data = 0x7f0e00fa;
        public static int message_details_load_failed = 0x7f0e00fb;
        public static int message_provider_no_episodes = 0x7f0e00fc;
        public static int message_provider_no_seasons = 0x7f0e00fd;
        public static int message_provider_no_series_catalog = 0x7f0e00fe;
        public static int message_series_catalog_load_failed = 0x7f0e00ff;
        public static int message_series_load_failed = 0x7f0e0100;
        public static int metadata_age = 0x7f0e0101;
        public static int metadata_cast = 0x7f0e0102;
        public static int metadata_director = 0x7f0e0103;
        public static int metadata_duration = 0x7f0e0104;
        public static int metadata_episodes = 0x7f0e0105;
        public static int metadata_genre = 0x7f0e0106;
        public static int metadata_original_title = 0x7f0e0107;
        public static int metadata_rating = 0x7f0e0108;
        public static int metadata_release = 0x7f0e0109;
        public static int metadata_seasons = 0x7f0e010a;
        public static int movie_finished = 0x7f0e010b;
        public static int movies = 0x7f0e010c;
        public static int nav_movies = 0x7f0e0110;
        public static int nav_series = 0x7f0e0111;
        public static int next_episode = 0x7f0e0113;
        public static int no_content = 0x7f0e0114;
        public static int no_image_timeout = 0x7f0e0115;
        public static int no_lists = 0x7f0e0116;
        public static int no_more_titles = 0x7f0e0117;
        public static int only_names_visible = 0x7f0e0124;
        public static int password = 0x7f0e0125;
        public static int play = 0x7f0e0126;
        public static int playback_error_access_rejected = 0x7f0e0127;
        public static int playback_error_behind_live_window = 0x7f0e0128;
        public static int playback_error_decoding = 0x7f0e0129;
        public static int playback_error_network = 0x7f0e012a;
        public static int playback_error_server_response = 0x7f0e012b;
        public static int playback_error_unknown = 0x7f0e012c;
        public static int playback_stalled_failed = 0x7f0e012d;
        public static int playback_stalled_retrying = 0x7f0e012e;
        public static int preparing_av = 0x7f0e012f;
        public static int privacy = 0x7f0e0130;
        public static int privacy_summary = 0x7f0e0131;
        public static int profile = 0x7f0e0132;
        public static int provider_address = 0x7f0e0133;
        public static int refresh = 0x7f0e0136;
        public static int remove_favorite = 0x7f0e0137;
        public static int replace_list = 0x7f0e0138;
        public static int required_field = 0x7f0e0139;
        public static int resume = 0x7f0e013a;
        public static int resuming_after_network_change = 0x7f0e013b;
        public static int resuming_playback = 0x7f0e013c;
        public static int retry = 0x7f0e013d;
        public static int retrying_playback = 0x7f0e013e;
        public static int save_and_open = 0x7f0e0146;
        public static int search = 0x7f0e0147;
        public static int search_hint = 0x7f0e0148;
        public static int sensitive_screen_notice = 0x7f0e014a;
        public static int series = 0x7f0e014b;
        public static int settings = 0x7f0e014c;
        public static int slow_start = 0x7f0e014d;
        public static int source_expired = 0x7f0e014f;
        public static int source_m3u_link = 0x7f0e0150;
        public static int subtitle_tracks = 0x7f0e0155;
        public static int switch_list = 0x7f0e0156;
        public static int synopsis = 0x7f0e0158;
        public static int track_automatic = 0x7f0e015d;
        public static int track_disabled = 0x7f0e015e;
        public static int trending_now = 0x7f0e015f;
        public static int username = 0x7f0e0160;
        public static int waiting_for_network = 0x7f0e0161;
        public static int welcome_body = 0x7f0e0163;
        public static int welcome_title = 0x7f0e0164;
        public static int you_may_also_like = 0x7f0e0165;
    }

    public static final class style {
        private style() { }
        public static int Theme_LormeRio = 0x7f0f002b;
    }

    public static final class xml {
        private xml() { }
        public static int data_extraction_rules = 0x7f110001;
        public static int locales_config = 0x7f110003;
        public static int network_security_config = 0x7f110004;
    }
}
