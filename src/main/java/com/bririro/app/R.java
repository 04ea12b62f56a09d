package com.bririro.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f06005f;
        public static int stremio_panel_bg = 0x7f06008e;
        public static int stremio_panel_border = 0x7f06008f;
        public static int stremio_primary = 0x7f060090;
        public static int stremio_primary_dark = 0x7f060091;
        public static int stremio_text_dim = 0x7f060092;
    }
    public static final class drawable {
        private drawable() {}
        public static int apk_episode_progress = 0x7f080050;
        public static int apk_episode_row_bg = 0x7f080051;
        public static int apk_episode_row_bg_focus = 0x7f080052;
        public static int apk_ic_aspect = 0x7f080053;
        public static int apk_ic_audio = 0x7f080054;
        public static int apk_ic_back = 0x7f080055;
        public static int apk_ic_cast = 0x7f080056;
        public static int apk_ic_episodes = 0x7f080057;
        public static int apk_ic_forward10 = 0x7f080058;
        public static int apk_ic_globe = 0x7f080059;
        public static int apk_ic_more = 0x7f08005a;
        public static int apk_ic_next = 0x7f08005b;
        public static int apk_ic_pause = 0x7f08005c;
        public static int apk_ic_pip = 0x7f08005d;
        public static int apk_ic_play = 0x7f08005e;
        public static int apk_ic_rewind10 = 0x7f08005f;
        public static int apk_ic_speed = 0x7f080060;
        public static int apk_ic_subtitles = 0x7f080061;
        public static int apk_ic_volume = 0x7f080062;
        public static int apk_player_button_bg = 0x7f080063;
        public static int apk_player_panel_bg = 0x7f080064;
        public static int apk_player_scrim = 0x7f080065;
        public static int apk_player_top_bg = 0x7f080066;
        public static int apk_seek_thumb = 0x7f080067;
        public static int apk_volume_seekbar = 0x7f080068;
        public static int ic_beta_final_source = 0x7f080113;
        public static int ic_launcher_background = 0x7f08013d;
        public static int ic_launcher_foreground = 0x7f08013e;
        public static int ic_nflix_logo = 0x7f0801c8;
        public static int splash = 0x7f080227;
        public static int tv_banner = 0x7f08022b;
    }
    public static final class id {
        private id() {}
        public static int apk_aspect = 0x7f0a0048;
        public static int apk_aspect_label = 0x7f0a0049;
        public static int apk_audio = 0x7f0a004a;
        public static int apk_back = 0x7f0a004b;
        public static int apk_cast = 0x7f0a004c;
        public static int apk_episode_list = 0x7f0a004d;
        public static int apk_episode_next_season = 0x7f0a004e;
        public static int apk_episode_panel_root = 0x7f0a004f;
        public static int apk_episode_prev_season = 0x7f0a0050;
        public static int apk_episode_season_label = 0x7f0a0051;
        public static int apk_episodes_btn = 0x7f0a0052;
        public static int apk_forward = 0x7f0a0053;
        public static int apk_next = 0x7f0a0054;
        public static int apk_play_pause = 0x7f0a0055;
        public static int apk_player_view = 0x7f0a0056;
        public static int apk_rewind = 0x7f0a0057;
        public static int apk_speed = 0x7f0a0058;
        public static int apk_title = 0x7f0a0059;
        public static int apk_volume = 0x7f0a005a;
        public static int apk_volume_btn = 0x7f0a005b;
        public static int apk_pip = 0x7f0a005c;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0d001c;
        public static int apk_player_control = 0x7f0d001d;
        public static int apk_player_episodes_panel = 0x7f0d001e;
        public static int apk_player_view = 0x7f0d001f;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int custom_url_scheme = 0x7f100063;
        public static int package_name = 0x7f1000bd;
        public static int title_activity_main = 0x7f1000c0;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f110005;
        public static int AppTheme_NoActionBar = 0x7f110006;
        public static int AppTheme_NoActionBarLaunch = 0x7f110007;
    }
    public static final class xml {
        private xml() {}
        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130001;
        public static int network_security_config = 0x7f130002;
    }
}
