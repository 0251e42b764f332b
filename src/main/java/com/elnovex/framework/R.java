package com.elnovex.framework;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int ebenap_penset_bg=0x7f08015b;
        public static final int ebenap_penset_brush=0x7f08015c;
        public static final int ebenap_penset_brush_off=0x7f08015d;
        public static final int ebenap_penset_btn_normal=0x7f08015e;
        public static final int ebenap_penset_btn_press=0x7f08015f;
        public static final int ebenap_penset_btn_src_a=0x7f080160;
        public static final int ebenap_penset_btn_src_b=0x7f080161;
        public static final int ebenap_penset_btn_style=0x7f080162;
        public static final int ebenap_penset_color_normal=0x7f080163;
        public static final int ebenap_penset_color_press=0x7f080164;
        public static final int ebenap_penset_custom_color_bg=0x7f080165;
        public static final int ebenap_penset_mark=0x7f080166;
        public static final int ebenap_penset_mark_off=0x7f080167;
        public static final int ebenap_penset_no_custom_color=0x7f080168;
        public static final int ebenap_penset_oilpen=0x7f080169;
        public static final int ebenap_penset_oilpen_off=0x7f08016a;
        public static final int ebenap_penset_pen=0x7f08016b;
        public static final int ebenap_penset_pen_off=0x7f08016c;
        public static final int ebenap_penset_pencil=0x7f08016d;
        public static final int ebenap_penset_pencil_off=0x7f08016e;
        public static final int ebenap_penset_rectext_left_bg=0x7f08016f;
        public static final int ebenap_penset_rectext_line_bg=0x7f080170;
        public static final int ebenap_penset_rectext_mid_bg=0x7f080171;
        public static final int ebenap_penset_rectext_right_bg=0x7f080172;
        public static final int ebenap_penset_rectext_short_bg=0x7f080173;
        public static final int ebenap_penset_seekbar_bg_panel=0x7f080174;
        public static final int ebenap_penset_seekbar_style=0x7f080175;
        public static final int ebenap_penset_show_bg=0x7f080176;
        public static final int ebenap_penset_thumb=0x7f080177;
        public static final int ebenap_penset_thume_normal=0x7f080178;
        public static final int ebenap_penset_thume_press=0x7f080179;
        public static final int ebenap_penset_verseekbar_thums=0x7f08017a;
        public static final int ic_sysbar_pen=0x7f080234;
    }
    public static final class id {
        private id() {}
        public static final int ebenap_penset_color_choose_item=0x7f09015e;
        public static final int ebenap_penset_color_choose_panel=0x7f09015f;
        public static final int ebenap_penset_font_show_image=0x7f090160;
        public static final int ebenap_penset_penname_brush=0x7f090161;
        public static final int ebenap_penset_penname_mark=0x7f090162;
        public static final int ebenap_penset_penname_oilpen=0x7f090163;
        public static final int ebenap_penset_penname_pen=0x7f090164;
        public static final int ebenap_penset_penname_pencil=0x7f090165;
        public static final int ebenap_penset_regulate_color_panel=0x7f090166;
        public static final int ebenap_penset_seekbar_width=0x7f090167;
        public static final int ebenap_penset_text_width=0x7f090168;
        public static final int edit_text=0x7f090170;
    }
    public static final class layout {
        private layout() {}
        public static final int elnovex_penset=0x7f0b00b2;
        public static final int elnovex_penset_gridview_item=0x7f0b00b3;
    }
    public static final class string {
        private string() {}
        public static final int ebenap_penset_string_penshow=0x7f0f01f1;
        public static final int ebenap_penset_string_pensize=0x7f0f01f2;
    }
}
