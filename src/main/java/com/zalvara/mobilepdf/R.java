package com.zalvara.mobilepdf;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg_color = 2131034145;
        public static int bg_components_color = 2131034146;
        public static int bg_components_color_transparent = 2131034147;
        public static int bootsplash_background = 2131034148;
        public static int primary_color = 2131034884;

        private color() {
        }
    }

    public static final class drawable {
        public static int bootsplash_logo = 2131165309;
        public static int border_background = 2131165310;
        public static int circle_background = 2131165319;
        public static int custom_seekbar_progress = 2131165341;
        public static int custom_seekbar_thumb = 2131165342;
        public static int edit_text_border = 2131165352;
        public static int ic_add_text_pdf = 2131165355;
        public static int ic_copy_pdf = 2131165365;
        public static int ic_cut_pdf = 2131165366;
        public static int ic_done = 2131165367;
        public static int ic_highlight_pdf = 2131165368;
        public static int ic_left_arrow = 2131165370;
        public static int ic_magnifying_glass = 2131165374;
        public static int ic_next = 2131165379;
        public static int ic_previous = 2131165380;
        public static int ic_save_pdf = 2131165381;
        public static int ic_sign_pdf = 2131165383;
        public static int ic_underline_pdf = 2131165384;
        public static int ic_undo = 2131165385;
        public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 2131165446;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131165447;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131165448;
        public static int rn_edit_text_material = 2131165465;
        public static int src_assets_gifs_success = 2131165466;
        public static int src_assets_images_addtext = 2131165467;
        public static int src_assets_images_edittext = 2131165468;
        public static int src_assets_images_layout = 2131165469;
        public static int src_assets_images_logo = 2131165470;
        public static int src_assets_images_merge = 2131165471;
        public static int src_assets_images_openfolder = 2131165472;
        public static int src_assets_images_padlock = 2131165473;
        public static int src_assets_images_pdf_logo = 2131165474;
        public static int src_assets_images_printer = 2131165475;
        public static int src_assets_images_rating = 2131165476;
        public static int src_assets_images_rating_img = 2131165477;
        public static int src_assets_images_search = 2131165478;
        public static int src_assets_images_search_logo = 2131165479;
        public static int src_assets_images_splash_bg = 2131165480;
        public static int src_assets_images_split = 2131165481;
        public static int src_assets_images_unlock = 2131165482;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnNextPage = 2131230829;
        public static int btnPrevPage = 2131230830;
        public static int color_circle = 2131230850;
        public static int fragment_container = 2131230923;
        public static int frameLayout = 2131230925;
        public static int ivClear = 2131230955;
        public static int ivDONE = 2131230956;
        public static int ivSave = 2131230957;
        public static int lLTextChanges = 2131230960;
        public static int linearLayout = 2131230971;
        public static int navigationLayout = 2131231033;
        public static int recyclerView = 2131231092;
        public static int signatureView = 2131231138;
        public static int sizeControlLayout = 2131231140;
        public static int sizeSeekBar = 2131231141;
        public static int sizeValueText = 2131231142;
        public static int tabIcon = 2131231170;
        public static int tabLayout = 2131231171;
        public static int toolbar = 2131231207;
        public static int tvPageNumber = 2131231224;

        private id() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296323;

        private integer() {
        }
    }

    public static final class layout {
        public static int fragment_pdf = 2131427378;
        public static int item_color = 2131427381;
        public static int tab_item = 2131427447;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        public static int ic_launcher_round = 2131558404;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755037;
        public static int gcm_defaultSenderId = 2131755110;
        public static int google_api_key = 2131755111;
        public static int google_app_id = 2131755112;
        public static int google_crash_reporting_api_key = 2131755113;
        public static int google_storage_bucket = 2131755114;
        public static int project_id = 2131755245;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820557;
        public static int BootTheme = 2131820836;
        public static int CustomSeekBarStyle = 2131820842;

        private style() {
        }
    }
}
