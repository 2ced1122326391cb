package com.galrovex.uniplugin_media_picker;

public final class R {
    private R() {
    }

    public static final class color {
        public static int sy_media_picker_background = 2131034397;
        public static int sy_media_picker_disabled = 2131034398;
        public static int sy_media_picker_green = 2131034399;
        public static int sy_media_picker_surface = 2131034400;

        private color() {
        }
    }

    public static final class drawable {
        public static int sy_media_picker_check = 2131165518;
        public static int sy_media_picker_complete = 2131165519;

        private drawable() {
        }
    }

    public static final class string {
        public static int sy_media_picker_complete = 2131755500;
        public static int sy_media_picker_complete_count = 2131755501;
        public static int sy_media_picker_export_failed = 2131755502;
        public static int sy_media_picker_exporting = 2131755503;
        public static int sy_media_picker_limit = 2131755504;
        public static int sy_media_picker_permission_denied = 2131755505;
        public static int sy_media_picker_reselect = 2131755506;
        public static int sy_media_picker_retry = 2131755507;
        public static int sy_media_picker_unavailable = 2131755508;

        private string() {
        }
    }

    public static final class style {
        public static int SyMediaPickerTheme = 2131820867;

        private style() {
        }
    }
}
