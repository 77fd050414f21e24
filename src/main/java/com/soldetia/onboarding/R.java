package com.soldetia.onboarding;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public final static int tooltip_textview = 2131558603;
        public final static int tooltip = 2131558602;
    }

    public static final class drawable {
        private drawable() {
        }

        public final static int quickcontact_drop_shadow = 2131231063;
        public final static int tooltip_arrow_down = 2131231112;
        public final static int tooltip_arrow_up = 2131231113;
        public final static int tooltip_bottom_frame = 2131231114;
        public final static int tooltip_top_frame = 2131231117;
    }

    public static final class id {
        private id() {
        }

        public final static int tooltip_bottomframe = 2131362541;
        public final static int tooltip_contentholder = 2131362542;
        public final static int tooltip_contenttv = 2131362543;
        public final static int tooltip_pointer_down = 2131362544;
        public final static int tooltip_pointer_up = 2131362545;
        public final static int tooltip_shadow = 2131362546;
        public final static int tooltip_topframe = 2131362547;
    }

    public static final class dimen {
        private dimen() {
        }

        public final static int bg_tooltip_padding_bottom = 2131165269;
        public final static int bg_tooltip_padding_left = 2131165270;
        public final static int bg_tooltip_padding_right = 2131165271;
        public final static int bg_tooltip_padding_top = 2131165272;
        public final static int bg_tooltip_pointer_padding_bottom = 2131165273;
        public final static int tooltip_point_offset = 2131165674;
    }
}
