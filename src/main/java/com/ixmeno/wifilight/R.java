package com.ixmeno.wifilight;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131099712;
        public static int map_header_bg_color = 2131099748;
        public static int map_popup_bg2_color = 2131099749;
        public static int map_popup_bg_color = 2131099750;
        public static int purple_200 = 2131099773;
        public static int purple_500 = 2131099774;
        public static int purple_700 = 2131099775;
        public static int teal_200 = 2131099788;
        public static int teal_700 = 2131099789;
        public static int text_bubble_netcount = 2131099790;
        public static int text_bubble_title = 2131099791;
        public static int white = 2131099796;
        private color() {}
    }

    public static final class dimen {
        public static int map_info_padding = 2131165333;
        public static int map_info_pic_height = 2131165334;
        public static int map_info_text_big_size = 2131165335;
        public static int map_info_text_size = 2131165336;
        public static int map_info_win_height = 2131165337;
        public static int map_info_win_margin = 2131165338;
        public static int map_info_win_width = 2131165339;
        private dimen() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230981;
        public static int ic_launcher_foreground = 2131230982;
        public static int icon = 2131230987;
        public static int icon_image = 2131230988;
        public static int net_pin_gray = 2131230994;
        public static int net_pin_gray_h = 2131230995;
        public static int net_pin_green = 2131230996;
        public static int net_pin_green_h = 2131230997;
        public static int net_pin_level_0 = 2131230998;
        public static int net_pin_level_1 = 2131230999;
        public static int net_pin_level_2 = 2131231000;
        public static int net_pin_level_3 = 2131231001;
        public static int net_pin_orange = 2131231002;
        public static int net_pin_orange_h = 2131231003;
        public static int poi_airport = 2131231023;
        public static int poi_bank = 2131231024;
        public static int poi_bar = 2131231025;
        public static int poi_business = 2131231026;
        public static int poi_business2 = 2131231027;
        public static int poi_concert = 2131231028;
        public static int poi_concert2 = 2131231029;
        public static int poi_fitness = 2131231030;
        public static int poi_food = 2131231031;
        public static int poi_global = 2131231032;
        public static int poi_health = 2131231033;
        public static int poi_home = 2131231034;
        public static int poi_hotel = 2131231035;
        public static int poi_library = 2131231036;
        public static int poi_movie = 2131231037;
        public static int poi_movie2 = 2131231038;
        public static int poi_museum = 2131231039;
        public static int poi_park = 2131231040;
        public static int poi_parking = 2131231041;
        public static int poi_post = 2131231042;
        public static int poi_railway = 2131231043;
        public static int poi_salon = 2131231044;
        public static int poi_school = 2131231045;
        public static int poi_shop = 2131231046;
        public static int poi_unknown = 2131231047;
        private drawable() {}
    }

    public static final class id {
        public static int loader = 2131362095;
        public static int map = 2131362096;
        public static int privacy_policy = 2131362137;
        private id() {}
    }

    public static final class layout {
        public static int activity_maps = 2131558428;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131820629;
        private string() {}
    }

    public static final class style {
        public static int Theme_WiFiLiteTrans = 2131886388;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        private xml() {}
    }
}
