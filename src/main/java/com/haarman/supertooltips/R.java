package com.haarman.supertooltips;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837603;
        public static final int quickcontact_drop_shadow = 2130837630;
        public static final int tooltip_arrow_down = 2130837656;
        public static final int tooltip_arrow_up = 2130837657;
        public static final int tooltip_border = 2130837658;
        public static final int tooltip_bottom_frame = 2130837659;
        public static final int tooltip_top_frame = 2130837662;
    }
    
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165199;
        public static final int bg_tooltip_padding_bottom = 2131165264;
        public static final int bg_tooltip_padding_left = 2131165265;
        public static final int bg_tooltip_padding_right = 2131165266;
        public static final int bg_tooltip_padding_top = 2131165267;
        public static final int bg_tooltip_pointer_padding_bottom = 2131165268;
    }
    
    public static final class id {
        public static final int action_settings = 2131493051;
        public static final int tooltip_bottomframe = 2131493044;
        public static final int tooltip_contentholder = 2131493041;
        public static final int tooltip_contenttv = 2131493042;
        public static final int tooltip_pointer_down = 2131493045;
        public static final int tooltip_pointer_up = 2131493040;
        public static final int tooltip_shadow = 2131493043;
        public static final int tooltip_topframe = 2131493039;
    }
    
    public static final class layout {
        public static final int tooltip = 2130903093;
    }
    
    public static final class menu {
        public static final int main = 2131623936;
    }
    
    public static final class string {
        public static final int action_settings = 2131099725;
        public static final int app_name = 2131099726;
        public static final int hello_world = 2131099729;
    }
    
    public static final class style {
        public static final int AppBaseTheme = 2131230731;
        public static final int AppTheme = 2131230884;
    }
}
