package com.example.rezervmasa;

public final class R {
    private R() {}

    public static final class string { private string() {}
        public static int app_name = 0x7f0a0001;
    }

    public static final class color { private color() {}
        public static int brand = 0x7f020003;
        public static int brand_dark = 0x7f020004;
        public static int brand_soft = 0x7f020005;
        public static int ink = 0x7f020008;
        public static int sand = 0x7f02000c;
        public static int white = 0x7f02000f;
        public static int black = 0x7f020002;
        public static int launcher_background = 0x7f020009;
    }

    public static final class drawable { private drawable() {}
        public static int brand_logo = 0x7f040000;
        public static int ic_settings = 0x7f040007;
    }

    public static final class mipmap { private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;
    }

    public static final class style { private style() {}
        public static int Theme_RezervMasa = 0x7f0b0009;
    }

    public static final class xml { private xml() {}
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
    }

    public static final class raw { private raw() {}
        public static int alert_bill = 0x7f090000;
        public static int alert_call = 0x7f090001;
    }
}
