package com.welvarix.app.channels;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2130903042;
        public static int red = 2130903056;

        private color() {}
    }

    public static final class drawable {
        public static int ic_app = 2131034193;
        public static int ic_telatube = 2131034200;
        public static int kids_channel_art_bob_zoom = 2131034201;
        public static int kids_channel_art_bolofofos = 2131034202;
        public static int kids_channel_art_galinha_pintadinha = 2131034203;
        public static int kids_channel_art_mundo_bita = 2131034204;
        public static int kids_channel_art_turma_da_monica = 2131034205;
        public static int kids_channel_cover_01 = 2131034206;
        public static int kids_channel_cover_02 = 2131034207;
        public static int kids_channel_cover_03 = 2131034208;
        public static int kids_channel_cover_04 = 2131034209;
        public static int kids_channel_cover_05 = 2131034210;
        public static int kids_channel_frame_adventure = 2131034211;
        public static int kids_channel_frame_learning = 2131034212;
        public static int kids_channel_frame_music = 2131034213;
        public static int kids_channel_frame_stories = 2131034214;
        public static int kids_hub_2cards = 2131034215;
        public static int kids_hub_3cards = 2131034216;
        public static int kids_loading_portal_solar = 2131034217;
        public static int telatube_banner = 2131034307;
        public static int telatube_card_placeholder = 2131034308;
        public static int telatube_placeholder_mark = 2131034309;
        public static int telatube_topic_hub_page_1 = 2131034310;
        public static int telatube_topic_hub_page_2 = 2131034311;
        public static int telatube_topic_hub_page_3 = 2131034312;
        public static int telatube_topic_hub_page_4 = 2131034313;
        public static int telatube_topic_hub_stage_v243 = 2131034314;
        public static int tv_banner = 2131034315;
        public static int youtube_mode_3cards = 2131034316;
        public static int youtube_mode_3cards_channels = 2131034317;
        public static int youtube_mode_4cards_lives = 2131034318;
        public static int youtube_mode_mascot = 2131034319;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131427329;
        public static int catalog_unavailable = 2131427337;
        public static int choose_video = 2131427338;
        public static int favorite = 2131427409;
        public static int fullscreen_video_meta = 2131427410;
        public static int kids_channels_origin = 2131427411;
        public static int kids_video_status_origin = 2131427412;
        public static int kids_youtube_search_origin = 2131427413;
        public static int locked_area = 2131427414;
        public static int locked_topic = 2131427415;
        public static int open_directory = 2131427422;
        public static int open_youtube = 2131427423;
        public static int preparing = 2131427424;
        public static int preparing_catalog = 2131427425;
        public static int public_youtube_search_origin = 2131427426;
        public static int select_hint = 2131427427;
        public static int unfavorite = 2131427429;
        public static int watch_now = 2131427430;
        public static int youtube_lives_origin = 2131427431;

        private string() {}
    }

    public static final class style {
        public static int Theme_WelvaRixChannels = 2131492906;
        public static int Theme_WelvaRixChannels_CinemaTab = 2131492907;
        public static int Theme_WelvaRixChannels_ContentBridge = 2131492908;
        public static int Theme_WelvaRixChannels_RadioTab = 2131492909;
        public static int Theme_WelvaRixChannels_RadioTabBase = 2131492910;
        public static int Theme_WelvaRixChannels_Tab = 2131492911;
        public static int Theme_WelvaRixChannels_YouTubeTab = 2131492912;
        public static int Theme_TelaTube = 2131492916;
        public static int Theme_TelaTube_EntryTV = 2131492917;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131623936;
        public static int network_security_config = 2131623937;

        private xml() {}
    }
}
